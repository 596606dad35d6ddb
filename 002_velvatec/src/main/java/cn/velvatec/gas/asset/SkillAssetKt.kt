@file:JvmName("SkillAssetKt")

package cn.velvatec.gas.asset

import kotlin.math.ceil

// Converts seconds to server ticks (20 per second), rounding up.
fun skillTicks(seconds: Double): Long =
    ceil(seconds * 20.0).toLong()
