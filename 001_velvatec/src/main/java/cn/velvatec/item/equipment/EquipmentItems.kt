package cn.velvatec.item.equipment

import cn.velvatec.npc.DbeNpc
import net.minecraft.world.item.Item
import net.minecraft.world.item.SwordItem
import net.minecraft.world.item.Tiers
import net.neoforged.neoforge.registries.DeferredHolder

/**
 * Equipment items. The iron warhammer is a slow, heavy iron melee weapon; its in-hand model is
 * registered by DbeItemInHandModelRegister and the weapon type mapping lists it with the mace.
 */
object EquipmentItems {
    @JvmStatic
    val IRON_WARHAMMER: DeferredHolder<Item, SwordItem> = DbeNpc.REGISTER.item {
        id = "iron_warhammer"
        // Vanilla attribute maths: damage 1 + iron's 2 + 6 = 9, attack speed 4 - 3.2 = 0.8 per
        // second.
        factory = {
            SwordItem(Tiers.IRON, Item.Properties().attributes(SwordItem.createAttributes(Tiers.IRON, 6, -3.2F)))
        }
    }

    @JvmStatic
    fun register() {
        // Reading the property runs the object's initialiser, which queues the holder.
        IRON_WARHAMMER
    }
}
