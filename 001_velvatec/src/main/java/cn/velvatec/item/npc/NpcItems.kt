package cn.velvatec.item.npc

import cn.velvatec.npc.DbeNpc
import net.minecraft.world.item.Item
import net.minecraft.world.item.Rarity
import net.neoforged.neoforge.registries.DeferredHolder

/**
 * NPC tools: the creator places a new blank NPC, the copy wand opens the template screen.
 */
object NpcItems {
    @JvmStatic
    val NPC_CREATOR: DeferredHolder<Item, NpcCreatorItem> = DbeNpc.REGISTER.item {
        id = "npc_creator"
        factory = { NpcCreatorItem(Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)) }
    }

    @JvmStatic
    val NPC_COPY_WAND: DeferredHolder<Item, NpcCopyWandItem> = DbeNpc.REGISTER.item {
        id = "npc_copy_wand"
        factory = { NpcCopyWandItem(Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)) }
    }

    /**
     * Calling this initialises the object, which runs both REGISTER.item calls above. The bare
     * references have no other effect.
     */
    @JvmStatic
    fun register() {
        NPC_CREATOR
        NPC_COPY_WAND
    }
}
