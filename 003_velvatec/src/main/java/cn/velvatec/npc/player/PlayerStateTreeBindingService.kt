/*
 * Binds server players to registered state trees, stores the chosen tree ids and their pack in
 * overworld saved data, and keeps the running bridge instances in step with what is stored. Saving
 * resolves each raw id against a pack and stores the resolved ids under the active pack. It then
 * stops trees that were dropped and starts trees that were added. Starting re-resolves the stored
 * ids against the stored pack and adds whatever the pack module starts itself. Restarting first
 * clears per-player control, input, combo and manager state so nothing from the previous run
 * survives.
 */
package cn.velvatec.npc.player

import cn.velvatec.npc.DbeNpc
import cn.velvatec.state_tree.core.StateTreeBridgeService
import cn.velvatec.state_tree.core.StateTreeManagerRegistry
import cn.velvatec.state_tree.pack.StateTreeDefinitionLoader
import cn.velvatec.state_tree.pack.StateTreePackModule
import cn.velvatec.state_tree.runtime.StateTreeInputComboRuntime
import cn.velvatec.state_tree.runtime.StateTreeInputRuntime
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.player.Player

object PlayerStateTreeBindingService {
    fun savedStateTrees(player: ServerPlayer): List<String> =
        data(player).getStateTrees(player.uuid)

    fun savedPackId(player: ServerPlayer): String =
        data(player).getPackId(player.uuid)

    fun saveStateTrees(
        player: ServerPlayer,
        rawStateTrees: List<String>,
        unscopedPackId: String = StateTreeStorageService.activePackId(),
    ): SaveResult {
        // The stored pack is always the active pack, while unscoped new ids resolve against
        // unscopedPackId; the two differ only when a caller passes another pack.
        val selectedPackId = StateTreeStorageService.activePackId()
        val previousPackId = savedPackId(player)
        DbeNpc.LOGGER.info(
            "player_state_tree_binding resolve player={} pack={} requested={}",
            player.uuid,
            selectedPackId,
            rawStateTrees,
        )
        val saved = savedStateTrees(player).toSet()
        // Rebuilds the old set from the stored strings with the stored pack as fallback and does
        // not check that definitions still exist, so a tree whose definition vanished can still be
        // stopped; entries that throw are dropped.
        val previous = savedStateTrees(player)
            .mapNotNull { raw ->
                runCatching {
                    val pack = LocalPackAssetIdentity.owner(raw) ?: previousPackId
                    LocalPackAssetIdentity.graphId(pack, StateTreeDefinitionLoader.normalizeTreeId(raw))
                }.getOrNull()
            }
            .toSet()
        // Already-saved ids keep their saved pack and new ids use unscopedPackId; e.g. saved ["a"]
        // under P, active Q, request ["a","b"] resolves "a" in P and "b" in Q, unless an id names
        // its own owner.
        val resolution = rawStateTrees.map { raw ->
            resolveRegisteredStateTree(raw, if (raw in saved) previousPackId else unscopedPackId)
        }
        val resolved = resolution.filterNotNull().distinct()
        // Counts every unresolved entry including repeats, while resolved drops duplicates, so
        // savedCount + missingCount can be below the request size.
        val missing = resolution.count { it == null }
        data(player).setStateTrees(player.uuid, selectedPackId, resolved.map { it.toString() })
        // Runs after persisting, so the stored list already matches what is started.
        synchronizeStateTrees(player, previous, resolved.toSet())
        DbeNpc.LOGGER.info(
            "player_state_tree_binding result player={} pack={} saved={} missing={} resolved={}",
            player.uuid,
            selectedPackId,
            resolved.size,
            missing,
            resolved,
        )
        return SaveResult(resolved.size, missing)
    }

    fun startRuntime(player: ServerPlayer): Int {
        var started = 0
        for (id in boundStateTreeIds(player)) {
            // Only successful starts are counted.
            if (StateTreeBridgeService.start(player, id, bindingType(id))) started++
        }
        // Pack-driven trees are started separately and their count is added to the total.
        started += StateTreePackModule.tryStartFor(player)
        return started
    }

    fun restartRuntime(player: ServerPlayer): Int {
        PlayerBlockOutlineControl.clear(player)
        PlayerVanillaJumpControl.clear(player)
        PlayerVanillaLeftClickControl.clear(player)
        PlayerMovementSpeedTransitionControl.clear(player)
        StateTreeInputRuntime.clear(player.uuid)
        StateTreeInputComboRuntime.clear(player.uuid)
        // Removing the manager after the input state is cleared leaves startRuntime with a clean
        // slate.
        StateTreeManagerRegistry.remove(player.uuid, true)
        return startRuntime(player)
    }

    /**
     * Accepts any Player and performs the same teardown as restartRuntime, without a restart.
     */
    fun stopRuntime(player: Player) {
        PlayerBlockOutlineControl.clear(player)
        PlayerVanillaJumpControl.clear(player)
        PlayerVanillaLeftClickControl.clear(player)
        PlayerMovementSpeedTransitionControl.clear(player)
        StateTreeInputRuntime.clear(player.uuid)
        StateTreeInputComboRuntime.clear(player.uuid)
        StateTreeManagerRegistry.remove(player.uuid, true)
    }

    /**
     * Writes the lists as given, without resolution; entries that no longer resolve are skipped
     * when boundStateTreeIds runs during the restart.
     */
    internal fun restoreSavedBindings(player: ServerPlayer, packId: String, stateTrees: List<String>) {
        data(player).setStateTrees(player.uuid, packId, stateTrees)
        restartRuntime(player)
    }

    private fun synchronizeStateTrees(
        player: ServerPlayer,
        previous: Set<ResourceLocation>,
        next: Set<ResourceLocation>,
    ) {
        // Trees present in both sets are left running; only the difference is stopped or started.
        previous.filterNot(next::contains).forEach { StateTreeBridgeService.stop(player, it) }
        next.filterNot(previous::contains).forEach { StateTreeBridgeService.start(player, it, bindingType(it)) }
    }

    private fun boundStateTreeIds(player: ServerPlayer): List<ResourceLocation> =
        savedStateTrees(player)
            .mapNotNull { raw -> resolveRegisteredStateTree(raw, savedPackId(player)) }
            .distinct()

    private fun resolveRegisteredStateTree(raw: String, unscopedPackId: String): ResourceLocation? =
        runCatching {
            val pack = LocalPackAssetIdentity.owner(raw) ?: unscopedPackId
            // A tree counts as registered only when its SCXML exists in that pack and the loader
            // also resolves it; any exception yields null, which the caller counts as missing.
            StateTreeStorageService.withPack(pack) {
                val id = LocalPackAssetIdentity.graphId(pack, StateTreeDefinitionLoader.normalizeTreeId(raw))
                if (StateTreeStorageService.readScxml(id) == null) null
                else StateTreeDefinitionLoader.resolveExistingTree(id.toString())
            }
        }.getOrNull()

    private fun data(player: ServerPlayer): PlayerStateTreeBindingSavedData {
        val manager = player.server.overworld().dataStorage
        // One shared record per server, found by name in overworld storage and created on first
        // access.
        return manager.computeIfAbsent(
            PlayerStateTreeBindingSavedData.FACTORY,
            "dbe_npc_player_state_tree_bindings",
        )
    }

    /**
     * E.g. id ns:tree gives player_editor:ns:tree.
     */
    private fun bindingType(id: ResourceLocation): String = "player_editor:$id"

    /**
     * Saved and unresolved counts from one saveStateTrees call.
     */
    data class SaveResult(val savedCount: Int, val missingCount: Int)
}
