package cn.velvatec.animation_graph.nodes.stride

/**
 * One leg that stride warping moves: the IK foot bone it places, the FK foot bone it measures the
 * authored stride from, and the thigh bone the leg hangs from.
 */
data class StrideWarpingFootDefinition(
    val ikFootBone: String,
    val fkFootBone: String,
    val thighBone: String
) {
    /**
     * The list always holds the left leg first, then the right. A null thigh bone takes the
     * default name instead of failing, and each foot bone fills both the IK and FK slots.
     */
    companion object {
        /**
         * The two legs named by the older single-bone parameters: each foot bone serves as both
         * IK and FK foot; a missing thigh bone falls back to the default humanoid's leg bone.
         */
        fun fromLegacyParams(
            leftFootBone: String,
            rightFootBone: String,
            leftThighBone: String?,
            rightThighBone: String?
        ): List<StrideWarpingFootDefinition> = listOf(
            StrideWarpingFootDefinition(leftFootBone, leftFootBone, leftThighBone ?: "leftLeg"),
            StrideWarpingFootDefinition(rightFootBone, rightFootBone, rightThighBone ?: "rightLeg")
        )
    }
}
