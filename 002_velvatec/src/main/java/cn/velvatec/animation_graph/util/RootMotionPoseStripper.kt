/*
 * Removes root-bone translation and rotation from local-space graph poses so that root motion does
 * not leak into bone transforms. stripPoseForGraph gets the model origin from the graph context
 * and passes the work to stripPose. stripPose copies the bone map and uses stripBoneChain to walk
 * from the root bone up through each ancestor, applying stripTransform to every bone found in the
 * pose. When a separate yaw root bone is given, a second walk clears only Y rotation along that
 * chain. The input pose is returned as the same reference whenever nothing changes.
 */
package cn.velvatec.animation_graph.util

import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation.root_motion.policy.RootMotionAxisMask
import cn.velvatec.animation_graph.GraphPoseSpace
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.origin.ModelOriginBone
import net.minecraft.world.phys.Vec3

/**
 * 动画图姿态数据中 root motion 的统一剥离点。
 *
 * 按照相同的轴策略剔除根骨骼的平移/旋转分量。
 *
 * 作用范围：
 * - 仅对 `LOCAL` 坐标空间的姿态做剔除，与目标 root 骨骼命名匹配的 bone 会被处理；
 * - 根骨骼的所有父骨骼 bone 也会被处理，使 root motion 不会通过局部变换渗入其他骨骼；
 * - mask 与 [RootMotionConfig.axisMask] 共用同一套语义。
 */
object RootMotionPoseStripper {
    /**
     * 读取当前图是否剔除 root motion。
     *
     * 支持的键名（按优先级依次查找）：
     * - `strip_root_motion_pose`
     * - `spark.strip_root_motion_pose`
     *
     * 缺失或类型无法识别时使用 [default]（默认 `true`）。
     */
    fun shouldStrip(context: GraphContext, default: Boolean = true): Boolean {
        // The unprefixed key wins when both keys are set; if neither is present, the default is
        // returned without inspecting types.
        val raw = context.getGraphParameter("strip_root_motion_pose")
            ?: context.getGraphParameter("spark.strip_root_motion_pose")
            ?: return default
        // Numbers count as true only above 0.5, so 1 is true and 0.5 is false. Strings are trimmed
        // and lowercased before matching one of four words. Any other type falls back to the
        // default.
        return when (raw) {
            is Boolean -> raw
            is Number -> raw.toDouble() > 0.5
            is String -> raw.trim().lowercase() in setOf("1", "true", "yes", "on")
            else -> default
        }
    }

    /**
     * 在进入动画图前剥离掉姿态中的根骨骼平移/旋转。
     *
     * 仅在模型及其 origin 可用时才会交给 [stripPose] 处理；否则直接原样返回。
     * 是否启用默认由 [shouldStrip] 决定，是否剥离 yaw 默认取 [RootMotionAxisMask.yaw]。
     */
    fun stripPoseForGraph(
        pose: PoseData,
        context: GraphContext,
        rootBoneName: String,
        axisMask: RootMotionAxisMask,
        stripEnabled: Boolean = shouldStrip(context),
        stripYaw: Boolean = axisMask.yaw,
        yawRootBoneName: String? = null
    ): PoseData {
        // With no model, or no origin, the pose comes back unchanged, because the bone hierarchy
        // is needed to find ancestors.
        val modelOrigin = context.modelController.model?.origin ?: return pose
        return stripPose(
            pose = pose,
            modelOrigin = modelOrigin,
            rootBoneName = rootBoneName,
            axisMask = axisMask,
            stripEnabled = stripEnabled,
            stripYaw = stripYaw,
            yawRootBoneName = yawRootBoneName
        )
    }

    /**
     * 返回剔除 root motion 根骨位移后的新 [PoseData]；若无需处理则返回原 [pose] 引用。
     *
     * @param stripYaw 是否清零 Y 轴旋转，默认取 [RootMotionAxisMask.yaw]。
     * @param yawRootBoneName 非空白且 [stripYaw] 为 true 时，yaw 不在根骨骼链上清零，
     * 而是只在该骨骼及其祖先上清零（不应用位置掩码）。
     */
    fun stripPose(
        pose: PoseData,
        modelOrigin: ModelOrigin,
        rootBoneName: String,
        axisMask: RootMotionAxisMask,
        stripEnabled: Boolean,
        stripYaw: Boolean = axisMask.yaw,
        yawRootBoneName: String? = null
    ): PoseData {
        // Each early exit returns the same pose reference: stripping disabled, a non-LOCAL space,
        // or a blank root bone name.
        if (!stripEnabled) return pose
        if (pose.space != GraphPoseSpace.LOCAL) return pose
        if (rootBoneName.isBlank()) return pose

        // The copy keeps the caller's pose map untouched; it becomes the new pose's map only if
        // some bone was rewritten.
        var mutableTransforms = pose.boneTransforms.toMutableMap()
        var changed = false

        val explicitYawRootBoneName = yawRootBoneName?.takeIf { it.isNotBlank() }
        // 未指定 yaw 根骨骼时，yaw 与位置掩码一起在根骨骼链上剥离；
        // 指定时，根骨骼链只剥离位置，yaw 单独在指定骨骼链上剥离。
        val stripYawWithTranslationRoot = stripYaw && explicitYawRootBoneName == null
        // The first pass assigns changed directly; bones on this chain get the position mask, plus
        // yaw only when no separate yaw bone is named.
        changed = stripBoneChain(modelOrigin, rootBoneName, mutableTransforms) {
            stripTransform(it, axisMask, stripYawWithTranslationRoot)
        }

        // Example: stripYaw is true and the yaw bone is "body". The root chain loses only masked
        // position axes, then "body" and its ancestors lose Y rotation. A bone on both chains gets
        // both.
        if (stripYaw && explicitYawRootBoneName != null) {
            // The call sits left of the || so the second walk runs even when the first pass
            // already changed something.
            changed = stripBoneChain(modelOrigin, explicitYawRootBoneName, mutableTransforms) {
                stripYawOnly(it)
            } || changed
        }

        return if (changed) pose.copy(boneTransforms = mutableTransforms) else pose
    }

    /**
     * 内部 helper：将同一个 [transform] 转换应用到 [startBoneName] 及其所有祖先骨骼。
     */
    private fun stripBoneChain(
        modelOrigin: ModelOrigin,
        startBoneName: String,
        transforms: MutableMap<String, AnimationPlaybackKeyData>,
        transform: (AnimationPlaybackKeyData) -> AnimationPlaybackKeyData
    ): Boolean {
        var changed = false
        // An unknown start bone returns false with no edits; the walk ends at the bone whose
        // parent is null.
        var current: ModelOriginBone? = modelOrigin.getBone(startBoneName) ?: return false
        while (current != null) {
            val data = transforms[current.name]
            // Hierarchy bones absent from the pose are skipped and do not count as a change.
            if (data != null) {
                transforms[current.name] = transform(data)
                // This counts as a change even if the values were already zero, so a new pose is
                // still built.
                changed = true
            }
            current = current.parent
        }
        return changed
    }

    /**
     * 对单块骨骼的 transform 根据 mask 清零；当 [stripYaw] 为 true 时也清零 Y 轴旋转。
     */
    fun stripTransform(
        transform: AnimationPlaybackKeyData,
        axisMask: RootMotionAxisMask,
        stripYaw: Boolean = axisMask.yaw
    ): AnimationPlaybackKeyData {
        val pos = transform.position
        // Each masked axis is zeroed independently: with x and z masked, position (1, 2, 3)
        // becomes (0, 2, 0).
        val strippedPos = Vec3(
            if (axisMask.x) 0.0 else pos.x,
            if (axisMask.y) 0.0 else pos.y,
            if (axisMask.z) 0.0 else pos.z
        )
        val rot = transform.rotation
        // Only the Y rotation component is cleared; X and Z rotation are kept.
        val strippedRot = if (stripYaw) Vec3(rot.x, 0.0, rot.z) else rot
        // Scale passes through unchanged, and a new key object is built instead of modifying the
        // input.
        return AnimationPlaybackKeyData(strippedPos, strippedRot, transform.scale)
    }

    /** 仅清零 Y 轴旋转，位置与缩放保持不变。 */
    private fun stripYawOnly(transform: AnimationPlaybackKeyData): AnimationPlaybackKeyData {
        val rot = transform.rotation
        return AnimationPlaybackKeyData(transform.position, Vec3(rot.x, 0.0, rot.z), transform.scale)
    }

    /**
     * 默认 root motion mask，供调用方在没有更细需求时直接使用。
     */
    fun defaultAxisMask(context: GraphContext): RootMotionAxisMask {
        // Reads the mask from the anim controller's root motion config, so callers share one axis
        // policy.
        return context.animController.rootMotionConfig.axisMask
    }
}
