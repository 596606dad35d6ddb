/*
 * Binds the blank NPC entity type to BlankNpcRenderer once the renderer registration event fires;
 * register must attach the listener to the mod bus first, and the entity type is read from its
 * holder only inside the event.
 */
package cn.velvatec.npc.registry.client

import cn.velvatec.npc.client.render.BlankNpcRenderer
import cn.velvatec.npc.registry.NpcEntities
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.client.event.EntityRenderersEvent

object NpcEntityRenderers
{
    fun register(modEventBus: IEventBus)
    {
        modEventBus.addListener(::onRegisterRenderers)
    }

    fun onRegisterRenderers(event: EntityRenderersEvent.RegisterRenderers)
    {
        event.registerEntityRenderer(NpcEntities.BLANK_NPC.get(), ::BlankNpcRenderer)
    }
}
