/*
 * Removes the requesting player's own animation graph binding after checking edit permission and
 * that the target entity is the requester. Unlike the faction handlers, it sends no packet and
 * returns a Result for its caller to deliver.
 */
package cn.velvatec.npc.server.editor

import cn.velvatec.npc.player.PlayerAnimationGraphBindingService

import net.minecraft.server.level.ServerPlayer

object PlayerAnimationGraphBindingEditorService {
    fun unbind(requester: ServerPlayer, entityId: Int): Result {
        if (!DbeEditorPermissions.canEdit(requester)) {
            return Result(entityId = entityId, ok = false, message = "取消动画图绑定需要 OP 权限")
        }
        // A permitted editor still cannot unbind another player; only their own entity ID is
        // accepted.
        if (requester.id != entityId) {
            return Result(entityId = entityId, ok = false, message = "玩家编辑器只能修改当前玩家")
        }
        PlayerAnimationGraphBindingService.unbind(requester)
        return Result(entityId = entityId, ok = true, message = "动画图已取消绑定")
    }

    data class Result(
        val entityId: Int,
        val ok: Boolean,
        val message: String
    )
}
