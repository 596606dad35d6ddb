/*
 * Tracks suppressed entities by UUID in a concurrent set. suppress adds, allow removes and
 * isSuppressed checks membership, so repeated calls have no further effect.
 */
package cn.velvatec.animation_graph.integration

import net.minecraft.world.entity.Entity
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

internal object GraphAutoBindingSuppression {
    private val suppressedEntities = ConcurrentHashMap.newKeySet<UUID>()

    fun suppress(entity: Entity) {
        suppressedEntities.add(entity.uuid)
    }

    fun allow(entity: Entity) {
        suppressedEntities.remove(entity.uuid)
    }

    fun isSuppressed(entity: Entity): Boolean = suppressedEntities.contains(entity.uuid)
}
