package cn.velvatec.npc.camera

/** XZ direction to a target lock candidate, with its squared distance. No Minecraft runtime type is needed. */
internal data class TargetLockDirectionCandidate(
    val entityId: Int,
    val deltaX: Double,
    val deltaZ: Double,
    val distanceSquared: Double
)
