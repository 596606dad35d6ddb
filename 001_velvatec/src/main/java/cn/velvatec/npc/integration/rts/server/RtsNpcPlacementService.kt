/*
 * Handles client requests to place, delete, copy, move and save NPCs. Each handler runs inside
 * runCatching, so a failed check or exception becomes a reply message instead of propagating, and
 * a reply carrying the same request id is sent back either way. Positions come from a ray the
 * server casts from the client's camera origin, which must lie in a bounded box above the player.
 * Yaw is validated before anything is passed to NpcLocalFileService.
 */
package cn.velvatec.npc.integration.rts.server

import cn.velvatec.npc.network.rts.C2SRtsNpcManagePayload
import cn.velvatec.npc.network.rts.C2SRtsNpcPlacePayload
import cn.velvatec.npc.network.rts.S2CRtsNpcManageResultPayload
import cn.velvatec.npc.network.rts.S2CRtsNpcPlaceResultPayload
import cn.velvatec.npc.server.editor.DbeEditorPermissions
import cn.velvatec.npc.server.editor.NpcUiEditorService
import cn.velvatec.npc.server.preset.NpcLocalFileService
import kotlin.math.abs
import net.minecraft.server.level.ServerPlayer
import net.minecraft.util.Mth
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.network.PacketDistributor

object RtsNpcPlacementService {
    /**
     * The ray is cast this many blocks along the normalized direction, so nothing farther away can
     * be targeted.
     */
    private const val RAY_LENGTH = 256.0
    private const val MAX_CAMERA_HORIZONTAL_OFFSET = 33.0
    private const val MIN_CAMERA_VERTICAL_OFFSET = 7.0
    private const val MAX_CAMERA_VERTICAL_OFFSET = 41.0

    fun place(player: ServerPlayer, payload: C2SRtsNpcPlacePayload) {
        val result = runCatching {
            require(payload.requestId > 0L) { "放置请求编号无效" }
            require(DbeEditorPermissions.canEdit(player)) { "没有 NPC 放置权限" }
            val settings = payload.settingsOverride?.validated()
            val target = placementFromRay(player, payload.originX, payload.originY, payload.originZ, payload.rayX, payload.rayY, payload.rayZ)
            val yaw = validatedYaw(payload.yaw)
            // The literal template id __new_npc__ builds a blank NPC instead of one from a
            // template, and that branch fails unless a settings override was sent.
            val entity = if (payload.templateId == "__new_npc__") {
                NpcLocalFileService.createNewEntity(player).also { created ->
                    NpcLocalFileService.markSourceTemplatePack(created.npc, payload.packId)
                    settings?.let { NpcUiEditorService.applySettings(created.npc, it, false, true) }
                    checkNotNull(settings) { "缺少新 NPC 草稿设置" }
                }
            } else {
                NpcLocalFileService.createTemplateEntity(player, payload.templateId, payload.packId).also { created ->
                    settings?.let { NpcUiEditorService.applySettings(created.npc, it, false, true) }
                }
            }
            NpcLocalFileService.placeTemplateEntity(player, entity, target, yaw)
        }
        // A failure reports the exception message or, if it has none, the exception's class name;
        // either text is cut to 256 characters.
        val message = result.fold(
            onSuccess = { entity -> if (payload.templateId == "__new_npc__") "已生成新 NPC" else "已放置 NPC：${entity.id}" },
            onFailure = { it.message ?: it.javaClass.simpleName }
        ).take(256)
        // The reply echoes requestId so the client can match it to the request it is waiting on.
        PacketDistributor.sendToPlayer(player, S2CRtsNpcPlaceResultPayload(payload.requestId, result.isSuccess, message))
    }

    fun manage(player: ServerPlayer, payload: C2SRtsNpcManagePayload) {
        val result = runCatching {
            require(payload.requestId > 0L) { "管理请求编号无效" }
            // copy and move ray-cast a new position and yaw; delete and save use only the entity
            // id, and any other action string fails.
            when (payload.action) {
                "delete" -> NpcLocalFileService.deletePlacedEntity(player, payload.entityId).let { "已删除 NPC" }
                "copy" -> "已复制 NPC：${NpcLocalFileService.copyPlacedEntity(player, payload.entityId, placementFromRay(player, payload.originX, payload.originY, payload.originZ, payload.rayX, payload.rayY, payload.rayZ), validatedYaw(payload.yaw)).id}"
                "move" -> {
                    NpcLocalFileService.movePlacedEntity(player, payload.entityId, placementFromRay(player, payload.originX, payload.originY, payload.originZ, payload.rayX, payload.rayY, payload.rayZ), validatedYaw(payload.yaw))
                    "已拖动 NPC"
                }
                "save" -> "已保存 NPC：${NpcLocalFileService.savePlacedEntity(player, payload.entityId).id}"
                else -> error("未知 NPC 操作")
            }
        }
        val message = result.fold(onSuccess = { it }, onFailure = { it.message ?: it.javaClass.simpleName }).take(256)
        PacketDistributor.sendToPlayer(player, S2CRtsNpcManageResultPayload(payload.requestId, payload.action, payload.entityId, result.isSuccess, message))
    }

    private fun placementFromRay(player: ServerPlayer, originX: Double, originY: Double, originZ: Double, rayX: Double, rayY: Double, rayZ: Double): Vec3 {
        val origin = Vec3(originX, originY, originZ)
        val direction = Vec3(rayX, rayY, rayZ)
        // The direction must be finite and not near zero length, so that normalizing it gives a
        // usable heading.
        check(isValid(origin) && isValid(direction) && direction.lengthSqr() >= 1.0E-6) { "放置位置无效" }
        check(isOriginWithinCameraBounds(player.position(), origin)) { "放置视角超出玩家范围" }
        val normalized = direction.normalize()
        // The ray clips against block outline shapes and ignores fluids, so a ray through water
        // lands on the block beneath.
        val hit = player.level().clip(ClipContext(origin, origin.add(normalized.scale(RAY_LENGTH)), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player))
        check(hit.type == HitResult.Type.BLOCK) { "准星没有指向可放置位置" }
        // The target is the block next to the hit face; e.g. hitting the UP face of (10, 63, -4)
        // gives (10, 64, -4), which is returned as its bottom centre (10.5, 64.0, -3.5).
        val target = hit.blockPos.relative(hit.direction)
        check(player.level().worldBorder.isWithinBounds(target)) { "放置位置超出世界边界" }
        return Vec3(target.x + 0.5, target.y.toDouble(), target.z + 0.5)
    }

    /**
     * Rejects NaN or infinite yaw and wraps the rest to [-180, 180); e.g. 370 becomes 10.
     */
    private fun validatedYaw(yaw: Float) = Mth.wrapDegrees(yaw.takeIf { it.isFinite() } ?: error("NPC 朝向无效"))

    private fun isValid(value: Vec3) = value.x.isFinite() && value.y.isFinite() && value.z.isFinite()

    // The camera origin must lie in a box above the player: limited horizontally and between a min and max height.
    internal fun isOriginWithinCameraBounds(playerPosition: Vec3, origin: Vec3): Boolean {
        if (!isValid(playerPosition) || !isValid(origin)) return false
        val horizontalOffsetX = abs(origin.x - playerPosition.x)
        val horizontalOffsetZ = abs(origin.z - playerPosition.z)
        // The vertical offset is signed, so an origin below the player always fails; e.g. a player
        // at y 64 and an origin at y 70 give 6, which is under the minimum of 7.
        val verticalOffset = origin.y - playerPosition.y
        // The horizontal limits apply per axis, so an offset of 33 on both X and Z, about 46.7
        // blocks diagonally, still passes.
        return horizontalOffsetX <= MAX_CAMERA_HORIZONTAL_OFFSET
                && horizontalOffsetZ <= MAX_CAMERA_HORIZONTAL_OFFSET
                && verticalOffset in MIN_CAMERA_VERTICAL_OFFSET..MAX_CAMERA_VERTICAL_OFFSET
    }
}
