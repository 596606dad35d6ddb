package cn.velvatec.animation_graph.data

import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.GraphPoseSpace
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.vanilla.NativeHumanoidBlend
import net.minecraft.world.phys.Vec3

/**
 * Pose data container used for animation graph evaluation.
 * Represents a complete set of bone transformations.
 */
data class PoseData(
    val space: GraphPoseSpace = GraphPoseSpace.LOCAL,
    val boneTransforms: Map<String, AnimationPlaybackKeyData>,
    val metadata: Map<String, Any?> = emptyMap(),
    val nativeHumanoidWeights: Map<String, Float>? = null
) {
    companion object {
        /**
         * Create an empty pose with no bone transforms
         */
        fun empty(): PoseData = PoseData(boneTransforms = emptyMap())
        
        /**
         * Create T-pose (all bones at rest with identity rotation)
         * Uses ModelOrigin to enumerate all bones; without it the pose is empty
         */
        fun tPose(modelOrigin: ModelOrigin? = null): PoseData {
            // With no model there are no bones to enumerate. The result equals empty() and lacks
            // the "t-pose" metadata tag.
            if (modelOrigin == null) {
                return PoseData(boneTransforms = emptyMap())
            }
            
            val transforms = mutableMapOf<String, AnimationPlaybackKeyData>()
            
            // Keyed by bone name, so bones that share a name collapse into one entry.
            for (bone in modelOrigin.bones.values) {
                transforms[bone.name] = AnimationPlaybackKeyData(
                    position = Vec3.ZERO,
                    rotation = Vec3.ZERO,
                    scale = Vec3(1.0, 1.0, 1.0)
                )
            }
            
            return PoseData(
                space = GraphPoseSpace.LOCAL,
                boneTransforms = transforms,
                metadata = mapOf("type" to "t-pose")
            )
        }
    }
    
    /**
     * Blend this pose with another pose using weighted interpolation.
     * alpha = 0.0 -> 100% this, 0% other
     * alpha = 1.0 -> 0% this, 100% other
     */
    fun blend(other: PoseData, alpha: Float): PoseData {
        // Blending mixes spaces only by throwing IllegalArgumentException; callers must first
        // convert both poses with toComponentSpace or toLocalSpace.
        require(space == other.space) { 
            "Cannot blend poses in different spaces: $space vs ${other.space}" 
        }
        
        val blendedTransforms = mutableMapOf<String, AnimationPlaybackKeyData>()
        
        // Blend all bones from this pose
        for ((boneName, thisTransform) in boneTransforms) {
            val otherTransform = other.boneTransforms[boneName]
            if (otherTransform != null) {
                blendedTransforms[boneName] = thisTransform.lerp(otherTransform, alpha.toDouble())
            } else {
                // A bone missing from the other pose blends toward a default key when either pose
                // has native humanoid weights. Otherwise it is kept unchanged, so with no weights
                // a one-sided bone is not faded by alpha.
                blendedTransforms[boneName] = if (
                    nativeHumanoidWeights != null || other.nativeHumanoidWeights != null
                ) {
                    thisTransform.lerp(AnimationPlaybackKeyData(), alpha.toDouble())
                } else {
                    thisTransform.copy()
                }
            }
        }
        
        // Add bones from other that aren't in this pose
        for ((boneName, otherTransform) in other.boneTransforms) {
            // Bones already written in the first loop are skipped, so shared bones are blended
            // only once.
            if (!blendedTransforms.containsKey(boneName)) {
                blendedTransforms[boneName] = if (
                    nativeHumanoidWeights != null || other.nativeHumanoidWeights != null
                ) {
                    // Mirrors the case above from the other side: lerp from a default key toward
                    // the other pose's transform. At alpha 0.25 the bone reaches a quarter of the
                    // other pose's value.
                    AnimationPlaybackKeyData().lerp(otherTransform, alpha.toDouble())
                } else {
                    otherTransform.copy()
                }
            }
        }

        // Weights are blended separately from bone transforms, so the result carries no metadata
        // from either input pose.
        val blendedWeights = NativeHumanoidBlend.blendWeights(this, other, alpha)

        return PoseData(space, blendedTransforms, nativeHumanoidWeights = blendedWeights)
    }
    
    /**
     * Apply a transform modifier to every bone
     */
    fun applyModifier(
        modifier: (String, AnimationPlaybackKeyData) -> AnimationPlaybackKeyData
    ): PoseData {
        val modifiedTransforms = boneTransforms.mapValues { (boneName, transform) ->
            modifier(boneName, transform)
        }
        // copy keeps space, metadata and weights. Bone names and their count stay the same.
        return copy(boneTransforms = modifiedTransforms)
    }
    
    /**
     * Get transform for a specific bone, or null if not present
     */
    fun getBoneTransform(boneName: String): AnimationPlaybackKeyData? {
        return boneTransforms[boneName]
    }
    
    /**
     * Set transform for a specific bone
     */
    fun withBoneTransform(boneName: String, transform: AnimationPlaybackKeyData): PoseData {
        // Builds a new map so this pose is left unmodified, and an existing entry for the bone is
        // replaced.
        val newTransforms = boneTransforms.toMutableMap()
        newTransforms[boneName] = transform
        return copy(boneTransforms = newTransforms)
    }
    
    /**
     * Create a deep copy of this pose
     */
    fun deepCopy(): PoseData {
        return PoseData(
            space = space,
            boneTransforms = boneTransforms.mapValues { it.value.copy() },
            metadata = metadata.toMap(),
            nativeHumanoidWeights = nativeHumanoidWeights?.toMap()
        )
    }
    
    /**
     * Convert from local space to component space
     * Requires ModelOrigin for bone hierarchy information
     */
    fun toComponentSpace(modelOrigin: ModelOrigin): PoseData {
        // When the pose is already in component space, the same instance is returned, not a copy.
        if (space == GraphPoseSpace.COMPONENT) {
            return this
        }
        
        val componentTransforms = mutableMapOf<String, AnimationPlaybackKeyData>()
        
        for ((boneName, localTransform) in boneTransforms) {
            val bone = modelOrigin.getBone(boneName)
            // Bones unknown to the model have no hierarchy and pass through unchanged.
            if (bone == null) {
                componentTransforms[boneName] = localTransform
                continue
            }
            
            // Accumulate parent transforms
            var accumulatedTransform = localTransform
            var currentBone = bone.parent
            
            // Walks up to the root, applying each ancestor's local transform in order from nearest
            // parent outward. Ancestors without a transform in this pose are skipped, not treated
            // as identity keys.
            while (currentBone != null) {
                // This reads ancestors from the original local map, not from componentTransforms,
                // so the result does not depend on iteration order.
                val parentTransform = boneTransforms[currentBone.name]
                if (parentTransform != null) {
                    accumulatedTransform = accumulatedTransform.applyParentTransform(parentTransform)
                }
                currentBone = currentBone.parent
            }
            
            componentTransforms[boneName] = accumulatedTransform
        }
        
        return PoseData(
            space = GraphPoseSpace.COMPONENT,
            boneTransforms = componentTransforms,
            metadata = metadata,
            nativeHumanoidWeights = nativeHumanoidWeights
        )
    }
    
    /**
     * Convert from component space to local space
     * Requires ModelOrigin for bone hierarchy information
     */
    fun toLocalSpace(modelOrigin: ModelOrigin): PoseData {
        // When the pose is already in local space, the same instance is returned, not a copy.
        if (space == GraphPoseSpace.LOCAL) {
            return this
        }
        
        val localTransforms = mutableMapOf<String, AnimationPlaybackKeyData>()
        
        for ((boneName, componentTransform) in boneTransforms) {
            val bone = modelOrigin.getBone(boneName)
            // Bones unknown to the model pass through unchanged, matching toComponentSpace.
            if (bone == null) {
                localTransforms[boneName] = componentTransform
                continue
            }
            
            // Remove parent transforms
            var localTransform = componentTransform
            var currentBone = bone.parent
            
            // Only the nearest ancestor present in the pose is removed. Each read comes from the
            // component-space map, so that ancestor's accumulated transform already includes its
            // own ancestors.
            while (currentBone != null) {
                val parentTransform = boneTransforms[currentBone.name]
                if (parentTransform != null) {
                    localTransform = localTransform.removeParentTransform(parentTransform)
                    break
                }
                currentBone = currentBone.parent
            }
            
            localTransforms[boneName] = localTransform
        }
        
        return PoseData(
            space = GraphPoseSpace.LOCAL,
            boneTransforms = localTransforms,
            metadata = metadata,
            nativeHumanoidWeights = nativeHumanoidWeights
        )
    }
}
