/*
 * Pairs the NPC equipment menu type with a factory that builds an NpcEquipmentScreen from the
 * menu, player inventory and title, so the client can open a screen for that menu type; register
 * must attach the listener to the mod bus first.
 */
package cn.velvatec.npc.registry.client

import cn.velvatec.npc.entity.inventory.NpcEquipmentMenu
import cn.velvatec.npc.registry.NpcMenus
import cn.velvatec.ui.npc.NpcEquipmentScreen
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.player.Inventory
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent

object NpcScreens
{
    // Lets Java callers invoke register as a static method on NpcScreens.
    @JvmStatic
    fun register(modBus: IEventBus)
    {
        modBus.addListener(::onRegisterMenuScreens)
    }

    private fun onRegisterMenuScreens(event: RegisterMenuScreensEvent)
    {
        event.register(NpcMenus.NPC_EQUIPMENT.get()) { menu: NpcEquipmentMenu, inv: Inventory, title: Component ->
            NpcEquipmentScreen(menu, inv, title)
        }
    }
}
