/*
 * Immutable pair of an s value and a y value.
 */
package cn.velvatec.animation.ik.foot_planning.path

data class SupportSample(
    val s: Double,
    val y: Double
)
