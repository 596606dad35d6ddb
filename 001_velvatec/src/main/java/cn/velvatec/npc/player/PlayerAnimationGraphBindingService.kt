/*
 * Keeps a player's saved animation-graph binding and the live animation controller in step, and
 * tells clients when the player has no graph. Unbinding suppresses auto-binding, clears the saved
 * graph id and blueprint name, and then turns off the parallel graph and the movement-speed
 * transition. Binding re-allows auto-binding before asking the graph integration to bind an
 * explicit graph. disableRuntime calls GraphAutoBindingSuppression.suppress, while markBound and
 * bindRuntime call its allow.
 */
package cn.velvatec.npc.player

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation_graph.integration.GraphAnimationControllerBinding
import cn.velvatec.animation_graph.integration.GraphAutoBindingSuppression
import cn.velvatec.npc.network.editor.player.S2CPlayerAnimationGraphUnbindResultPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.player.Player
import net.neoforged.neoforge.network.PacketDistributor

/**
 * Checks, clears, binds and syncs a player's animation graph binding.
 */
object PlayerAnimationGraphBindingService {
    /**
     * A binding counts as present when either the graph id or the blueprint name is non-blank, so
     * a saved blueprint name alone is enough.
     */
    fun hasBinding(player: ServerPlayer): Boolean {
        val binding = PlayerModelBindingService.savedBinding(player)
        return binding.animationGraphId.isNotBlank() || binding.animationGraphBlueprintName.isNotBlank()
    }

    fun unbind(player: ServerPlayer) {
        GraphAutoBindingSuppression.suppress(player)
        PlayerModelBindingService.saveAnimationGraphBinding(player, null, null)
        // Suppression is set before the saved binding is cleared, and disableRuntime sets it
        // again; movement-control sync is always requested on this path.
        disableRuntime(player, syncMovementControl = true)
    }

    fun syncUnbound(player: ServerPlayer, message: String = "") {
        // The packet goes to the player and to everyone tracking them, unlike syncUnboundTo, which
        // reaches a single watcher.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
            player,
            S2CPlayerAnimationGraphUnbindResultPayload.unbound(player.id, message)
        )
    }

    fun syncUnboundTo(player: ServerPlayer, watcher: ServerPlayer) {
        PacketDistributor.sendToPlayer(watcher, S2CPlayerAnimationGraphUnbindResultPayload.unbound(player.id))
    }

    fun disableRuntime(player: Player, syncMovementControl: Boolean) {
        GraphAutoBindingSuppression.suppress(player)
        (player as? AnimationEntityAnimatable<*>)?.animController?.let {
            it.disableParallelGraph()
            it.onTeleport()
        }
        PlayerMovementSpeedTransitionControl.clear(player, syncMovementControl)
    }

    fun markBound(player: Player) {
        GraphAutoBindingSuppression.allow(player)
    }

    /** Re-allows auto-binding and binds the given graph explicitly; false if the player is not animatable. */
    fun bindRuntime(player: Player, graphId: ResourceLocation): Boolean {
        markBound(player)
        // markBound runs before the animatable check, so a non-animatable player is still allowed
        // auto-binding even though false is returned.
        val animatable = player as? AnimationEntityAnimatable<*> ?: return false
        return GraphAnimationControllerBinding.bindExplicitGraph(
            animatable,
            graphId
        )
    }
}
