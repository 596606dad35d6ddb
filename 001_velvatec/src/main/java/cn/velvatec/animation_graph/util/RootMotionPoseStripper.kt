/*
 * Removes root motion from a local-space pose by zeroing the masked translation axes, and
 * optionally the Y rotation component, on a bone and every one of its ancestors. stripPoseForGraph
 * gets the model origin from the graph context and hands off to stripPose. stripPose walks each
 * parent chain through stripBoneChain, applying stripTransform along the translation root chain
 * and, when a separate yaw root is named, stripYawOnly along that second chain. shouldStrip turns
 * a loosely typed graph parameter into the on/off flag.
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

object RootMotionPoseStripper {

    /**
     * Reads "strip_root_motion_pose" first and falls back to the "spark." name; if neither is set
     * it returns default. A number counts as true only above 0.5, so 1 gives true and 0.5 gives
     * false. A string is trimmed and lowercased before matching, and any other type gives default.
     */
    fun shouldStrip(context: GraphContext, default: Boolean = true): Boolean {
        val raw = context.getGraphParameter("strip_root_motion_pose")
            ?: context.getGraphParameter("spark.strip_root_motion_pose")
            ?: return default
        return when (raw) {
            is Boolean -> raw
            is Number -> raw.toDouble() > 0.5
            is String -> raw.trim().lowercase() in setOf("1", "true", "yes", "on")
            else -> default
        }
    }

    fun stripPoseForGraph(
        pose: PoseData,
        context: GraphContext,
        rootBoneName: String,
        axisMask: RootMotionAxisMask,
        stripEnabled: Boolean = shouldStrip(context),
        stripYaw: Boolean = axisMask.yaw,
        yawRootBoneName: String? = null
    ): PoseData {
        // Without a loaded model there is no bone hierarchy to walk, so the pose comes back
        // unchanged.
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

    fun stripPose(
        pose: PoseData,
        modelOrigin: ModelOrigin,
        rootBoneName: String,
        axisMask: RootMotionAxisMask,
        stripEnabled: Boolean,
        stripYaw: Boolean = axisMask.yaw,
        yawRootBoneName: String? = null
    ): PoseData {
        // Only LOCAL poses are edited; a disabled flag, another space or a blank root name returns
        // the same instance.
        if (!stripEnabled || pose.space != GraphPoseSpace.LOCAL || rootBoneName.isBlank()) {
            return pose
        }

        // Edits go into a copy so the input pose's map is never written.
        val transforms = pose.boneTransforms.toMutableMap()
        var changed = false
        val strippedYawRootBoneName = yawRootBoneName?.takeIf { it.isNotBlank() }
        // If a yaw root is named, yaw is removed only along that chain and the translation chain
        // keeps its yaw; if none is named, yaw is zeroed together with translation.
        val stripYawWithTranslationRoot = stripYaw && strippedYawRootBoneName == null

        // The call sits before `|| changed` so it always runs instead of being short-circuited.
        changed = stripBoneChain(modelOrigin, rootBoneName, transforms) {
            stripTransform(it, axisMask, stripYaw = stripYawWithTranslationRoot)
        } || changed

        // Bones shared by both chains are processed twice, which is harmless because zeroing
        // rotation.y a second time changes nothing.
        if (stripYaw && strippedYawRootBoneName != null) {
            changed = stripBoneChain(modelOrigin, strippedYawRootBoneName, transforms) {
                stripYawOnly(it)
            } || changed
        }

        return if (changed) pose.copy(boneTransforms = transforms) else pose
    }

    private fun stripBoneChain(
        modelOrigin: ModelOrigin,
        startBoneName: String,
        transforms: MutableMap<String, cn.velvatec.animation.playback.data.AnimationPlaybackKeyData>,
        strip: (cn.velvatec.animation.playback.data.AnimationPlaybackKeyData) -> cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
    ): Boolean {
        // An unknown start bone makes no edits and reports false. Bones missing from transforms
        // are skipped and do not count as a change.
        val startBone = modelOrigin.getBone(startBoneName) ?: return false
        var bone: ModelOriginBone? = startBone
        var changed = false
        while (bone != null) {
            transforms[bone.name]?.let {
                transforms[bone.name] = strip(it)
                changed = true
            }
            bone = bone.parent
        }
        return changed
    }

    /**
     * Each masked axis of position becomes 0.0. For example, position (1,2,3) with x and z masked
     * gives (0,2,0). Stripping yaw keeps rotation x and z but sets y to 0; scale is carried over
     * as is.
     */
    fun stripTransform(
        transform: cn.velvatec.animation.playback.data.AnimationPlaybackKeyData,
        axisMask: RootMotionAxisMask,
        stripYaw: Boolean = axisMask.yaw
    ): cn.velvatec.animation.playback.data.AnimationPlaybackKeyData {
        val strippedPosition = net.minecraft.world.phys.Vec3(
            if (axisMask.x) 0.0 else transform.position.x,
            if (axisMask.y) 0.0 else transform.position.y,
            if (axisMask.z) 0.0 else transform.position.z
        )
        val strippedRotation = if (stripYaw) {
            Vec3(transform.rotation.x, 0.0, transform.rotation.z)
        } else {
            transform.rotation
        }

        return cn.velvatec.animation.playback.data.AnimationPlaybackKeyData(
            strippedPosition,
            strippedRotation,
            transform.scale
        )
    }

    /**
     * Keeps position and scale and only zeroes rotation.y, so the translation on this chain
     * survives.
     */
    private fun stripYawOnly(
        transform: cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
    ): cn.velvatec.animation.playback.data.AnimationPlaybackKeyData {
        return cn.velvatec.animation.playback.data.AnimationPlaybackKeyData(
            transform.position,
            Vec3(transform.rotation.x, 0.0, transform.rotation.z),
            transform.scale
        )
    }

    fun defaultAxisMask(context: GraphContext): RootMotionAxisMask {
        return context.animController.rootMotionConfig.axisMask
    }
}
