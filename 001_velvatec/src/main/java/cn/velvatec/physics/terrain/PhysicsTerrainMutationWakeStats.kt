package cn.velvatec.physics.terrain

/** Running totals of the terrain-change wake-ups of one physics level. */
data class PhysicsTerrainMutationWakeStats(
    val received: Long,
    val merged: Long,
    val deferred: Long,
    val dropped: Long,
    val pendingSections: Int,
    val bodiesScanned: Long,
    val bodiesWoken: Long,
    val wakeNanos: Long,
) {
    companion object {
        @JvmField
        val EMPTY = PhysicsTerrainMutationWakeStats(0L, 0L, 0L, 0L, 0, 0L, 0L, 0L)
    }
}
