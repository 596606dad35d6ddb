/*
 * Ties a chain segment index to a driven bone and its write-back policy.
 */
package cn.velvatec.animation.ik.virtual

data class VirtualIkSegmentSpec(
    val name: String,
    val index: Int,
    val drivenBoneName: String,
    val writeBackPolicy: VirtualIkWriteBackPolicy = VirtualIkWriteBackPolicy.ROTATION_ONLY
)
