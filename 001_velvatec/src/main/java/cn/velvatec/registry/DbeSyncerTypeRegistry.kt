/*
 * Declares the entity syncer type, which turns synced data back into an entity of a level.
 */
package cn.velvatec.registry

import cn.velvatec.npc.DbeNpc
import cn.velvatec.sync.SyncData
import cn.velvatec.sync.SyncerType
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import net.neoforged.neoforge.registries.DeferredHolder

object DbeSyncerTypeRegistry {

    /**
     * Calling this initializes the object, which runs the ENTITY registration.
     */
    @JvmStatic
    fun register() {
    }

    @JvmStatic
    val ENTITY: DeferredHolder<SyncerType<*>, SyncerType<Entity>> = DbeNpc.REGISTER.syncerType {
        id = "entity"
        // data.data is read as an entity id; a non-Int payload throws, and an unknown id gives
        // null.
        factory = {
            SyncerType<Entity> { level: Level, data: SyncData ->
                level.getEntity(data.data as Int)
            }
        }
    }
}
