/*
 * Configuration describing how one virtual IK chain is located, bent and solved.
 */
package cn.velvatec.animation.ik.virtual

/**
 * The mid landmark must be set for BENT_FROM_MID and EXPLICIT_POINTS; the evaluator reads
 * upperRatio only in STRAIGHT_FROM_SPAN.
 */
data class VirtualIkRigProfile(
    val name: String,
    val mode: VirtualIkMode,
    val root: VirtualIkLandmarkSpec,
    val mid: VirtualIkLandmarkSpec? = null,
    val tip: VirtualIkLandmarkSpec,
    val pole: VirtualIkPoleSpec = VirtualIkPoleSpec(VirtualIkPoleMode.FROM_MID),
    val upperRatio: Float = 0.5f,
    val segments: List<VirtualIkSegmentSpec> = emptyList(),
    val solveOptions: VirtualIkSolveOptions = VirtualIkSolveOptions(),
    val writeBack: VirtualIkWriteBackOptions = VirtualIkWriteBackOptions()
)
