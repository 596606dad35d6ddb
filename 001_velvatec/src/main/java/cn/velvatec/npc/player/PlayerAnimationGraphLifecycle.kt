/*
 * Re-establishes a server player's animation graph on login, clone, respawn and dimension change,
 * and tells newly tracking players whether the target uses a graph. Each of the four lifecycle
 * handlers runs at highest priority and funnels into restoreAndSync. That method checks the
 * vanilla override first, then the saved binding, then automatic recovery, and otherwise unbinds.
 * Results restored by the authoring service lose their blueprint JSON and open-editor flag before
 * being sent, so clients get a rebind notice without the blueprint text.
 */
package cn.velvatec.npc.player

import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphEditResultPayload
import cn.velvatec.tools.blueprint.animation_graph.NpcAnimationGraphAuthoringService
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.network.PacketDistributor

/**
 * Restores or clears player animation-graph bindings on login, clone, respawn and dimension change,
 * and syncs them to players that start tracking.
 */
object PlayerAnimationGraphLifecycle {
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onPlayerLoggedIn(event: PlayerEvent.PlayerLoggedInEvent) {
        val player = event.entity as? ServerPlayer ?: return
        // The ServerPlayer cast already limits this handler to server players; the client-side
        // check is a further guard.
        if (player.level().isClientSide) return
        restoreAndSync(player)
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onPlayerClone(event: PlayerEvent.Clone) {
        val player = event.entity as? ServerPlayer ?: return
        if (player.level().isClientSide) return
        restoreAndSync(player)
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onPlayerRespawn(event: PlayerEvent.PlayerRespawnEvent) {
        val player = event.entity as? ServerPlayer ?: return
        if (player.level().isClientSide) return
        restoreAndSync(player)
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onPlayerChangedDimension(event: PlayerEvent.PlayerChangedDimensionEvent) {
        val player = event.entity as? ServerPlayer ?: return
        if (player.level().isClientSide) return
        restoreAndSync(player)
    }

    @SubscribeEvent
    fun onPlayerStartTracking(event: PlayerEvent.StartTracking) {
        val target = event.target as? ServerPlayer ?: return
        val watcher = event.entity as? ServerPlayer ?: return
        // A vanilla target is answered by VanillaPlayerRestoreService alone, and nothing else is
        // sent for it.
        if (VanillaPlayerRestoreService.isVanilla(target)) {
            VanillaPlayerRestoreService.syncGraphUnboundTo(target, watcher)
            return
        }
        if (!PlayerAnimationGraphBindingService.hasBinding(target)) {
            PlayerAnimationGraphBindingService.syncUnboundTo(target, watcher)
            return
        }
        // If the target is not in a ServerLevel, the watcher receives nothing, neither a restore
        // nor an unbound notice.
        val level = target.level() as? ServerLevel ?: return
        // The persisted binding is re-run on the target, but only this watcher is sent the
        // results.
        val syncedResults = NpcAnimationGraphAuthoringService.restorePersistedPlayerAnimationBinding(level, target)
        syncRestoredAnimationGraphs(syncedResults) { payload ->
            PacketDistributor.sendToPlayer(watcher, payload)
        }
    }

    private fun restoreAndSync(player: ServerPlayer) {
        // When enforceSavedVanilla returns true, the restore ends here; no graph state is touched
        // or sent.
        if (VanillaPlayerRestoreService.enforceSavedVanilla(player)) return
        if (!PlayerAnimationGraphBindingService.hasBinding(player)) {
            val level = player.level() as? ServerLevel
            // Automatic recovery is tried only when the saved binding is empty and the level is a
            // ServerLevel; otherwise recovered is empty and the player falls through to unbinding.
            val recovered = if (PlayerModelBindingService.savedBinding(player).isEmpty && level != null) {
                NpcAnimationGraphAuthoringService.restoreAutomaticPlayerAnimationBinding(level, player)
            } else {
                emptyList()
            }
            // Recovery counts only if at least one result is ok and asks for the client entity to
            // be rebound; for example, results that are all ok but have rebindClientEntity false
            // still lead to unbind.
            if (recovered.any { it.ok && it.rebindClientEntity }) {
                syncRestoredAnimationGraphs(recovered) { payload ->
                    PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload)
                }
                return
            }
            // The order is: suppress and clear the runtime, tell the player and trackers the
            // player is unbound, then restore the saved model.
            PlayerAnimationGraphBindingService.unbind(player)
            PlayerAnimationGraphBindingService.syncUnbound(player)
            PlayerModelBindingService.restoreSavedModel(player)
            return
        }
        // Auto-binding is allowed before the level check, so a player outside a ServerLevel stays
        // marked bound even though nothing is restored.
        PlayerAnimationGraphBindingService.markBound(player)
        val level = player.level() as? ServerLevel ?: return
        // The saved model is restored before the persisted graph binding is replayed on it.
        PlayerModelBindingService.restoreSavedModel(player)
        val results = NpcAnimationGraphAuthoringService.restorePersistedPlayerAnimationBinding(level, player)
        syncRestoredAnimationGraphs(results) { payload ->
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload)
        }
    }

    private fun syncRestoredAnimationGraphs(
        results: List<NpcAnimationGraphAuthoringService.EditResult>,
        send: (S2CNpcAnimationGraphEditResultPayload) -> Unit
    ) {
        // Failed results and results with blank blueprint JSON are dropped; for example, three
        // results where one failed and one has empty JSON produce one payload.
        results.asSequence()
            .filter { it.ok && it.blueprintJson.isNotBlank() }
            .map { it.copy(blueprintJson = "", openEditor = false) }
            .forEach { result -> send(S2CNpcAnimationGraphEditResultPayload.from(result)) }
    }
}
