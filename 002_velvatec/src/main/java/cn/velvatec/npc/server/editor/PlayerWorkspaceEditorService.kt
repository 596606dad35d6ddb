/*
 * Answers a player's request to refresh the editor workspace with a snapshot payload. Players
 * without edit permission get a failure snapshot with empty fields. Otherwise the requested pack
 * id goes through LocalPackRoots.safePackId, and PlayerBasicEditorService.openPayload builds the
 * snapshot for that pack. The request is logged together with the saved pack. Both replies echo
 * the request's requestId, so the client can match each answer to its request.
 */
package cn.velvatec.npc.server.editor

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.network.editor.player.C2SRequestPlayerWorkspaceSnapshotPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerWorkspaceSnapshotPayload
import cn.velvatec.npc.player.PlayerStateTreeBindingService
import cn.velvatec.pack.EntityAssetPack
import cn.velvatec.tools.storage.pack.LocalPackRoots
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * 玩家创作中心快照刷新服务。
 */
object PlayerWorkspaceEditorService {
    fun handleSnapshotRequest(payload: C2SRequestPlayerWorkspaceSnapshotPayload, context: IPayloadContext) {
        val player = context.player() as? ServerPlayer ?: return
        if (!DbeEditorPermissions.canEdit(player)) {
            // The denial reply keeps requestId and the player's id, with empty strings and lists
            // in place of the model and binding data.
            PacketDistributor.sendToPlayer(
                player,
                S2CPlayerWorkspaceSnapshotPayload(
                    payload.requestId,
                    false,
                    "需要OP权限",
                    player.id,
                    "",
                    emptyList(),
                    emptyList(),
                    emptyList(),
                    "",
                    "",
                )
            )
            return
        }
        // Only the id returned by safePackId is used to build the snapshot and in the log line.
        val requestedPack = LocalPackRoots.safePackId(payload.packId)
        val snapshot = PlayerBasicEditorService.openPayload(player, requestedPack)
        // Logging the requested pack next to the pack saved in the player's bindings makes a
        // mismatch between the two visible.
        DbeNpc.LOGGER.info(
            "player_workspace_snapshot player={} requestedPack={} savedPack={} available={} bindings={}",
            player.uuid,
            requestedPack,
            PlayerStateTreeBindingService.savedPackId(player),
            snapshot.availableStateTrees.size,
            snapshot.stateTreeBindings,
        )
        // Most fields are copied from the snapshot, but the last one is
        // EntityAssetPack.current(player) rather than requestedPack.
        PacketDistributor.sendToPlayer(
            player,
            S2CPlayerWorkspaceSnapshotPayload(
                payload.requestId,
                true,
                "玩家数据已刷新",
                snapshot.entityId,
                snapshot.currentModelIndex,
                snapshot.models,
                snapshot.stateTreeBindings,
                snapshot.availableStateTreeOptions,
                snapshot.currentAnimationGraphBlueprintName,
                snapshot.currentAnimationGraphId,
                EntityAssetPack.current(player),
            )
        )
    }
}
