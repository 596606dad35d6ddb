/*
 * Refreshing first removes every tag held under the main-hand weapon source and then runs the
 * managed tag refresh, and it always returns true.
 */
package cn.velvatec.tags.weapon

import cn.velvatec.tags.runtime.GameplayTagRuntimeRegistry
import cn.velvatec.tags.runtime.ManagedTagRuntime
import net.minecraft.server.level.ServerPlayer

object PlayerWeaponTagService {
    const val SOURCE = "equipment:main_hand_weapon"
    fun refresh(player: ServerPlayer): Boolean {
        clear(player)
        ManagedTagRuntime.refresh(player)
        return true
    }
    fun clear(player: Any?) = GameplayTagRuntimeRegistry.removeSource(player, SOURCE)
}
