/*
 * Saves the state tree bindings a player sets for themselves in the editor and always answers with
 * a result payload. Permission is checked first, then the player may only target their own entity.
 * The save runs in the payload's pack through PlayerStateTreeBindingService. Every reply carries
 * the bindings that are saved at the time it is sent.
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
 * 玩家状态树绑定保存服务。
 */
object PlayerBindingEditorService {
    fun handleStateTrees(payload: C2SUpdatePlayerStateTreeBindingsPayload, context: IPayloadContext) {
        val player = context.player() as? ServerPlayer ?: return
        if (!DbeEditorPermissions.canEdit(player)) {
            sendResult(player, payload.entityId, false, "需要OP权限")
            return
        }
        // The payload's entityId must equal the sender's own entity id, so one player cannot
        // change another's bindings.
        if (player.id != payload.entityId) {
            sendResult(player, payload.entityId, false, "玩家编辑器只能修改自己")
            return
        }
        // runCatching turns any exception from withPack or saveStateTrees into a failure reply
        // instead of letting it escape the handler.
        runCatching {
            StateTreeStorageService.withPack(payload.packId) {
                PlayerStateTreeBindingService.saveStateTrees(player, payload.stateTrees)
            }
        }.onSuccess { result ->
            val message = "状态树绑定已保存：${result.savedCount} 个，缺失 ${result.missingCount} 个"
            // The success reply reports the saved and missing counts and the bindings read back
            // after the save.
            PacketDistributor.sendToPlayer(
                player,
                S2CPlayerStateTreeBindingsResultPayload(
                    player.id,
                    true,
                    message,
                    PlayerStateTreeBindingService.savedStateTrees(player),
                )
            )
        }.onFailure {
            // A failure reply uses the exception message, or a fixed fallback text when the
            // message is null.
            sendResult(player, payload.entityId, false, it.message ?: "状态树绑定失败")
        }
    }

    /**
     * Rejections echo the requested entityId, and they also attach the currently saved bindings,
     * so the client can show the state that still holds.
     */
    private fun sendResult(player: ServerPlayer, entityId: Int, ok: Boolean, message: String) {
        PacketDistributor.sendToPlayer(
            player,
            S2CPlayerStateTreeBindingsResultPayload(
                entityId,
                ok,
                message,
                PlayerStateTreeBindingService.savedStateTrees(player),
            )
        )
    }
}
