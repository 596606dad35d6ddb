/*
 * Merges a rotation frame from the core layer with the entity's own yaw fields and pushes the
 * result to the entity. `snapshot` reads the previous and current root, body and head yaw.
 * `mergeFrame` takes that snapshot and replaces only the axes in the affected set, in both the
 * previous and current poses. `applyFrame` passes the merged frame to `RotationDisplaySync` and
 * returns it.
 */
package cn.velvatec.npc.ai.rotation.runtime

import cn.velvatec.animation.rotation.RotationMath
import cn.velvatec.npc.ai.rotation.RotationAxis
import cn.velvatec.npc.ai.rotation.RotationFrame
import cn.velvatec.npc.ai.rotation.RotationPose
import cn.velvatec.npc.entity.BlankNpcEntity

/**
 * 将 core 层输出的实体旋转帧同步到 Minecraft 实体字段。
 */
object RotationEntityExecutor {
    /** 读取实体当前旋转字段；非有限值回退到上一级 yaw。 */
    fun snapshot(npc: BlankNpcEntity): RotationDisplayFrame {
        // Non-finite values fall back down the chain head → body → root → 0, so if `yHeadRot` is
        // NaN the head takes the body's yaw.
        val rootYaw = RotationMath.wrapDegrees(finiteOrFallback(npc.yRot, 0.0f))
        val bodyYaw = RotationMath.wrapDegrees(RotationMath.unwrapDegrees(finiteOrFallback(npc.yBodyRot, rootYaw), rootYaw))
        val headYaw = RotationMath.wrapDegrees(RotationMath.unwrapDegrees(finiteOrFallback(npc.yHeadRot, bodyYaw), bodyYaw))
        // Previous yaws are unwrapped against the matching current yaw but not wrapped again. A
        // non-finite previous value falls back to the current yaw, so that axis shows no change
        // between the two frames.
        val previousRootYaw = RotationMath.unwrapDegrees(finiteOrFallback(npc.yRotO, rootYaw), rootYaw)
        val previousBodyYaw = RotationMath.unwrapDegrees(finiteOrFallback(npc.yBodyRotO, bodyYaw), bodyYaw)
        val previousHeadYaw = RotationMath.unwrapDegrees(finiteOrFallback(npc.yHeadRotO, headYaw), headYaw)

        return RotationDisplayFrame(
            previous = RotationPose(previousRootYaw, previousBodyYaw, previousHeadYaw),
            current = RotationPose(rootYaw, bodyYaw, headYaw)
        )
    }

    /** 只写入受影响的 core 轴，其他轴保持实体当前值。 */
    fun applyFrame(npc: BlankNpcEntity, frame: RotationFrame, affectedAxes: Set<RotationAxis>): RotationDisplayFrame {
        val merged = mergeFrame(npc, frame, affectedAxes)
        RotationDisplaySync.applyEntityFrame(npc, merged)
        return merged
    }

    /** 生成实体侧应真正写入/同步显示的 display 帧，保持 previous/current 来自同一受影响轴集合。 */
    fun mergeFrame(npc: BlankNpcEntity, frame: RotationFrame, affectedAxes: Set<RotationAxis>): RotationDisplayFrame {
        // The snapshot is read at merge time, so axes that are not affected keep the entity's
        // values as they are at this call.
        val current = snapshot(npc)
        return RotationDisplayFrame(
            previous = mergePose(current.previous, frame.previous, affectedAxes),
            current = mergePose(current.current, frame.current, affectedAxes)
        )
    }

    /**
     * For example, with `affectedAxes` = {HEAD}, root and body come from the entity and head comes
     * from the core pose. An empty set returns the entity pose unchanged.
     */
    private fun mergePose(entityPose: RotationPose, corePose: RotationPose, affectedAxes: Set<RotationAxis>): RotationPose {
        return RotationPose(
            rootYaw = if (RotationAxis.ROOT in affectedAxes) corePose.rootYaw else entityPose.rootYaw,
            bodyYaw = if (RotationAxis.BODY in affectedAxes) corePose.bodyYaw else entityPose.bodyYaw,
            headYaw = if (RotationAxis.HEAD in affectedAxes) corePose.headYaw else entityPose.headYaw
        )
    }

    private fun finiteOrFallback(value: Float, fallback: Float): Float = if (value.isFinite()) value else fallback
}
