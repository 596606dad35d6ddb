/*
 * Top-level property that builds a fresh zero vector on every read.
 */
package cn.velvatec.animation.playback.data

import net.minecraft.world.phys.Vec3

val ZERO: Vec3
    get() {
        return Vec3(0.0, 0.0, 0.0)
    }
