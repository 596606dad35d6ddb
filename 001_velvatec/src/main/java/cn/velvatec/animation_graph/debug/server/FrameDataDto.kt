/*
 * Turns a FrameDebugData into a flat data class for the JSON client. from copies identity,
 * parameters and update-phase node data straight across. It takes nodes, pose and root motion from
 * the evaluate phase, and converts vectors and quaternions to number lists through bone and
 * RootMotionDto. Enums travel as their names.
 */
package cn.velvatec.animation_graph.debug.server

import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.debug.FrameDebugData
import cn.velvatec.animation_graph.debug.NodeStateData
import cn.velvatec.animation_graph.debug.PerformanceData

/**
 * One recorded graph frame in the plain shape the debug web client reads as JSON: vectors and
 * rotations as number lists, enums by name.
 */
data class FrameDataDto(
    val frameId: Long,
    val timestamp: Long,
    val graphId: String,
    val entityId: Int,
    val parameters: Map<String, String>,
    val changedParameters: List<String>,
    val activeNodes: List<String>,
    val nodeWeights: Map<String, Float>,
    val nodeStates: Map<String, NodeStateData>,
    val updateDuration: Long,
    val evaluatedNodes: List<String>,
    val evaluateDuration: Long,
    val parallelism: String,
    val poseSpace: String?,
    val finalPose: Map<String, BoneTransformDto>?,
    val rootMotion: RootMotionDto?,
    val performance: PerformanceData,
) {
    /** A bone's position, rotation (Euler) and scale. */
    data class BoneTransformDto(
        val position: List<Double>,
        val rotation: List<Double>,
        val scale: List<Double>,
    )

    /** Root motion as translation, rotation quaternion (x, y, z, w), scale and blend weight. */
    data class RootMotionDto(
        val translation: List<Double>,
        val rotation: List<Float>,
        val scale: Float,
        val blendWeight: Float,
        val source: String?,
    )

    companion object {
        /**
         * Update and evaluate durations come from their own phases, in whatever unit
         * FrameDebugData keeps them, while performance is passed along whole.
         */
        fun from(frame: FrameDebugData): FrameDataDto {
            // The evaluate phase supplies evaluatedNodes, evaluateDuration, parallelism, the final
            // pose and root motion.
            val evaluate = frame.evaluatePhase
            // The final pose may be absent, and then poseSpace and finalPose are both null. Absent
            // root motion likewise becomes a null rootMotion.
            val pose = evaluate.finalPose
            return FrameDataDto(
                frameId = frame.frameId,
                timestamp = frame.timestamp,
                graphId = frame.graphId,
                entityId = frame.entityId,
                parameters = frame.graphContext.parameters,
                changedParameters = frame.graphContext.changedParameters,
                activeNodes = frame.updatePhase.activeNodes,
                nodeWeights = frame.updatePhase.nodeWeights,
                nodeStates = frame.updatePhase.nodeStates,
                updateDuration = frame.updatePhase.duration,
                evaluatedNodes = evaluate.evaluatedNodes,
                evaluateDuration = evaluate.duration,
                parallelism = evaluate.parallelism.name,
                poseSpace = pose?.poseSpace,
                finalPose = pose?.boneTransforms?.mapValues { (_, key) -> bone(key) },
                rootMotion = evaluate.rootMotion?.let { motion ->
                    RootMotionDto(
                        translation = listOf(motion.translation.x, motion.translation.y, motion.translation.z),
                        rotation = listOf(motion.rotation.x, motion.rotation.y, motion.rotation.z, motion.rotation.w),
                        scale = motion.scale,
                        blendWeight = motion.blendWeight,
                        source = motion.source,
                    )
                },
                performance = frame.performance,
            )
        }

        /**
         * finalPose keeps the bone map's keys and replaces each key frame with the result of this.
         * Rotation carries x, y and z only, the Euler angles the DTO documents, unlike root
         * motion's four-component quaternion.
         */
        private fun bone(key: AnimationPlaybackKeyData): BoneTransformDto = BoneTransformDto(
            position = listOf(key.position.x, key.position.y, key.position.z),
            rotation = listOf(key.rotation.x, key.rotation.y, key.rotation.z),
            scale = listOf(key.scale.x, key.scale.y, key.scale.z),
        )
    }
}
