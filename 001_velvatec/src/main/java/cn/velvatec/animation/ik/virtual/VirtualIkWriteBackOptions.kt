package cn.velvatec.animation.ik.virtual

/**
 * How strongly the solve is written back ([ikWeight], times the node's influence) and the tip
 * error after write-back, in model units, above which a warning is raised ([maxResidualError]).
 */
data class VirtualIkWriteBackOptions(
    val ikWeight: Float = 1.0f,
    val maxResidualError: Double = 0.05,
)
