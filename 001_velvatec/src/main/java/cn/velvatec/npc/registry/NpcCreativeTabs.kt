/*
 * Defines the "npc" creative tab, which uses the NPC creator as its icon. It lists the NPC
 * creator, copy wand, player editor, model switch and iron warhammer in that order. Items are
 * looked up only inside the icon and displayItems lambdas, so they are resolved when the tab is
 * built or shown, not when this object loads. register touches MAIN to start registering the tab.
 */
package cn.velvatec.npc.registry

import cn.velvatec.item.equipment.EquipmentItems
import cn.velvatec.item.npc.NpcItems
import cn.velvatec.item.player.PlayerItems
import cn.velvatec.npc.DbeNpc
import net.minecraft.network.chat.Component
import net.minecraft.world.item.CreativeModeTab
import net.minecraft.world.item.ItemStack
import net.neoforged.neoforge.registries.DeferredHolder

internal object NpcCreativeTabs {

    @JvmStatic
    val MAIN: DeferredHolder<CreativeModeTab, CreativeModeTab> =
        DbeNpc.REGISTER.creativeModeTab {
            id = "npc"
            factory = {
                CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.dbe_npc"))
                    .icon { ItemStack(NpcItems.NPC_CREATOR.get()) }
                    .displayItems { _, output ->
                        output.accept(NpcItems.NPC_CREATOR.get())
                        output.accept(NpcItems.NPC_COPY_WAND.get())
                        output.accept(PlayerItems.PLAYER_EDITOR.get())
                        output.accept(PlayerItems.MODEL_SWITCH.get())
                        output.accept(EquipmentItems.IRON_WARHAMMER.get())
                    }
                    .build()
            }
        }

    @JvmStatic
    fun register() {
        // Referencing the holder makes sure it is created and registered.
        MAIN
    }
}
