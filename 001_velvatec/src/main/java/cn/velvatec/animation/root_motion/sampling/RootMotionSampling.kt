/*
 * Samples the transform of a root-motion bone, either from a playing animation instance at a given
 * time or from an already evaluated pose. The bones named "rootMotion" and "motion_root" are read
 * straight from their own track, with the position's X negated. Other bones are read as local
 * track values when there is no model. When a model is given, the track values of the bone and its
 * ancestors are gathered into a PoseData. IkSpaceSolver then resolves that pose to a global
 * transform, and its rotation is turned back into Euler angles. Null means the clip has no track
 * for the bone, the model lacks it, or the solve fails.
 */
package cn.velvatec.animation.root_motion.sampling

import cn.velvatec.animation.asset.AnimationBone
import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.animation.ik.space.IkSpaceSolver
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.GraphPoseSpace
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.origin.ModelOriginBone
import cn.velvatec.tools.util.math.toEuler
import cn.velvatec.tools.util.math.toVec3
import net.minecraft.world.phys.Vec3

object RootMotionSampling {

    fun sampleRootMotionTransform(
        instance: AnimationPlaybackInstance,
        boneName: String,
        time: Float,
        model: ModelOrigin?
    ): AnimationPlaybackKeyData? {
        val animation = instance.origin
        // Null when the clip has no track for this bone, even if the model has the bone.
        val rootTrack = animation.bones[boneName] ?: return null

        // This check comes before the model lookup, so these bones never receive parent transforms
        // even when a model is present.
        if (isDedicatedRootMotionBone(boneName)) {
            return sampleDedicatedRootMotionTransform(rootTrack, instance, time)
        }

        if (model == null) {
            return sampleLocalTransform(rootTrack, instance, time)
        }

        val bone = model.getBone(boneName) ?: return null
        val localPose = buildPoseForChain(animation, instance, bone, time)
        // A fresh cache map is passed on each call, so no solved transforms carry over between
        // samples.
        val global = IkSpaceSolver.computeGlobalTransform(
            localPose,
            boneName,
            model,
            mutableMapOf()
        ) ?: return null

        // The position is the global pivot rather than the local offset, and the rotation is
        // returned as Euler angles in the same shape as track samples.
        val rotEuler = global.rotation.toEuler()
        return AnimationPlaybackKeyData(
            global.pivotPosition,
            rotEuler.toVec3(),
            global.scale
        )
    }

    fun sampleRootMotionTransformFromPose(
        pose: PoseData,
        boneName: String,
        model: ModelOrigin?
    ): AnimationPlaybackKeyData? {
        // Component-space poses are converted only when a model exists. Without a model the pose
        // is read as is, whatever its space, and no X flip is applied on this path.
        val localPose = if (pose.space == GraphPoseSpace.COMPONENT && model != null) pose.toLocalSpace(model) else pose
        if (model == null) {
            return localPose.getBoneTransform(boneName)
        }
        val global = IkSpaceSolver.computeGlobalTransform(localPose, boneName, model, mutableMapOf()) ?: return null
        val rotEuler = global.rotation.toEuler()
        return AnimationPlaybackKeyData(global.pivotPosition, rotEuler.toVec3(), global.scale)
    }

    /**
     * 构建从根到目标骨骼的完整链路 Pose
     * 只包含 AnimationClip 中存在的骨骼动画
     */
    private fun buildPoseForChain(
        animation: AnimationClip,
        instance: AnimationPlaybackInstance,
        bone: ModelOriginBone,
        time: Float
    ): PoseData {
        val transforms = mutableMapOf<String, AnimationPlaybackKeyData>()

        var current: ModelOriginBone? = bone
        // Walks from the target bone up to the root; ancestors with no track in the clip are left
        // out of the map.
        while (current != null) {
            val boneAnim = animation.bones[current.name]
            if (boneAnim != null) {
                transforms[current.name] = sampleLocalTransform(boneAnim, instance, time)
            }
            current = current.parent
        }
        return PoseData(boneTransforms = transforms)
    }

    internal fun sampleRootMotionTrackPosition(
        instance: AnimationPlaybackInstance,
        boneName: String,
        time: Float
    ): Vec3? {
        // Only the position is sampled here; the X flip is applied for the two dedicated names.
        val boneAnim = instance.origin.getBoneAnimation(boneName) ?: return null
        val position = boneAnim.getAnimPosAt(time, instance)
        val posePosition = Vec3(position.x.toDouble(), position.y.toDouble(), position.z.toDouble())
        return if (isDedicatedRootMotionBone(boneName)) {
            convertPosePositionToDedicatedRootMotion(posePosition)
        } else {
            posePosition
        }
    }

    internal fun convertPosePositionToDedicatedRootMotion(position: Vec3): Vec3 {
        // Mirrors X only, for example (1, 2, 3) becomes (-1, 2, 3).
        return Vec3(-position.x, position.y, position.z)
    }

    internal fun isDedicatedRootMotionBone(boneName: String): Boolean {
        // Exact, case-sensitive match against the two names.
        return boneName == "rootMotion" || boneName == "motion_root"
    }

    private fun sampleDedicatedRootMotionTransform(
        boneAnim: AnimationBone,
        instance: AnimationPlaybackInstance,
        time: Float
    ): AnimationPlaybackKeyData {
        val position = boneAnim.getAnimPosAt(time, instance)
        val rotation = boneAnim.getAnimRotAt(time, instance)
        val scale = boneAnim.getAnimScaleAt(time, instance)
        // Only the position is converted; rotation and scale are passed through as sampled.
        return AnimationPlaybackKeyData(
            convertPosePositionToDedicatedRootMotion(
                Vec3(position.x.toDouble(), position.y.toDouble(), position.z.toDouble())
            ),
            Vec3(rotation.x.toDouble(), rotation.y.toDouble(), rotation.z.toDouble()),
            Vec3(scale.x.toDouble(), scale.y.toDouble(), scale.z.toDouble())
        )
    }

    private fun sampleLocalTransform(
        boneAnim: AnimationBone,
        instance: AnimationPlaybackInstance,
        time: Float
    ): AnimationPlaybackKeyData {
        val position = boneAnim.getAnimPosAt(time, instance)
        val rotation = boneAnim.getAnimRotAt(time, instance)
        val scale = boneAnim.getAnimScaleAt(time, instance)
        return AnimationPlaybackKeyData(
            Vec3(position.x.toDouble(), position.y.toDouble(), position.z.toDouble()),
            Vec3(rotation.x.toDouble(), rotation.y.toDouble(), rotation.z.toDouble()),
            Vec3(scale.x.toDouble(), scale.y.toDouble(), scale.z.toDouble())
        )
    }
}
