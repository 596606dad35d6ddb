/*
 * Server-side event handlers that reapply a player's animation graph and model binding whenever
 * the player entity is created or moved. Login, clone, respawn and dimension change all funnel
 * into restoreAndSync. restoreAndSync chooses the vanilla, automatic, unbound or persisted-graph
 * path and broadcasts to the player and its trackers. StartTracking sends the same kind of state
 * to one new watcher only. Both paths share syncRestoredAnimationGraphs, which filters the edit
 * results and strips them before sending.
 */
package cn.velvatec.npc.player

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.sync.ModelIndexSyncPayload
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphEditResultPayload
import cn.velvatec.pack.EntityAssetPack
import cn.velvatec.registry.DbeSyncerTypeRegistry
import cn.velvatec.sync.IntSyncData
import cn.velvatec.tools.blueprint.animation_graph.NpcAnimationGraphAuthoringService
import cn.velvatec.tools.debug.ActionStutterTrace
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.network.PacketDistributor

/**
 * 玩家实体生命周期绑定保护。
 *
 * 这里在登录、克隆、复活、维度切换和追踪同步时恢复持久化绑定。
 */
object PlayerAnimationGraphLifecycle {
    /**
     * HIGHEST priority lets this restore run before default-priority listeners; the work is
     * wrapped in ActionStutterTrace.measure under the player_login_restore key and the player's
     * UUID.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onPlayerLoggedIn(event: PlayerEvent.PlayerLoggedInEvent) {
        val player = event.entity as? ServerPlayer ?: return
        if (player.level().isClientSide) return
        ActionStutterTrace.measure("player_login_restore", player.stringUUID) { restoreAndSync(player) }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onPlayerClone(event: PlayerEvent.Clone) {
        val player = event.entity as? ServerPlayer ?: return
        if (player.level().isClientSide) return
        // event.original is the old entity, so its current asset pack is copied into the new
        // entity's persistentData before restoreAndSync reads the new player.
        EntityAssetPack.write(player.persistentData, EntityAssetPack.current(event.original))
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

    /**
     * Here event.target is the player being watched and event.entity is the watcher; non-player
     * targets are ignored.
     */
    @SubscribeEvent
    fun onPlayerStartTracking(event: PlayerEvent.StartTracking) {
        val target = event.target as? ServerPlayer ?: return
        val watcher = event.entity as? ServerPlayer ?: return
        // Prefers the model index held by the live model controller; if the target is not an
        // AnimationEntityAnimatable or has no model, the index comes from
        // PlayerModelBindingService instead.
        val modelIndex = (target as? AnimationEntityAnimatable<*>)?.modelController?.model?.index
            ?: PlayerModelBindingService.currentModelIndex(target)
        PacketDistributor.sendToPlayer(
            watcher,
            ModelIndexSyncPayload(DbeSyncerTypeRegistry.ENTITY.get(), IntSyncData(target.id), modelIndex)
        )
        // Checks run in order (vanilla, then no binding, then persisted restore), and each early
        // return means the watcher gets only one kind of graph message.
        if (VanillaPlayerRestoreService.isVanilla(target)) {
            VanillaPlayerRestoreService.syncGraphUnboundTo(target, watcher)
            return
        }
        if (!PlayerAnimationGraphBindingService.hasBinding(target)) {
            PlayerAnimationGraphBindingService.syncUnboundTo(target, watcher)
            return
        }
        val targetLevel = target.level() as? ServerLevel ?: return
        // The persisted binding is restored again for each watcher, and its results go only to
        // this watcher rather than to all trackers.
        syncRestoredAnimationGraphs(NpcAnimationGraphAuthoringService.restorePersistedPlayerAnimationBinding(targetLevel, target)) { result ->
            PacketDistributor.sendToPlayer(watcher, result)
        }
    }

    private fun restoreAndSync(player: ServerPlayer) {
        // When enforceSavedVanilla returns true, nothing else runs for this player.
        if (VanillaPlayerRestoreService.enforceSavedVanilla(player)) return
        if (!PlayerAnimationGraphBindingService.hasBinding(player)) {
            val level = player.level() as? ServerLevel
            // Automatic restore is tried only with an empty saved model binding and a ServerLevel;
            // otherwise the result list is empty and the fallbacks below decide.
            val results = if (PlayerModelBindingService.savedBinding(player).isEmpty && level != null) {
                NpcAnimationGraphAuthoringService.restoreAutomaticPlayerAnimationBinding(level, player)
            } else {
                emptyList()
            }
            // Example: no graph binding and no saved model, and the automatic restore returns one
            // ok result with rebindClientEntity set; that result is broadcast and the vanilla and
            // unbind fallbacks are skipped.
            if (results.any { it.ok && it.rebindClientEntity }) {
                syncRestoredAnimationGraphs(results) { result ->
                    PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, result)
                }
                return
            }
            if (PlayerModelBindingService.savedBinding(player).isEmpty && VanillaPlayerRestoreService.restore(player, ModelDefaultHumanoid.playerVanillaIndex)) {
                return
            }
            // Final fallback: clear the binding, tell clients it is unbound, then reapply any
            // saved model.
            PlayerAnimationGraphBindingService.unbind(player)
            PlayerAnimationGraphBindingService.syncUnbound(player)
            PlayerModelBindingService.restoreSavedModel(player)
            return
        }
        // markBound runs before the ServerLevel check, so the player is marked bound even when no
        // sync follows.
        PlayerAnimationGraphBindingService.markBound(player)
        val targetLevel = player.level() as? ServerLevel ?: return
        PlayerModelBindingService.restoreSavedModel(player)
        syncRestoredAnimationGraphs(NpcAnimationGraphAuthoringService.restorePersistedPlayerAnimationBinding(targetLevel, player)) { result ->
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, result)
        }
    }

    /**
     * Only ok results with non-blank blueprintJson are sent, and each copy clears blueprintJson
     * and openEditor first; for example, of three results where one failed and one has blank JSON,
     * exactly one packet goes out.
     */
    private fun syncRestoredAnimationGraphs(results: List<NpcAnimationGraphAuthoringService.EditResult>, send: (S2CNpcAnimationGraphEditResultPayload) -> Unit) {
        results.asSequence()
            .filter { it.ok && it.blueprintJson.isNotBlank() }
            .map { it.copy(blueprintJson = "", openEditor = false) }
            .forEach { send(S2CNpcAnimationGraphEditResultPayload.from(it)) }
    }
}
