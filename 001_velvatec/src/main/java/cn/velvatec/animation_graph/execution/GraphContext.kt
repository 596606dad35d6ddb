/*
 * GraphContext bundles everything a graph node may read during one evaluation: the animated entity
 * and its controllers, the running graph definition, parameter maps, sampled movement and view
 * values, and snapshots for GAS, input, IK, curves and cached poses. Typed parameter reads go
 * through parameterResolver, which by default is built from graphParameters and the definition,
 * while a few helpers read graphParameters directly. Every property is a val, and each derivation
 * builds a new instance: createSubContext for nested graphs, the with* methods and copyWith for
 * swapping a few fields. Tag, ability and curve queries delegate to the GAS snapshot, the
 * gameplay-tag registry and the optional distance curve provider.
 */
package cn.velvatec.animation_graph.execution

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.ik.runtime.IkEnvironmentSnapshot
import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation.root_motion.warp.MotionWarpTarget
import cn.velvatec.animation_graph.data.DistanceCurve
import cn.velvatec.animation_graph.data.DistanceCurveType
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.debug.DefaultParameterResolver
import cn.velvatec.animation_graph.debug.OverlayParameterResolver
import cn.velvatec.animation_graph.debug.ParameterResolver
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.util.DistanceCurveProvider
import cn.velvatec.model.ModelController
import net.minecraft.util.RandomSource
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf

/**
 * 动画图执行上下文
 * 包含图执行所需的所有外部状态
 *
 * 节点可以通过此上下文访问：
 * - animController: 控制动画播放
 * - graphParameters: 读取 Graph 参数
 * - entityPosition/Velocity: 移动数据
 */
class GraphContext(
    /**
     * 动画实体（通常是玩家或实体）
     */
    val animatable: AnimationAnimatable<*>,
    /**
     * 动画播放控制器
     */
    val animController: AnimationPlaybackController,
    /**
     * 模型控制器（用于变量/变换）
     */
    val modelController: ModelController,
    /**
     * 当前执行的图定义
     */
    val graphDefinition: ParallelGraphDefinition,
    /**
     * 随机数生成器
     */
    val randomSource: RandomSource,

    // 视觉 bodyYaw（度）
    val bodyYawDeg: Float,

    /** Graph 运行时参数 */
    val graphParameters: Map<String, Any>,
    /** 已加载动画名称集合 */
    val animationNames: Set<String> = emptySet(),
    /** 参数解析器（统一读取顺序与策略） */
    val parameterResolver: ParameterResolver = DefaultParameterResolver(graphParameters, graphDefinition),
    // === 采集参数层（供节点直接读取的当前驱动数据） ===
    val entityPosition: Vec3? = null,

    /** 实体速度 */
    val entityVelocity: Vec3? = null,

    val entityLookDirection: Vec3? = null,

    /** 实体偏航角（度） */
    val entityYawDeg: Float? = null,

    /** 实体俯仰角（度） */
    val entityPitchDeg: Float? = null,

    /** 实体是否在地面 */
    val entityOnGround: Boolean? = null,

    val headYawDeg: Float? = null,

    val bodyYawDegFromCache: Float? = null,

    val localYawDeg: Float? = null,

    val localYawRad: Float? = null,

    val preciseBodyYawDeg: Float? = null,

    val warpTargetsSnapshot: Map<String, MotionWarpTarget> = emptyMap(),

    val rootMotionTargetYawSnapshot: Double? = null,

    /** MM 曲线缓存 */
    val curves: Map<String, Float> = emptyMap(),
    val ikEnv: IkEnvironmentSnapshot? = null,

    /** 过渡姿态缓存 */
    val transitionPoseCache: Map<String, PoseData> = emptyMap(),

    /** GAS 快照（单输入源） */
    val gasSnapshot: GasSnapshot = GasSnapshot.EMPTY,

    /** MM scalar expression source: controlled actor movement yaw, in radians. */
    val actorYawRad: Float? = null,
    /** MM expression source: current component rotation. */
    val componentRotation: Quaternionf? = null,
    /** MM expression source: current component translation. */
    val componentTranslation: Vec3? = null,

    /** MM scalar expression source: current view yaw, in degrees. */
    val viewYawDeg: Float? = null,
    /** MM scalar expression source: current view yaw speed. */
    val viewYawSpeed: Float? = null,
    /** MM scalar expression source: horizontal movement speed. */
    val horizontalSpeed: Float? = null,

    /** 输入快照 */
    val inputSnapshot: InputSnapshot = InputSnapshot.EMPTY,

    /** MM distance curve provider. */
    val distanceCurveProvider: DistanceCurveProvider? = null,

    /** Timestep in seconds. */
    val deltaTime: Float = 0.05f,

    /**
     * Whether the entity was teleported this tick.
     */
    val isTeleporting: Boolean = false,
    val executionPhase: GraphExecutionPhase = GraphExecutionPhase.POST_IK,
    /** Shared cross-layer movement grouping id. */
    val movementBaseId: Long = -1L,
    val runtimeGraphPath: String = graphDefinition.id.toString(),
    /** Markers left for diagnostics about this evaluation, such as where a player's pose sample came from. */
    val flags: Map<String, Any?> = emptyMap(),
) {

    /**
     * 获取 Graph 预计算参数（只读运行时快照）
     */
    fun getGraphParameter(name: String): Any? {
        // This reads through the resolver rather than graphParameters, so a resolver supplied to
        // the constructor or added by withParameterOverlays decides what is returned; the lookup
        // order belongs to that resolver.
        return parameterResolver.getParameter(name)
    }

    // This checks only the raw graphParameters map, and overlay entries are never put into that
    // map, so a name supplied only through a resolver overlay does not count here.
    fun hasRuntimeGraphParameter(name: String): Boolean = graphParameters.containsKey(name)

    // Like the Int, Boolean and String variants below, this leaves type conversion and the
    // fallback to the resolver, which receives the caller's default.
    fun getFloatParameter(name: String, default: Float): Float = parameterResolver.getFloatParameter(name, default)

    fun getIntParameter(name: String, default: Int): Int = parameterResolver.getIntParameter(name, default)

    fun getBooleanParameter(name: String, default: Boolean): Boolean = parameterResolver.getBooleanParameter(name, default)

    fun getStringParameter(name: String, default: String): String = parameterResolver.getStringParameter(name, default)

    fun getNetworkedParameters(): Map<String, Any> {
        // A key is kept only when graphDefinition declares a parameter of that name whose
        // networked flag is true. Keys the definition does not declare, or declares with networked
        // false or null, are dropped, and resolver overlays are not consulted.
        return graphParameters.filterKeys { name ->
            graphDefinition.parameters[name]?.networked == true
        }
    }

    // This overload passes no storage, so the child's parameters are exactly parameterMapping.
    // Nothing from this context's graphParameters is carried into the child.
    fun createSubContext(
        subGraphDefinition: ParallelGraphDefinition,
        parameterMapping: Map<String, Any> = emptyMap(),
    ): GraphContext {
        return createSubContext(
            subGraphDefinition = subGraphDefinition,
            parameterMapping = parameterMapping,
            parameterStorage = null,
        )
    }

    // The child shares every entity, input, snapshot and timing field by reference. Only
    // graphDefinition, the parameters, the resolver, the transition pose cache and the path can
    // differ. flags is not passed, so the child starts with an empty flags map.
    fun createSubContext(
        subGraphDefinition: ParallelGraphDefinition,
        parameterMapping: Map<String, Any>,
        parameterStorage: Map<String, Any>?,
        transitionPoseCacheOverride: Map<String, PoseData>? = null,
        parameterResolverOverride: ParameterResolver? = null,
        runtimeGraphPathOverride: String? = null,
    ): GraphContext {
        // 子 Graph 继承上下文，并用传入参数覆盖。
        val mergedParameters = buildMap<String, Any>((parameterStorage?.size ?: 0) + parameterMapping.size) {
            // Storage goes in first and the mapping second, so the mapping wins on duplicate keys.
            // For example, storage {a=1, b=2} with mapping {b=5} gives {a=1, b=5}.
            if (parameterStorage != null) {
                putAll(parameterStorage)
            }
            putAll(parameterMapping)
        }
        // With an override, getGraphParameter and the typed getters no longer see
        // mergedParameters, but graphParameters and getNetworkedParameters still use the merged
        // map.
        val resolver = parameterResolverOverride ?: DefaultParameterResolver(mergedParameters, subGraphDefinition)

        // Unless overridden, the path grows by one segment per nesting level. A parent path "root"
        // and a child id "move" give "root/move".
        return GraphContext(
            animatable = animatable,
            animController = animController,
            modelController = modelController,
            graphDefinition = subGraphDefinition,
            randomSource = randomSource,
            bodyYawDeg = bodyYawDeg,
            graphParameters = mergedParameters,
            animationNames = animationNames,
            parameterResolver = resolver,
            entityPosition = entityPosition,

            entityVelocity = entityVelocity,
            entityLookDirection = entityLookDirection,
            entityYawDeg = entityYawDeg,
            entityPitchDeg = entityPitchDeg,
            entityOnGround = entityOnGround,

            headYawDeg = headYawDeg,
            bodyYawDegFromCache = bodyYawDegFromCache,
            localYawDeg = localYawDeg,
            localYawRad = localYawRad,
            preciseBodyYawDeg = preciseBodyYawDeg,
            warpTargetsSnapshot = warpTargetsSnapshot,
            rootMotionTargetYawSnapshot = rootMotionTargetYawSnapshot,
            curves = curves,
            ikEnv = ikEnv,
            transitionPoseCache = transitionPoseCacheOverride ?: transitionPoseCache,
            gasSnapshot = gasSnapshot,
            actorYawRad = actorYawRad,
            componentRotation = componentRotation,
            componentTranslation = componentTranslation,
            viewYawDeg = viewYawDeg,
            viewYawSpeed = viewYawSpeed,
            horizontalSpeed = horizontalSpeed,
            inputSnapshot = inputSnapshot,
            distanceCurveProvider = distanceCurveProvider,
            deltaTime = deltaTime,
            isTeleporting = isTeleporting,
            executionPhase = executionPhase,
            movementBaseId = movementBaseId,
            runtimeGraphPath = runtimeGraphPathOverride ?: "$runtimeGraphPath/${subGraphDefinition.id}",
        )
    }

    /**
     * 检查 GAS 标签
     */
    fun hasGasTag(tagPath: String): Boolean {
        // The tag is passed to the GAS snapshot exactly as given; unlike hasGameplayTag, it is
        // neither trimmed nor prefix-expanded.
        return gasSnapshot.hasTag(tagPath)
    }

    /**
     * 检查 GameplayTags 数据源标签（支持精确匹配 + 前缀匹配）。
     * 同时参考 GAS 标签输入。
     */
    fun hasGameplayTag(tagPath: String): Boolean {
        // Trimming lets " a.b " match "a.b". A blank path returns false before either tag source
        // is read.
        val requested = tagPath.trim()
        if (requested.isEmpty()) {
            return false
        }
        // The registry snapshot is read on every non-blank call, even when the GAS check matches,
        // because both results are computed before they are combined.
        val snapshot = GameplayTagsDataSourceRegistry.readSnapshot(this)
        val gasMatched = gasSnapshot.hasTag(requested)
        val externalMatched = snapshot.tags.any { actual ->
            val normalized = actual.trim()
            // An external tag matches itself or any dotted child. A request for "state.move"
            // matches "state.move" and "state.move.run" but not "state.movement".
            normalized == requested || normalized.startsWith("$requested.")
        }
        return gasMatched || externalMatched
    }

    /**
     * 检查能力是否激活
     */
    fun isAbilityActive(abilityId: String): Boolean {
        return gasSnapshot.isAbilityActive(abilityId)
    }

    /**
     * 获取 MM 曲线值
     */
    fun getCurve(name: String): Float? {
        // Returns null for an unknown curve name; unlike the parameter getters, it takes no
        // default.
        return curves[name]
    }

    /**
     * Gets distance-domain data for the supplied clip.
     */
    fun getDistanceCurve(animationName: String, type: DistanceCurveType): DistanceCurve? {
        // Returns null when no provider is set or the provider has no curve of that type for the
        // clip.
        return distanceCurveProvider?.getCurve(animationName, type)
    }

    fun getAnimatedSpeed(animationName: String): Float {
        // The fallback is 1.0 when no linear-translation curve is found, so callers dividing by
        // this value avoid zero from a missing curve.
        return getDistanceCurve(animationName, DistanceCurveType.LINEAR_TRANSLATION)
            ?.averageSpeed
            ?: 1.0f
    }

    /** 派生 Context：替换 IK 环境 */
    fun withIkEnv(
        ikEnv: IkEnvironmentSnapshot?,
        executionPhase: GraphExecutionPhase = this.executionPhase,
    ): GraphContext {
        // Arguments are positional and stop at movementBaseId, so runtimeGraphPath reverts to
        // graphDefinition.id and flags becomes empty in the result. executionPhase defaults to the
        // current phase.
        return GraphContext(
            animatable, animController, modelController, graphDefinition, randomSource, bodyYawDeg,
            graphParameters, animationNames, parameterResolver, entityPosition, entityVelocity, entityLookDirection, entityYawDeg, entityPitchDeg, entityOnGround,
            headYawDeg, bodyYawDegFromCache, localYawDeg, localYawRad, preciseBodyYawDeg,
            warpTargetsSnapshot, rootMotionTargetYawSnapshot,
            curves, ikEnv, transitionPoseCache, gasSnapshot, actorYawRad, componentRotation, componentTranslation, viewYawDeg, viewYawSpeed, horizontalSpeed, inputSnapshot, distanceCurveProvider, deltaTime, isTeleporting, executionPhase, movementBaseId
        )
    }

    /** 派生 Context：替换 MM 曲线缓存 */
    fun withCurves(curves: Map<String, Float>): GraphContext {
        // This uses the same positional call as withIkEnv, so runtimeGraphPath and flags revert to
        // their defaults here too.
        return GraphContext(
            animatable, animController, modelController, graphDefinition, randomSource, bodyYawDeg,
            graphParameters, animationNames, parameterResolver, entityPosition, entityVelocity, entityLookDirection, entityYawDeg, entityPitchDeg, entityOnGround,
            headYawDeg, bodyYawDegFromCache, localYawDeg, localYawRad, preciseBodyYawDeg,
            warpTargetsSnapshot, rootMotionTargetYawSnapshot,
            curves, ikEnv, transitionPoseCache, gasSnapshot, actorYawRad, componentRotation, componentTranslation, viewYawDeg, viewYawSpeed, horizontalSpeed, inputSnapshot, distanceCurveProvider, deltaTime, isTeleporting, executionPhase, movementBaseId
        )
    }

    /** 派生 Context：替换任意字段组合 */
    fun copyWith(
        graphDefinition: ParallelGraphDefinition = this.graphDefinition,
        randomSource: RandomSource = this.randomSource,
        graphParameters: Map<String, Any> = this.graphParameters,
        animationNames: Set<String> = this.animationNames,
        parameterResolver: ParameterResolver = this.parameterResolver,
        curves: Map<String, Float> = this.curves,
        ikEnv: IkEnvironmentSnapshot? = this.ikEnv,
        isTeleporting: Boolean = this.isTeleporting,
        executionPhase: GraphExecutionPhase = this.executionPhase,
    ): GraphContext {
        // Passing new graphParameters without a new parameterResolver keeps the old resolver.
        // getGraphParameter and the typed getters would then still read the previous values, while
        // hasRuntimeGraphParameter and getNetworkedParameters see the new map.
        return GraphContext(
            animatable, animController, modelController, graphDefinition, randomSource, bodyYawDeg,
            graphParameters, animationNames, parameterResolver, entityPosition, entityVelocity, entityLookDirection, entityYawDeg, entityPitchDeg, entityOnGround,
            headYawDeg, bodyYawDegFromCache, localYawDeg, localYawRad, preciseBodyYawDeg,
            warpTargetsSnapshot, rootMotionTargetYawSnapshot,
            curves, ikEnv, transitionPoseCache, gasSnapshot, actorYawRad, componentRotation, componentTranslation, viewYawDeg, viewYawSpeed, horizontalSpeed, inputSnapshot, distanceCurveProvider, deltaTime, isTeleporting, executionPhase, movementBaseId
        )
    }

    /** 派生 Context：替换参数解析器 */
    fun withParameterResolver(resolver: ParameterResolver): GraphContext {
        // Only the resolver changes; graphParameters stays the same, so hasRuntimeGraphParameter
        // and getNetworkedParameters are unaffected.
        return GraphContext(
            animatable, animController, modelController, graphDefinition, randomSource, bodyYawDeg,
            graphParameters, animationNames, resolver, entityPosition, entityVelocity, entityLookDirection, entityYawDeg, entityPitchDeg, entityOnGround,
            headYawDeg, bodyYawDegFromCache, localYawDeg, localYawRad, preciseBodyYawDeg,
            warpTargetsSnapshot, rootMotionTargetYawSnapshot,
            curves, ikEnv, transitionPoseCache, gasSnapshot, actorYawRad, componentRotation, componentTranslation, viewYawDeg, viewYawSpeed, horizontalSpeed, inputSnapshot, distanceCurveProvider, deltaTime, isTeleporting, executionPhase, movementBaseId
        )
    }

    /** 在当前 resolver 链上追加调试覆盖层 */
    fun withParameterOverlays(overlays: Map<String, Any>): GraphContext {
        // With no overlays, the same instance is returned, so no extra resolver layer is added.
        if (overlays.isEmpty()) {
            return this
        }
        // The current resolver is wrapped, not replaced, so each call nests one more layer around
        // the existing chain. graphParameters is left untouched.
        return withParameterResolver(
            OverlayParameterResolver(
                parameterResolver,
                overlays,
            )
        )
    }
}
