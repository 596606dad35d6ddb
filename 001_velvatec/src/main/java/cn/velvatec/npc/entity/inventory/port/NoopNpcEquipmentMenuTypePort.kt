/*
 * Default port that throws whenever a menu type is requested.
 */
package cn.velvatec.npc.entity.inventory.port

import cn.velvatec.npc.entity.inventory.NpcEquipmentMenu

import net.minecraft.world.inventory.MenuType

object NoopNpcEquipmentMenuTypePort : NpcEquipmentMenuTypePort {
    override fun menuType(): MenuType<NpcEquipmentMenu> {
        // error throws IllegalStateException, so no fallback menu type exists.
        error("NpcEquipmentMenuTypePorts.runtime is not bound.")
    }
}
