/*
 * Turns a left click that hit nothing into an attack on the locked target when the lock-on pick
 * lands on that target. The handler runs at high priority on the NeoForge bus and acts only while
 * the player is target-locking. It re-picks using the player's block and entity reach, and attacks
 * through the client game mode only if the picked entity has the locked target's id, then swings
 * the main hand.
 */
package cn.velvatec.npc.client.lockon

import cn.velvatec.npc.camera.client.CameraController
import net.minecraft.client.Minecraft
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.EntityHitResult
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.IEventBus
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent

@OnlyIn(Dist.CLIENT)
object LockOnInteractionHandler {
    fun register(modEventBus: IEventBus) {
        NeoForge.EVENT_BUS.register(this)
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    fun onLeftClickEmpty(event: PlayerInteractEvent.LeftClickEmpty) {
        val player = event.entity as? Player ?: return
        if (!CameraController.isTargetLocking(player)) return

        val locked = CameraController.getLockedTargetForLocal() ?: return
        val pick = CameraController.pickHitInLockOn(
            player,
            player.blockInteractionRange(),
            player.entityInteractionRange()
        )
        // A block hit or a miss returns here without attacking.
        val hit = pick as? EntityHitResult ?: return
        if (hit.entity.id != locked.id) return

        val gameMode = Minecraft.getInstance().gameMode ?: return
        gameMode.attack(player, hit.entity)
        player.swing(InteractionHand.MAIN_HAND)
    }
}
