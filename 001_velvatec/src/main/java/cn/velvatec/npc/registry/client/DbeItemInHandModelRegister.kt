/*
 * Adds the single in-hand model location dbe_npc:iron_warhammer when the in-hand model
 * registration event fires; nothing is added unless register first attaches the listener to a bus.
 */
package cn.velvatec.npc.registry.client

import cn.velvatec.model.registry.ModelItemInHandRegistrationEvent
import net.minecraft.resources.ResourceLocation
import net.neoforged.bus.api.IEventBus

object DbeItemInHandModelRegister
{
    private fun registerModels(event: ModelItemInHandRegistrationEvent)
    {
        event.addInHandModel(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "iron_warhammer")
        )
    }

    fun register(bus: IEventBus)
    {
        bus.addListener(::registerModels)
    }
}
