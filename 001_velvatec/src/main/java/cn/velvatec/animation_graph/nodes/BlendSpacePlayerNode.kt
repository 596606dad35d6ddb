package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.BlendSpaceDefinition
import cn.velvatec.animation_graph.definition.BlendSpaceSample
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.animation_graph.util.BlendSpaceSampleTimeSync
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import org.slf4j.LoggerFactory

/**
 * 混合空间播放节点。
 *
 * 内部按采样点管理多个子 AnimationPlaybackInstance。
 */
class BlendSpacePlayerNode : NodeInstance() {

    companion object {
        private val logger = LoggerFactory.getLogger(BlendSpacePlayerNode::class.java)
        const val IMPL_ID = "blend_space_player"
    }

    // ================= 基础状态 =================

    private var blendSpaceDefinition: BlendSpaceDefinition? = null

    /**
     * 上一活跃帧的平滑参数。
     */
    private var smoothedX: Float? = null
    private var smoothedY: Float? = null
    private var smoothedWeights: FloatArray? = null

    private var lastLocomotionChainTraceNanos: Long = 0L

    // 1D 预处理结果
    private var sortedSamples1D: List<BlendSpaceSample>? = null

    // 2D 预处理结果：Delaunay 三角网
    private var triangles: List<Triangle>? = null

    private var sampleByIndex: Map<Int, BlendSpaceSample>? = null

    // ================= 内部子动画实例 =================

    /**
     * sampleIndex -> 子动画播放实例。
     */
    private val internalAnimationInstances = mutableMapOf<Int, AnimationPlaybackInstance>()
    private val internalSampleStates = mutableMapOf<Int, InternalSampleState>()
    private val internalSampleCache = mutableMapOf<Int, NodeOutput>()
    private var outputSyncInstance: AnimationPlaybackInstance? = null
    private var outputSyncSourceSampleIndex: Int? = null
    private var lastInternalSampleSyncResult: BlendSpaceSampleTimeSync.AlignResult? = null
    private var lastSprintBlendSyncTraceKey: String? = null
    private val lastSprintSamplePlaybackTraceByKey = mutableMapOf<Int, String>()

    // ================= 播放参数 =================

    private var playSpeed: Float = 1.0f
    private var loopEnabled: Boolean = true
    private var inTransitionTime: Float = 0f
    private var outTransitionTime: Float = 0f
    private var lifecycleWeight: Float = 0f
    private var lifecycleElapsed: Float = 0f
    private var lifecycleExiting: Boolean = false
    private var completedOneShotPlayback: Boolean = false

    private var clipTag: String? = null

    private var sourceModelIndex: ModelIndex? = null
    private var sourceModelOrigin: ModelOrigin? = null

    // ================= 同步参数 =================

    private var syncGroupName: String? = null
    private var syncMethod: AnimationPlaybackInstance.SyncMethod = AnimationPlaybackInstance.SyncMethod.DO_NOT_SYNC
    private var syncRole: AnimationPlaybackInstance.SyncRole = AnimationPlaybackInstance.SyncRole.CAN_BE_LEADER
    private var overridePositionAsLeader: Boolean = false

    // ================= 跨资产 Marker 名映射 =================

    private var syncMarkerNameRemap: Map<String, String> = emptyMap()

    // ================= 根运动去偏航 =================

    private var stripRootMotionPoseYaw: Boolean = false
    private var stripRootMotionPoseYawBone: String? = null
    private var resetSmoothingOnNextActiveUpdate: Boolean = true

    // ================= 生命周期 =================

    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)

        // 1. 读取播放参数
        refreshPlaybackParameters(context)

        // 读取同步参数（下划线命名优先，驼峰命名兜底）
        val syncGroupRaw = getStringParameter("sync_group", "", context)
        // A blank sync_group falls back to syncGroup; if both are blank the node has no sync group
        // and syncGroupName stays null.
        val finalSyncGroup = if (syncGroupRaw.isBlank()) {
            getStringParameter("syncGroup", "", context)
        } else {
            syncGroupRaw
        }
        syncGroupName = finalSyncGroup.takeIf { it.isNotBlank() }

        val syncMethodRaw = getStringParameter("sync_method", "", context)
        val finalSyncMethod = if (syncMethodRaw.isBlank()) {
            getStringParameter("syncMethod", "", context)
        } else {
            syncMethodRaw
        }
        // Whether a sync group exists is passed in, so the parsed method can depend on group
        // membership as well as the raw string.
        syncMethod = AnimationPlaybackInstance.SyncMethod.fromString(finalSyncMethod, syncGroupName != null)

        val syncRoleRaw = getStringParameter("sync_role", "", context)
        val finalSyncRole = if (syncRoleRaw.isBlank()) {
            // Only the camelCase fallback supplies the CAN_BE_LEADER default, so a blank value
            // under both names still resolves to that role.
            getStringParameter("syncRole", "CAN_BE_LEADER", context)
        } else {
            syncRoleRaw
        }
        syncRole = AnimationPlaybackInstance.SyncRole.fromString(finalSyncRole)

        // Either spelling set to true turns the flag on; unlike the string parameters, neither
        // name takes precedence.
        overridePositionAsLeader = getBoolParameter("override_position_as_leader", false, context) ||
            getBoolParameter("overridePositionAsLeader", false, context)

        refreshSyncMarkerNameRemap(context)

        // Here the camelCase name is read first and the underscore name is the fallback, the
        // reverse of the sync parameters.
        val finalBlendSpaceId = run {
            val v1 = getStringParameter("blendSpaceId", "", context)
            if (v1.isBlank()) getStringParameter("blend_space_id", "", context) else v1
        }

        // Without an id the node returns early with no definition and no internal instances, so
        // later updates find blendSpaceDefinition null.
        if (finalBlendSpaceId.isBlank()) {
            logger.error("BlendSpacePlayerNode 缺少 blendSpaceId/blend_space_id 参数")
            return
        }

        // 2. 从图资源池获取 BlendSpace 定义
        val blendSpace = context.graphDefinition.findBlendSpace(finalBlendSpaceId)
        if (blendSpace == null) {
            // Lists the ids that do exist so a misspelled id can be spotted from the log; "<空>"
            // marks a graph with no blend spaces.
            val available = context.graphDefinition.blendSpaces.joinToString(",") { it.id }
                .ifBlank { "<空>" }
            logger.error(
                "BlendSpacePlayerNode {}: 找不到混合空间 '{}' graph={} available=[{}]",
                definition.id,
                finalBlendSpaceId,
                context.graphDefinition.id,
                available
            )
            return
        }

        // 2.1 校验混合空间定义
        val errors = blendSpace.validate()
        if (errors.isNotEmpty()) {
            // Every message is logged, but only those prefixed "[严重]" stop initialization; others
            // are warnings and the definition is still used.
            errors.forEach { err ->
                if (err.startsWith("[严重]")) {
                    logger.error("BlendSpace 定义校验失败: {} -> {}", blendSpace.id, err)
                } else {
                    logger.warn("BlendSpace 定义校验警告: {} -> {}", blendSpace.id, err)
                }
            }
            if (errors.any { it.startsWith("[严重]") }) {
                return
            }
        }

        // The definition and the index map are stored before the source model is resolved, so they
        // remain set even if resolveSourceModel fails below.
        blendSpaceDefinition = blendSpace
        // associateBy keeps the last sample when two samples share a sampleIndex.
        sampleByIndex = blendSpace.samples.associateBy { it.sampleIndex }

        // 3. 解析源模型
        if (resolveSourceModel(context) == null) {
            return
        }

        // 4.1 预处理采样空间数据
        if (blendSpace.is1D()) {
            sortedSamples1D = blendSpace.getSortedSamples()
        } else {
            triangles = buildDelaunayTriangulation(blendSpace.samples)
        }

        // 4.2 初始化内部动画实例
        initializeInternalAnimationInstances(context, blendSpace)
        // Runs after the internal instances exist, since the published remaining time is expected
        // to come from them.
        publishInitialClipTimeRemaining()

        // The guard avoids sorting the instance keys when debug logging is off.
        if (logger.isDebugEnabled) {
            logger.debug(
                "[BlendSpaceInit] node={} graph={} blendSpace={} type={} samples={} internalSamples={}",
                definition.id,
                context.graphDefinition.id,
                blendSpace.id,
                blendSpace.type,
                blendSpace.sampleCount,
                internalAnimationInstances.keys.sorted()
            )
        }
    }

    private fun resolveSourceModel(context: GraphContext): ModelIndex? {
        val model = context.modelController.model
        val currentIndex = model?.index
        // Each group of names is tried in order, and the first non-blank value wins.
        val sourceModelIndexParam = firstNonBlankStringParameter(context, "sourceModelIndex", "source_model_index")
        val sourceModelPathParam = firstNonBlankStringParameter(
            context,
            "sourceModelPath",
            "source_model_path",
            "modelPath",
            "model_path"
        )
        val sourceModelTypeParam = firstNonBlankStringParameter(
            context,
            "sourceModelType",
            "source_model_type",
            "modelType",
            "model_type"
        )

        val resolved = resolveClipSourceModelIndex(
            sourceModelIndexParam,
            sourceModelPathParam,
            sourceModelTypeParam,
            currentIndex
        )
        val idx = resolved.modelIndex
        if (idx == null) {
            logger.error("BlendSpacePlayerNode ${definition.id}: ${resolved.error ?: "无法获取ModelIndex"}")
            return null
        }

        sourceModelIndex = idx
        // When the resolved index is the current model's own, its live origin is used; any other
        // index gets ModelOrigin.getOrEmpty for that index.
        sourceModelOrigin = if (idx == currentIndex) {
            context.modelController.model?.origin
        } else {
            ModelOrigin.getOrEmpty(idx)
        }
        return idx
    }

    private fun firstNonBlankStringParameter(context: GraphContext, vararg names: String): String? {
        // Lazy sequence: parameters after the first non-blank one are never read. Returns null
        // when all are blank or the list is empty.
        return names.asSequence()
            .map { getStringParameter(it, "", context) }
            .firstOrNull { it.isNotBlank() }
    }
}
