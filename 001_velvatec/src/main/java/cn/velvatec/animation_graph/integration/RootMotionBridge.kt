/*
 * Turns graph output into root motion for the playback controller, which consumes it; this class
 * only extracts and forwards. Three entry points feed it: sampled poses (the root bone transform
 * is read, after converting component-space poses to local space when a model origin exists),
 * lists of weighted root transforms, and ready-made RootMotionData. The first two go through one
 * delta calculator held by the bridge, keyed by owner when present, else by source. The last is
 * forwarded without that calculator. When the policy turns extraction off, the pose and blended
 * paths reset the calculator and send an empty key frame, while the data path just returns.
 * Logging is throttled per entity, path and source, by time, or by a slowness threshold.
 */
package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.debug.RootMotionDiagnostics
import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation.root_motion.runtime.RootMotionConfig
import cn.velvatec.animation.root_motion.sampling.RootMotionDeltaCalculator
import cn.velvatec.animation.root_motion.sampling.RootMotionSampling
import cn.velvatec.animation_graph.GraphPoseSpace
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import cn.velvatec.tools.util.math.toEuler
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import org.slf4j.LoggerFactory
import java.util.Locale

/**
 * 图RootMotion桥接器
 * 负责从图采样的姿态数据中提取root骨骼的变换，转换为RootMotion增量，并应用到实体
 *
 * 核心流程：
 * 1. 从图采样的姿态数据中提取指定root骨骼的变换
 * 2. 计算相邻帧的变换差异（delta）
 * 3. 将delta交给AnimationController
 *
 * 重要约束：
 * - 图模式只负责提取与桥接，不在这里直接消费RootMotion
 */
class RootMotionBridge(
    private val animController: AnimationPlaybackController,
) {
    private val logger = LoggerFactory.getLogger(RootMotionBridge::class.java)

    // 计算相邻帧root变换的增量
    private val v1DeltaCalculator = RootMotionDeltaCalculator()

    /**
     * Maps "entityId:path:source" to the game tick of the last disabled-extraction log for that
     * key, so each key logs at most once per 40 ticks.
     */
    private val disabledExtractionLogTicks = mutableMapOf<String, Long>()
    /**
     * System.nanoTime of the last input trace line, shared by every call through this bridge
     * instance, which limits those traces to one per 250 ms.
     */
    private var lastRootMotionBridgeTraceNanos: Long = 0L

    /**
     * Pose entry point: finds the root bone, samples its transform, turns it into a delta, and
     * forwards the delta unless it is negligible.
     */
    fun processRootMotion(
        poseData: PoseData,
        config: RootMotionConfig,
        source: Any = "PARALLEL_GRAPH",
        owner: AnimationPlaybackInstance? = null
    ) {
        val runtimePolicy = config.runtimePolicy
        if (!runtimePolicy.extractsRootMotion) {
            logExtractionDisabled(
                path = "pose",
                source = source,
                config = config,
                owner = owner,
                rootMotionData = null,
            )
            // Resetting here means the next delta, once extraction is back on, starts from fresh
            // calculator state rather than from the last frame seen before it stopped.
            v1DeltaCalculator.reset()
            // An empty default key frame goes through the non-delta entry point, so the controller
            // still gets a call for this source and owner instead of nothing.
            animController.handleRootMotionFromGraph(
                current = AnimationPlaybackKeyData(),
                source = source,
                owner = owner,
            )
            return
        }

        // 1. 解析root骨骼名称并提取root变换
        val rootBoneName = animController.resolveRootMotionBoneName(
            animController.animatable.modelController.model?.origin,
            owner,
        )
        // A pose without the root bone returns without resetting the calculator, so its earlier
        // state is kept for the next frame that has the bone.
        val rootTransform = extractRootTransform(poseData, rootBoneName) ?: run {
            logger.trace("姿态中没有root骨骼[$rootBoneName]，跳过RootMotion处理")
            return
        }
        // The entity is not used further; this cast only gates the rest of the work to living
        // entities.
        val entity = animController.animatable.animatable as? LivingEntity ?: run {
            logger.trace("实体不是LivingEntity，无法应用RootMotion")
            return
        }

        // 2. 优先以owner作为增量计算的来源
        val motionSource: Any = owner ?: source
        // 3. 计算增量变换
        val delta = v1DeltaCalculator.computeDelta(rootTransform, motionSource, owner)

        // 4. 增量可忽略时跳过，否则交给AnimationController统一消费
        if (delta.translation.lengthSqr() < 1e-12 &&
            delta.rotation.let { it.x * it.x + it.y * it.y + it.z * it.z } < 1e-12) {
            // Squared magnitudes under 1e-12 mean lengths under 1e-6. The delta is dropped only
            // when both the translation and the x/y/z rotation components are that small, and the
            // controller then gets no call for this frame.
            return
        }
        // Non-negligible deltas go to the controller, which decides how and whether to apply them.
        animController.handleRootMotionDeltaFromGraph(
            deltaData = delta,
            source = source,
            owner = owner,
        )
    }

    /**
     * 从姿态数据中提取指定root骨骼的变换
     *
     * @param poseData 姿态数据，包含骨骼变换和空间信息
     * @param rootBoneName root骨骼名称
     * @return root变换数据，如果找不到则返回null
     */
    private fun extractRootTransform(poseData: PoseData, rootBoneName: String): AnimationPlaybackKeyData? {
        // 获取模型信息
        val model = animController.animatable.modelController.model
        val origin = model?.origin

        // 确保姿态数据是局部空间（root motion需要在局部空间中计算）
        val localPoseData = if (poseData.space == GraphPoseSpace.COMPONENT && origin != null) {
            // Only a COMPONENT pose with a known origin is converted. A COMPONENT pose with a null
            // origin is passed on unchanged.
            poseData.toLocalSpace(origin)
        } else {
            poseData
        }

        // The model origin may be null here and is handed to the sampler as is. A null result
        // makes the caller skip the frame.
        return RootMotionSampling.sampleRootMotionTransformFromPose(
            pose = localPoseData,
            boneName = rootBoneName,
            model = origin,
        )
    }

    /**
     * 重置RootMotion增量计算状态
     */
    fun reset() {
        // Clears the calculator's state for every owner and source that shares this bridge.
        v1DeltaCalculator.reset()
        logger.debug("重置RootMotion桥接状态")
    }

    /**
     * 处理混合后的root motion数据
     * @param transforms 每个姿态的root变换数据
     * @param weights 对应的权重（必须与transforms数量相同）
     * @param config RootMotion运行时配置
     * @param source 来源标识
     */
    fun processBlendedRootMotion(
        transforms: List<AnimationPlaybackKeyData>,
        weights: List<Float>,
        config: RootMotionConfig,
        source: Any = "PARALLEL_GRAPH_BLENDED",
        owner: AnimationPlaybackInstance? = null
    ) {
        // A size mismatch throws IllegalArgumentException before the policy is checked, even when
        // extraction is disabled.
        require(transforms.size == weights.size) {
            "变换数量(${transforms.size})和权重数量(${weights.size})必须相同"
        }
        val runtimePolicy = config.runtimePolicy
        // An empty list with extraction enabled returns without resetting or calling the
        // controller. Only the disabled case mirrors the pose path.
        if (transforms.isEmpty() || !runtimePolicy.extractsRootMotion) {
            if (!runtimePolicy.extractsRootMotion) {
                logExtractionDisabled(
                    path = "blended_pose",
                    source = source,
                    config = config,
                    owner = owner,
                    rootMotionData = null,
                )
                v1DeltaCalculator.reset()
                animController.handleRootMotionFromGraph(
                    current = AnimationPlaybackKeyData(),
                    source = source,
                    owner = owner,
                )
            }
            return
        }

        // 归一化权重
        val totalWeight = weights.sum()
        // Zero or negative totals stop here, for example weights [0, 0] or [1, -2].
        if (totalWeight <= 0.0f) {
            logger.warn("总权重为0，无法混合RootMotion")
            return
        }
        // Weights [1, 3] sum to 4 and become [0.25, 0.75].
        val normalizedWeights = weights.map { it / totalWeight }

        // 混合变换
        val rootTransforms = transforms.mapIndexedNotNull { index, transform ->
            val weight = normalizedWeights.getOrNull(index) ?: return@mapIndexedNotNull null
            // Entries with a zero or negative normalized weight are dropped, and the kept weights
            // are not renormalized. For example, [2, -1] has a total of 1, so only the first entry
            // is kept, with weight 2.0.
            if (weight <= 0.0f) null else transform to weight
        }
        if (rootTransforms.isEmpty()) {
            logger.trace("没有可用的root骨骼数据")
            return
        }
        // The transforms are blended before the entity check, so a non-living entity still pays
        // for the blend.
        val blendedTransform = blendAnimationKeyData(rootTransforms)

        // Same gate as the pose path.
        val entity = animController.animatable.animatable as? LivingEntity ?: run {
            logger.trace("实体不是LivingEntity，无法应用RootMotion")
            return
        }

        // 优先以owner作为增量计算的来源
        val motionSource: Any = owner ?: source
        // 计算混合变换的增量变换
        val delta = v1DeltaCalculator.computeDelta(blendedTransform, motionSource, owner)

        if (delta.translation.lengthSqr() < 1e-12 &&
            delta.rotation.let { it.x * it.x + it.y * it.y + it.z * it.z } < 1e-12) {
            return
        }
        animController.handleRootMotionDeltaFromGraph(
            deltaData = delta,
            source = source,
            owner = owner,
        )
    }

    /**
     * 处理直接的RootMotion数据
     * 这种方式直接接收RootMotionData而不是从姿态提取
     *
     * @param rootMotionData RootMotion数据
     * @param config RootMotion运行时配置
     * @param source 来源标识
     */
    fun processRootMotionData(
        rootMotionData: RootMotionData,
        config: RootMotionConfig,
        source: Any = "PARALLEL_GRAPH_RM_DATA",
        owner: AnimationPlaybackInstance? = null
    ) {
        // Total time is measured from here, so it includes the policy check and the trace call.
        val totalStartNanos = System.nanoTime()
        var traceNanos = 0L
        var controllerNanos = 0L
        val runtimePolicy = config.runtimePolicy
        // Unlike the other two paths, a disabled policy here neither resets the calculator nor
        // notifies the controller.
        if (!runtimePolicy.extractsRootMotion) {
            logExtractionDisabled(
                path = "root_motion_data",
                source = source,
                config = config,
                owner = owner,
                rootMotionData = rootMotionData,
            )
            return
        }
        val entity = animController.animatable.animatable as? LivingEntity ?: run {
            logger.trace("实体不是LivingEntity，无法应用RootMotion")
            return
        }

        // Trace time is measured separately so the slow-call log can show whether tracing or the
        // controller dominated.
        val traceStartNanos = System.nanoTime()
        traceRootMotionBridgeInput(rootMotionData, config, source, owner)
        traceNanos = System.nanoTime() - traceStartNanos

        val controllerStartNanos = System.nanoTime()
        // RootMotionData is passed straight through as the delta. The delta calculator is not
        // involved on this path.
        animController.handleRootMotionDeltaFromGraph(
            deltaData = rootMotionData,
            source = source,
            owner = owner,
        )
        controllerNanos = System.nanoTime() - controllerStartNanos

        logRootMotionBridgeDiag(
            path = "rootMotionData",
            totalStartNanos = totalStartNanos,
            traceNanos = traceNanos,
            controllerNanos = controllerNanos,
            rootMotionData = rootMotionData,
            config = config,
            source = source,
            owner = owner,
        )
    }

    private fun logRootMotionBridgeDiag(
        path: String,
        totalStartNanos: Long,
        traceNanos: Long,
        controllerNanos: Long,
        rootMotionData: RootMotionData?,
        config: RootMotionConfig,
        source: Any,
        owner: AnimationPlaybackInstance?,
    ) {
        // Without performance tracing enabled, nothing is timed or logged, whatever the durations
        // are.
        if (!DbeRuntimeDiagnostics.performanceTraceEnabled()) {
            return
        }
        val totalNanos = System.nanoTime() - totalStartNanos
        // A call is logged when the total or the controller time reaches 50 ms. A 60 ms total is
        // logged even if the controller took 5 ms.
        if (totalNanos < ROOT_MOTION_BRIDGE_DIAG_SLOW_NANOS &&
            controllerNanos < ROOT_MOTION_BRIDGE_DIAG_SLOW_NANOS
        ) {
            return
        }
        val entity = animController.animatable.animatable as? LivingEntity ?: return
        // Milliseconds come from integer division, so 59_999_999 ns prints as 59.
        logger.info(
            "[RootMotionBridgeDiag] side={} entity={} path={} total={}ms trace={}ms controller={}ms source={} owner={} enabled={} applies={} extracts={} input={} blend={} tick={} frame={}",
            if (entity.level().isClientSide) "CLIENT" else "SERVER",
            "${entity.type.descriptionId}#${entity.id}",
            path,
            totalNanos / 1_000_000L,
            traceNanos / 1_000_000L,
            controllerNanos / 1_000_000L,
            source,
            owner?.animIndex?.name ?: "null",
            config.enabled,
            config.runtimePolicy.appliesRootMotion,
            config.runtimePolicy.extractsRootMotion,
            formatDebugVec3(rootMotionData?.translation),
            rootMotionData?.blendWeight ?: 0.0f,
            entity.level().gameTime,
            animController.getIkSamplingDebugFrameIndex(),
        )
    }

    private fun traceRootMotionBridgeInput(
        rootMotionData: RootMotionData,
        config: RootMotionConfig,
        source: Any,
        owner: AnimationPlaybackInstance?,
    ) {
        // Either flag turns tracing on; both must be off to skip it.
        if (!RootMotionDiagnostics.issueTraceEnabled() && !RootMotionDiagnostics.verboseEnabled()) {
            return
        }
        val now = System.nanoTime()
        // Calls within 250 ms of the last printed trace are skipped, across all entities using
        // this bridge.
        if (now - lastRootMotionBridgeTraceNanos < 250_000_000L) {
            return
        }
        lastRootMotionBridgeTraceNanos = now
        val entity = animController.animatable.animatable as? LivingEntity
        val translation = rootMotionData.translation
        logger.info(
            "[RootMotion-BridgeIn] entity={} source={} owner={} enabled={} applies={} retention={} weight={} rm=({}, {}, {}) inputBlend={}",
            entity?.id,
            source,
            owner?.animIndex,
            config.enabled,
            config.runtimePolicy.appliesRootMotion,
            fmtRootMotionTrace(config.vanillaMovementRetention),
            fmtRootMotionTrace(config.blendWeight),
            fmtRootMotionTrace(translation.x),
            fmtRootMotionTrace(translation.y),
            fmtRootMotionTrace(translation.z),
            fmtRootMotionTrace(rootMotionData.blendWeight.toDouble()),
        )
    }

    private fun fmtRootMotionTrace(value: Double?): String {
        // Null, NaN and infinite values print as "null". Others use four decimals under
        // Locale.ROOT, so 1.23456 prints "1.2346" regardless of the system locale.
        return if (value == null || !value.isFinite()) "null" else "%.4f".format(Locale.ROOT, value)
    }

    private fun logExtractionDisabled(
        path: String,
        source: Any,
        config: RootMotionConfig,
        owner: AnimationPlaybackInstance?,
        rootMotionData: RootMotionData?,
    ) {
        // Non-living entities produce no drop log, because both the tick and the key depend on the
        // entity.
        val entity = animController.animatable.animatable as? LivingEntity ?: return
        val gameTick = entity.level().gameTime
        val key = "${entity.id}:$path:$source"
        val lastLogTick = disabledExtractionLogTicks[key]
        // Forty game ticks is two seconds at the standard 20 ticks per second. A key such as
        // "12:pose:PARALLEL_GRAPH" logs again only after that gap.
        if (lastLogTick != null && gameTick - lastLogTick < 40L) {
            return
        }
        // The tick is recorded only when a line is actually logged, so the 40-tick window counts
        // from the last printed message.
        disabledExtractionLogTicks[key] = gameTick
        val runtimePolicy = config.runtimePolicy
        logger.debug(
            "[RootMotion-BridgeDrop] entity={} gameTick={} path={} source={} owner={} enabled={} " +
                "mode={} rootBone={} retention={} extracts={} applies={} inputTranslation={} inputBlendWeight={}",
            entity.id,
            gameTick,
            path,
            source,
            owner?.animIndex,
            config.enabled,
            config.rootMotionMode,
            config.rootBoneName,
            config.vanillaMovementRetention,
            runtimePolicy.extractsRootMotion,
            runtimePolicy.appliesRootMotion,
            formatDebugVec3(rootMotionData?.translation),
            rootMotionData?.blendWeight,
        )
    }

    private fun formatDebugVec3(value: Vec3?): String {
        return if (value == null) {
            "null"
        } else {
            // Locale.ROOT keeps the decimal separator a dot in the log, whatever the system
            // locale.
            String.format(Locale.ROOT, "(%.4f, %.4f, %.4f)", value.x, value.y, value.z)
        }
    }

    /**
     * 将RootMotionData转换为AnimationKeyData
     */
    private fun convertRootMotionDataToAnimationKeyData(rootMotionData: RootMotionData): AnimationPlaybackKeyData {
        val position = rootMotionData.translation
        // RootMotionData的rotation是四元数，需要转换为欧拉角
        val eulerAngles = rootMotionData.rotation.toEuler()
        val rotation = Vec3(
            eulerAngles.x.toDouble(),
            eulerAngles.y.toDouble(),
            eulerAngles.z.toDouble()
        )
        // The single scalar scale is spread uniformly onto all three axes.
        val scale = Vec3(
            rootMotionData.scale.toDouble(),
            rootMotionData.scale.toDouble(),
            rootMotionData.scale.toDouble()
        )

        return AnimationPlaybackKeyData(position, rotation, scale)
    }

    private fun blendAnimationKeyData(transforms: List<Pair<AnimationPlaybackKeyData, Float>>): AnimationPlaybackKeyData {
        // A single entry is returned as is and its weight is ignored, so 0.5 still gives the full
        // transform.
        if (transforms.size == 1) {
            return transforms[0].first
        }

        var blendedPos = Vec3.ZERO
        var blendedRot = Vec3.ZERO
        var blendedScale = Vec3.ZERO

        // Position, rotation and scale are each blended as plain weighted sums per component,
        // Euler angles included. Positions (0,0,1) at 0.25 and (0,0,3) at 0.75 give (0,0,2.5).
        for ((transform, weight) in transforms) {
            blendedPos = blendedPos.add(transform.position.scale(weight.toDouble()))
            blendedRot = blendedRot.add(transform.rotation.scale(weight.toDouble()))
            blendedScale = blendedScale.add(transform.scale.scale(weight.toDouble()))
        }

        return AnimationPlaybackKeyData(blendedPos, blendedRot, blendedScale)
    }
}
