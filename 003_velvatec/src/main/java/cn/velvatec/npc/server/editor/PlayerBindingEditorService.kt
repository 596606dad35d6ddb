/*
 * Handles a client request to replace a player's state-tree bindings. It rejects senders without
 * edit permission and requests that target another entity. Otherwise it saves the trees inside the
 * requested pack's scope and answers with a result payload. Every reply, whether it succeeds or
 * fails, includes the player's currently saved state trees, so the client can refresh its view
 * either way.
 */
package cn.velvatec.npc.server.editor

import cn.velvatec.npc.network.editor.player.C2SUpdatePlayerStateTreeBindingsPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerStateTreeBindingsResultPayload
import cn.velvatec.npc.player.PlayerStateTreeBindingService
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * 玩家状态树绑定只能通过服务端权限校验后保存。
 */
internal object PlayerBindingEditorService {
    fun handleStateTrees(payload: C2SUpdatePlayerStateTreeBindingsPayload, context: IPayloadContext) {
        // Payloads that do not come from a server player are dropped without any reply.
        val player = context.player() as? ServerPlayer ?: return
        if (!DbeEditorPermissions.canEdit(player)) {
            sendResult(player, payload.entityId, false, "需要OP权限")
            return
        }
        // The entity id must equal the sender's own id, so a player can only change their own
        // bindings.
        if (player.id != payload.entityId) {
            sendResult(player, payload.entityId, false, "玩家编辑器只能修改自己")
            return
        }

        // Any exception from the pack scope or the save is turned into a failure reply that
        // carries its message.
        runCatching {
            StateTreeStorageService.withPack(payload.packId) {
                PlayerStateTreeBindingService.saveStateTrees(player, payload.stateTrees, "default")
            }
        }.onSuccess { result ->
            val message = "状态树绑定已保存：${result.savedCount} 个，缺失 ${result.missingCount} 个"
            // Using player.id here matches payload.entityId, because the check above already
            // proved they are equal.
            PacketDistributor.sendToPlayer(player, S2CPlayerStateTreeBindingsResultPayload(player.id, true, message, PlayerStateTreeBindingService.savedStateTrees(player)))
        }.onFailure { e ->
            sendResult(player, payload.entityId, false, e.message ?: "状态树绑定失败")
        }
    }

    private fun sendResult(player: ServerPlayer, entityId: Int, ok: Boolean, message: String) {
        PacketDistributor.sendToPlayer(player, S2CPlayerStateTreeBindingsResultPayload(entityId, ok, message, PlayerStateTreeBindingService.savedStateTrees(player)))
    }
}
