/*
 * Records foot hit results sampled at one tick and frame, together with the mesh Y offset at that
 * moment. Hits can be stored ungrouped, per group, or per group and effector id. The lookup
 * methods fall back from the requested group to "default" and then to the ungrouped entries.
 */
package cn.velvatec.animation.ik.runtime

data class IkEnvironmentSnapshot(
    val leftFoot: IkFootHitInfo? = null,
    val rightFoot: IkFootHitInfo? = null,
    val groupedFeet: Map<String, IkFootPair> = emptyMap(),
    val groupedEffectorFeet: Map<String, Map<String, IkFootHitInfo>> = emptyMap(),
    val effectorFeet: Map<String, IkFootHitInfo> = emptyMap(),
    val hipHeightAdjustment: Float = 0.0f,
    val meshOffsetYAtSample: Float = 0.0f,
    val snapshotTick: Long = 0L,
    val snapshotFrame: Long = 0L,
    val snapshotSource: String = "unknown",
    val isValid: Boolean =
        leftFoot != null ||
            rightFoot != null ||
            groupedFeet.isNotEmpty() ||
            effectorFeet.isNotEmpty() ||
            groupedEffectorFeet.isNotEmpty()
) {
    /**
     * Subtracts the sampled offset from the current one, so sampled 1.0 and current 1.25 gives
     * 0.25.
     */
    fun meshDeltaY(currentMeshOffsetY: Double): Double {
        return currentMeshOffsetY - meshOffsetYAtSample
    }

    fun resolveEffectorFoot(group: String?, effectorId: String?): IkFootHitInfo? {
        // The id is trimmed and lowercased, so " Left " finds "left"; this only matches if the map
        // keys are stored lowercase.
        val normalizedEffectorId = effectorId?.trim()?.lowercase()?.takeIf { it.isNotBlank() } ?: return null
        // Unlike the effector id, the group is neither trimmed nor lowercased.
        val normalizedGroup = group?.takeIf { it.isNotBlank() } ?: "default"

        // Ids "left" and "right" fall through to resolveFoot with the original group.
        return groupedEffectorFeet[normalizedGroup]?.get(normalizedEffectorId)
            ?: groupedEffectorFeet["default"]?.get(normalizedEffectorId)
            ?: effectorFeet[normalizedEffectorId]
            ?: when (normalizedEffectorId) {
                "left" -> resolveFoot(group, isLeft = true)
                "right" -> resolveFoot(group, isLeft = false)
                else -> null
            }
    }

    /**
     * If the chosen pair has no foot on the requested side, the ungrouped field is used, not the
     * default pair's foot.
     */
    fun resolveFoot(group: String?, isLeft: Boolean): IkFootHitInfo? {
        val normalizedGroup = group?.takeIf { it.isNotBlank() } ?: "default"
        // The default group is only consulted when the requested group has no pair at all
        return (groupedFeet[normalizedGroup] ?: groupedFeet["default"])
            ?.let { foot -> if (isLeft) foot.leftFoot else foot.rightFoot }
            ?: (if (isLeft) leftFoot else rightFoot)
    }
}
