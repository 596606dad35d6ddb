/*
 * Holds one transform per bone name, tagged with the pose space it is expressed in, plus free-form
 * metadata. Every operation builds new maps and returns a new PoseData instead of changing this
 * one. blend merges two poses in the same space. applyModifier and withBoneTransform produce
 * edited copies. toComponentSpace and toLocalSpace use the bone hierarchy from a ModelOrigin to
 * move between the two spaces, and the companion builds empty and T-pose starting points.
 */
package cn.velvatec.animation_graph.data

import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.GraphPoseSpace
import cn.velvatec.model.origin.ModelOrigin
import net.minecraft.world.phys.Vec3

/**
 * Pose container holding per-bone transforms in a given space.
 */
data class PoseData(
    val space: GraphPoseSpace = GraphPoseSpace.LOCAL,
    val boneTransforms: Map<String, AnimationPlaybackKeyData>,
    val metadata: Map<String, Any> = emptyMap()
) {
    
    /**
     * Blends this pose with another pose.
     */
    fun blend(other: PoseData, alpha: Float): PoseData {
        // Throws IllegalArgumentException when the spaces differ, so a caller must first convert
        // one pose with toComponentSpace or toLocalSpace.
        require(space == other.space) { "Cannot blend poses in different spaces: $space vs ${other.space}" }
        
        val blendedTransforms = mutableMapOf<String, AnimationPlaybackKeyData>()
        
        // Blend common bones, copy bones only present in this pose
        for ((boneName, thisTransform) in boneTransforms) {
            val otherTransform = other.boneTransforms[boneName]
            if (otherTransform != null) {
                // alpha goes to lerp unclamped. The result covers the union of both bone sets: if
                // this pose has A and B and the other has B and C, then A is copied, B is lerped
                // and C is copied from the other pose.
                blendedTransforms[boneName] = thisTransform.lerp(otherTransform, alpha)
            } else {
                blendedTransforms[boneName] = thisTransform.copy()
            }
        }
        
        // Add bones only present in the other pose
        for ((boneName, otherTransform) in other.boneTransforms) {
            if (!blendedTransforms.containsKey(boneName)) {
                blendedTransforms[boneName] = otherTransform.copy()
            }
        }
        
        // Metadata from both inputs is dropped, so a blended T-pose loses its "type" entry.
        return PoseData(
            space = space,
            boneTransforms = blendedTransforms,
            metadata = emptyMap()
        )
    }
    
    /**
     * Applies a transformation function to all bone transforms.
     */
    fun applyModifier(modifier: (String, AnimationPlaybackKeyData) -> AnimationPlaybackKeyData): PoseData {
        val modifiedTransforms = boneTransforms.mapValues { (boneName, transform) ->
            modifier(boneName, transform)
        }
        // The data-class copy keeps space and metadata. mapValues keeps exactly the same keys, so
        // the modifier cannot add or remove bones.
        return copy(boneTransforms = modifiedTransforms)
    }
    
    /**
     * Gets the transform for a specific bone.
     */
    fun getBoneTransform(boneName: String): AnimationPlaybackKeyData? {
        return boneTransforms[boneName]
    }
    
    /**
     * Returns a copy of this pose with the transform for a specific bone replaced.
     */
    fun withBoneTransform(boneName: String, transform: AnimationPlaybackKeyData): PoseData {
        val newTransforms = boneTransforms.toMutableMap()
        // Adds the bone if it is absent and replaces it otherwise. toMutableMap built a new map,
        // so this pose's map is left as it was.
        newTransforms[boneName] = transform
        return copy(boneTransforms = newTransforms)
    }
    
    /**
     * Returns a deep copy of this pose.
     */
    fun deepCopy(): PoseData {
        // Transforms are copied only as deeply as AnimationPlaybackKeyData.copy goes.
        // metadata.toMap() copies the map, but its values stay shared.
        val newTransforms = boneTransforms.mapValues { (_, transform) -> transform.copy() }
        return PoseData(
            space = space,
            boneTransforms = newTransforms,
            metadata = metadata.toMap()
        )
    }

    /**
     * Returns this unchanged when the pose is already in component space. Otherwise each bone's
     * local transform is composed with every ancestor transform found in this pose, walking from
     * the nearest parent up to the root.
     */
    fun toComponentSpace(modelOrigin: ModelOrigin): PoseData {
        if (space == GraphPoseSpace.COMPONENT) {
            return this
        }
        val componentTransforms = mutableMapOf<String, AnimationPlaybackKeyData>()
        for ((boneName, localTransform) in boneTransforms) {
            val bone = modelOrigin.getBone(boneName)
            if (bone == null) {
                // A bone that the model does not know keeps its transform unchanged.
                componentTransforms[boneName] = localTransform
                continue
            }

            var accumulatedTransform = localTransform
            var currentBone = bone.parent
            // For a chain R to P to B, B becomes
            // B.applyParentTransform(P).applyParentTransform(R). Ancestors missing from the pose
            // are skipped rather than treated as identity.
            while (currentBone != null) {
                val parentTransform = boneTransforms[currentBone.name]
                if (parentTransform != null) {
                    accumulatedTransform = accumulatedTransform.applyParentTransform(parentTransform)
                }
                currentBone = currentBone.parent
            }
            // Each bone reads the original local transforms of its ancestors, not their converted
            // values, so map iteration order does not affect the result.
            componentTransforms[boneName] = accumulatedTransform
        }
        return PoseData(
            space = GraphPoseSpace.COMPONENT,
            boneTransforms = componentTransforms,
            metadata = metadata
        )
    }

    /**
     * Returns this when the pose is already local. Root bones, and bones whose ancestors are all
     * absent from the pose, keep their component transform as their local one.
     */
    fun toLocalSpace(modelOrigin: ModelOrigin): PoseData {
        if (space == GraphPoseSpace.LOCAL) {
            return this
        }
        val localTransforms = mutableMapOf<String, AnimationPlaybackKeyData>()
        for ((boneName, componentTransform) in boneTransforms) {
            val bone = modelOrigin.getBone(boneName)
            if (bone == null) {
                localTransforms[boneName] = componentTransform
                continue
            }

            var localTransform = componentTransform
            var currentBone = bone.parent
            while (currentBone != null) {
                // Parents are looked up in the component-space input map, and only the nearest
                // parent present is removed, since it already contains its own ancestors.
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
            metadata = metadata
        )
    }
    
    companion object {
        /**
         * Creates an empty pose.
         */
        fun empty(): PoseData {
            // space defaults to LOCAL and metadata is empty.
            return PoseData(boneTransforms = emptyMap())
        }
        
        /**
         * Creates a T-pose (zero position and rotation, unit scale for every bone).
         */
        fun tPose(modelOrigin: ModelOrigin? = null): PoseData {
            // Without a model there are no bones to list, so the result matches empty().
            if (modelOrigin == null) {
                return PoseData(boneTransforms = emptyMap())
            }
            
            val tPoseTransforms = mutableMapOf<String, AnimationPlaybackKeyData>()
            // Entries are keyed by bone.name rather than by the bones map key, so two bones
            // sharing a name leave one entry.
            for (bone in modelOrigin.bones.values) {
                tPoseTransforms[bone.name] = AnimationPlaybackKeyData(
                    position = Vec3.ZERO,
                    rotation = Vec3.ZERO,
                    scale = Vec3(1.0, 1.0, 1.0)
                )
            }
            
            return PoseData(
                space = GraphPoseSpace.LOCAL,
                boneTransforms = tPoseTransforms,
                metadata = mapOf("type" to "t-pose")
            )
        }
    }
}
