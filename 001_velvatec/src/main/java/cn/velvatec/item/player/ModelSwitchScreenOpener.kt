/*
 * Passes the player to ModelSwitchScreen.open; ModelSwitchWandItem calls it only client-side.
 */
package cn.velvatec.item.player

import cn.velvatec.ui.npc.ModelSwitchScreen
import net.minecraft.world.entity.player.Player

/**
 * 客户端 UI 运行时入口。
 */
internal object ModelSwitchScreenOpener {

    fun open(player: Player) {
        ModelSwitchScreen.open(player)
    }
}
