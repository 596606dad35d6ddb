package cn.velvatec.npc.ai.rotation.runtime

/**
 * Immutable copy of one NPC's current root, body and head yaw, as returned by
 * NpcRotationApi.snapshot.
 */
data class NpcRotationPoseSnapshot(
    val rootYaw: Float,
    val bodyYaw: Float,
    val headYaw: Float,
)
