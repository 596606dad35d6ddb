/*
 * Adds the mod's codec and stream codec entries to the DbeRegistries codec registries when the bus
 * fires RegisterEvent.
 */
package cn.velvatec.registry

import cn.velvatec.gas.ability.ActivationContext
import cn.velvatec.gas.ability.EventActivationContext
import cn.velvatec.gas.presets.BlueprintAbilityTypeSerializer
import cn.velvatec.registry.DbeRegistries.ABILITY_TYPE_CODEC
import cn.velvatec.registry.DbeRegistries.ACTIVATION_CONTEXT_CODEC
import cn.velvatec.registry.DbeRegistries.ACTIVATION_CONTEXT_STREAM_CODEC
import cn.velvatec.registry.DbeRegistries.SYNC_DATA_CODEC
import cn.velvatec.registry.DbeRegistries.SYNC_DATA_STREAM_CODEC
import cn.velvatec.sync.IntSyncData
import net.minecraft.resources.ResourceLocation
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.registries.RegisterEvent

object DbeCodeRegistry {

    /**
     * Names pair across codec and stream codec registries: dbe:int for sync data, and dbe:empty
     * and dbe:event for activation contexts. The ability type gets only a codec.
     */
    private fun reg(event: RegisterEvent) {
        event.register(SYNC_DATA_STREAM_CODEC.key(), "int".id()) { IntSyncData.STREAM_CODEC }
        event.register(SYNC_DATA_CODEC.key(), "int".id()) { IntSyncData.CODEC }

        event.register(ABILITY_TYPE_CODEC.key(), "blueprint_ability".id()) { BlueprintAbilityTypeSerializer.CODEC }

        event.register(ACTIVATION_CONTEXT_CODEC.key(), "empty".id()) { ActivationContext.Empty.codec }
        event.register(ACTIVATION_CONTEXT_STREAM_CODEC.key(), "empty".id()) { ActivationContext.Empty.streamCodec }
        event.register(ACTIVATION_CONTEXT_CODEC.key(), "event".id()) { EventActivationContext.CODEC }
        event.register(ACTIVATION_CONTEXT_STREAM_CODEC.key(), "event".id()) { EventActivationContext.STREAM_CODEC }
    }

    /**
     * Every id shares the dbe namespace, so "event".id() yields dbe:event.
     */
    private fun String.id() = ResourceLocation.fromNamespaceAndPath("dbe", this)

    @JvmStatic
    fun register(bus: IEventBus) {
        // RegisterEvent fires once per registry, and event.register skips keys that are not that
        // event's registry, so one listener covers all of them.
        bus.addListener<RegisterEvent> { reg(it) }
    }
}
