/*
 * Applies a client's list of state tree ids to an NPC's binding and keeps the running trees in
 * line with it. handleStateTrees resolves each requested id against the NPC's asset pack and
 * stores the resolved ids as strings. It then passes the stored set from before the change and the
 * new set to synchronizeStateTrees, which stops and starts trees through StateTreeBridgeService.
 * Ids that cannot be resolved are dropped without a reply to the client.
 */
package cn.velvatec.npc.server.editor

import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.getNpcStateTreeBinding
import cn.velvatec.npc.network.editor.binding.C2SUpdateNpcStateTreeBindingsPayload
import cn.velvatec.pack.EntityAssetPack
import cn.velvatec.state_tree.core.StateTreeBridgeService
import cn.velvatec.state_tree.pack.StateTreeDefinitionLoader
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * NPC 创作中心绑定保存服务。
 * 只负责 NPC 状态树文件绑定。
 */
object NpcBindingEditorService {
    fun handleStateTrees(payload: C2SUpdateNpcStateTreeBindingsPayload, context: IPayloadContext) {
        val player = context.player()
        // Contexts whose player is not a ServerPlayer are ignored, and so is a player who fails
        // the permission check; neither gets a reply.
        val serverPlayer = player as? ServerPlayer ?: return
        if (!DbeEditorPermissions.canEdit(serverPlayer)) {
            return
        }
        // The target must be a BlankNpcEntity in the player's own level, otherwise nothing
        // changes.
        val entity = serverPlayer.level().getEntity(payload.entityId) as? BlankNpcEntity ?: return
        // Stored strings that do not parse as a ResourceLocation are left out, so those trees are
        // never stopped below.
        val previous = entity.getNpcStateTreeBinding().stateTrees
            .mapNotNull { ResourceLocation.tryParse(it) }
            .toSet()
        // Resolution runs inside withPack for the entity's current asset pack, so the storage
        // lookups in resolveRegisteredStateTree use that pack.
        val resolved = StateTreeStorageService.withPack(EntityAssetPack.current(entity)) {
            payload.stateTrees.map { resolveRegisteredStateTree(it) }
        }
        // The result keeps first-seen order. For example, ["a","x","a"] with x unresolvable gives
        // [a, null, a], then next = [a].
        val next = resolved.filterNotNull().distinct()
        val missing = resolved.count { it == null }
        entity.getNpcStateTreeBinding().stateTrees = next.map { it.toString() }.toMutableList()
        synchronizeStateTrees(entity, previous, next.toSet())
    }

    /**
     * For example, previous {a,b} and next {b,c} stops a, then starts b and c; every id in next is
     * started, unchanged ones too.
     */
    fun synchronizeStateTrees(entity: BlankNpcEntity, previous: Set<ResourceLocation>, next: Set<ResourceLocation>) {
        previous.filterNot { next.contains(it) }.forEach { treeId ->
            StateTreeBridgeService.stop(entity, treeId)
        }
        next.forEach { treeId ->
            StateTreeBridgeService.start(entity, treeId, bindingType(treeId))
        }
    }

    /**
     * A raw id counts as registered only if its normalized form has stored SCXML; any exception
     * along the way yields null.
     */
    private fun resolveRegisteredStateTree(raw: String): ResourceLocation? {
        return runCatching {
            val id = StateTreeDefinitionLoader.normalizeTreeId(raw)
            if (StateTreeStorageService.readScxml(id) != null) StateTreeDefinitionLoader.resolveExistingTree(raw) else null
        }.getOrNull()
    }

    /**
     * The binding type passed to start is the tree id prefixed with "npc_editor:".
     */
    private fun bindingType(id: ResourceLocation): String = "npc_editor:$id"
}
