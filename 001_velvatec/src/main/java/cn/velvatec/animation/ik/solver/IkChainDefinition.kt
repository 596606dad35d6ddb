package cn.velvatec.animation.ik.solver

/**
 * One IK chain: its bones from root to end effector, and how it is solved.
 *
 * [influence] blends the solved pose over the input (0..1). With [allowStretching], the chain may
 * lengthen once the target lies beyond [startStretchRatio] of its length, up to [maxStretchScale].
 */
data class IkChainDefinition(
    val chainId: String,
    val bonePathNames: List<String>,
    val poleTargetBone: String? = null,
    val poleAngleDeg: Float? = null,
    val influence: Float = 1.0f,
    val allowStretching: Boolean = false,
    val startStretchRatio: Float = 1.0f,
    val maxStretchScale: Float = 1.2f,
    val maxIterationAttempts: Int = 20,
    val solveDistanceThreshold: Float = 0.001f,
    val jointConstraints: Map<String, IkJointConstraint> = emptyMap(),
) {
    /** First bone of the chain, or null for an empty chain. */
    val rootBone: String? get() = bonePathNames.firstOrNull()

    /** Last bone of the chain, the one moved onto the target; null for an empty chain. */
    val endEffectorBone: String? get() = bonePathNames.lastOrNull()

    /** A chain needs an id and at least two distinct bones. */
    val isValid: Boolean
        get() = chainId.isNotBlank() && bonePathNames.size >= 2 && bonePathNames.distinct().size == bonePathNames.size

    /**
     * fromParameters leaves pole, influence, iteration count and solve threshold at their defaults
     * and adds no joint constraints, so a chain built this way is unconstrained and fully
     * weighted. The result is not checked against [isValid], so blank ids or repeated bones pass
     * through.
     */
    companion object {
        /** A chain from node parameters alone, with no model to read poles or constraints from. */
        @JvmStatic
        fun fromParameters(
            chainId: String,
            bonePathNames: List<String>,
            allowStretching: Boolean = false,
            startStretchRatio: Float = 1.0f,
            maxStretchScale: Float = 1.2f,
        ): IkChainDefinition = IkChainDefinition(
            chainId = chainId,
            bonePathNames = bonePathNames,
            allowStretching = allowStretching,
            startStretchRatio = startStretchRatio,
            maxStretchScale = maxStretchScale,
        )
    }
}
