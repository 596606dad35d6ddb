/*
 * Abstraction through which callers obtain the menu type for the NPC equipment menu.
 */
package cn.velvatec.npc.entity.inventory.port

import cn.velvatec.npc.entity.inventory.NpcEquipmentMenu

import net.minecraft.world.inventory.MenuType

interface NpcEquipmentMenuTypePort {
    fun menuType(): MenuType<NpcEquipmentMenu>
}
