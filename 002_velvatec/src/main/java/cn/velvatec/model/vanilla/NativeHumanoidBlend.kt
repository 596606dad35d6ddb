/*
 * Records per-bone weights for how much of a pose replaces the native humanoid pose, then uses
 * them to mix native part matrices back in. finalPose and track attach a weight map to a PoseData
 * once, and either returns a pose that already has one unchanged. weight reads that map,
 * blendWeights mixes two poses' maps, and compose and attachItem apply the weights to matrices.
 */
package cn.velvatec.model.vanilla

import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f

internal object NativeHumanoidBlend {
    fun finalPose(pose: PoseData, source: NodeOutput?): PoseData {
        // The early return stops a second call from scaling the transforms again.
        if (pose.nativeHumanoidWeights != null || source?.contributionWeight == null) {
            return pose
        }
        val bones = pose.boneTransforms.keys + source.boneContributionWeights.keys
        // A bone's own weight overrides the global contributionWeight, and the result is clamped,
        // so 1.4 becomes 1.
        val weights = bones.associateWith { bone ->
            (source.boneContributionWeights[bone] ?: source.contributionWeight!!)
                .coerceIn(0F, 1F)
        }
        return pose.copy(
            boneTransforms = pose.boneTransforms.mapValues { (bone, transform) ->
                AnimationPlaybackKeyData().lerp(transform, weights.getValue(bone).toDouble())
            },
            nativeHumanoidWeights = weights,
        )
    }

    fun track(pose: PoseData): PoseData {
        if (pose.nativeHumanoidWeights != null) {
            return pose
        }
        // Every bone gets full weight 1, which marks the pose as fully covering those bones.
        val weights = pose.boneTransforms.keys.associateWith { 1F }
        return pose.copy(nativeHumanoidWeights = weights)
    }

    fun weight(pose: PoseData, bone: String): Float {
        return (
            pose.nativeHumanoidWeights?.get(bone)
                ?: if (pose.boneTransforms.containsKey(bone)) 1F else 0F
            ).coerceIn(0F, 1F)
    }

    fun blendWeights(
        base: PoseData,
        next: PoseData,
        alpha: Float,
    ): Map<String, Float>? {
        if (base.nativeHumanoidWeights == null && next.nativeHumanoidWeights == null) {
            return null
        }
        val bones = base.boneTransforms.keys +
            next.boneTransforms.keys +
            base.nativeHumanoidWeights.orEmpty().keys +
            next.nativeHumanoidWeights.orEmpty().keys
        // For example, base weight 1, next weight 0 and alpha 0.25 give 0.75.
        return bones.associateWith { bone ->
            weight(base, bone) * (1F - alpha) + weight(next, bone) * alpha
        }
    }

    fun compose(
        custom: Matrix4f,
        vanilla: Matrix4f,
        x: Float,
        y: Float,
        z: Float,
        weight: Float,
    ): Matrix4f {
        // A weight of 0.7 leaves a vanilla share of 0.3, and any weight of 1 or more returns
        // custom itself.
        val vanillaWeight = 1F - weight.coerceIn(0F, 1F)
        if (vanillaWeight <= 0F) {
            return custom
        }

        // Vanilla transform relative to the pivot (given in 1/16 block units),
        // scaled down by the share the custom pose does not cover.
        val vanillaLocal = Matrix4f()
            .translation(-x / 16F, -y / 16F, -z / 16F)
            .mul(vanilla)
        val position = vanillaLocal.getTranslation(Vector3f()).mul(vanillaWeight)
        // Slerping from the identity quaternion scales the rotation toward the vanilla rotation by
        // the vanilla share.
        val rotation = Quaternionf().slerp(
            vanillaLocal.getUnnormalizedRotation(Quaternionf()),
            vanillaWeight,
        )
        val scale = Vector3f(1F).lerp(vanillaLocal.getScale(Vector3f()), vanillaWeight)
        val blendedLocal = Matrix4f().translationRotateScale(position, rotation, scale)
        return Matrix4f(custom).mul(blendedLocal)
    }

    fun attachItem(
        arm: Matrix4f,
        itemLocal: Matrix4f,
        x: Float,
        y: Float,
        z: Float,
    ): Matrix4f {
        // arm is copied, so the caller's matrix is left unchanged.
        return Matrix4f(arm)
            .translate(-x / 16F, -y / 16F, -z / 16F)
            .mul(NativeHumanoidPose.partMatrix(itemLocal, x, y, z))
    }
}
