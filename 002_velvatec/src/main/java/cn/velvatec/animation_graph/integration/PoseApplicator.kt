/*
 * Commits poses computed by the graph into a model's target pose map, and provides helpers around
 * that step. applyPoseToModel is the single commit point. For native humanoid models it first
 * reshapes the pose, and it refuses component-space poses. Otherwise it replaces targetPose
 * wholesale and records which bones were authored. applyBlendedPoses folds several poses into one
 * by incremental weighted blending, then routes the result through applyPoseToModel. The other
 * methods read the root transform, transform bones, check bone coverage against the model, and
 * build a fallback pose.
 */
package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.GraphPoseSpace
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelInstance
import cn.velvatec.model.vanilla.NativeHumanoidBlend
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * 姿态应用器
 * 负责将计算的姿态应用到模型实例
 */
object PoseApplicator {
    private val logger: Logger = LoggerFactory.getLogger(PoseApplicator::class.java)
    
    /**
     * 应用姿态到模型
     */
    fun applyPoseToModel(
        poseData: PoseData,
        modelInstance: ModelInstance,
        targetPose: MutableMap<String, AnimationPlaybackKeyData>,
        source: NodeOutput? = null
    ) {
        // Native humanoid models get the pose reshaped by NativeHumanoidBlend.finalPose with the
        // optional source; every other model uses poseData unchanged.
        val appliedPose = if (ModelDefaultHumanoid.isNativeModel(modelInstance.index)) {
            NativeHumanoidBlend.finalPose(poseData, source)
        } else {
            poseData
        }
        // This return comes before any mutation, so targetPose, authoredPoseBones and the native
        // weights all keep their previous values.
        if (poseData.space == GraphPoseSpace.COMPONENT) {
            // 骨骼动画目标姿态必须是相对父骨骼的 local transform。
            // 这里最终硬门禁拦截后拒绝提交，保持上一帧 local target pose，杜绝坏姿态进入模型。
            logger.warn(
                "[GraphPoseSpaceGuard] component final pose rejected; model={}, bones={}, keeping previous local target pose",
                modelInstance.index,
                poseData.boneTransforms.size
            )
            return
        }
        // Clearing first leaves the map holding exactly the bones of appliedPose, so a bone
        // dropped from this frame's pose does not keep an old transform.
        targetPose.clear()
        modelInstance.authoredPoseBones = appliedPose.boneTransforms.keys.toSet()
        if (ModelDefaultHumanoid.isNativeModel(modelInstance.index)) {
            // Without explicit native weights, every authored bone gets full weight 1f; for
            // example, bones head and arm give {head=1, arm=1}.
            modelInstance.nativeHumanoidPose.weights =
                appliedPose.nativeHumanoidWeights ?: appliedPose.boneTransforms.keys.associateWith { 1f }
        }
        
        for ((boneName, transform) in appliedPose.boneTransforms) {
            targetPose[boneName] = transform
        }
    }

    /**
     * 从姿态数据中提取 root 骨骼的 Root Motion 输出。
     */
    fun extractRootMotion(poseData: PoseData): AnimationPlaybackKeyData? {
        // Returns the stored transform itself for the bone keyed exactly "root"; a pose without
        // that key yields null with only a trace log.
        val rootTransform = poseData.boneTransforms["root"]
        if (rootTransform == null) {
            logger.trace("姿态中没有root骨骼数据")
            return null
        }
        return rootTransform
    }
    
    /**
     * 应用混合姿态到模型
     */
    fun applyBlendedPoses(
        poses: List<PoseData>,
        weights: List<Float>,
        modelInstance: ModelInstance,
        targetPose: MutableMap<String, AnimationPlaybackKeyData>
    ) {
        // Throws IllegalArgumentException when the counts differ, before any logging or change to
        // targetPose.
        require(poses.size == weights.size) { 
            "姿态数量(${poses.size})和权重数量(${weights.size})必须相同" 
        }
        
        if (poses.isEmpty()) {
            logger.warn("没有姿态需要混合")
            return
        }
        
        // 归一化权重
        val totalWeight = weights.sum()
        // A non-positive sum cannot be normalized, so the call returns and targetPose keeps its
        // contents, as it does for an empty list.
        if (totalWeight <= 0f) {
            logger.warn("总权重为0，无法混合姿态")
            return
        }
        // For example, weights 2 and 6 sum to 8 and become 0.25 and 0.75.
        val normalizedWeights = weights.map { it / totalWeight }
        
        // 从第一个姿态开始，逐个混合
        var result = poses[0]
        for (i in 1 until poses.size) {
            // Incremental weighted mean: the weight is the share of pose i among poses 0..i. With
            // weights 1, 1, 2 normalized to 0.25, 0.25, 0.5, the steps are 0.25/0.5 = 0.5 and then
            // 0.5/1.0 = 0.5, so each pose ends up with its normalized share.
            // A zero prefix means no pose so far carries weight, so this step keeps the current result.
            val prefixWeight = normalizedWeights.subList(0, i + 1).sum()
            val weight = if (prefixWeight == 0f) 0f else normalizedWeights[i] / prefixWeight
            // Each blended result feeds the next step, and the final one is committed through
            // applyPoseToModel without a source.
            result = result.blend(poses[i], weight)
        }
        
        // 应用到模型
        applyPoseToModel(result, modelInstance, targetPose)
    }
    
    /**
     * 应用姿态修改器
     * 允许在应用前修改姿态
     */
    fun applyModifier(
        poseData: PoseData,
        modifier: (String, AnimationPlaybackKeyData) -> AnimationPlaybackKeyData
    ): PoseData {
        // Delegates entirely to PoseData.applyModifier; the modifier takes a bone name with its
        // transform and returns the replacement transform.
        return poseData.applyModifier(modifier)
    }
    
    /**
     * 验证姿态完整性
     * 检查姿态是否包含模型所需的所有骨骼
     */
    fun validatePose(
        poseData: PoseData,
        modelInstance: ModelInstance
    ): Pair<Boolean, List<String>> {
        val modelBones = modelInstance.pose.bonePoses.keys
        val poseBones = poseData.boneTransforms.keys
        
        // Only bones the model has but the pose lacks count as missing; extra pose bones are
        // ignored, so model {root, head, arm} against pose {root, head} gives (false, [arm]).
        val missingBones = modelBones.filter { it !in poseBones }
        
        return if (missingBones.isEmpty()) {
            true to emptyList()
        } else {
            false to missingBones
        }
    }
    
    /**
     * 创建降级方案
     * 当姿态计算失败时使用
     */
    fun createFallbackPose(modelInstance: ModelInstance): PoseData {
        val currentPose = modelInstance.pose.bonePoses
        
        // The fallback keeps the model's current bones in LOCAL space via getLocalTransform(1.0f);
        // a model with no bone poses falls back to PoseData.tPose built from its origin.
        return if (currentPose.isNotEmpty()) {
            // 使用模型当前骨骼姿态作为降级方案
            PoseData(GraphPoseSpace.LOCAL, currentPose.mapValues { (_, bonePose) ->
                bonePose.getLocalTransform(1.0f)
            })
        } else {
            logger.warn("创建T-Pose作为降级姿态")
            PoseData.tPose(modelInstance.origin)
        }
    }
}
