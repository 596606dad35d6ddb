/*
 * Keeps one StateTreeEntityManager per entity UUID in a concurrent map and creates it on the first
 * ensure. remove and clear can stop a manager's trees before dropping it. A failure while stopping
 * is only logged at debug level, so the removal still goes ahead.
 */
package cn.velvatec.state_tree.core

import cn.velvatec.npc.DbeNpc
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object StateTreeManagerRegistry {
    private val managers = ConcurrentHashMap<UUID, StateTreeEntityManager>()

    @JvmStatic
    fun ensure(entity: net.minecraft.world.entity.Entity): StateTreeEntityManager {
        // computeIfAbsent builds the manager at most once per UUID, even when threads race, so all
        // callers share one instance.
        return managers.computeIfAbsent(entity.uuid) {
            StateTreeEntityManager(entity)
        }
    }

    @JvmStatic
    fun get(entityId: UUID): StateTreeEntityManager? {
        return managers[entityId]
    }

    @JvmStatic
    fun forEach(action: (UUID, StateTreeEntityManager) -> Unit) {
        managers.forEach { (entityId, manager) ->
            action(entityId, manager)
        }
    }

    @JvmStatic
    fun remove(entityId: UUID, stopAll: Boolean = true): StateTreeEntityManager? {
        // An unknown UUID returns null and stops nothing.
        val manager = managers.remove(entityId) ?: return null
        if (stopAll) {
            try {
                manager.stopAll()
            } catch (t: Throwable)
            {
                DbeNpc.LOGGER.debug("StateTreeManagerRegistry: stopAll failed for {}", entityId, t)
            }
        }
        return manager
    }

    @JvmStatic
    fun clear(stopAll: Boolean = true) {
        if (stopAll) {
            managers.forEach { (entityId, manager) ->
                try {
                    manager.stopAll()
                } catch (t: Throwable)
                {
                    DbeNpc.LOGGER.debug("StateTreeManagerRegistry: stopAll failed for {}", entityId, t)
                }
            }
        }
        // An entry added while the loop above runs may not be visited, so it can be cleared here
        // without being stopped.
        managers.clear()
    }
}
