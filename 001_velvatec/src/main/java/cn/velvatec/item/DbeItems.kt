package cn.velvatec.item

import cn.velvatec.item.equipment.EquipmentItems
import cn.velvatec.item.npc.NpcItems
import cn.velvatec.item.player.PlayerItems

/**
 * Loads every item object, so their holders are queued on DbeNpc.REGISTER before the item
 * registry fires.
 */
object DbeItems {
    @JvmStatic
    fun register() {
        // Each call only touches its object so its initialisers run, which must happen before the
        // item registry event.
        NpcItems.register()
        PlayerItems.register()
        EquipmentItems.register()
    }
}
