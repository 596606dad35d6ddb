/*
 * Packs the added, removed and live counts into a snapshot without changing them.
 */
package cn.velvatec.physics.level

object PhysicsWorldLifecycle {
    fun evaluate(added: Long, removed: Long, live: Int): PhysicsWorldLifecycleSnapshot {
        return PhysicsWorldLifecycleSnapshot(
            added,
            removed,
            live,
        )
    }
}
