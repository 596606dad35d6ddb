/*
 * Keeps a per-player list of state-tree ids in overworld saved data and drives the state-tree
 * runtime from that list. saveStateTrees resolves raw strings against registered trees and stores
 * the resolved ids. It then stops trees that left the list and starts every tree in the new one.
 * startRuntime starts each stored id that still resolves, plus whatever the pack module starts.
 * stopRuntime and restartRuntime both clear the player's suppression controls, input runtimes and
 * manager registry entry, and restartRuntime then calls startRuntime.
 */
package cn.velvatec.npc.player

import cn.velvatec.state_tree.core.StateTreeBridgeService
import cn.velvatec.state_tree.core.StateTreeManagerRegistry
import cn.velvatec.state_tree.pack.StateTreeDefinitionLoader
import cn.velvatec.state_tree.pack.StateTreePackModule
import cn.velvatec.state_tree.runtime.StateTreeInputComboRuntime
import cn.velvatec.state_tree.runtime.StateTreeInputRuntime
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.player.Player

object PlayerStateTreeBindingService {
    /**
     * savedCount counts distinct resolved ids; missingCount counts every raw entry that failed to
     * resolve, so a repeated bad entry is counted twice.
     */
    data class SaveResult(
        val savedCount: Int,
        val missingCount: Int
    )

    fun savedStateTrees(player: ServerPlayer): List<String> = data(player).getStateTrees(player.uuid)

    fun saveStateTrees(player: ServerPlayer, rawStateTrees: List<String>): SaveResult {
        /**
         * Previous ids are only parsed, not resolved, so a stored tree that no longer exists is
         * still stopped when it leaves the list.
         */
        val previous = savedStateTreeIds(player).toSet()
        val resolution = rawStateTrees.map(::resolveRegisteredStateTree)
        /**
         * If two raw entries resolve to the same id and a third fails, resolved has one id,
         * missing is 1 and savedCount is 1.
         */
        val resolved = resolution.filterNotNull().distinct()
        val missing = resolution.count { it == null }
        data(player).setStateTrees(player.uuid, resolved.map(ResourceLocation::toString))
        synchronizeStateTrees(player, previous, resolved.toSet())
        return SaveResult(savedCount = resolved.size, missingCount = missing)
    }

    fun startRuntime(player: ServerPlayer): Int {
        var started = 0
        for (id in boundStateTreeIds(player)) {
            // Only trees whose start call returns true are counted.
            if (StateTreeBridgeService.start(player, id, bindingType(id))) {
                started++
            }
        }
        // The total adds trees started by the pack module to the bound ones.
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
        next: Set<ResourceLocation>
    ) {
        previous.filterNot(next::contains).forEach { id ->
            StateTreeBridgeService.stop(player, id)
        }
        // Start is called for every id in the new set, including ids that were already bound
        // before.
        next.forEach { id ->
            StateTreeBridgeService.start(player, id, bindingType(id))
        }
    }

    private fun boundStateTreeIds(player: ServerPlayer): List<ResourceLocation> =
        savedStateTrees(player).mapNotNull(::resolveRegisteredStateTree).distinct()

    private fun savedStateTreeIds(player: ServerPlayer): List<ResourceLocation> =
        savedStateTrees(player).mapNotNull(ResourceLocation::tryParse).distinct()

    /**
     * Any exception from the resolver becomes null, so the entry counts as missing instead of
     * failing the whole save.
     */
    private fun resolveRegisteredStateTree(raw: String): ResourceLocation? =
        runCatching { StateTreeDefinitionLoader.resolveExistingTree(raw) }.getOrNull()

    /**
     * The data lives on the overworld, so one store serves players in every dimension; it is
     * created on first access under this key.
     */
    private fun data(player: ServerPlayer): PlayerStateTreeBindingSavedData =
        player.server.overworld().dataStorage.computeIfAbsent(
            PlayerStateTreeBindingSavedData.FACTORY,
            "dbe_npc_player_state_tree_bindings"
        )

    /**
     * For id mod:tree this yields player_editor:mod:tree.
     */
    private fun bindingType(id: ResourceLocation): String = "player_editor:$id"
}
