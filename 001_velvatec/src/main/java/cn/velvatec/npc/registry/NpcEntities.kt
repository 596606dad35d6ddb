/*
 * Registers the blank NPC entity type and connects it to spawning and attribute creation.
 * BLANK_NPC is assigned only inside register, so reading it earlier throws
 * UninitializedPropertyAccessException. register also installs a spawner backed by the registered
 * type and adds a listener that supplies the entity's default attributes.
 */
package cn.velvatec.npc.registry

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import cn.velvatec.npc.entity.spawn.BlankNpcSpawner
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.MobCategory
import net.minecraft.world.level.Level
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent
import net.neoforged.neoforge.registries.DeferredHolder

internal object NpcEntities {

    lateinit var BLANK_NPC: DeferredHolder<EntityType<*>, EntityType<BlankNpcEntity>>
        private set

    @JvmStatic
    fun register(bus: IEventBus) {
        BLANK_NPC = DbeNpc.REGISTER.entityType {
            id = "blank_npc"
            factory = {
                EntityType.Builder.of(
                    { type, level -> BlankNpcEntity(type, level) },
                    MobCategory.CREATURE
                )
                    .sized(0.6f, 1.95f)
                    .clientTrackingRange(8)
                    .build(id)
            }
        }
        // BlankNpcSpawnService creates entities through this spawner, which returns null whenever
        // EntityType.create does.
        BlankNpcSpawnService.spawner = RegistryBlankNpcSpawner
        bus.addListener(NpcEntities::onEntityAttributes)
    }

    private fun onEntityAttributes(event: EntityAttributeCreationEvent) {
        // This event fires after register has assigned BLANK_NPC, so get here resolves the
        // registered type.
        event.put(BLANK_NPC.get(), BlankNpcEntity.createAttributes().build())
    }

    private object RegistryBlankNpcSpawner : BlankNpcSpawner {
        override fun create(level: Level): BlankNpcEntity? = BLANK_NPC.get().create(level)
    }
}
