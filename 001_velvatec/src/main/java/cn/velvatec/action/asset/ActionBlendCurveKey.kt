/*
 * One blend-curve key, pairing a time with its weight.
 */
package cn.velvatec.action.asset

data class ActionBlendCurveKey(
    val time: Double,
    val weight: Double
)
