/*
 * Keeps, for each player, a list of bound state trees from the active asset pack and keeps the
 * running state-tree bridge in step with it. The list is stored in saved data on the overworld.
 * saveStateTrees resolves raw names against the active pack and writes the resolved ids with that
 * pack id. It then stops trees that are no longer bound and starts the new set. startRuntime
 * starts saved trees only while the saved pack still matches the player's current model pack.
 * restartRuntime and stopRuntime first clear the per-player controls and input runtimes and remove
 * the tree manager.
 */
package cn.velvatec.npc.player

import cn.velvatec.npc.DbeNpc
import cn.velvatec.pack.EntityAssetPack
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
    data class SaveResult(
        val savedCount: Int,
        val missingCount: Int,
    )

    fun savedStateTrees(player: ServerPlayer): List<String> = data(player).getStateTrees(player.uuid)

    fun savedPackId(player: ServerPlayer): String = data(player).getPackId(player.uuid)

    fun saveStateTrees(player: ServerPlayer, rawStateTrees: List<String>): SaveResult {
        val selectedPackId = StateTreeStorageService.activePackId()
        /**
         * A non-empty list is accepted only when the active storage pack equals the pack of the
         * player's current model. An empty list passes from any pack, so bindings can always be
         * cleared.
         */
        require(
            rawStateTrees.isEmpty() ||
            selectedPackId == EntityAssetPack.current(player),
        ) { "状态树必须属于当前模型的资产包，请先加载该包模型" }
        val previousPackId = savedPackId(player)
        DbeNpc.LOGGER.info("player_state_tree_binding resolve player={} pack={} requested={}", player.uuid, selectedPackId, rawStateTrees)
        /**
         * These ids are read before setStateTrees overwrites the saved list, so the trees to stop
         * are still known.
         */
        val previous = savedStateTreeIds(player).toSet()
        val resolution = rawStateTrees.map(::resolveRegisteredStateTree)
        val resolved = resolution
            .filterNotNull()
            .distinct()
        /**
         * Names that fail to resolve count as missing. Duplicates collapse only after resolving:
         * ["a","a","x"] with x unknown gives saved 1 and missing 1.
         */
        val missing = resolution.count { it == null }
        data(player).setStateTrees(player.uuid, selectedPackId, resolved.map(ResourceLocation::toString))
        /**
         * When the pack changes, trees with unchanged ids still belong to a different pack, so
         * every previous tree is stopped.
         */
        synchronizeStateTrees(player, previous, resolved.toSet(), previousPackId != selectedPackId)
        DbeNpc.LOGGER.info("player_state_tree_binding result player={} pack={} saved={} missing={} resolved={}", player.uuid, selectedPackId, resolved.size, missing, resolved)
        return SaveResult(resolved.size, missing)
    }

    fun clearBindings(player: ServerPlayer) {
        stopRuntime(player)
        data(player).setStateTrees(player.uuid, EntityAssetPack.current(player), emptyList())
    }

    fun startRuntime(player: ServerPlayer): Int {
        var started = 0
        boundStateTreeIds(player).forEach { treeId ->
            if (StateTreeBridgeService.start(player, treeId, bindingType(treeId))) {
                started++
            }
        }
        // The count also includes whatever StateTreePackModule starts for the player, on top of
        // the bound trees that started.
        return started + StateTreePackModule.tryStartFor(player)
    }

    fun restartRuntime(player: ServerPlayer): Int {
        PlayerBlockOutlineControl.clear(player)
        PlayerVanillaJumpControl.clear(player)
        PlayerVanillaLeftClickControl.clear(player)
        PlayerMovementSpeedTransitionControl.clear(player)
        StateTreeInputRuntime.clear(player.uuid)
        StateTreeInputComboRuntime.clear(player.uuid)
        StateTreeManagerRegistry.remove(player.uuid, true)
        return startRuntime(player)
    }

    fun stopRuntime(player: Player) {
        PlayerBlockOutlineControl.clear(player)
        PlayerVanillaJumpControl.clear(player)
        PlayerVanillaLeftClickControl.clear(player)
        PlayerMovementSpeedTransitionControl.clear(player)
        StateTreeInputRuntime.clear(player.uuid)
        StateTreeInputComboRuntime.clear(player.uuid)
        StateTreeManagerRegistry.remove(player.uuid, true)
    }

    private fun synchronizeStateTrees(
        player: ServerPlayer,
        previous: Set<ResourceLocation>,
        next: Set<ResourceLocation>,
        packChanged: Boolean,
    ) {
        // Both branches call start for every tree in next. Only the stop set differs: all previous
        // trees when the pack changed, otherwise just those no longer in next.
        if (packChanged) {
            previous.forEach { StateTreeBridgeService.stop(player, it) }
            next.forEach { StateTreeBridgeService.start(player, it, bindingType(it)) }
            return
        }
        previous
            .filterNot(next::contains)
            .forEach { StateTreeBridgeService.stop(player, it) }
        next.forEach { StateTreeBridgeService.start(player, it, bindingType(it)) }
    }

    private fun boundStateTreeIds(player: ServerPlayer): List<ResourceLocation> {
        // Trees saved under another pack are not started while the player's model uses a different
        // pack.
        if (savedPackId(player) != EntityAssetPack.current(player)) return emptyList()
        // Resolution runs under the saved pack because resolveRegisteredStateTree reads
        // activePackId.
        return StateTreeStorageService.withPack(savedPackId(player)) {
            savedStateTrees(player).mapNotNull(::resolveRegisteredStateTree).distinct()
        }
    }

    /**
     * This only parses the ids and does not check that the trees still exist, so trees that have
     * since been removed are still stopped.
     */
    private fun savedStateTreeIds(player: ServerPlayer): List<ResourceLocation> =
        savedStateTrees(player)
            .mapNotNull(ResourceLocation::tryParse)
            .distinct()

    /**
     * Returns null when the active pack has no stored SCXML for the id or when any step throws.
     * Otherwise it returns the id given back by resolveExistingTree.
     */
    private fun resolveRegisteredStateTree(raw: String): ResourceLocation? = runCatching {
        val id = LocalPackAssetIdentity.graphId(StateTreeStorageService.activePackId(), StateTreeDefinitionLoader.normalizeTreeId(raw))
        StateTreeStorageService.readScxml(id) ?: return@runCatching null
        StateTreeDefinitionLoader.resolveExistingTree(id.toString())
    }.getOrNull()

    private fun data(player: ServerPlayer): PlayerStateTreeBindingSavedData {
        val manager = player.server.overworld().dataStorage
        return manager.computeIfAbsent(PlayerStateTreeBindingSavedData.FACTORY, "dbe_npc_player_state_tree_bindings")
    }

    /**
     * start and stop key on the same id, and this prefix marks the binding as coming from the
     * player editor.
     */
    private fun bindingType(id: ResourceLocation): String = "player_editor:$id"
}
