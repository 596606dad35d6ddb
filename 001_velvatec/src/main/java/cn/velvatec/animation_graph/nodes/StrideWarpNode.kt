/*
 * Scales the feet of an input pose along the direction of travel so that stride length follows the
 * ratio of locomotion speed to animated speed. It then shifts the pelvis by an offset from
 * PelvisIkFootSolver, and can optionally rotate the thighs and clamp the feet to their FK leg
 * length. onInitialize must run first: it caches the foot definitions, the modifier and the pelvis
 * solver, and resets the smoothing state and the diagnostic signature. Each onEvaluate reads its
 * parameters and resolves a speed and a raw scale according to StrideScaleMode. It smooths that
 * scale through strideScaleModifierState, and then either passes the pose through with a skip
 * reason or warps it in component space via applyStrideWarpingUE. Both the skip branch and the
 * warp path publish their values as "stride_warp.<id>" graph parameters, and the info log repeats
 * only when the rounded values change.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.GraphPoseSpace
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.animation_graph.nodes.stride.PelvisIkFootSolver
import cn.velvatec.animation_graph.nodes.stride.StrideScaleModifier
import cn.velvatec.animation_graph.nodes.stride.StrideScaleModifierState
import cn.velvatec.animation_graph.nodes.stride.StrideWarpingFootDefinition
import cn.velvatec.animation_graph.util.VectorMath
import com.mojang.serialization.Dynamic
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.joml.Vector3f
import org.slf4j.LoggerFactory
import java.util.Locale
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Stride Warping 节点
 *
 * 在组件空间中按速度比例缩放足部 IK 位置。
 *
 * ## Stride Warping 工作流程
 *
 * 1. 计算速度比例：`speedRatio = locomotionSpeed / animatedSpeed`
 * 2. 通过 [StrideScaleModifier] 对缩放比例进行惯性插值
 * 3. 逐腿进行 IK 方向映射和缩放
 * 4. 通过 [PelvisIkFootSolver] 计算盆骨高度补偿
 * 5. 可选：FK 大腿补偿和 IK 足部位置钳制
 *
 * ## 参数
 *
 * | 参数 | 类型 | 说明 |
 * |------|------|------|
 * | locomotionDirection | vec3 | 移动方向向量 |
 * | locomotionSpeed | float | 当前移动速度 |
 * | animatedSpeed | float | 原始动画播放速度（用于 speedRatio 计算） |
 * | pelvisBone | string | 骨盆骨骼名称 |
 * | strideWarpingBlendAlpha | float | 混合透明度 [0,1] |
 *
 */
class StrideWarpNode : NodeInstance() {

    companion object {
        private val logger = LoggerFactory.getLogger(StrideWarpNode::class.java)

        /** 节点实现标识 */
        const val IMPL_ID = "sparkcore:stride_warp"

        /** speedRatio 跳过阈值 */
        private const val SPEED_RATIO_THRESHOLD = 0.01f

        /** 方向向量长度平方阈值 */
        private const val DIRECTION_LENGTH_THRESHOLD = 0.001f

        /**
         * Fallback gravity pointing straight down along -Y, used when the gravityDirection
         * parameter is missing or resolves to null.
         */
        private val DEFAULT_GRAVITY = Vec3(0.0, -1.0, 0.0)

        /**
         * Fallback floor normal pointing up along +Y, used when floorNormalDirection is missing or
         * resolves to null.
         */
        private val DEFAULT_FLOOR_NORMAL = Vec3(0.0, 1.0, 0.0)
    }

    /** 步幅缩放修改器状态（惯性插值） */
    private val strideScaleModifierState = StrideScaleModifierState()

    /** 盆骨 IK 求解器 */
    private var pelvisSolver: PelvisIkFootSolver = PelvisIkFootSolver.DEFAULT

    /** 缓存的足部定义列表 */
    private var cachedFootDefinitions: List<StrideWarpingFootDefinition>? = null

    /** 缓存的步幅缩放修改器配置 */
    private var cachedStrideScaleModifier: StrideScaleModifier = StrideScaleModifier.DEFAULT

    /**
     * Last logged diagnostic signature. logStrideWarpDiagnostics stays silent while a new
     * signature equals it, and onInitialize clears it so the first evaluation after initialization
     * logs whenever info logging is on.
     */
    private var strideDiagLastSignature: String? = null

    /**
     * Configuration is parsed before the resets because parseAndCacheConfig replaces pelvisSolver,
     * so the reset that follows clears the very instance that evaluation will use.
     */
    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)
        parseAndCacheConfig()
        strideScaleModifierState.reset()
        pelvisSolver.reset()
        strideDiagLastSignature = null
    }

    private fun parseAndCacheConfig() {
        cachedFootDefinitions = parseFootDefinitionsFromDefaultParams()
        cachedStrideScaleModifier = parseStrideScaleModifierFromDefaultParams()
        pelvisSolver = parsePelvisSolverFromDefaultParams()
    }

    /**
     * Bone names come from the definition's default params rather than per-frame parameters, so
     * they stay fixed until the next onInitialize. A missing or non-Dynamic foot entry falls back
     * to leftFoot or rightFoot, while a missing thigh entry stays null and is handed to
     * fromLegacyParams as null.
     */
    private fun parseFootDefinitionsFromDefaultParams(): List<StrideWarpingFootDefinition> {
        val leftFootBoneDyn = definition.defaultParams["leftFootBone"] as? Dynamic<*>
        val leftFootBone = leftFootBoneDyn?.asString("leftFoot") ?: "leftFoot"

        val rightFootBoneDyn = definition.defaultParams["rightFootBone"] as? Dynamic<*>
        val rightFootBone = rightFootBoneDyn?.asString("rightFoot") ?: "rightFoot"

        val leftThighBoneDyn = definition.defaultParams["leftThighBone"] as? Dynamic<*>
        val leftThighBone = leftThighBoneDyn?.asString(null)

        val rightThighBoneDyn = definition.defaultParams["rightThighBone"] as? Dynamic<*>
        val rightThighBone = rightThighBoneDyn?.asString(null)

        return StrideWarpingFootDefinition.fromLegacyParams(
            leftFootBone = leftFootBone,
            rightFootBone = rightFootBone,
            leftThighBone = leftThighBone,
            rightThighBone = rightThighBone
        )
    }

    private fun parseStrideScaleModifierFromDefaultParams(): StrideScaleModifier {
        return StrideScaleModifier.DEFAULT
    }

    /**
     * A fresh solver is built on each initialization; until then the field holds
     * PelvisIkFootSolver.DEFAULT.
     */
    private fun parsePelvisSolverFromDefaultParams(): PelvisIkFootSolver {
        return PelvisIkFootSolver()
    }

    /**
     * Selects how the raw stride scale and the locomotion speed are resolved.
     * DISABLED_FOR_ROOT_MOTION behaves like SPEED_RATIO, except that forcedSkipReason skips the
     * warp while rootMotionOwnsPlanar reports that root motion owns planar movement.
     */
    enum class StrideScaleMode {
        SPEED_RATIO,
        MANUAL_SCALE,
        GRAPH_DRIVEN,
        DISABLED_FOR_ROOT_MOTION;

        companion object {
            /**
             * Matching ignores case and surrounding whitespace, and any unrecognised text maps to
             * SPEED_RATIO. For example, "Graph " gives GRAPH_DRIVEN and "ratio" gives SPEED_RATIO.
             */
            fun fromRaw(raw: String): StrideScaleMode = when (raw.trim().lowercase()) {
                "manual", "manual_scale" -> MANUAL_SCALE
                "graph", "graph_driven" -> GRAPH_DRIVEN
                "disable_for_root_motion", "disabled_for_root_motion", "root_motion_disabled" -> DISABLED_FOR_ROOT_MOTION
                else -> SPEED_RATIO
            }
        }
    }

    /**
     * When inputPose is missing, the node returns an empty pose with zero root motion. Every other
     * exit forwards the input root motion untouched, and the skipped exits also forward the input
     * pose unchanged.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val inputOutput = getInputOrNull("inputPose")
        val inputPose = inputOutput?.pose
            ?: run {
                logger.warn("StrideWarpNode '{}' 输入端口 'inputPose' 为空，返回空姿态", id)
                return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
            }
        // A null root motion on the input becomes RootMotionData.ZERO, which is what gets
        // forwarded.
        val inputRootMotion = inputOutput.rootMotion ?: RootMotionData.ZERO

        val locomotionDirectionRaw = getVec3Parameter("locomotionDirection", Vec3.ZERO, context) ?: Vec3.ZERO
        val strideScaleMode = StrideScaleMode.fromRaw(
            getStringParameter("strideScaleMode", "disabled_for_root_motion", context)
        )
        val manualStrideScale = getFloatParameter("manualStrideScale", 1.0f, context)
        val rawLocomotionSpeed = getFloatParameter("locomotionSpeed", 0.0f, context)
        val animatedSpeed = getFloatParameter("animatedSpeed", 1.0f, context)
        val pelvisBone = getStringParameter("pelvisBone", "body", context)
        // The blend weight is clamped to [0,1], so a parameter value of 1.4 acts as 1 and -0.2
        // acts as 0.
        val blendAlpha = getFloatParameter("strideWarpingBlendAlpha", 1.0f, context).coerceIn(0f, 1f)
        val floorNormalDirection = getVec3Parameter("floorNormalDirection", DEFAULT_FLOOR_NORMAL, context) ?: DEFAULT_FLOOR_NORMAL
        val gravityDirection = getVec3Parameter("gravityDirection", DEFAULT_GRAVITY, context) ?: DEFAULT_GRAVITY
        // The value is lowercased so that any casing of "component" skips the world-to-component
        // conversion; every other value is treated as world space.
        val directionSpace = getStringParameter("directionSpace", "world", context).lowercase()
        val minRootMotionSpeedThreshold = getFloatParameter("minRootMotionSpeedThreshold", 0.1f, context)

        // This flag only matters to forcedSkipReason, and there only in DISABLED_FOR_ROOT_MOTION
        // mode.
        val rootMotionPolicyActive = rootMotionOwnsPlanar(context)
        // The graph-level "speed" parameter is only consulted in GRAPH_DRIVEN mode, and
        // readFiniteFloat turns unusable values into null so they drop out of the fallback chain.
        val locomotionSpeed = resolveLocomotionSpeed(
            strideScaleMode = strideScaleMode,
            rawLocomotionSpeed = rawLocomotionSpeed,
            graphSpeed = readFiniteFloat(context.getGraphParameter("speed")),
            inputRootMotion = inputRootMotion,
            deltaTime = context.deltaTime
        )

        val compensateThighRotation = getBoolParameter("compensateIKUsingFKThighRotation", true, context)
        val enableIKClamp = getBoolParameter("clampIKUsingFKLimits", true, context)
        val orientStrideDirectionUsingFloorNormal = getBoolParameter("orientStrideDirectionUsingFloorNormal", true, context)

        // This is null only before onInitialize has cached the definitions; the pose then passes
        // through without any warping or debug output.
        val footDefinitions = cachedFootDefinitions ?: return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, inputOutput)

        // A world-space direction is first rotated into component space, and the result is then
        // optionally re-oriented against the floor normal before it is used for the skip test and
        // the warp.
        val strideDirection = if (directionSpace == "component") {
            locomotionDirectionRaw
        } else {
            worldToComponentDirection(locomotionDirectionRaw, context)
        }.let { direction ->
            if (orientStrideDirectionUsingFloorNormal) {
                VectorMath.orientDirectionByFloorNormal(direction, floorNormalDirection)
            } else {
                direction
            }
        }

        val rawStrideScale = resolveRawStrideScale(
            strideScaleMode = strideScaleMode,
            manualStrideScale = manualStrideScale,
            locomotionSpeed = locomotionSpeed,
            animatedSpeed = animatedSpeed
        )
        // When no raw scale exists, a value of 1 is what the log and the debug parameters report.
        val activeStrideScale = rawStrideScale ?: 1f
        val forcedSkipReason = forcedSkipReason(
            mode = strideScaleMode,
            rootMotionPolicyActive = rootMotionPolicyActive
        )
        // A null raw scale resets the smoothing state, so the next valid frame starts from the
        // reset value rather than from the last ratio. Otherwise the value returned by apply
        // drives both the skip test and the warp, not the raw ratio: if the raw scale is 1.5 and
        // apply returns 1.2, the feet are scaled by 1.2.
        val speedRatio = if (rawStrideScale == null) {
            strideScaleModifierState.reset()
            1f
        } else {
            strideScaleModifierState.apply(
                modifier = cachedStrideScaleModifier,
                targetValue = activeStrideScale,
                deltaTime = context.deltaTime
            )
        }
        // A forced skip takes precedence, then an invalid animated speed, then the first test in
        // resolveSkipReason that matches; a null result means the warp runs.
        val skipReason = forcedSkipReason
            ?: if (rawStrideScale == null) "invalid_animated_speed" else resolveSkipReason(
                speedRatio = speedRatio,
                strideDirection = strideDirection,
                blendAlpha = blendAlpha,
                locomotionSpeed = locomotionSpeed,
                minRootMotionSpeedThreshold = minRootMotionSpeedThreshold,
                applyMinSpeedGuard = strideScaleMode != StrideScaleMode.MANUAL_SCALE
            )
        // Logging happens before the branch, so skipped frames also report their reason.
        logStrideWarpDiagnostics(
            locomotionDirectionRaw = locomotionDirectionRaw,
            locomotionDirectionResolved = strideDirection,
            directionSpace = directionSpace,
            strideScaleMode = strideScaleMode,
            locomotionSpeed = locomotionSpeed,
            animatedSpeed = animatedSpeed,
            rawStrideScale = activeStrideScale,
            speedRatio = speedRatio,
            blendAlpha = blendAlpha,
            floorNormalDirection = floorNormalDirection,
            isActive = skipReason == null,
            skipReason = skipReason
        )
        if (skipReason != null) {
            writeDebugParamsEnhanced(
                speedRatio = speedRatio,
                rawStrideScale = activeStrideScale,
                strideScaleMode = strideScaleMode.name.lowercase(),
                locomotionSpeed = locomotionSpeed,
                animatedSpeed = animatedSpeed,
                blendAlpha = blendAlpha,
                isActive = false,
                strideDirection = strideDirection,
                pelvisOffset = Vec3.ZERO
            )
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, inputOutput)
        }

        val modelOrigin = context.modelController.model?.origin
        // A local-space pose needs the model origin to be converted into component space; without
        // an origin it is passed through unwarped.
        if (inputPose.space == GraphPoseSpace.LOCAL && modelOrigin == null) {
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, inputOutput)
        }
        // When an origin exists, the pose goes through toComponentSpace whatever its space;
        // without one, a non-local pose is used directly.
        val componentPose = modelOrigin?.let { inputPose.toComponentSpace(it) } ?: inputPose
        val warpedComponentPose = applyStrideWarpingUE(
            pose = componentPose,
            strideDirection = strideDirection,
            strideScale = speedRatio,
            pelvisBone = pelvisBone,
            footDefinitions = footDefinitions,
            floorNormal = floorNormalDirection,
            gravityDirection = gravityDirection,
            blendAlpha = blendAlpha,
            compensateThighRotation = compensateThighRotation,
            clampIKFootPosition = enableIKClamp,
            context = context,
        )
        // Only local input is converted back. modelOrigin is non-null here because the local case
        // without an origin has already returned.
        val warpedPose = if (inputPose.space == GraphPoseSpace.LOCAL) {
            warpedComponentPose.toLocalSpace(requireNotNull(modelOrigin))
        } else {
            warpedComponentPose
        }

        // The reported pelvisOffset comes from a separate calculateOffset call with no feet and a
        // zero time step, not from the offset applied inside applyStrideWarpingUE.
        writeDebugParamsEnhanced(
            speedRatio = speedRatio,
            rawStrideScale = activeStrideScale,
            strideScaleMode = strideScaleMode.name.lowercase(),
            locomotionSpeed = locomotionSpeed,
            animatedSpeed = animatedSpeed,
            blendAlpha = blendAlpha,
            isActive = true,
            strideDirection = strideDirection,
            pelvisOffset = pelvisSolver.calculateOffset(
                componentPose.boneTransforms[pelvisBone]?.position ?: Vec3.ZERO,
                fkFootDistancesToPelvis = emptyList(),
                ikFootLocations = emptyList(),
                gravityDirection = gravityDirection,
                deltaTime = 0f,
            ),
        )
        return NodeOutput.fromPoseWithRootMotionSource(warpedPose, inputRootMotion, inputOutput)
    }

    /**
     * Manual mode returns manualStrideScale as given, even when animatedSpeed is unusable. The
     * other modes return null for a non-finite animatedSpeed or one at or below 0.01, and
     * otherwise the plain ratio. For example, locomotionSpeed 3 with animatedSpeed 2 gives 1.5,
     * while animatedSpeed 0.005 gives null.
     */
    internal fun resolveRawStrideScale(
        strideScaleMode: StrideScaleMode,
        manualStrideScale: Float,
        locomotionSpeed: Float,
        animatedSpeed: Float,
    ): Float? {
        if (strideScaleMode == StrideScaleMode.MANUAL_SCALE) {
            return manualStrideScale
        }
        if (!animatedSpeed.isFinite() || animatedSpeed <= SPEED_RATIO_THRESHOLD) {
            return null
        }
        return locomotionSpeed / animatedSpeed
    }

    /**
     * The tests run in order and the first match names the reason. A smoothed ratio within 0.01 of
     * 1, such as 1.005, skips as speed_ratio_near_one even when the direction is zero. Next comes
     * a direction with squared length under 0.001, then a blend under 0.001. Last, outside manual
     * mode only, a speed below minRootMotionSpeedThreshold skips as below_min_speed.
     */
    private fun resolveSkipReason(
        speedRatio: Float,
        strideDirection: Vec3,
        blendAlpha: Float,
        locomotionSpeed: Float,
        minRootMotionSpeedThreshold: Float,
        applyMinSpeedGuard: Boolean,
    ): String? = when {
        abs(speedRatio - 1f) < SPEED_RATIO_THRESHOLD -> "speed_ratio_near_one"
        strideDirection.lengthSqr() < DIRECTION_LENGTH_THRESHOLD -> "zero_direction"
        blendAlpha < 0.001f -> "zero_blend_alpha"
        applyMinSpeedGuard && locomotionSpeed < minRootMotionSpeedThreshold -> "below_min_speed"
        else -> null
    }

    /**
     * Non-finite values are printed via toString so NaN and infinities stay readable. Locale.ROOT
     * keeps the decimal separator a dot regardless of the default locale.
     */
    private fun formatDebugScalar(value: Double): String =
        if (value.isFinite()) {
            String.format(Locale.ROOT, "%.3f", value)
        } else {
            value.toString()
        }

    private fun formatDebugVec3(value: Vec3): String =
        "(${formatDebugScalar(value.x)}, ${formatDebugScalar(value.y)}, ${formatDebugScalar(value.z)})"

    /**
     * Any exception while reaching the runtime policy counts as not owning planar movement, so the
     * DISABLED_FOR_ROOT_MOTION skip is not forced.
     */
    internal fun rootMotionOwnsPlanar(context: GraphContext): Boolean =
        try {
            context.animController.rootMotionConfig.runtimePolicy.ownsPlanarMovement
        } catch (_: Exception) {
            false
        }

    /**
     * In GRAPH_DRIVEN mode the planar root-motion speed wins, then the graph "speed" parameter,
     * then the node's locomotionSpeed parameter. With no root-motion travel and a graph speed of
     * 4, the result is 4. Every other mode uses the node parameter directly.
     */
    internal fun resolveLocomotionSpeed(
        strideScaleMode: StrideScaleMode,
        rawLocomotionSpeed: Float,
        graphSpeed: Float?,
        inputRootMotion: RootMotionData,
        deltaTime: Float,
    ): Float = when (strideScaleMode) {
        StrideScaleMode.GRAPH_DRIVEN -> {
            planarRootMotionSpeed(inputRootMotion, deltaTime)
                ?: graphSpeed
                ?: rawLocomotionSpeed
        }
        StrideScaleMode.SPEED_RATIO,
        StrideScaleMode.MANUAL_SCALE,
        StrideScaleMode.DISABLED_FOR_ROOT_MOTION,
        -> rawLocomotionSpeed
    }

    /**
     * The speed is computed from X and Z only, divided by deltaTime: a translation of (0.3, 2.0,
     * 0.4) over 0.05 gives 0.5 / 0.05 = 10. A non-finite or near-zero deltaTime, or planar travel
     * at or below 1e-6, returns null so the caller falls back to the next source.
     */
    private fun planarRootMotionSpeed(rootMotion: RootMotionData, deltaTime: Float): Float? {
        if (!deltaTime.isFinite() || deltaTime <= 0.00001f) {
            return null
        }
        val planarDistance = sqrt(rootMotion.translation.x * rootMotion.translation.x + rootMotion.translation.z * rootMotion.translation.z)
        if (planarDistance <= 0.000001) {
            return null
        }
        return (planarDistance / deltaTime).toFloat()
    }

    private fun forcedSkipReason(
        mode: StrideScaleMode,
        rootMotionPolicyActive: Boolean,
    ): String? = when {
        mode == StrideScaleMode.DISABLED_FOR_ROOT_MOTION && rootMotionPolicyActive -> "disabled_for_root_motion"
        else -> null
    }

    /**
     * Numbers and numeric strings are accepted. NaN, infinities, unparsable strings and any other
     * type yield null.
     */
    private fun readFiniteFloat(value: Any?): Float? {
        val number = when (value) {
            is Float -> value
            is Double -> value.toFloat()
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull()
            else -> null
        }
        return number?.takeIf { it.isFinite() }
    }

    private fun logStrideWarpDiagnostics(
        locomotionDirectionRaw: Vec3,
        locomotionDirectionResolved: Vec3,
        directionSpace: String,
        strideScaleMode: StrideScaleMode,
        locomotionSpeed: Float,
        animatedSpeed: Float,
        rawStrideScale: Float,
        speedRatio: Float,
        blendAlpha: Float,
        floorNormalDirection: Vec3,
        isActive: Boolean,
        skipReason: String?,
    ) {
        // Returns before the signature is built when info logging is off, so disabled logging
        // costs no formatting.
        if (!logger.isInfoEnabled) return
        // The signature uses values rounded to two decimals and only the X and Z of the resolved
        // direction. Changes that round to the same hundredth, such as a speedRatio moving from
        // 1.201 to 1.204 (both 1.20), or changes only in Y, do not log again.
        val signature = listOf(
            isActive,
            skipReason ?: "active",
            String.format(Locale.ROOT, "%.2f", speedRatio),
            String.format(Locale.ROOT, "%.2f", rawStrideScale),
            String.format(Locale.ROOT, "%.2f", locomotionSpeed),
            String.format(Locale.ROOT, "%.2f", animatedSpeed),
            String.format(Locale.ROOT, "%.2f", blendAlpha),
            String.format(Locale.ROOT, "%.2f", locomotionDirectionResolved.x),
            String.format(Locale.ROOT, "%.2f", locomotionDirectionResolved.z),
        ).joinToString("|")
        if (signature == strideDiagLastSignature) return
        strideDiagLastSignature = signature

        logger.info(
            "[StrideWarpDiag] node={} active={} reason={} dirSpace={} mode={} rawDir={} resolvedDir={} locomotionSpeed={} animatedSpeed={} rawScale={} speedRatio={} blend={} floor={}",
            id,
            isActive,
            skipReason ?: "active",
            directionSpace,
            strideScaleMode.name.lowercase(),
            formatDebugVec3(locomotionDirectionRaw),
            formatDebugVec3(locomotionDirectionResolved),
            formatDebugScalar(locomotionSpeed.toDouble()),
            formatDebugScalar(animatedSpeed.toDouble()),
            formatDebugScalar(rawStrideScale.toDouble()),
            formatDebugScalar(speedRatio.toDouble()),
            formatDebugScalar(blendAlpha.toDouble()),
            formatDebugVec3(floorNormalDirection),
        )
    }

    /**
     * UE 风格三轴 Stride Warping 实现
     *
     * 核心算法：逐腿组件空间速度比例缩放 + 盆骨补偿 + IK 钳制
     *
     * ## 算法步骤
     *
     * 1. 遍历所有 IK 腿配置
     * 2. 计算步幅规划面原点（StrideWarpingPlaneOrigin）
     * 3. 计算 IK 足部在步幅方向上的偏移并应用速度比例缩放
     * 4. 使用 PelvisIkFootSolver 计算盆骨高度补偿
     * 5. 可选：FK 大腿补偿（CompensateIKUsingFKThighRotation）
     * 6. 可选：IK 足部位置钳制（ClampIKUsingFKLimits）
     */
    private fun applyStrideWarpingUE(
        pose: PoseData,
        strideDirection: Vec3,
        strideScale: Float,
        pelvisBone: String,
        footDefinitions: List<StrideWarpingFootDefinition>,
        floorNormal: Vec3,
        gravityDirection: Vec3,
        blendAlpha: Float,
        compensateThighRotation: Boolean,
        clampIKFootPosition: Boolean,
        context: GraphContext,
    ): PoseData {
        // Carries each foot's data from the scaling pass to the compensation pass; ikFootLocation
        // already holds the warped and blended location.
        data class FootWarpData(
            val def: StrideWarpingFootDefinition,
            var ikFootLocation: Vec3,
            val fkFootLocation: Vec3,
            val thighLocation: Vec3,
            val fkLegLength: Float
        )

        // Edits go into a fresh map, so the input pose's map is left as it is and the result is
        // assembled with pose.copy.
        val boneTransforms = pose.boneTransforms.toMutableMap()

        // Without the pelvis bone there is no reference for leg lengths or the offset, so the
        // input pose is returned unwarped.
        val pelvisTransform = boneTransforms[pelvisBone] ?: run {
            logger.debug("StrideWarpNode '{}' 找不到骨盆骨骼 '{}'，跳过 Warping", id, pelvisBone)
            return pose
        }
        val initialPelvisPos = pelvisTransform.position
        // A zero-length stride direction falls back to +Z.
        val actualStrideDir = VectorMath.safeNormalize(strideDirection, fallback = Vec3(0.0, 0.0, 1.0))

        val fkFootDistances = mutableListOf<Float>()
        val ikFootLocations = mutableListOf<Vec3>()
        val footWarpDataList = mutableListOf<FootWarpData>()

        for (footDef in footDefinitions) {
            // A foot is skipped entirely if its IK foot or thigh bone is absent, while a missing
            // FK foot falls back to the IK foot location.
            val ikFootTransform = boneTransforms[footDef.ikFootBone] ?: continue
            val fkFootTransform = boneTransforms[footDef.fkFootBone]
            val thighTransform = boneTransforms[footDef.thighBone] ?: continue

            val ikFootLocation = ikFootTransform.position
            val fkFootLocation = fkFootTransform?.position ?: ikFootLocation
            val thighLocation = thighTransform.position

            // The FK leg length is measured from the pelvis, not from the thigh, and is what the
            // pelvis solver receives for that foot.
            val fkLegLength = initialPelvisPos.distanceTo(fkFootLocation).toFloat()
            fkFootDistances.add(fkLegLength)

            val strideWarpingPlaneOrigin = calculateStrideWarpingPlaneOrigin(
                thighLocation, ikFootLocation, floorNormal, gravityDirection
            )

            val scaleOrigin = VectorMath.pointPlaneProject(
                ikFootLocation, strideWarpingPlaneOrigin, actualStrideDir
            )
            // The foot's offset from scaleOrigin is multiplied by strideScale. With an offset of
            // 0.4 and a strideScale of 1.5, the foot ends 0.6 from scaleOrigin, while a foot lying
            // at scaleOrigin does not move.
            val offset = ikFootLocation.subtract(scaleOrigin)
            val warpedLocation = scaleOrigin.add(offset.scale(strideScale.toDouble()))
            // A partial blend interpolates between the input and warped locations: with blendAlpha
            // 0.5, the previous example lands 0.5 from scaleOrigin.
            val finalIkLocation = if (blendAlpha >= 1f) warpedLocation else VectorMath.lerp(ikFootLocation, warpedLocation, blendAlpha.toDouble())

            ikFootLocations.add(finalIkLocation)
            footWarpDataList.add(FootWarpData(
                def = footDef,
                ikFootLocation = finalIkLocation,
                fkFootLocation = fkFootLocation,
                thighLocation = thighLocation,
                fkLegLength = fkLegLength
            ))
        }

        // The solver sees every kept foot at once, each paired with its FK length, and uses this
        // frame's deltaTime.
        val pelvisOffset = pelvisSolver.calculateOffset(
            initialPelvisPos, fkFootDistances, ikFootLocations, gravityDirection, context.deltaTime
        )

        // Offsets with a squared length at or below 1e-6, which is about 0.001 in length, leave
        // the pelvis transform unchanged.
        if (pelvisOffset.lengthSqr() > 1.0e-6) {
            val adjustedPelvisPos = initialPelvisPos.add(pelvisOffset)
            boneTransforms[pelvisBone] = pelvisTransform.copy(position = adjustedPelvisPos)
        }

        // This second pass runs after the pelvis may have moved. Clamping only happens inside
        // thigh compensation, because it measures against the shifted thigh position.
        for (footData in footWarpDataList) {
            var finalIkLocation = footData.ikFootLocation

            if (compensateThighRotation) {
                val thighTransform = boneTransforms[footData.def.thighBone] ?: continue
                val adjustedThighPos = thighTransform.position.add(pelvisOffset)

                val adjustedThighTransform = compensateThighRotation(
                    thighTransform, footData.fkFootLocation, finalIkLocation, pelvisOffset
                )
                boneTransforms[footData.def.thighBone] = adjustedThighTransform

                if (clampIKFootPosition) {
                    finalIkLocation = clampIKFootPosition(
                        finalIkLocation, adjustedThighPos, footData.fkFootLocation, footData.thighLocation
                    )
                }
            }

            // Only the position is replaced; the foot's rotation and other fields are kept from
            // the pose.
            val footTransform = boneTransforms[footData.def.ikFootBone]
            if (footTransform != null) {
                boneTransforms[footData.def.ikFootBone] = footTransform.copy(
                    position = finalIkLocation
                )
            }
        }
        return pose.copy(boneTransforms = boneTransforms)
    }

    /**
     * The plane origin is where a line through the thigh along gravity meets the floor plane
     * through the IK foot. When gravity is nearly parallel to the floor, so that their dot product
     * is at or below 1e-6, that line has no usable intersection and the foot itself is used.
     */
    private fun calculateStrideWarpingPlaneOrigin(
        thighLocation: Vec3,
        ikFootLocation: Vec3,
        floorNormal: Vec3,
        gravityDirection: Vec3,
    ): Vec3 {
        val dotGravityNormal = abs(gravityDirection.dot(floorNormal))
        return if (dotGravityNormal > 1.0e-6) {
            VectorMath.linePlaneIntersection(thighLocation, gravityDirection, ikFootLocation, floorNormal)
        } else {
            ikFootLocation
        }
    }

    /**
     * Computes the rotation that turns the direction from the original thigh to the FK foot onto
     * the direction from the pelvis-shifted thigh to the IK foot. Zero-length directions fall back
     * to straight down. The thigh position is also shifted by pelvisOffset.
     */
    private fun compensateThighRotation(
        thighTransform: AnimationPlaybackKeyData,
        fkFootLocation: Vec3,
        ikFootLocation: Vec3,
        pelvisOffset: Vec3,
    ): AnimationPlaybackKeyData {
        val adjustedThighPos = thighTransform.position.add(pelvisOffset)
        val initialDir = VectorMath.safeNormalize(fkFootLocation.subtract(thighTransform.position), Vec3(0.0, -1.0, 0.0))
        val targetDir = VectorMath.safeNormalize(ikFootLocation.subtract(adjustedThighPos), Vec3(0.0, -1.0, 0.0))
        val deltaRotation = VectorMath.findRotationBetweenVectors(initialDir, targetDir)
        val originalEuler = thighTransform.rotation
        val originalQuat = eulerToQuaternion(originalEuler)
        // Left-multiplying applies the delta after the existing thigh rotation, so the delta acts
        // in the same frame as the bone positions.
        val newQuat = Quaternionf(deltaRotation).mul(originalQuat)
        val newEuler = quaternionToEuler(newQuat)
        return thighTransform.copy(position = adjustedThighPos, rotation = newEuler)
    }

    /**
     * The IK leg is kept no longer than the FK leg. For example, with an FK thigh-to-foot length
     * of 0.9 and an IK distance of 1.0, the foot is moved back along the same direction to 0.9
     * from the adjusted thigh; shorter legs are left alone.
     */
    private fun clampIKFootPosition(
        ikFootLocation: Vec3,
        adjustedThighLocation: Vec3,
        fkFootLocation: Vec3,
        originalThighLocation: Vec3,
    ): Vec3 {
        val fkLength = fkFootLocation.distanceTo(originalThighLocation)
        val ikLength = ikFootLocation.distanceTo(adjustedThighLocation)
        return if (ikLength > fkLength) {
            val targetDir = VectorMath.safeNormalize(ikFootLocation.subtract(adjustedThighLocation), Vec3(0.0, -1.0, 0.0))
            adjustedThighLocation.add(targetDir.scale(fkLength))
        } else {
            ikFootLocation
        }
    }

    /**
     * Warps only the two named foot bones, scaling their pelvis-relative offsets along the
     * floor-projected move direction; there is no pelvis or thigh adjustment and no clamping.
     */
    private fun applyStrideWarpingLegacy(
        pose: PoseData,
        moveDir: Vec3,
        speedRatio: Float,
        pelvisBone: String,
        leftFootBone: String,
        rightFootBone: String,
        blendAlpha: Float,
        floorNormal: Vec3,
    ): PoseData {
        val boneTransforms = pose.boneTransforms.toMutableMap()
        val pelvisTransform = boneTransforms[pelvisBone] ?: return pose
        val pelvisPos = pelvisTransform.position
        val moveDirXZ = normalizeToFloor(moveDir, floorNormal)

        // A foot bone absent from the pose is left out and not added.
        boneTransforms[leftFootBone]?.let { leftFootTransform ->
            val warpedPos = warpFootPositionLegacy(leftFootTransform.position, pelvisPos, moveDirXZ, speedRatio, blendAlpha)
            boneTransforms[leftFootBone] = leftFootTransform.copy(position = warpedPos)
        }

        boneTransforms[rightFootBone]?.let { rightFootTransform ->
            val warpedPos = warpFootPositionLegacy(rightFootTransform.position, pelvisPos, moveDirXZ, speedRatio, blendAlpha)
            boneTransforms[rightFootBone] = rightFootTransform.copy(position = warpedPos)
        }
        return pose.copy(boneTransforms = boneTransforms)
    }

    /**
     * 将方向向量投影到由 floorNormal 定义的接地面上并归一化。
     *
     * floorNormal 长度趋近于零时回退到 XZ 平面投影。
     *
     * @param dir 待归一化的方向向量
     * @param floorNormal 接地面法线
     * @return 在接地面上的归一化方向向量；投影长度趋近于零时返回 (0, 0, 1) 默认值
     */
    private fun normalizeToFloor(dir: Vec3, floorNormal: Vec3 = Vec3(0.0, 1.0, 0.0)): Vec3 {
        // The floor normal is normalized here, so its length does not affect the projection.
        val len =
            sqrt(floorNormal.x * floorNormal.x + floorNormal.y * floorNormal.y + floorNormal.z * floorNormal.z)
        if (len < 1e-6) return normalizeToFloorXZ(dir)
        val nx = floorNormal.x / len
        val ny = floorNormal.y / len
        val nz = floorNormal.z / len
        // Removing the component along the normal keeps the in-floor part. For example, dir
        // (1,1,0) with normal (0,1,0) becomes (1,0,0).
        val dot = dir.x * nx + dir.y * ny + dir.z * nz
        val projX = dir.x - dot * nx
        val projY = dir.y - dot * ny
        val projZ = dir.z - dot * nz
        val projLen = sqrt(projX * projX + projY * projY + projZ * projZ)
        return if (projLen > 1e-6) Vec3(projX / projLen, projY / projLen, projZ / projLen) else Vec3(0.0, 0.0, 1.0)
    }

    /**
     * 将方向向量投影到 XZ 平面并归一化
     *
     * 作为 floorNormal 长度趋近于零时的回退路径。
     *
     * @param dir 待归一化的方向向量
     * @return XZ 平面上的归一化方向向量；若 XZ 分量趋近于零则返回 (0, 0, 1) 默认值
     */
    private fun normalizeToFloorXZ(dir: Vec3): Vec3 {
        // For example, dir (3, 5, 4) becomes (0.6, 0, 0.8) after Y is dropped.
        val len = sqrt(dir.x * dir.x + dir.z * dir.z)
        return if (len > 1e-6) Vec3(dir.x / len, 0.0, dir.z / len) else Vec3(0.0, 0.0, 1.0)
    }

    /**
     * 将方向从世界空间转换到组件空间。
     *
     * 使用组件旋转的逆四元数变换方向向量。
     * 当 GraphContext 未提供组件旋转时，返回原始方向。
     *
     * @param worldDir 世界空间方向向量
     * @param context Graph 上下文
     * @return 组件空间方向向量
     */
    private fun worldToComponentDirection(worldDir: Vec3, context: GraphContext): Vec3 {
        // For a unit quaternion the conjugate is the inverse, which maps the world direction back
        // into the component frame. The vector passes through float precision along the way.
        val componentRotation = context.componentRotation ?: return worldDir
        val invRot = Quaternionf(componentRotation).conjugate()
        val worldVec = org.joml.Vector3f(worldDir.x.toFloat(), worldDir.y.toFloat(), worldDir.z.toFloat())
        invRot.transform(worldVec)
        return Vec3(worldVec.x.toDouble(), worldVec.y.toDouble(), worldVec.z.toDouble())
    }

    /**
     * Only X and Z take part in the projection. The offset's Y is carried through unchanged and
     * any Y in moveDirXZ is ignored. For example, an offset of (0, -1, 0.4) with direction (0,0,1)
     * and ratio 2 becomes (0, -1, 0.8).
     */
    private fun warpFootPositionLegacy(
        footPos: Vec3,
        pelvisPos: Vec3,
        moveDirXZ: Vec3,
        speedRatio: Float,
        blendAlpha: Float,
    ): Vec3 {
        val offset = footPos.subtract(pelvisPos)
        val projectionLength = offset.x * moveDirXZ.x + offset.z * moveDirXZ.z
        val projectedOffset = moveDirXZ.scale(projectionLength)
        val perpendicularOffset = Vec3(offset.x - projectedOffset.x, offset.y, offset.z - projectedOffset.z)
        val scaledProjection = projectedOffset.scale(speedRatio.toDouble())
        val warpedOffset = Vec3(scaledProjection.x + perpendicularOffset.x, perpendicularOffset.y, scaledProjection.z + perpendicularOffset.z)
        val finalOffset = if (blendAlpha >= 1f) warpedOffset else lerpVec3(offset, warpedOffset, blendAlpha.toDouble())
        return pelvisPos.add(finalOffset)
    }

    /**
     * t = 0 returns a and t = 1 returns b, with no clamping of t.
     */
    private fun lerpVec3(a: Vec3, b: Vec3, t: Double): Vec3 =
        Vec3(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t)

    /**
     * 从图形参数读取 Vector2f
     */
    private fun getVec2ParameterLocal(name: String, default: org.joml.Vector2f, context: GraphContext): org.joml.Vector2f {
        // Accepts a Vector2f, a List or an Array. Each missing or non-numeric element falls back
        // to the matching component of default, and any other type or any exception returns
        // default.
        return try {
            val raw = getParameter(name, context)
            when (raw) {
                is org.joml.Vector2f -> raw
                is List<*> -> {
                    val x = (raw.getOrNull(0) as? Number)?.toFloat() ?: default.x
                    val y = (raw.getOrNull(1) as? Number)?.toFloat() ?: default.y
                    org.joml.Vector2f(x, y)
                }
                is Array<*> -> {
                    val x = (raw.getOrNull(0) as? Number)?.toFloat() ?: default.x
                    val y = (raw.getOrNull(1) as? Number)?.toFloat() ?: default.y
                    org.joml.Vector2f(x, y)
                }
                else -> default
            }
        } catch (_: Exception) {
            default
        }
    }

    /**
     * 将调试参数写入图实例
     */
    private fun writeDebugParamsEnhanced(
        speedRatio: Float,
        rawStrideScale: Float = 1.0f,
        strideScaleMode: String = "speed_ratio",
        locomotionSpeed: Float = 0.0f,
        animatedSpeed: Float = 0.0f,
        blendAlpha: Float = 0.0f,
        isActive: Boolean = false,
        strideDirection: Vec3 = Vec3.ZERO,
        pelvisOffset: Vec3 = Vec3.ZERO,
    ) {
        // Keys are prefixed with the node id so several nodes do not overwrite each other.
        // actualStrideScale and speedRatio receive the same value, and isActive is written as 1 or
        // 0. Exceptions are swallowed so that debug output cannot abort evaluation.
        try {
            val prefix = "stride_warp.$id"
            graphInstance.setParameter("$prefix.actualStrideScale", speedRatio)
            graphInstance.setParameter("$prefix.speedRatio", speedRatio)
            graphInstance.setParameter("$prefix.rawStrideScale", rawStrideScale)
            graphInstance.setParameter("$prefix.strideScaleMode", strideScaleMode)
            graphInstance.setParameter("$prefix.locomotionSpeed", locomotionSpeed)
            graphInstance.setParameter("$prefix.animatedSpeed", animatedSpeed)
            graphInstance.setParameter("$prefix.blendAlpha", blendAlpha)
            graphInstance.setParameter("$prefix.isActive", if (isActive) 1f else 0f)
            graphInstance.setParameter("$prefix.strideDirection.x", strideDirection.x.toFloat())
            graphInstance.setParameter("$prefix.strideDirection.y", strideDirection.y.toFloat())
            graphInstance.setParameter("$prefix.strideDirection.z", strideDirection.z.toFloat())
            graphInstance.setParameter("$prefix.pelvisOffset.x", pelvisOffset.x.toFloat())
            graphInstance.setParameter("$prefix.pelvisOffset.y", pelvisOffset.y.toFloat())
            graphInstance.setParameter("$prefix.pelvisOffset.z", pelvisOffset.z.toFloat())
            graphInstance.setParameter("$prefix.pelvisPullDown", pelvisSolver.currentPullDown)
        } catch (_: Exception) { }
    }

    /**
     * Here isActive is derived from the smoothed scale differing from 1.0, not from the last skip
     * decision.
     */
    override fun getDebugCustomData(): Map<String, Any> = mapOf(
        "actualStrideScale" to strideScaleModifierState.currentValue,
        "isActive" to (strideScaleModifierState.currentValue != 1.0f),
        "pelvisPullDown" to pelvisSolver.currentPullDown,
        "footDefinitionCount" to (cachedFootDefinitions?.size ?: 0)
    )

    /**
     * Stores only the smoothed scale and the solver's current pull-down as a plain map.
     */
    override fun saveDebugState(): Any? = mapOf(
        "strideScaleModifierState" to strideScaleModifierState.currentValue,
        "pelvisSolverPullDown" to pelvisSolver.currentPullDown
    )
    override fun restoreDebugState(state: Any?) {}

    // ==================== 工具方法 ====================

    private fun eulerToQuaternion(euler: Vec3): Quaternionf {
        // The Euler angles are in degrees, with x as pitch, y as yaw and z as roll, and they are
        // composed in Y, X, Z order.
        val pitchRad = Math.toRadians(euler.x).toFloat()
        val yawRad = Math.toRadians(euler.y).toFloat()
        val rollRad = Math.toRadians(euler.z).toFloat()
        return Quaternionf().rotateYXZ(yawRad, pitchRad, rollRad)
    }

    /**
     * Reads the angles back in the same YXZ order and converts them to degrees, so the x, y and z
     * positions match what eulerToQuaternion expects.
     */
    private fun quaternionToEuler(quat: Quaternionf): Vec3 {
        val euler = Vector3f()
        quat.getEulerAnglesYXZ(euler)
        return Vec3(Math.toDegrees(euler.x.toDouble()), Math.toDegrees(euler.y.toDouble()), Math.toDegrees(euler.z.toDouble()))
    }

}
