/*
 * Solves one leg's IK chain inside an animation graph. Each evaluation takes a local-space input
 * pose and finds a component-space foot target, from an explicit parameter, a typed ik_target
 * command or the IK environment's foot sample. It then layers a smoothed foot offset, foot
 * locking, forced world locks, stair rear-leg recovery and reach limits on that target before
 * solving. The solve uses a persistent Caliko chain built in onInitialize: the root bone is first
 * turned toward the target, the chain is re-synced to the pose's pivots, and a two-bone analytic,
 * CCD or FABRIK solve is written back bone by bone as blended local transforms. Per-leg state such
 * as the lock amount, locked positions, latches, spring state and last solved foot position
 * carries across frames, is cleared in onActivate and partly on teleports, and can be saved and
 * restored through the debug-state hooks.
 */
package cn.velvatec.animation_graph.nodes

import au.edu.federation.caliko.FabrikChain3D
import au.edu.federation.utils.Vec3f
import cn.velvatec.animation.ik.runtime.IkFootHitInfo
import cn.velvatec.animation.ik.solver.IkChainDefinition
import cn.velvatec.animation.ik.solver.IkConstraint
import cn.velvatec.animation_graph.debug.gizmo.IkDebugSupport
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.model.ModelInstance
import cn.velvatec.model.origin.ModelOrigin
import java.util.Locale
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import cn.velvatec.animation.ik.solver.IkCalikoStructureBuilder
import cn.velvatec.animation_graph.GraphPoseSpace
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.debug.gizmo.IkDebugHelper
import cn.velvatec.animation_graph.execution.GraphExecutionPhase
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import kotlin.math.sqrt
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import org.joml.Quaternionf
import org.joml.Vector3f
import cn.velvatec.animation.ik.space.IkSpaceSolver
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.model.origin.ModelOriginBone
import org.joml.Matrix4f
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import cn.velvatec.animation.ik.apply.IkPoleTargetApplier
import cn.velvatec.animation.ik.solver.IkCcdSolver
import cn.velvatec.tools.util.math.SpaceConversion
import kotlin.math.acos
import cn.velvatec.animation.ik.target.IkFootTargetResolver
import cn.velvatec.animation.ik.target.IkFootTargetSource
import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation_graph.data.FootLockData
import cn.velvatec.animation_graph.data.IkTargetData
import kotlin.math.sign

open class LegIkNode : NodeInstance(), IkDebugSupport {
    /**
     * Built in onInitialize, from the model through IkNodeUtils when a model is present, otherwise
     * from parameters alone. While it is null or not valid, onEvaluate hands the input pose
     * through untouched.
     */
    private var chainDefinition: IkChainDefinition? = null

    /**
     * Created once in onInitialize and only when a model exists, then reused every frame. Its bone
     * locations are overwritten from the current pose by syncCalikoChainFromPivots before each
     * solve, so nothing from the previous frame's solve carries over except through
     * lastBendDirComponent.
     */
    private var calikoChain: FabrikChain3D? = null

    /**
     * Chosen in onInitialize, where a side inferred from the chain bone names wins over the
     * leg_side parameter. It picks the default curve names, the per-side graph keys, the debug
     * parameter prefix and the fallback thigh axis.
     */
    private var legSide: PredictIkLegSide = PredictIkLegSide.LEFT

    /**
     * Lowercased effector id for typed command lookup and the IK environment foot query. A blank
     * parameter falls back to the side name, so "left" or "right".
     */
    private var effectorId: String = "left"

    /**
     * World-space anchor of the dynamic foot lock. It is converted back to component space every
     * frame, so the locked foot stays put in the world while the body moves. Null means no lock is
     * held.
     */
    private var lockedFootWorldPos: Vec3? = null

    /**
     * Component-space partner of the lock anchor. It rebuilds the world anchor during the teleport
     * grace period and is handed to the planar latch as its snapshot.
     */
    private var lockedFootComponentPos: Vec3? = null

    /**
     * Blend weight in 0..1 between the live target (0) and the locked position (1). It persists
     * across frames: AUTO mode ramps it by time, CURVE mode snaps it to 1 or follows the curve
     * downward, and the break-distance rule drains it.
     */
    private var footLockAmount: Float = 0.0f

    /**
     * Latch that freezes the horizontal reference of the foot target while a forced lock alpha
     * above zero is requested; see resolveTargetPosition.
     */
    private val forcedFootHoldPlanarLatch: ForcedFootHoldPlanarLatch = ForcedFootHoldPlanarLatch()

    /**
     * Latch that holds the forced world lock. Its active flag and world position are published as
     * graph debug parameters and saved in the debug state.
     */
    private val forcedFootWorldLockLatch: ForcedFootWorldLockLatch = ForcedFootWorldLockLatch()

    /**
     * Last horizontal reference seen while no forced lock was requested. It is recorded only in
     * that case and passed to the planar latch as the value before freezing.
     */
    private var lastHorizontalReferenceComponent: Vec3? = null

    /**
     * Body yaw from the previous call that had autoReleaseOnTurn on; the turn rate is measured
     * against it. It is not updated while that option is off.
     */
    private var lastBodyYawDeg: Float = 0.0f

    /**
     * Final target returned by applyFootLocking on the previous call, written on every one of its
     * return paths and exposed only through the debug hooks.
     */
    private var lastFinalTargetComponent: Vec3? = null

    /**
     * Foot world position after the last solve, or after the straight bypass. applyFootLocking
     * prefers it over the current pose's foot as the source for the forced world lock latch.
     */
    private var lastSolvedFootWorldPos: Vec3? = null

    /**
     * Long.MIN_VALUE means no frame has been seen yet, so the first locked frame is never treated
     * as a change of movement base.
     */
    private var lastMovementBaseId: Long = Long.MIN_VALUE

    /**
     * Seconds left in the teleport grace period; set to 0.2 on every teleporting frame and counted
     * down by deltaTime afterwards.
     */
    private var teleportGraceTime: Float = 0.0f

    /**
     * Unit vector from the first to the second chain bone's rest pivot, taken from the model at
     * initialization. applyFootLockAngleLimit measures against it; it stays null when either bone
     * is missing or the pivots coincide.
     */
    private var thighAxisComponent: Vec3? = null

    /**
     * Target bone named by the IK constraint that matches the chain id. resolveTargetPosition uses
     * it when the ikTargetBone parameter is absent.
     */
    private var ikTargetBoneOverride: String? = null

    /**
     * Knee bend direction from the last two-bone solve, normalized. It keeps the knee on the same
     * side when the pole projection degenerates or flips sign between frames.
     */
    private var lastBendDirComponent: Vec3f? = null

    /**
     * This field and the five after it are diagnostics surfaced through getDebugCustomData;
     * lastEffectiveInfluence also decides whether the pole gizmo is updated.
     */
    private var lastSolveError: Float = 0.0f

    private var lastSolveMode: String = "FABRIK"

    private var lastSolveUseTwoBone: Boolean = false

    private var lastChainNumBones: Int = 0

    private var lastEffectiveInfluence: Float = 1.0f

    private var lastRuntimeInfluence: Float = 1.0f

    private var lastBaseInfluence: Float = 1.0f

    /**
     * Last frame's IK target bone pivot, compared with the current one for the auto-source
     * heuristic; cleared on teleport.
     */
    private var lastAutoIkBonePosComponent: Vec3? = null

    /**
     * Last frame's foot bone pivot, the second input of the same heuristic; cleared on teleport.
     */
    private var lastAutoFootBonePosComponent: Vec3? = null

    /**
     * Gizmo pole override expressed in the reference bone's space. Keeping it local lets the pole
     * follow the leg as the pose changes; it is recomputed only when the dragged position itself
     * moves.
     */
    private var poleOverrideLocal: Vec3? = null

    /**
     * Component-space pole override that poleOverrideLocal was computed from, used to detect a new
     * drag.
     */
    private var lastPoleOverrideComponent: Vec3? = null

    /**
     * Pole marker offset computed once from the T-pose, reused while both cache key names below
     * stay the same.
     */
    private var cachedPoleMarkerLocal: Vec3? = null

    /**
     * Marker bone of the cached pole offset; part of the cache key.
     */
    private var cachedPoleMarkerBone: String? = null

    /**
     * Bone whose space the cached pole offset is expressed in; part of the cache key.
     */
    private var cachedPoleMarkerRefBone: String? = null

    /**
     * Velocity and previous target of the foot offset spring; reset on activation and on teleport.
     */
    private val footOffsetSpring: SpringFloatState = SpringFloatState()

    /**
     * Spring-smoothed vertical foot offset; applyFootOffset adds it to the base target's Y.
     */
    private var currentFootOffsetY: Float = 0.0f

    /**
     * Picks the base target in priority order. A visual target wins while the foot swings or when
     * its planar position is locked, and then no ground offset is added. Next comes the pose
     * resolver pivot, then the IK environment target, both with the offset. A grounded,
     * non-swinging foot with a visual target that does not lock its position therefore still uses
     * the pose pivot.
     */
    internal fun selectBaseTarget(
        footInfo: IkFootHitInfo,
        resolvedPosePivot: Vec3?,
        isSwing: Boolean,
        preferIkEnvTarget: Boolean
    ): LegIkBaseTargetSelection {
        footInfo.visualTargetComponentPosition?.let { visualTarget ->
            if (isSwing || footInfo.visualTargetLocksPlanarPosition) {
                return LegIkBaseTargetSelection(
                    visualTarget,
                    false,
                    footInfo.visualTargetSource ?: "VISUAL_PREDICT_IK"
                )
            }
        }
        resolvedPosePivot?.let {
            return LegIkBaseTargetSelection(it, true, "POSE_RESOLVER")
        }
        return LegIkBaseTargetSelection(
            footInfo.targetComponentPosition,
            true,
            if (preferIkEnvTarget) "IK_ENV_FALLBACK" else "IK_ENV"
        )
    }

    /**
     * Keeps the target's height but takes X and Z from the reference, so only vertical motion
     * reaches the leg. For example a reference of (1, 5, 2) and a target of (3, 0.4, 7) give (1,
     * 0.4, 2). A reference with non-finite X or Z leaves the target as it is.
     */
    internal fun projectTargetToVerticalAxis(
        horizontalReferenceComponent: Vec3,
        targetComponent: Vec3
    ): Vec3 {
        return if (horizontalReferenceComponent.x.isFinite() && horizontalReferenceComponent.z.isFinite()) {
            Vec3(horizontalReferenceComponent.x, targetComponent.y, horizontalReferenceComponent.z)
        } else {
            targetComponent
        }
    }

    /**
     * Applies the vertical projection only when the vertical_only_target option is on; onEvaluate
     * runs it after every stage that can move the target sideways.
     */
    private fun maybeProjectTargetToVerticalAxis(
        horizontalReferenceComponent: Vec3,
        targetComponent: Vec3,
        verticalOnlyTarget: Boolean
    ): Vec3 {
        return if (verticalOnlyTarget) {
            projectTargetToVerticalAxis(horizontalReferenceComponent, targetComponent)
        } else {
            targetComponent
        }
    }

    /**
     * When the ground offset applies, the horizontal reference is the pose pivot, or the fallback
     * when there is none; otherwise the base target is its own reference.
     */
    internal fun resolveHorizontalReferenceComponent(
        baseTargetComponent: Vec3,
        applyOffset: Boolean,
        resolvedPosePivot: Vec3?,
        fallbackComponent: Vec3
    ): Vec3 {
        return if (applyOffset) resolvedPosePivot ?: fallbackComponent else baseTargetComponent
    }

    /**
     * A parameter is read only when the node definition's defaultParams declare it, under the
     * camelCase name first and then the snake_case alias. A parameter declared under neither name
     * yields the caller's default in every typed getter below.
     */
    private fun pickParamKey(primary: String, alias: String): String? {
        val defaults = definition.defaultParams
        return when {
            defaults.containsKey(primary) -> primary
            defaults.containsKey(alias) -> alias
            else -> null
        }
    }

    private fun getStringParam(primary: String, alias: String, defaultValue: String, context: GraphContext): String {
        val key = pickParamKey(primary, alias) ?: return defaultValue
        return getStringParameter(key, defaultValue, context)
    }

    private fun getBoolParam(primary: String, alias: String, defaultValue: Boolean, context: GraphContext): Boolean {
        val key = pickParamKey(primary, alias) ?: return defaultValue
        return getBoolParameter(key, defaultValue, context)
    }

    private fun getFloatParam(primary: String, alias: String, defaultValue: Float, context: GraphContext): Float {
        val key = pickParamKey(primary, alias) ?: return defaultValue
        return getFloatParameter(key, defaultValue, context)
    }

    /**
     * Converts whatever the parameter holds: numbers are truncated, numeric strings parsed,
     * booleans become 1 or 0, and anything else gives the default.
     */
    private fun getIntParam(primary: String, alias: String, defaultValue: Int, context: GraphContext): Int {
        val key = pickParamKey(primary, alias) ?: return defaultValue
        return when (val value = getParameter(key, context)) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull() ?: defaultValue
            is Boolean -> if (value) 1 else 0
            else -> defaultValue
        }
    }

    /**
     * Raw parameter value, for parsers that accept several shapes; null when the parameter is not
     * declared.
     */
    private fun getAnyParam(primary: String, alias: String, context: GraphContext): Any? {
        val key = pickParamKey(primary, alias) ?: return null
        return getParameter(key, context)
    }

    /**
     * Returns null rather than a default, so callers can tell an unset value from zero; strings
     * that do not parse also give null.
     */
    private fun getOptionalFloatParam(primary: String, alias: String, context: GraphContext): Float? {
        val key = pickParamKey(primary, alias) ?: return null
        return when (val value = getParameter(key, context)) {
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull()
            else -> null
        }
    }

    /**
     * Trimmed text, or null when undeclared, null or blank.
     */
    private fun getOptionalStringParam(primary: String, alias: String, context: GraphContext): String? {
        val key = pickParamKey(primary, alias) ?: return null
        return getParameter(key, context)?.toString()?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Prefers the level's game time of the animated entity and falls back to the controller's last
     * sampled tick; null when neither is known, which callers log as Long.MIN_VALUE.
     */
    private fun resolveCurrentGameTick(context: GraphContext): Long? {
        val entity = context.animatable.animatable as? Entity
        entity?.level()?.let { return it.gameTime }
        return context.animController.ikSamplingDebugLastGameTime
    }

    /**
     * Component values are passed through as stored; the space conversion happens in the caller.
     */
    private fun getOptionalVec3Param(primary: String, alias: String, context: GraphContext): Vec3? {
        val key = pickParamKey(primary, alias) ?: return null
        return getVec3Parameter(key, null, context)
    }

    // Accepts a number, a list or a bracketed string; the result is fitted to numBones,
    // with the root joint left unconstrained at 180 degrees when padding.
    private fun parseCcdIkAngleLimitsDeg(context: GraphContext, numBones: Int): List<Float> {
        // Chains of one bone or less get no limits at all, and an undeclared parameter also gives
        // an empty list.
        if (numBones <= 1) return emptyList()
        val raw = getAnyParam("ccdikJointAngleLimitsDeg", "ccdik_joint_angle_limits_deg", context) ?: return emptyList()

        val parsed = when (raw) {
            is Number -> listOf(raw.toFloat())
            is String -> {
                val text = raw.trim()
                if (text.isEmpty()) {
                    emptyList()
                } else {
                    // Brackets are stripped and the text split on commas and whitespace, so "[30,
                    // 45]" and "30 45" both give 30 and 45; tokens that fail to parse are dropped
                    // silently.
                    text
                        .removePrefix("[")
                        .removeSuffix("]")
                        .split(',', ' ', '\t', '\n')
                        .mapNotNull { token ->
                            token.trim().takeIf { it.isNotEmpty() }?.toFloatOrNull()
                        }
                }
            }
            is List<*> -> raw.mapNotNull { item ->
                when (item) {
                    is Number -> item.toFloat()
                    is String -> item.toFloatOrNull()
                    else -> null
                }
            }
            else -> emptyList()
        }

        // Each limit is clamped to 0..180 degrees before the list is fitted to the bone count.
        val cleaned = parsed.map { it.coerceIn(0f, 180f) }
        if (cleaned.isEmpty()) return emptyList()

        // Worked cases for three bones: two values [30, 45] become [180, 30, 45]; one value 60
        // becomes [180, 60, 60]; four values keep the first three. Any other short count, such as
        // two values for four bones, is returned unchanged and shorter than the chain.
        return when {
            cleaned.size == numBones -> cleaned
            cleaned.size == numBones - 1 -> listOf(180f) + cleaned
            cleaned.size == 1 -> List(numBones) { idx -> if (idx == 0) 180f else cleaned[0] }
            cleaned.size > numBones -> cleaned.take(numBones)
            else -> cleaned
        }
    }

    /**
     * Joins the lowercased bone names and looks for "left" and "right". Exactly one of them
     * decides the side; both or neither give null, and then the configured leg_side is used.
     */
    private fun inferLegSideFromChainBones(chainBones: List<String>): PredictIkLegSide? {
        if (chainBones.isEmpty()) return null
        val keys = chainBones.joinToString("|").lowercase(Locale.ROOT)
        val hasLeft = keys.contains("left")
        val hasRight = keys.contains("right")
        return when {
            hasLeft && !hasRight -> PredictIkLegSide.LEFT
            hasRight && !hasLeft -> PredictIkLegSide.RIGHT
            else -> null
        }
    }

    /**
     * Looks the constraint up by the chain id first, then as ik_constraints/<chainId> in the
     * model's namespace. A trimmed targetBone wins over a non-blank constraintTargetBone; no
     * constraint or no name gives null.
     */
    private fun resolveConstraintTargetBone(chainId: String, model: ModelInstance?): String? {
        val constraint = IkConstraint.findByName(chainId)
            ?: model?.let {
                val modelId = it.index.location
                val constraintId = ResourceLocation.fromNamespaceAndPath(
                    modelId.namespace,
                    "ik_constraints/$chainId"
                )
                IkConstraint.get(constraintId)
            }
            ?: return null
        return constraint.targetBone?.trim()?.takeIf { it.isNotEmpty() }
            ?: constraint.constraintTargetBone.takeIf { it.isNotBlank() }
    }

    /**
     * Walks up parent names from the child's parent, comparing case-insensitively. A bone is not
     * its own descendant, blank names give false, and the walk stops at the first parent name the
     * model does not know.
     */
    private fun isBoneDescendantOf(
        model: ModelOrigin,
        childName: String?,
        ancestorName: String?
    ): Boolean {
        val start = childName?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        val ancestor = ancestorName?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        if (start.equals(ancestor, ignoreCase = true)) return false

        var current: String? = model.getBone(start)?.parentName
        while (current != null) {
            if (current.equals(ancestor, ignoreCase = true)) {
                return true
            }
            current = model.getBone(current)?.parentName
        }
        return false
    }

    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)
        val chainBones = parseChainParameter(context)
        // With fewer than three bones the node stays uninitialized: chainDefinition and
        // calikoChain remain null, so every evaluation passes the pose through.
        if (chainBones.size < 3) {
            logger.warn(
                "LegIkNode '{}' 的 chain 配置不足（需要至少 3 个骨骼：大腿/小腿/脚），当前: {}",
                id,
                chainBones
            )
            return
        }

        // The configured side is parsed first only so it can be compared with the side inferred
        // from bone names; the inferred side wins when the two differ.
        val legSideStr = getStringParam("legSide", "leg_side", "left", context)
        val configuredLegSide = PredictIkLegSide.fromString(legSideStr)
        val inferredLegSide = inferLegSideFromChainBones(chainBones)
        if (inferredLegSide != null && inferredLegSide != configuredLegSide) {
            logger.warn(
                "LegIkNode '{}' leg_side='{}' seems inconsistent with chain bones {}; auto using {}",
                id,
                legSideStr,
                chainBones,
                inferredLegSide
            )
        }
        // From here on legSide is fixed for the node's lifetime; onActivate does not recompute it.
        legSide = inferredLegSide ?: configuredLegSide
        // An empty or blank effector id becomes the side name, so an unconfigured left leg looks
        // up commands and foot samples under "left".
        effectorId = getStringParam("effectorId", "effector_id", "", context)
            .trim()
            .lowercase()
            .ifBlank { legSide.name.lowercase() }
        val explicitChainId = getStringParam("chain_id", "chainId", "", context)
        // Without an explicit chain id the last chain bone, normally the foot, names the chain,
        // and the node id is used only for an empty chain list.
        val chainId = explicitChainId.ifEmpty { chainBones.lastOrNull() ?: id }
        val allowStretching = getBoolParam("allowStretching", "allow_stretching", false, context)
        // The stretch scale is kept at 1 or more and the start ratio within 0.01..1, so a
        // definition built from bad values still describes a chain that at least reaches its own
        // length.
        val maxStretchScale = getFloatParam(
            "maxStretchScale",
            "max_stretch_scale",
            1.2f,
            context
        ).coerceAtLeast(1.0f)
        val startStretchRatio = getFloatParam(
            "startStretchRatio",
            "start_stretch_ratio",
            1.0f,
            context
        ).coerceIn(0.01f, 1.0f)

        // 有模型时加载或构建链定义，否则直接由参数构建
        val model = context.modelController.model
        chainDefinition = if (model != null) {
            IkNodeUtils.loadOrBuildDefinition(
                chainId,
                chainBones,
                model,
                hintBone = null,
                allowStretching = allowStretching,
                startStretchRatio = startStretchRatio,
                maxStretchScale = maxStretchScale
            )
        } else {
            IkChainDefinition.fromParameters(
                chainId,
                chainBones,
                allowStretching = allowStretching,
                startStretchRatio = startStretchRatio,
                maxStretchScale = maxStretchScale
            )
        }

        // 约束目标骨骼（可选）。
        ikTargetBoneOverride = resolveConstraintTargetBone(chainId, model)
        // A target bone inside the chain only produces a warning; the override is still kept and
        // used.
        ikTargetBoneOverride?.let { boneId ->
            if (chainBones.contains(boneId)) {
                logger.warn(
                    "LegIkNode '{}' constraint target bone '{}' is inside IK chain {}; UE-style IK bone should be outside chain",
                    id,
                    boneId,
                    chainBones
                )
            }
        }

        // 构建 Caliko 链（从骨头名称路径）
        val def = chainDefinition
        // The Caliko chain is built only when both a model and a definition exist, since its bone
        // geometry comes from the model's pivots.
        if (model != null && def != null) {
            calikoChain = IkCalikoStructureBuilder.buildChainFromPath(
                context.animatable,
                def.chainId,
                chainBones,
                model.origin,
                def.jointConstraints
            )
            // Solve tuning is applied once here; a failed build leaves calikoChain null and only
            // logs a warning.
            calikoChain?.let { chain ->
                configureCalikoChain(chain, def)
                if (shouldDebugTraceLog()) {
                    logger.debug(
                        "LegIkNode '{}' 初始化完成，legSide={}, 骨骼链 = {}, poleTargetBone={}",
                        id,
                        legSide,
                        chainBones,
                        chainDefinition?.poleTargetBone
                    )
                }
            } ?: logger.warn("LegIkNode '{}' 无法构建 Caliko 链", id)
        }

        // 缓存大腿轴（根骨指向第二根骨骼）。
        if (model != null && chainBones.size >= 2) {
            // The thigh axis comes from the model's rest pivots, not from any animated pose, so it
            // is computed once.
            val rootBone = model.origin.getBone(chainBones[0])
            val secondBone = model.origin.getBone(chainBones[1])
            if (rootBone != null && secondBone != null) {
                val axis = secondBone.pivot.subtract(rootBone.pivot)
                val len = axis.length()
                // Coincident pivots leave the axis null and applyFootLockAngleLimit falls back to
                // a fixed side axis.
                if (len > 1e-6) {
                    thighAxisComponent = axis.normalize()
                }
            }
        }
    }

    /**
     * Clears every piece of per-activation state so a re-activated node starts without a stale
     * lock, spring velocity, latch or pole override. The pole marker cache is kept, as it depends
     * only on the model's T-pose.
     */
    override fun onActivate() {
        super.onActivate()
        lockedFootWorldPos = null
        lockedFootComponentPos = null
        footLockAmount = 0.0f
        forcedFootHoldPlanarLatch.reset()
        forcedFootWorldLockLatch.reset()
        lastHorizontalReferenceComponent = null
        lastBodyYawDeg = 0.0f
        lastFinalTargetComponent = null
        lastSolvedFootWorldPos = null
        lastMovementBaseId = Long.MIN_VALUE
        teleportGraceTime = 0.0f
        footOffsetSpring.reset()
        currentFootOffsetY = 0.0f

        // 诊断用
        lastBendDirComponent = null
        lastSolveError = 0.0f
        lastSolveMode = "FABRIK"
        lastSolveUseTwoBone = false
        lastChainNumBones = 0
        lastEffectiveInfluence = 1.0f
        lastRuntimeInfluence = 1.0f
        lastBaseInfluence = 1.0f

        // pole override 重置
        poleOverrideLocal = null
        lastPoleOverrideComponent = null

        // Withdraws any published forced-lock debug parameters left over from a previous
        // activation.
        publishForcedFootWorldLockDebug(enabled = false, forcedWorldTarget = null)
    }

    override fun onDeactivate() {
        // Clears the published parameters before the base class deactivates, so nothing reads a
        // stale forced lock for this leg.
        publishForcedFootWorldLockDebug(enabled = false, forcedWorldTarget = null)
        super.onDeactivate()
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // A missing input yields an empty pose with zero root motion rather than a passthrough,
        // since there is no pose to pass on.
        val input = getInputOrNull("inputPose") ?: run {
            logger.warn("LegIkNode '{}' 输入端口 'inputPose' 为空，返回空姿态", id)
            publishForcedFootWorldLockDebug(false, null)
            return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        }
        val inputPose = input.pose ?: run {
            logger.warn("LegIkNode '{}' 输入端口 'inputPose' 为空，返回空姿态", id)
            publishForcedFootWorldLockDebug(false, null)
            return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        }
        val inputRootMotion = input.rootMotion

        // In the PRE_POSE phase the node hands its input on and leaves all lock state and
        // published parameters untouched.
        if (context.executionPhase == GraphExecutionPhase.PRE_POSE) {
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }
        // Without an IK environment, an explicit target or a forced foot control there is nothing
        // to aim at, so the pose passes through.
        if (context.ikEnv == null && !hasExplicitTargetPosition(context) && !hasForcedFootControl(context)) {
            publishForcedFootWorldLockDebug(false, null)
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }

        val model = context.modelController.model ?: run {
            logger.warn("LegIkNode '{}' 无法获取 ModelInstance，直接透传", id)
            publishForcedFootWorldLockDebug(false, null)
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }
        // Each guard below clears the published forced lock before passing through, so other
        // readers never see a lock from an earlier frame.
        val definition = chainDefinition ?: run {
            publishForcedFootWorldLockDebug(false, null)
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }
        val chain = calikoChain ?: run {
            publishForcedFootWorldLockDebug(false, null)
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }
        if (!definition.isValid) {
            publishForcedFootWorldLockDebug(false, null)
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }

        // A period of N logs the frames whose index is a multiple of N; for example 10 logs frames
        // 0, 10, 20 and so on, and 0 disables it.
        val traceEveryNFrames = getIntParam("traceEveryNFrames", "trace_every_n_frames", 0, context).coerceAtLeast(0)
        val traceThisFrame = traceEveryNFrames > 0 &&
            (context.animController.ikSamplingDebugFrameIndex % traceEveryNFrames.toLong()) == 0L

        // Target resolution runs before the influence check because it also advances per-frame
        // state: teleport resets, the auto heuristic caches and the planar latch.
        val resolvedTarget = resolveTargetPosition(context, definition, inputPose)
        val baseTarget = resolvedTarget?.baseTargetComponent
        val forcedLockAlpha = resolveForcedFootLockAlpha(context)
        val forcedLockWorldTarget = resolveForcedFootLockWorldTarget(context)
        // A forced lock is in force only with an alpha above zero; resolveForcedFootLockAlpha
        // already returns null at or below 0.001.
        val forceFootLock = forcedLockAlpha != null && forcedLockAlpha > 0f

        // The stair path state comes in as loosely typed graph parameters read every frame;
        // booleans accept numbers and strings through readGraphBoolean.
        val stairRearLockActive = readGraphBoolean(context.getGraphParameter("spark.stair_path.rear_lock_active"))
        val stairRearLockSide = context.getGraphParameter("spark.stair_path.rear_lock_side") as? String
        val stairRearLockMode = context.getGraphParameter("spark.stair_path.rear_lock_mode") as? String
        val stairFrontLockActive = readGraphBoolean(context.getGraphParameter("spark.stair_path.front_lock_active"))
        val stairFrontLockSide = context.getGraphParameter("spark.stair_path.front_lock_side") as? String
        val legSideName = legSide.name.lowercase()
        val stairFrontLockSideNormalized = stairFrontLockSide?.trim()?.lowercase()
        // A front lock concerns this leg only when it is active and its side, trimmed and
        // lowercased, equals this leg's side.
        val stairFrontLockMatchesLeg = stairFrontLockActive && stairFrontLockSideNormalized == legSideName
        val stairRearRecoverySide = context.getGraphParameter("spark.stair_path.rear_recovery_side") as? String
            ?: context.getGraphParameter("spark.stair_path.rear_leg_recovery_side") as? String
        val stairRearRecoverySideNormalized = stairRearRecoverySide?.trim()?.lowercase()
        val stairRearLockSideNormalized = stairRearLockSide?.trim()?.lowercase()
        val stairRearLockMatchesLeg = stairRearLockActive && stairRearLockSideNormalized == legSideName
        val stairRearLockModeNormalized = stairRearLockMode?.trim()?.lowercase()
        // The rear lock mode "mesh_recovery" marks the recovery phase; any other mode, including a
        // missing one, counts as the straight-leg phase.
        val stairRearLockMeshRecoveryPhase = stairRearLockModeNormalized == "mesh_recovery"
        // Straight bypass is only used outside the mesh recovery phase; during recovery
        // the leg is solved by IK toward the blended recovery target.
        val stairRearLockUsesStraightBypass = stairRearLockModeNormalized != "mesh_recovery"
        // The rear leg pitch defaults to -13 degrees when the parameter is missing or not finite.
        val stairRearLegPitchDeg = readGraphDouble(context.getGraphParameter("spark.stair_path.rear_leg_pitch_deg"))
            ?: -13.0
        // Only the X component of the per-side tilt rotation is used, as the pitch the graph adds
        // after this node; a missing or non-finite value counts as 0.
        val stairRearGraphPostTiltPitchDeg = parseVec3(
            context.getGraphParameter(
                if (legSideName == "left") {
                    "spark.stair_path.rear_leg_tilt_left_rotation"
                } else {
                    "spark.stair_path.rear_leg_tilt_right_rotation"
                },
            ),
        )?.x?.takeIf { it.isFinite() } ?: 0.0
        val stairRearRecoveryTargetWorld = parseVec3(context.getGraphParameter("spark.stair_path.rear_recovery_target"))
        val stairRearRecoveryMatchesLeg = stairRearLockMeshRecoveryPhase &&
            stairRearRecoverySideNormalized == legSideName
        // The recovery target is converted into component space only while the recovery phase is
        // on and the recovery side names this leg.
        val rawStairRearRecoveryTargetComponent = if (stairRearRecoveryMatchesLeg) {
            stairRearRecoveryTargetWorld?.let { visibleWorldToComponent(context, it) }
        } else null
        // With a target present but no usable alpha, recovery drives the leg at full strength; a
        // given alpha is clamped to 0..1.
        val rawStairRearRecoveryIkAlpha = if (rawStairRearRecoveryTargetComponent != null) {
            val recoveryAlpha = readGraphDouble(context.getGraphParameter("spark.stair_path.rear_recovery_ik_alpha"))
                ?.toFloat()?.takeIf { it.isFinite() }?.coerceIn(0f, 1f)
            recoveryAlpha ?: 1.0f
        } else 0f

        val baseInfluence = definition.influence
        val runtimeInfluence = resolveInfluence(context, inputPose)

        // The recovery target counts only with an alpha above 0.001; below that both the target
        // and its alpha are dropped.
        val stairRearRecoveryTargetActive = resolveStairRearRecoveryTargetActive(
            hasRecoveryTarget = rawStairRearRecoveryTargetComponent != null,
            requestedRecoveryIkAlpha = rawStairRearRecoveryIkAlpha,
        )
        val stairRearRecoveryTargetComponent = rawStairRearRecoveryTargetComponent
            ?.takeIf { stairRearRecoveryTargetActive }
        val stairRearRecoveryIkAlpha = if (stairRearRecoveryTargetActive) {
            rawStairRearRecoveryIkAlpha
        } else {
            0f
        }

        // Example: base 1.0 and runtime 0.2 give 0.2, and a forced lock alpha of 0.8 raises it to
        // 0.8; without a forced lock or recovery the product alone is used.
        val effectiveInfluence = resolveLegIkEffectiveSolveInfluence(
            baseInfluence = baseInfluence,
            runtimeInfluence = runtimeInfluence,
            forcedLockAlpha = forcedLockAlpha,
            hasRearRecoveryTarget = stairRearRecoveryTargetActive,
            rearRecoveryIkAlpha = stairRearRecoveryIkAlpha,
        )

        // Recorded before any early return, so the debug view and the pole gizmo gate see this
        // frame's values.
        lastBaseInfluence = baseInfluence
        lastRuntimeInfluence = runtimeInfluence
        lastEffectiveInfluence = effectiveInfluence

        // Zero influence skips solving entirely and leaves the foot lock state as it was.
        if (effectiveInfluence <= 0f && !forceFootLock) {
            if (shouldTraceLog(traceThisFrame)) {
                val frame = context.animController.ikSamplingDebugFrameIndex
                val tick = context.animController.ikSamplingDebugLastGameTime ?: -1L
                if (shouldDebugTraceLog()) {
                    logger.debug(
                        "[IK Target] frame={} tick={} node={} leg={} skip (effectiveInfluence<=0) baseInfluence={} runtimeInfluence={} effectiveInfluence={}",
                        frame, tick, id, legSide.name,
                        String.format("%.6f", baseInfluence),
                        String.format("%.6f", runtimeInfluence),
                        String.format("%.6f", effectiveInfluence)
                    )
                } else {
                    logger.info(
                        "[IK Target] frame={} tick={} node={} leg={} skip (effectiveInfluence<=0) baseInfluence={} runtimeInfluence={} effectiveInfluence={}",
                        frame, tick, id, legSide.name,
                        String.format("%.6f", baseInfluence),
                        String.format("%.6f", runtimeInfluence),
                        String.format("%.6f", effectiveInfluence)
                    )
                }
            }
            publishForcedFootWorldLockDebug(false, null)
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }

        // Reaching this point without a target means neither an explicit target nor the IK
        // environment gave one for this leg.
        if (resolvedTarget == null || baseTarget == null) {
            publishForcedFootWorldLockDebug(false, null)
            if (shouldDebugTraceLog()) {
                logger.debug("LegIkNode '{}' 无法解析目标位置（无 targetPosition 且 IkEnv 无数据），直接透传", id)
            }
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }

        val softIKEnabled = getBoolParam("softIKEnabled", "soft_ik_enabled", false, context)
        // The soft IK ratio is clamped to 0.01..1; it sets where compression begins as a fraction
        // of the chain length.
        val softIKRatio = getFloatParam("softIKRatio", "soft_ik_ratio", 0.9f, context).coerceIn(0.01f, 1.0f)
        val footLockMode = resolveFootLockMode(context)
        val footLockPhaseSource = resolveFootLockPhaseSource(context)
        val footLockBlendInTimeSec = getFloatParam(
            "footLockBlendInTimeSec",
            "foot_lock_blend_in_time_sec",
            0.08f,
            context,
        ).coerceAtLeast(0f)
        val footLockBlendOutTimeSec = getFloatParam(
            "footLockBlendOutTimeSec",
            "foot_lock_blend_out_time_sec",
            0.12f,
            context,
        ).coerceAtLeast(0f)
        val verticalOnlyTarget = getBoolParam("verticalOnlyTarget", "vertical_only_target", false, context)

        // Foot position of the incoming pose in world space; it seeds the forced world lock latch
        // when no solved foot position is stored yet.
        val currentFootWorldPos = resolveFootBoneWorldPosition(context, inputPose, definition)
        val footBoneName = definition.bonePathNames.lastOrNull().orEmpty()
        // A swinging foot gets no dynamic lock unless the lock is forced.
        val allowDynamicFootLock = !resolvedTarget.isSwing || forceFootLock
        // Lock alpha in priority order: zero while swinging, then the forced alpha, then the curve
        // or parameter in CURVE mode, otherwise the notify signal or grounded state in AUTO mode.
        val footLockingAlpha = when {
            !allowDynamicFootLock -> 0f
            forcedLockAlpha != null -> forcedLockAlpha
            footLockMode == FootLockMode.CURVE -> resolveFootLockAlpha(context, inputPose)
            else -> resolveFootLockAlphaAuto(context, footBoneName, resolvedTarget.isGrounded, footLockPhaseSource)
        }
        // Grounded-foot vertical correction depends on foot-lock confidence.
        val hasFootLockSignal = hasFootLockSignal(context, inputPose)
        // The ground offset is scaled by lock confidence only for a grounded, non-swinging,
        // unforced foot that has a lock signal. For example a curve value of 0.25 applies a
        // quarter of the offset; airborne feet get none and the other cases get all of it.
        val footOffsetWeight = when {
            !resolvedTarget.isGrounded -> 0f
            forceFootLock -> 1f
            resolvedTarget.isSwing -> 1f
            hasFootLockSignal -> footLockingAlpha.coerceIn(0f, 1f)
            else -> 1f
        }
        val weightedOffsetY = resolvedTarget.offsetY * footOffsetWeight

        // Only targets that allow an offset pass through the spring; the others keep their base
        // position, and the spring is not advanced on those frames.
        val targetPosWithOffsetComponent = if (resolvedTarget.applyOffset) {
            applyFootOffset(context, baseTarget, weightedOffsetY, traceThisFrame)
        } else {
            baseTarget
        }
        val targetPosWithOffset = maybeProjectTargetToVerticalAxis(
            horizontalReferenceComponent = resolvedTarget.horizontalReferenceComponent,
            targetComponent = targetPosWithOffsetComponent,
            verticalOnlyTarget = verticalOnlyTarget,
        )
        // A gizmo drag replaces the target wholesale; the result is projected again so a dragged
        // target still obeys the vertical-only option.
        val debugTargetPosComponent = applyDebugOverrideIfNeeded(targetPosWithOffset, context, inputPose, model.origin) ?: run {
            publishForcedFootWorldLockDebug(false, null)
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }
        val targetPos = maybeProjectTargetToVerticalAxis(
            horizontalReferenceComponent = resolvedTarget.horizontalReferenceComponent,
            targetComponent = debugTargetPosComponent,
            verticalOnlyTarget = verticalOnlyTarget,
        )

        // Gizmo update (client only): shown for a debug override or influence >= 0.05.
        // With forced foot lock the gizmo is updated later with the processed target.
        if (!forceFootLock) {
            // The gizmo helper is client-only; on a server its classes may be missing, which is
            // why the call is wrapped for NoClassDefFoundError.
            val isClient = context.animatable.animLevel?.isClientSide == true
            if (isClient) {
                val hasDebugOverride = context.animController.getIKDebugOverride(id) != null
                // The gizmo is refreshed for an active drag or an effective influence of at least
                // 0.05.
                val shouldUpdateGizmo = hasDebugOverride || effectiveInfluence >= DEBUG_GIZMO_SHOW_THRESHOLD
                if (shouldUpdateGizmo) {
                    // 调试用：更新Gizmo位置
                    try {
                        IkDebugHelper.updateGizmo(id, targetPos, context.animatable)
                    } catch (e: NoClassDefFoundError) {
                        // 客户端专用类，服务端忽略
                    }
                } else if (shouldTraceLog(traceThisFrame)) {
                    val frame = context.animController.ikSamplingDebugFrameIndex
                    val tick = context.animController.ikSamplingDebugLastGameTime ?: -1L
                    if (shouldDebugTraceLog()) {
                        logger.debug(
                            "[IK Target] frame={} tick={} node={} leg={} gizmo skipped (effectiveInfluence < {}) effectiveInfluence={}",
                            frame, tick, id, legSide.name,
                            String.format("%.6f", DEBUG_GIZMO_SHOW_THRESHOLD),
                            String.format("%.6f", effectiveInfluence)
                        )
                    } else {
                        logger.info(
                            "[IK Target] frame={} tick={} node={} leg={} gizmo skipped (effectiveInfluence < {}) effectiveInfluence={}",
                            frame, tick, id, legSide.name,
                            String.format("%.6f", DEBUG_GIZMO_SHOW_THRESHOLD),
                            String.format("%.6f", effectiveInfluence)
                        )
                    }
                }
            }
        }

        // Dynamic locking needs a non-swinging foot or a forced lock, plus either the explicit
        // enable parameter or the mode's own rule; a forced lock always enables it.
        var footLockingEnabled = allowDynamicFootLock && resolveFootLockingEnabled(context, footLockingAlpha, footLockMode)
        if (forceFootLock) {
            footLockingEnabled = true
        }
        // The angle limit is clamped to 0..180 degrees; 180 never clamps, as the measured angle
        // cannot exceed it.
        val footLockAngleLimitDeg = getFloatParam("footLockAngleLimitDeg", "foot_lock_angle_limit_deg", 90.0f, context).coerceIn(0f, 180f)
        val autoReleaseOnTurn = getBoolParam("autoReleaseOnTurn", "auto_release_on_turn", false, context)
        val turnSpeedThresholdDeg = getFloatParam("turnSpeedThresholdDeg", "turn_speed_threshold_deg", 60f, context)
        val footLockReleaseSpeed = getFloatParam("footLockReleaseSpeed", "foot_lock_release_speed", 2.0f, context)
        // autoUnlockWhenMoving 和 autoUnlockWhenAirborne 默认为 true
        val autoUnlockWhenMoving = getBoolParam("autoUnlockWhenMoving", "auto_unlock_when_moving", true, context)
        val autoUnlockWhenAirborne = getBoolParam("autoUnlockWhenAirborne", "auto_unlock_when_airborne", true, context)
        // Release rates are in alpha per second and are applied with a fixed 1/60 s step inside
        // processFootLockAutoRelease.
        val movingUnlockSpeed = getFloatParam("movingUnlockSpeed", "moving_unlock_speed", 5.0f, context)
        val airborneUnlockSpeed = getFloatParam("airborneUnlockSpeed", "airborne_unlock_speed", 0.6f, context)
        val movingSpeedThreshold = getFloatParam("movingSpeedThreshold", "moving_speed_threshold", 0.1f, context)

        // 距离阈值自动解锁参数
        val footLockDistanceThreshold = getFloatParam("footLockDistanceThreshold", "foot_lock_distance_threshold", 0.3f, context)
        val distanceUnlockSpeed = getFloatParam("distanceUnlockSpeed", "distance_unlock_speed", 10.0f, context)

        // Auto-release only when the lock is not forced.
        val effectiveFootLockAlpha = when {
            forceFootLock -> footLockingAlpha
            // Auto release can only lower the alpha; a forced lock and a disabled lock keep the
            // raw alpha.
            footLockingEnabled -> processFootLockAutoRelease(
                context, footLockingAlpha, autoReleaseOnTurn, turnSpeedThresholdDeg,
                footLockReleaseSpeed, autoUnlockWhenMoving, autoUnlockWhenAirborne,
                movingUnlockSpeed, airborneUnlockSpeed, movingSpeedThreshold
            )
            else -> footLockingAlpha
        }

        // The solve and the pose edits assume local bone transforms, so any other pose space
        // passes through before the foot lock state is advanced.
        if (inputPose.space != GraphPoseSpace.LOCAL) {
            publishForcedFootWorldLockDebug(false, null)
            logger.warn("LegIkNode '{}' 输入 Pose 应为 LOCAL 空间，当前为 {}，直接透传", id, inputPose.space)
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }

        // Lock state is advanced here once per evaluated frame; the lambda maps a forced world
        // target into component space using the visible component transform.
        val footLockedTarget = applyFootLocking(
            context,
            targetPos,
            footLockingEnabled,
            effectiveFootLockAlpha,
            effectiveInfluence,
            footLockAngleLimitDeg,
            footLockDistanceThreshold,
            distanceUnlockSpeed,
            footLockMode,
            footLockBlendInTimeSec,
            footLockBlendOutTimeSec,
            forceFootLock,
            forcedLockWorldTarget,
            currentFootWorldPos,
        ) { worldTarget ->
            visibleWorldToComponent(context, worldTarget)
        }
        // The forced lock is published only while its latch is active, with the latched position
        // rather than the raw marker.
        publishForcedFootWorldLockDebug(
            enabled = forceFootLock && forcedFootWorldLockLatch.active,
            forcedWorldTarget = forcedFootWorldLockLatch.worldPosition,
        )
        // Under a forced lock the locked target is its own horizontal reference, so the
        // vertical-only option cannot pull the foot back to the animated position.
        val finalTargetHorizontalReference = if (forceFootLock) {
            footLockedTarget
        } else {
            resolvedTarget.horizontalReferenceComponent
        }
        val finalTarget = maybeProjectTargetToVerticalAxis(
            horizontalReferenceComponent = finalTargetHorizontalReference,
            targetComponent = footLockedTarget,
            verticalOnlyTarget = verticalOnlyTarget,
        )

        // Chain length as the Caliko chain reports it, used as the reach in every clamp below.
        val chainLength = chain.getChainLength()
        val rootBoneName = definition.bonePathNames.firstOrNull().orEmpty()
        val forcedLockReachGuardEnabled = getBoolParam(
            primary = "forcedLockReachGuardEnabled",
            alias = "forced_lock_reach_guard_enabled",
            defaultValue = true,
            context = context,
        )
        // Outside the recovery phase a rear-locked leg gets its thigh pitched before anything
        // else. This tilted pose is what the reach guard, soft IK, stretch control and the solve
        // all measure the root from.
        val poseForRearLock = if (stairRearLockMatchesLeg && !stairRearLockMeshRecoveryPhase) {
            applyStairRearLegThighTilt(
                pose = inputPose,
                legBoneNames = definition.bonePathNames,
                pitchDeg = stairRearLegPitchDeg,
            )
        } else {
            inputPose
        }
        // Reach slack for the forced-lock reach guard, per stair lock side.
        val forcedLockReachSlack = if (stairRearLockMatchesLeg) {
            // The stair-specific slack defaults to 0.03 for either stair lock side and the general
            // one to 0; negative values are ignored later by the guard.
            getFloatParam(
                primary = "stairRearForcedLockReachSlack",
                alias = "stair_rear_forced_lock_reach_slack",
                defaultValue = 0.03f,
                context = context,
            )
        } else if (stairFrontLockMatchesLeg) {
            getFloatParam(
                primary = "stairFrontForcedLockReachSlack",
                alias = "stair_front_forced_lock_reach_slack",
                defaultValue = 0.03f,
                context = context,
            )
        } else {
            getFloatParam(
                primary = "forcedLockReachSlack",
                alias = "forced_lock_reach_slack",
                defaultValue = 0f,
                context = context,
            )
        }
        // The reach guard runs only for a forced lock, because only a forced target can be fixed
        // in the world beyond the leg's reach.
        val forcedLockReachGuard = if (forceFootLock && rootBoneName.isNotEmpty()) {
            applyForcedFootLockReachGuard(
                context = context,
                localPose = poseForRearLock,
                rootBoneName = rootBoneName,
                reach = chainLength.toDouble(),
                requestedTarget = finalTarget,
                model = model.origin,
                reachSlack = forcedLockReachSlack,
                clampEnabled = forcedLockReachGuardEnabled,
            )
        } else {
            // Neutral result: the target is passed on unchanged and nothing counts as clamped.
            ForcedFootLockReachGuardResult(
                requestedTargetComponent = finalTarget,
                targetComponent = finalTarget,
                requestedTargetWorld = null,
                requestedDistance = 0.0,
                maxDistance = 0.0,
                reachSlack = 0.0,
                clamped = false,
            )
        }
        // The straight-leg bypass is tried only for a forced lock on the rear-locked leg outside
        // the mesh recovery phase.
        val bypassRearTakeoverIk = forceFootLock && stairRearLockMatchesLeg && stairRearLockUsesStraightBypass
        val finalTargetAfterReachGuard = forcedLockReachGuard.targetComponent
        // Later vertical-only projections keep the guarded target's X and Z while a lock is
        // forced, so the reach clamp is not undone.
        val processingHorizontalReference = if (forceFootLock) {
            finalTargetAfterReachGuard
        } else {
            finalTargetHorizontalReference
        }

        // Blend toward the stair rear recovery target while recovery is active.
        val meshRecoveryTarget = if (
            stairRearRecoveryTargetComponent != null &&
            stairRearRecoveryIkAlpha > 0.001f
        ) {
            // Example: an alpha of 0.25 moves the target a quarter of the way from the guarded
            // target to the recovery target.
            resolveStairRearRecoveryBlendedTarget(
                originalTarget = finalTargetAfterReachGuard,
                recoveryTarget = stairRearRecoveryTargetComponent,
                rearRecoveryIkAlpha = stairRearRecoveryIkAlpha,
            )
        } else null

        // Bend-aware reach clamp for the recovery target.
        val finalTargetForSolve = if (meshRecoveryTarget != null && rootBoneName.isNotEmpty()) {
            // A blended recovery target is further than 0.9 of the chain length from the root only
            // when it is pulled in to that length, which keeps the knee bent.
            applyStairRearRecoveryBendReachClamp(
                localPose = poseForRearLock,
                rootBoneName = rootBoneName,
                reach = chainLength.toDouble(),
                targetPos = meshRecoveryTarget,
                model = model.origin,
            )
        } else {
            meshRecoveryTarget ?: finalTargetAfterReachGuard
        }

        // The recovery trace is throttled to every fifth frame and needs both the diagnostics
        // switch and info logging.
        if (stairRearRecoveryTargetActive) {
            if (DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() &&
                logger.isInfoEnabled
            ) {
                val frame = context.animController.ikSamplingDebugFrameIndex
                if (frame % 5L == 0L) {
                    val tick = resolveCurrentGameTick(context) ?: Long.MIN_VALUE
                    logger.info(
                        "[StairRearRecoveryConsumeTrace] node={} leg={} tick={} frame={} recoverySide={} targetWorld={} targetComponent={} finalWorld={} recoveryAlpha={} effectiveInfluence={} forceFootLock={}",
                        id, legSide, tick, frame,
                        stairRearRecoverySideNormalized ?: "null",
                        stairRearRecoveryTargetWorld, stairRearRecoveryTargetComponent,
                        visibleComponentToWorld(context, finalTargetForSolve),
                        "%.4f".format(stairRearRecoveryIkAlpha),
                        "%.4f".format(effectiveInfluence),
                        forceFootLock,
                    )
                }
            }
        }
        // Soft IK is skipped under a forced lock so the forced target is not pulled short of where
        // the foot must stay.
        val rawProcessedTarget = if (!forceFootLock && softIKEnabled && rootBoneName.isNotEmpty()) {
            applySoftIKWithSolver(poseForRearLock, rootBoneName, chainLength.toDouble(), finalTargetForSolve, softIKRatio, model.origin)
        } else {
            finalTargetForSolve
        }
        val processedTarget = maybeProjectTargetToVerticalAxis(
            horizontalReferenceComponent = processingHorizontalReference,
            targetComponent = rawProcessedTarget,
            verticalOnlyTarget = verticalOnlyTarget,
        )

        // Stretch control also leaves forced targets alone, and needs a root bone to measure from.
        val rawStretchedTarget = if (!forceFootLock && rootBoneName.isNotEmpty()) {
            applyStretchingControlWithSolver(poseForRearLock, rootBoneName, chainLength.toDouble(), processedTarget, definition, model.origin)
        } else {
            processedTarget
        }
        val stretchedTarget = maybeProjectTargetToVerticalAxis(
            horizontalReferenceComponent = processingHorizontalReference,
            targetComponent = rawStretchedTarget,
            verticalOnlyTarget = verticalOnlyTarget,
        )

        // With a forced lock the gizmo is updated here, with the fully processed target instead of
        // the raw one.
        if (forceFootLock) {
            val isClient = context.animatable.animLevel?.isClientSide == true
            if (isClient) {
                val hasDebugOverride = context.animController.getIKDebugOverride(id) != null
                val shouldUpdateGizmo = hasDebugOverride || effectiveInfluence >= DEBUG_GIZMO_SHOW_THRESHOLD
                if (shouldUpdateGizmo) {
                    try {
                        IkDebugHelper.updateGizmo(id, stretchedTarget, context.animatable)
                    } catch (e: NoClassDefFoundError) {
                    }
                }
            }
        }

        if (forceFootLock && forcedLockWorldTarget != null && DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() &&
            logger.isInfoEnabled
        ) {
            val frame = context.animController.ikSamplingDebugFrameIndex
            // Clamped frames are always logged; the rest are sampled every fifth frame.
            if (forcedLockReachGuard.clamped || (frame % 5L == 0L)) {
                val tick = resolveCurrentGameTick(context) ?: Long.MIN_VALUE
                val deltaFromCurrent = currentFootWorldPos?.let { forcedLockWorldTarget.subtract(it) }
                logger.info(
                    "[ForcedFootLockConsumeTrace] node={} leg={} tick={} frame={} markerWorld={} latchWorld={} currentFootWorld={} targetDeltaFromCurrent={} baseTargetWorld={} finalWorld={} guardedWorld={} stretchedWorld={} reachClamped={} requestedDist={} maxDist={} reachSlack={} rootComponent={} requestedComponent={} processedComponent={} stretchedComponent={} meshOffsetY={}",
                    id,
                    legSide,
                    tick,
                    frame,
                    forcedLockWorldTarget,
                    forcedFootWorldLockLatch.worldPosition,
                    currentFootWorldPos,
                    deltaFromCurrent,
                    visibleComponentToWorld(context, targetPos),
                    visibleComponentToWorld(context, finalTarget),
                    visibleComponentToWorld(context, finalTargetForSolve),
                    visibleComponentToWorld(context, stretchedTarget),
                    forcedLockReachGuard.clamped,
                    "%.4f".format(forcedLockReachGuard.requestedDistance),
                    "%.4f".format(forcedLockReachGuard.maxDistance),
                    "%.4f".format(forcedLockReachGuard.reachSlack),
                    forcedLockReachGuard.rootComponent,
                    forcedLockReachGuard.requestedTargetComponent,
                    processedTarget,
                    stretchedTarget,
                    String.format("%.6f", context.animController.meshTranslationOffset.y),
                )
            }
        }

        if (shouldDebugTraceLog()) {
            logger.debug(
                "LegIkNode '{}' debug: legSide={}, baseInfluence={}, runtimeInfluence={}, effectiveInfluence={}, footLockAlpha={}, footLockEnabled={}, footLockAmount={}, softIKEnabled={}, softIKRatio={}, forceFootLock={}, forcedLockWorldTarget={}, forcedLockLatchWorld={}, target={}, finalTarget={}, forceLockReachClamped={}, forceLockReachDist={}, forceLockReachMax={}, forceLockRoot={}, forceLockRequestedTarget={}, processedTarget={}, stretchedTarget={}, stretchedTargetWorld={}",
                id, legSide,
                String.format("%.3f", baseInfluence),
                String.format("%.3f", runtimeInfluence),
                String.format("%.3f", effectiveInfluence),
                String.format("%.3f", footLockingAlpha),
                footLockingEnabled,
                String.format("%.3f", footLockAmount),
                softIKEnabled,
                String.format("%.3f", softIKRatio),
                forceFootLock,
                forcedLockWorldTarget,
                forcedFootWorldLockLatch.worldPosition,
                targetPos,
                finalTarget,
                forcedLockReachGuard.clamped,
                String.format("%.4f", forcedLockReachGuard.requestedDistance),
                String.format("%.4f", forcedLockReachGuard.maxDistance),
                forcedLockReachGuard.rootComponent,
                forcedLockReachGuard.requestedTargetComponent,
                processedTarget,
                stretchedTarget,
                visibleComponentToWorld(context, stretchedTarget)
            )
        }

        if (bypassRearTakeoverIk) {
            // The bypass aims at the processed target in world space, which under a forced lock is
            // the reach-guarded target.
            val straightBypassTargetWorld = visibleComponentToWorld(context, stretchedTarget)
            val straightBypassMaxAnchorError = getFloatParam(
                primary = "stairRearStraightBypassMaxAnchorError",
                alias = "stair_rear_straight_bypass_max_anchor_error",
                defaultValue = 0.08f,
                context = context,
            ).toDouble()
            // The straight pose is built from the input pose, not the thigh-tilted one, since it
            // sets the thigh pitch outright.
            val straightPose = applyStairRearTakeoverStraightBoneRotations(
                pose = inputPose,
                legBoneNames = definition.bonePathNames,
                pitchDeg = stairRearLegPitchDeg,
                graphPostTiltPitchDeg = stairRearGraphPostTiltPitchDeg,
            )
            // Preview of the pose after the graph's later tilt, used only to measure where the
            // foot would land without anchoring.
            val rawStraightFinalPreviewPose = previewStairRearGraphPostTilt(
                localPose = straightPose,
                definition = definition,
                postTiltPitchOffsetDeg = stairRearGraphPostTiltPitchDeg,
            )
            val rawStraightFootWorld = if (
                DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() &&
                logger.isInfoEnabled
            ) {
                resolveFootBoneWorldPosition(context, rawStraightFinalPreviewPose, definition)
            } else {
                null
            }
            // Anchoring turns only the root bone so the straightened leg points at the target once
            // the graph's tilt is added.
            val anchoredStraightPose = anchorStairRearStraightBypassChain(
                context = context,
                localPose = straightPose,
                definition = definition,
                forcedLockWorldTarget = straightBypassTargetWorld,
                model = model.origin,
                expectedPostTiltPitchOffsetDeg = stairRearGraphPostTiltPitchDeg,
            )
            val anchoredStraightFinalPreviewPose = previewStairRearGraphPostTilt(
                localPose = anchoredStraightPose,
                definition = definition,
                postTiltPitchOffsetDeg = stairRearGraphPostTiltPitchDeg,
            )

            val straightThighRotation = rootBoneName.takeIf { it.isNotEmpty() }
                ?.let { anchoredStraightFinalPreviewPose.boneTransforms[it]?.rotation }

            // The solved foot position is measured on the tilted preview, which matches what the
            // graph will show and what the next frame's lock latch reads.
            lastSolvedFootWorldPos = resolveFootBoneWorldPosition(context, anchoredStraightFinalPreviewPose, definition)
            val anchoredChainWorld = if (
                DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() &&
                logger.isInfoEnabled
            ) {
                resolveChainBoneWorldPositions(context, anchoredStraightFinalPreviewPose, definition)
            } else {
                null
            }
            val anchoredLocalPositions = if (
                DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() &&
                logger.isInfoEnabled
            ) {
                definition.bonePathNames.associateWith { boneName ->
                    anchoredStraightPose.boneTransforms[boneName]?.position
                }
            } else {
                null
            }
            // Largest distance of any chain pivot from the root-to-target line; NaN when the chain
            // world positions were not computed.
            val chainLineError = anchoredChainWorld?.let { chainWorld ->
                maxDistanceFromLine(chainWorld, chainWorld.firstOrNull(), straightBypassTargetWorld)
            } ?: Double.NaN
            // NaN when the foot position is unknown; the fallback rule then decides on the reach
            // clamp alone.
            val anchorError = lastSolvedFootWorldPos?.let { footWorld ->
                straightBypassTargetWorld.subtract(footWorld).length()
            } ?: Double.NaN
            // Falling back keeps the bypass pose unused and runs the normal IK solve below with
            // the same processed target.
            val fallbackToIk = shouldFallbackStairRearStraightBypassToIk(
                anchorError = anchorError,
                reachClamped = forcedLockReachGuard.clamped,
                maxAnchorError = straightBypassMaxAnchorError,
            )
            if (DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
                val frame = context.animController.ikSamplingDebugFrameIndex
                val tick = resolveCurrentGameTick(context) ?: Long.MIN_VALUE
                logger.info(
                    "[StairRearLegStraightBypass] node={} leg={} tick={} frame={} rearLockSide={} thighRotation={} postTiltPitchDeg={} chain={} targetWorld={} markerWorld={} rawFootWorld={} anchoredFootWorld={} anchorError={} maxAnchorError={} reachClamped={} fallbackToIk={} alignMode={} chainWorld={} chainLineError={} localPositions={}",
                    id,
                    legSide,
                    tick,
                    frame,
                    (stairRearLockSideNormalized ?: "null"),
                    straightThighRotation,
                    "%.4f".format(stairRearGraphPostTiltPitchDeg),
                    definition.bonePathNames,
                    straightBypassTargetWorld,
                    forcedLockWorldTarget,
                    rawStraightFootWorld,
                    lastSolvedFootWorldPos,
                    String.format("%.6f", anchorError),
                    String.format("%.6f", straightBypassMaxAnchorError),
                    forcedLockReachGuard.clamped,
                    fallbackToIk,
                    "root_only_connected",
                    anchoredChainWorld,
                    String.format("%.6f", chainLineError),
                    anchoredLocalPositions,
                )
            }

            // The anchored pose is returned without the tilt preview, because the graph adds that
            // tilt later itself.
            if (!fallbackToIk) {
                lastSolveMode = "STAIR_REAR_STRAIGHT_BYPASS"
                lastSolveError = 0f
                return NodeOutput.fromPoseWithRootMotionSource(anchoredStraightPose, inputRootMotion, input)
            } else if (DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
                val frame = context.animController.ikSamplingDebugFrameIndex
                val tick = resolveCurrentGameTick(context) ?: Long.MIN_VALUE
                logger.info(
                    "[StairRearLegStraightBypassFallback] node={} leg={} tick={} frame={} reason={} targetWorld={} markerWorld={} anchoredFootWorld={} anchorError={} maxAnchorError={} reachClamped={} requestedDist={} maxDist={} meshOffsetY={}",
                    id,
                    legSide,
                    tick,
                    frame,
                    if (forcedLockReachGuard.clamped) "reach_guard" else "anchor_error",
                    straightBypassTargetWorld,
                    forcedLockWorldTarget,
                    lastSolvedFootWorldPos,
                    String.format("%.6f", anchorError),
                    String.format("%.6f", straightBypassMaxAnchorError),
                    forcedLockReachGuard.clamped,
                    "%.4f".format(forcedLockReachGuard.requestedDistance),
                    "%.4f".format(forcedLockReachGuard.maxDistance),
                    String.format("%.6f", context.animController.meshTranslationOffset.y),
                )
            }
        }

        // The solve starts from the thigh-tilted pose when the rear lock applies, and from the
        // input pose otherwise.
        val solveNodeOutput = evaluateWithFabrikUsingSolver(
            context,
            poseForRearLock,
            chain,
            definition,
            stretchedTarget,
            model,
            inputRootMotion,
            input,
            effectiveInfluence,
            forceFootLock,
        )

        // With a forced world lock, pin the solved end effector to the lock target.
        val anchoredOutput = solveNodeOutput.pose
            ?.takeIf { forceFootLock && forcedLockWorldTarget != null }
            ?.let { outputPose ->
                anchorSolvedEndEffectorToForcedLock(
                    context,
                    outputPose,
                    definition,
                    visibleComponentToWorld(context, stretchedTarget),
                )
            }
            ?.let { NodeOutput.fromPoseWithRootMotionSource(it, solveNodeOutput.rootMotion, solveNodeOutput) }
            ?: solveNodeOutput

        // With a forced world lock the solved foot is first pinned to the target by moving the
        // chain root; the foot position recorded here comes from that final pose and feeds next
        // frame's lock latch.
        anchoredOutput.pose?.let { resultPose ->
            this.lastSolvedFootWorldPos = resolveFootBoneWorldPosition(context, resultPose, definition)
            if (forceFootLock && forcedLockWorldTarget != null && DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() &&
                logger.isInfoEnabled
            ) {
                // The root compensation trace is logged only while mesh recovery is visible or
                // active or a mesh offset is in effect.
                val meshRecoveryVisible = context.getGraphParameter("spark.mesh_recovery.visible") as? Boolean ?: false
                val meshRecoveryActive = context.animController.meshCompensationActive
                val meshOffsetY = context.animController.meshTranslationOffset.y
                if (meshRecoveryVisible || meshRecoveryActive || Math.abs(meshOffsetY) > 0.0001) {
                    val actualPos = lastSolvedFootWorldPos
                    val targetPos = forcedLockWorldTarget
                    val error = if (actualPos != null) targetPos.subtract(actualPos).length() else Double.NaN
                    val errorY = if (actualPos != null) Math.abs(targetPos.y - actualPos.y) else Double.NaN
                    val errorHorizontal = if (actualPos != null) {
                        val dx = targetPos.x - actualPos.x
                        val dz = targetPos.z - actualPos.z
                        sqrt(dx * dx + dz * dz)
                    } else {
                        Double.NaN
                    }
                    val rearLockSide = stairRearLockSideNormalized
                    val rearLockMatches = stairRearLockMatchesLeg
                    val tick = resolveCurrentGameTick(context) ?: Long.MIN_VALUE
                    val frame = context.animController.ikSamplingDebugFrameIndex
                    logger.info(
                        "[StairFrontLockRootComp] node={} leg={} tick={} frame={} forceLock={} frontLockActive={} frontLockSide={} frontLockMatches={} rearLockActive={} rearLockSide={} rearLockMatches={} meshActive={} meshVisible={} meshOffsetY={} meshTargetOffsetY={} reachClamped={} requestedDist={} maxDist={} reachSlack={} targetWorld={} actualWorld={} guardedWorld={} errorTotal={} errorY={} errorHorizontal={}",
                        id,
                        legSide,
                        tick,
                        frame,
                        forceFootLock,
                        stairFrontLockActive,
                        stairFrontLockSideNormalized ?: "null",
                        stairFrontLockMatchesLeg,
                        stairRearLockActive,
                        rearLockSide ?: "null",
                        rearLockMatches,
                        meshRecoveryActive,
                        meshRecoveryVisible,
                        String.format("%.6f", meshOffsetY),
                        String.format("%.6f", context.animController.meshCompensationTargetOffsetY),
                        forcedLockReachGuard.clamped,
                        "%.4f".format(forcedLockReachGuard.requestedDistance),
                        "%.4f".format(forcedLockReachGuard.maxDistance),
                        "%.4f".format(forcedLockReachGuard.reachSlack),
                        targetPos,
                        actualPos,
                        visibleComponentToWorld(context, finalTargetForSolve),
                        "%.4f".format(error),
                        "%.4f".format(errorY),
                        "%.4f".format(errorHorizontal),
                    )
                }
            }
        }
        return anchoredOutput
    }

    /**
     * CURVE follows the lock alpha directly and re-captures the foot only on a full lock; AUTO
     * ramps the amount over the blend-in and blend-out times.
     */
    enum class FootLockMode {
        CURVE,
        AUTO,
    }

    /**
     * Where AUTO mode reads the lock phase: the animation's lock notify for the foot bone, or the
     * IK environment's grounded flag.
     */
    enum class FootLockPhaseSource {
        ANIM_NOTIFY,
        IK_ENV_GROUNDED,
    }

    private fun processFootLockAutoRelease(
        context: GraphContext,
        alpha: Float,
        autoLockReleaseOnTurn: Boolean,
        turnReleaseSpeedDegPerSec: Float,
        releaseSpeed: Float,
        autoLockUnlockWhenMoving: Boolean,
        autoLockUnlockWhenAirborne: Boolean,
        autoLockMovingReleaseSpeed: Float,
        autoLockAirborneReleaseSpeed: Float,
        autoLockMovingSpeedThreshold: Float
    ): Float {
        // Missing velocity counts as standing still and a missing ground flag as grounded, so
        // neither releases the lock.
        val velocity = context.entityVelocity ?: Vec3.ZERO
        val speed = sqrt(velocity.x * velocity.x + velocity.z * velocity.z).toFloat()
        val onGround = context.entityOnGround ?: true
        // Release rates are applied with a fixed 1/60 s step rather than the frame time.
        val dt = 1/60f

        // Primary condition: Moving or Airborne overrides everything
        if (autoLockUnlockWhenMoving && speed > autoLockMovingSpeedThreshold) {
            // Moving wins over everything. Example: a lock amount of 1 and a release speed of 5
            // give 1 - 5/60 ≈ 0.917, and the result is the smaller of that and the requested
            // alpha.
            val target = (footLockAmount - autoLockMovingReleaseSpeed * dt).coerceAtLeast(0f)
            return minOf(alpha, target)
        }

        if (autoLockUnlockWhenAirborne && !onGround) {
            // Airborne release uses the same step with its own, by default slower, speed.
            val target = (footLockAmount - autoLockAirborneReleaseSpeed * dt).coerceAtLeast(0f)
            return minOf(alpha, target)
        }

        // Secondary condition: Turning
        if (autoLockReleaseOnTurn) {
            // Yaw is sampled only when turn release is on, so lastBodyYawDeg stays stale while it
            // is off.
            val bodyYaw = context.bodyYawDeg
            val yawDiff = wrapDegrees(bodyYaw - lastBodyYawDeg)
            // Per-call yaw change scaled to degrees per second at 60 calls a second; a 2 degree
            // change gives 120.
            val yawRate = abs(yawDiff) * 60
            lastBodyYawDeg = bodyYaw

            // Only release on turn if not moving
            if (speed < autoLockMovingSpeedThreshold && yawRate > turnReleaseSpeedDegPerSec) {
                // Turning releases only when slower than the moving threshold, as moving already
                // took the first branch.
                val target = (footLockAmount - releaseSpeed * dt).coerceAtLeast(0f)
                return minOf(alpha, target)
            }
        }

        return alpha
    }

    /**
     * Brings an angle into -180..180; 350 becomes -10 and -190 becomes 170.
     */
    private fun wrapDegrees(deg: Float): Float {
        var result = deg
        while (result > 180f) result -= 360f
        while (result < -180f) result += 360f
        return result
    }

    private fun publishForcedFootWorldLockDebug(enabled: Boolean, forcedWorldTarget: Vec3?) {
        val side = legSide.name.lowercase()
        // A non-finite target counts as no target, so a lock with a broken position is published
        // as inactive.
        val safeTarget = forcedWorldTarget
            ?.takeIf { it.x.isFinite() && it.y.isFinite() && it.z.isFinite() }
        val effective = enabled && safeTarget != null

        // Parameters live under spark.leg_ik.<side>; the world target key is removed rather than
        // left stale when the lock is off.
        val baseKey = "spark.leg_ik.$side"
        try {
            graphInstance.setParameter("$baseKey.force_lock_active", effective)
            if (effective) {
                graphInstance.setParameter("$baseKey.force_lock_world_target", safeTarget!!)
            } else {
                graphInstance.parameterStorage.remove("$baseKey.force_lock_world_target")
            }
        } catch (e: UninitializedPropertyAccessException) {
            // Graph instance not initialized yet; skip publishing.
        }
    }

    private fun applyFootLocking(
        context: GraphContext,
        targetPos: Vec3,
        useFootLocking: Boolean,
        footLockingAmount: Float,
        ikAmount: Float,
        footLockingAngleLimitDeg: Float,
        footLockingBreakDistance: Float,
        footLockingFallSpeed: Float,
        footLockMode: FootLockMode,
        attackBlendInSec: Float,
        attackBlendOutSec: Float,
        forceFootWorldLockEnabled: Boolean,
        forcedFootWorldLockTarget: Vec3?,
        currentFootWorldPos: Vec3?,
        applyForcedWorldPositionConstraintComponent: ((Vec3) -> Vec3?)? = null
    ): Vec3 {
        // A base change counts only after a previous frame recorded an id.
        val baseId = context.movementBaseId
        val movementBaseChanged =
            lastMovementBaseId != Long.MIN_VALUE && lastMovementBaseId != baseId
        if (context.isTeleporting) {
            // Teleporting frames restart a 0.2 s window in which the world anchor is rebuilt from
            // the component position.
            teleportGraceTime = 0.20f
        } else if (teleportGraceTime > 0f) {
            teleportGraceTime = (teleportGraceTime - context.deltaTime).coerceAtLeast(0f)
        }
        val teleportGraceActive = teleportGraceTime > 0f

        val requestedAmount = footLockingAmount.coerceIn(0f, 1f)
        // AUTO keeps the current amount as the request while it ramps out, so the lock is not
        // dropped here while it is still blending down.
        val footLockRequestAmount = when (footLockMode) {
            FootLockMode.CURVE -> requestedAmount
            FootLockMode.AUTO -> maxOf(requestedAmount, footLockAmount)
        }

        // The gate multiplies IK influence by the lock request; for example 0.5 × 0.001 = 0.0005
        // is at or below 0.001 and releases the lock, clearing the anchors and the forced latch.
        if (!useFootLocking || !(ikAmount * footLockRequestAmount > 0.001f)) {
            if (footLockAmount > 0f) {
                footLockAmount = 0f
                lockedFootWorldPos = null
                lockedFootComponentPos = null
            }
            forcedFootWorldLockLatch.reset()
            lastFinalTargetComponent = targetPos
            lastMovementBaseId = baseId
            return targetPos
        }

        // The last solved foot is preferred, so a forced lock engages where the foot was last
        // drawn rather than where the animation puts it.
        val sourceFootWorldPos = lastSolvedFootWorldPos ?: currentFootWorldPos
        val forcedWorldTargetComponent = forcedFootWorldLockLatch.resolve(
            forceFootWorldLockEnabled,
            forcedFootWorldLockTarget,
            sourceFootWorldPos,
            { rawWorldTarget ->
                applyForcedFootWorldLockTarget(context, rawWorldTarget)
            },
            applyForcedWorldPositionConstraintComponent
        )

        // A forced target found by the latch overrides everything else: the lock is set to full
        // and both anchors point at it.
        if (forcedWorldTargetComponent != null) {
            footLockAmount = 1f
            lockedFootComponentPos = forcedWorldTargetComponent
            lockedFootWorldPos = forcedFootWorldLockLatch.worldPosition
            lastFinalTargetComponent = forcedWorldTargetComponent
            lastMovementBaseId = baseId
            return forcedWorldTargetComponent
        }

        // A forced lock whose latch gave no target follows the live target without any dynamic
        // lock this frame.
        if (forceFootWorldLockEnabled) {
            lastFinalTargetComponent = targetPos
            lastMovementBaseId = baseId
            return targetPos
        }

        // Movement base changed while locked: re-anchor the lock to the current target.
        if (movementBaseChanged && footLockAmount > 0f) {
            // Re-anchoring to the live target keeps a foot from sliding with the old base.
            lockedFootComponentPos = targetPos
            lockedFootWorldPos = componentToWorld(context, targetPos)
        }

        // During the teleport grace period, rebuild the world anchor from the locked component position.
        if (teleportGraceActive && footLockAmount > 0f) {
            // The component position is trusted over the stale world anchor while the teleport
            // window is open.
            val comp = lockedFootComponentPos
            if (comp != null) {
                lockedFootWorldPos = componentToWorld(context, comp)
            }
        }

        when (footLockMode) {
            FootLockMode.CURVE -> {
                // CURVE mode: an alpha of 0.999 or more locks fully and captures the live target
                // only on a rise, so a held lock keeps its anchor. A lower alpha can only pull the
                // amount down; a partial rise, for example from 0 to 0.5, leaves it where it was.
                val targetLockAmount = requestedAmount
                if (targetLockAmount >= 0.999f) {
                    if (targetLockAmount > footLockAmount) {
                        lockedFootComponentPos = targetPos
                        lockedFootWorldPos = componentToWorld(context, targetPos)
                    }
                    footLockAmount = 1f
                } else if (!(targetLockAmount > footLockAmount)) {
                    footLockAmount = targetLockAmount
                }
            }

            FootLockMode.AUTO -> {
                // AUTO mode ramps toward the request. Example: with dt 0.05 and a blend-in of 0.08
                // s the step is 0.625, so 0 goes to 0.625; blending out over 0.12 s takes 1 to
                // about 0.583. A duration at or below 1e-6 jumps straight to the request.
                val from = footLockAmount
                val to = requestedAmount
                val dt = context.deltaTime.coerceAtLeast(0f)
                val dur = if (to > from) attackBlendInSec else attackBlendOutSec
                val rate = if (dur <= 1e-6f) Float.MAX_VALUE else dt / dur
                val next = moveTowards(from, to, rate).coerceIn(0f, 1f)
                // The anchor is captured on the frame the amount leaves zero, at the live target
                // of that frame.
                if (from <= 0f && next > 0f) {
                    lockedFootComponentPos = targetPos
                    lockedFootWorldPos = componentToWorld(context, targetPos)
                }
                footLockAmount = next
            }
        }

        val world = lockedFootWorldPos
        // A restored world anchor without a component copy gets one here.
        if (lockedFootComponentPos == null && world != null) {
            lockedFootComponentPos = worldToComponent(context, world)
        }
        // The lock is read back from the world anchor through the current capsule transform;
        // without an anchor the live target stands in.
        val lockedComponent = (world?.let { worldToComponent(context, it) } ?: targetPos)

        var lockedComponentForAngle = lockedComponent
        // Break rule for dynamic locks: once the live target is farther than the break distance
        // from the lock, the amount drains by the fall speed per 1/60 s. The default 10 per second
        // takes about 0.167 a frame, so a full lock lets go in six frames.
        if (!forceFootWorldLockEnabled && footLockingBreakDistance > 0f && footLockingFallSpeed > 0f && footLockAmount > 0f) {
            val dist = targetPos.subtract(lockedComponent).length()
            if (dist > footLockingBreakDistance) {
                val dt = 1 / 60f
                val fallDelta = footLockingFallSpeed * dt
                footLockAmount = (footLockAmount - fallDelta).coerceAtLeast(0f)
                // Draining to zero releases the lock at once and returns the live target.
                if (footLockAmount <= 0f) {
                    lockedFootWorldPos = null
                    lockedFootComponentPos = null
                    lastFinalTargetComponent = targetPos
                    lastMovementBaseId = baseId
                    return targetPos
                }
                lockedComponentForAngle = lockedFootWorldPos?.let { worldToComponent(context, it) } ?: targetPos
            }
        }

        // Forced locks are not angle-limited, since they must land exactly on their target.
        val angleLimitedLockedPos = if (forceFootWorldLockEnabled) {
            lockedComponentForAngle
        } else {
            applyFootLockAngleLimit(lockedComponentForAngle, footLockingAngleLimitDeg)
        }

        val blend = footLockAmount.coerceIn(0f, 1f)
        // Example: an amount of 0.25 returns a quarter of the lock position plus three quarters of
        // the live target.
        val out = if (blend >= 1f) {
            angleLimitedLockedPos
        } else {
            Vec3(
                angleLimitedLockedPos.x * blend + targetPos.x * (1f - blend),
                angleLimitedLockedPos.y * blend + targetPos.y * (1f - blend),
                angleLimitedLockedPos.z * blend + targetPos.z * (1f - blend)
            )
        }
        lastFinalTargetComponent = out
        lastMovementBaseId = baseId
        // An amount that has reached zero clears both anchors, so the next lock starts from a
        // fresh capture.
        if (footLockAmount <= 0f) {
            lockedFootWorldPos = null
            lockedFootComponentPos = null
        }
        return out
    }

    private fun componentToWorld(context: GraphContext, componentPos: Vec3): Vec3 {
        // Lock anchors go through the capsule's world matrix, while forced targets and measured
        // foot positions use the visible component transform.
        return transformComponentPositionToWorld(
            componentPos,
            context.animatable.getCapsuleWorldPositionMatrix()
        )
    }

    private fun worldToComponent(context: GraphContext, worldPos: Vec3): Vec3 {
        // Inverse of componentToWorld, through the same capsule matrix.
        return transformWorldPositionToComponent(
            worldPos,
            context.animatable.getCapsuleWorldPositionMatrix()
        )
    }

    /** A forced world lock target in component space. */
    private fun applyForcedFootWorldLockTarget(context: GraphContext, worldTarget: Vec3): Vec3 =
        visibleWorldToComponent(context, worldTarget)

    /** [componentPos] taken to world space by the component-to-world [matrix]. */
    private fun transformComponentPositionToWorld(componentPos: Vec3, matrix: Matrix4f): Vec3 {
        // The component-to-world matrix is applied as a point transform, so its translation is
        // included.
        val result = Matrix4f(matrix).transformPosition(Vector3f(componentPos.x.toFloat(), componentPos.y.toFloat(), componentPos.z.toFloat()))
        return Vec3(result.x.toDouble(), result.y.toDouble(), result.z.toDouble())
    }

    /** [worldPos] taken to component space by the inverse of the component-to-world [matrix]. */
    private fun transformWorldPositionToComponent(worldPos: Vec3, matrix: Matrix4f): Vec3 {
        // JOML's invert changes the matrix in place, so it works on a copy and the caller's matrix
        // stays as it was.
        val result = Matrix4f(matrix).invert().transformPosition(Vector3f(worldPos.x.toFloat(), worldPos.y.toFloat(), worldPos.z.toFloat()))
        return Vec3(result.x.toDouble(), result.y.toDouble(), result.z.toDouble())
    }

    private fun visibleComponentToWorld(context: GraphContext, componentPos: Vec3): Vec3 {
        // When the context supplies a component origin, the position is rotated by the component
        // rotation, if any, and then offset by that origin; otherwise the animatable's world
        // position matrix is used.
        val origin = context.componentTranslation
        if (origin != null) {
            val rotated = Vector3f(componentPos.x.toFloat(), componentPos.y.toFloat(), componentPos.z.toFloat())
            context.componentRotation?.transform(rotated)
            return Vec3(
                origin.x + rotated.x,
                origin.y + rotated.y,
                origin.z + rotated.z
            )
        }
        return transformComponentPositionToWorld(
            componentPos,
            context.animatable.getWorldPositionMatrix()
        )
    }

    private fun visibleWorldToComponent(context: GraphContext, worldPos: Vec3): Vec3 {
        // Inverse of visibleComponentToWorld: subtract the origin, then undo the rotation. The
        // quaternion is copied before inverting so the context's rotation is left untouched.
        val origin = context.componentTranslation
        if (origin != null) {
            val relative = Vector3f(
                (worldPos.x - origin.x).toFloat(),
                (worldPos.y - origin.y).toFloat(),
                (worldPos.z - origin.z).toFloat()
            )
            context.componentRotation?.let {
                Quaternionf(it).invert().transform(relative)
            }
            return Vec3(relative.x.toDouble(), relative.y.toDouble(), relative.z.toDouble())
        }
        return transformWorldPositionToComponent(
            worldPos,
            context.animatable.getWorldPositionMatrix()
        )
    }

    private fun anchorStairRearStraightBypassChain(
        context: GraphContext,
        localPose: PoseData,
        definition: IkChainDefinition,
        forcedLockWorldTarget: Vec3?,
        model: ModelOrigin,
        expectedPostTiltPitchOffsetDeg: Double
    ): PoseData {
        // Missing or non-finite targets leave the pose unchanged, as does a chain of fewer than
        // two bones.
        val target = forcedLockWorldTarget ?: return localPose
        if (!target.x.isFinite() || !target.y.isFinite() || !target.z.isFinite()) return localPose

        val boneNames = definition.bonePathNames
        if (boneNames.size < 2) return localPose

        val targetInComponentRaw = visibleWorldToComponent(context, target)
        if (
            !targetInComponentRaw.x.isFinite() ||
            !targetInComponentRaw.y.isFinite() ||
            !targetInComponentRaw.z.isFinite()
        ) {
            return localPose
        }

        // Pivots are measured on the pose with the graph's later tilt already added, since that is
        // where the foot will finally appear.
        val anchoredPose = previewStairRearGraphPostTilt(
            localPose = localPose,
            definition = definition,
            postTiltPitchOffsetDeg = expectedPostTiltPitchOffsetDeg
        )

        val (chainAfter, _) = IkSpaceSolver.computeChainGlobalTransforms(
            pose = anchoredPose,
            boneNames = boneNames,
            model = model
        )
        // Every chain bone must resolve; otherwise the input pose is returned.
        if (chainAfter.any { it == null }) return localPose

        val pivotsAfter = chainAfter.map { it!!.pivotPosition }
        val rootPivot = pivotsAfter.first()
        val rootToTarget = targetInComponentRaw.subtract(rootPivot)
        val rootToTargetDistance = rootToTarget.length()
        // A target on top of the root has no direction to aim at.
        if (!rootToTargetDistance.isFinite() || rootToTargetDistance <= 1.0e-6) return localPose

        val finalPivot = pivotsAfter.last()
        val distanceToClamp = finalPivot.subtract(targetInComponentRaw).lengthSqr()
        // A foot already within 1e-5 of the target (squared 1e-10) needs no change.
        if (distanceToClamp <= 1.0e-10) return localPose

        // Use the end pivot to compute the rotation direction.
        val legEndPivot = pivotsAfter.last()
        // The root pivot stays where it is; only the direction from it to the leg end is turned
        // onto the direction to the target.
        val rootRestLocationWithoutEquip = rootPivot
        val legRestVectorWithoutEquip = legEndPivot.subtract(rootRestLocationWithoutEquip)

        val rootBoneName = boneNames.first()
        val rootBone = model.getBone(rootBoneName) ?: return localPose
        val currentRootLocalBeforePatch =
            anchoredPose.getBoneTransform(rootBoneName) ?: AnimationPlaybackKeyData()
        val originalRootWorld = IkSpaceSolver.computeGlobalTransform(
            pose = anchoredPose,
            boneName = rootBoneName,
            model = model,
            LinkedHashMap()
        )?.worldMatrix ?: return localPose
        // A root bone without a parent, or whose parent cannot be resolved, is solved against the
        // identity matrix.
        val rootParentWorld = rootBone.parentName
            ?.let { parentBone ->
                IkSpaceSolver.computeGlobalTransform(
                    pose = anchoredPose,
                    boneName = parentBone,
                    model = model,
                    LinkedHashMap()
                )?.worldMatrix
            }
            ?: Matrix4f()
        // The outward axis sign keeps the leg's side axis from twisting across the body while it
        // swings.
        val rootOnlyTargetWorldMatrix = buildStairRearRootOnlyTargetMatrix(
            targetPivotPos = rootRestLocationWithoutEquip,
            currentEndDirection = legRestVectorWithoutEquip,
            targetDirection = rootToTarget,
            originalWorld = originalRootWorld,
            bone = rootBone,
            outwardAxisSign = resolveStairRearOutwardAxisSign(definition, model)
        )
        // Converts the desired world matrix back into the root bone's local transform under its
        // parent.
        val rootOnlySolved = IkSpaceSolver.solveLocalTransform(
            parentWorld = rootParentWorld,
            targetWorld = rootOnlyTargetWorldMatrix,
            bone = rootBone
        )
        // Results with non-finite values or a local position longer than 100 are rejected and the
        // input pose is kept.
        if (!isSafeSolvedLocalTransform(rootOnlySolved)) return localPose

        val patchedBoneTransforms = localPose.boneTransforms.toMutableMap()
        // Only the rotation is taken from the solve; the root keeps its local position from the
        // tilted pose.
        val patchedRootLocal = rootOnlySolved.copy(position = currentRootLocalBeforePatch.position)
        
        val safeExpectedPitchDeg = if (expectedPostTiltPitchOffsetDeg.isFinite()) {
             expectedPostTiltPitchOffsetDeg
         } else {
             0.0
         }
         val expectedPostTiltPitchRad = Math.toRadians(safeExpectedPitchDeg)

        // The graph's tilt is subtracted from the pitch here because the graph adds it back later;
        // the preview above already included it, so the two cancel.
        val finalizedRootLocal = if (abs(expectedPostTiltPitchRad) > 1.0e-7) {
            val rot = patchedRootLocal.rotation
            patchedRootLocal.copy(rotation = rot.add(-expectedPostTiltPitchRad, 0.0, 0.0))
        } else {
            patchedRootLocal
        }
        
        patchedBoneTransforms[rootBoneName] = finalizedRootLocal
        return localPose.copy(boneTransforms = patchedBoneTransforms)
    }

    private fun buildStairRearRootOnlyTargetMatrix(
        targetPivotPos: Vec3,
        currentEndDirection: Vec3,
        targetDirection: Vec3,
        originalWorld: Matrix4f,
        bone: ModelOriginBone,
        outwardAxisSign: Float
    ): Matrix4f {
        // Directions that normalize to zero fall back to a matrix that only moves the pivot and
        // keeps the current orientation.
        val currentDirection = currentEndDirection.normalize()
        val targetDirectionNorm = targetDirection.normalize()
        if (currentDirection.lengthSqr() <= 1.0e-12 || targetDirectionNorm.lengthSqr() <= 1.0e-12) {
            return IkSpaceSolver.buildTargetMatrixFromPosition(
                targetPivotPos = targetPivotPos,
                originalWorld = originalWorld,
                bone = bone
            )
        }

        val previousDir = toVector3f(targetDirectionNorm)
        val currentDir = toVector3f(currentDirection)
        if (previousDir.lengthSquared() <= 1.0e-12f || currentDir.lengthSquared() <= 1.0e-12f) {
            return IkSpaceSolver.buildTargetMatrixFromPosition(
                targetPivotPos = targetPivotPos,
                originalWorld = originalWorld,
                bone = bone
            )
        }
        previousDir.normalize()
        currentDir.normalize()

        val originalRotation = Quaternionf()
        originalWorld.getNormalizedRotation(originalRotation)

        // Swing the current end direction onto the target direction, then twist around
        // the target axis so the outward axis stays aligned.
        val rotation = Quaternionf()
            .rotationTo(currentDir, previousDir)
            .apply { mul(originalRotation, this) } // result = swing * R0
        // Swing-only matrix, returned when the twist cannot be worked out.
        val base = buildStairRearTargetMatrixFromRotation(
            targetPivotPos = targetPivotPos,
            rotation = rotation,
            bone = bone
        )

        // The bone's local X axis, signed toward the leg's outward side, is the axis the twist
        // keeps aligned.
        val outwardLocal = Vector3f(outwardAxisSign, 0.0f, 0.0f)
        val currentOutward = Vector3f(outwardLocal)
            .also { rotation.transform(it) }

        val previousAxis = Vector3f(previousDir)
        // Both the turned outward axis and its wanted direction are projected onto the plane
        // across the target direction, so the twist is a pure rotation about that direction.
        val currentProjected = projectOntoPlane(currentOutward, previousAxis) ?: return base
        // When the local outward axis lies along the target direction, local +Z stands in as the
        // twist reference.
        val twistTarget = projectOntoPlane(outwardLocal, previousAxis)
            ?: projectOntoPlane(Vector3f(0.0f, 0.0f, 1.0f), previousAxis)
            ?: return base

        val twistDelta = Quaternionf().rotationTo(currentProjected, twistTarget)
        val twistedRotation = Quaternionf(twistDelta)
            .mul(rotation) // result = twist * swing * R0
        return buildStairRearTargetMatrixFromRotation(
            targetPivotPos = targetPivotPos,
            rotation = twistedRotation,
            bone = bone
        )
    }

    private fun buildStairRearTargetMatrixFromRotation(
        targetPivotPos: Vec3,
        rotation: Quaternionf,
        bone: ModelOriginBone
    ): Matrix4f {
        // The translation keeps the bone's pivot at targetPivotPos after rotation. For example
        // with no rotation, a pivot at (0, 12, 0) and a target of (1, 10, 0) give a translation of
        // (1, -2, 0), which maps the pivot to (1, 10, 0).
        val translate = toVector3f(targetPivotPos)
        val rotatedPivot = toVector3f(bone.pivot)
        rotation.transform(rotatedPivot)
        val translation = translate.sub(rotatedPivot)
        return Matrix4f()
            .translate(translation)
            .rotate(rotation)
    }

    private fun resolveStairRearOutwardAxisSign(
        definition: IkChainDefinition,
        model: ModelOrigin
    ): Float {
        // The sign comes from the root bone's rest pivot X when it is finite and off the axis;
        // otherwise the left leg gets +1 and the right -1.
        val rootPivotX = definition.rootBone
            ?.let { model.getBone(it)?.pivot?.x }
            ?.takeIf { it.isFinite() && abs(it) > 1.0e-6 }
        if (rootPivotX != null) {
            return if (rootPivotX >= 0.0) 1.0f else -1.0f
        }
        return if (legSide == PredictIkLegSide.LEFT) 1.0f else -1.0f
    }

    /**
     * Removes the part of the vector along the normal and normalizes the rest; for example (1, 1,
     * 0) on the plane with normal (0, 1, 0) gives (1, 0, 0). A zero normal or a vector parallel to
     * it gives null.
     */
    private fun projectOntoPlane(vector: Vector3f, normal: Vector3f): Vector3f? {
        if (normal.lengthSquared() <= 1.0e-12f) return null
        val n = Vector3f(normal).normalize()
        val projected = Vector3f(vector)
        projected.sub(Vector3f(n).mul(projected.dot(n)))
        if (projected.lengthSquared() <= 1.0e-10f) return null
        return projected.normalize()
    }

    private fun toVector3f(value: Vec3): Vector3f {
        return Vector3f(value.x.toFloat(), value.y.toFloat(), value.z.toFloat())
    }

    /**
     * World pivots of every chain bone in chain order, or null when the model or any bone is
     * missing.
     */
    private fun resolveChainBoneWorldPositions(
        context: GraphContext,
        pose: PoseData,
        definition: IkChainDefinition
    ): List<Vec3>? {
        val model = context.modelController.model ?: return null
        val origin = model.origin ?: return null
        val (chainTransforms, _) = IkSpaceSolver.computeChainGlobalTransforms(
            pose = pose,
            boneNames = definition.bonePathNames,
            model = origin
        )
        if (chainTransforms.any { it == null }) return null
        return chainTransforms.map { transform ->
            visibleComponentToWorld(context, transform!!.pivotPosition)
        }
    }

    /**
     * Distance of each point from the line, as the length of the cross product divided by the line
     * length, and the largest of them. For example the line from (0,0,0) to (0,2,0) and the point
     * (1,1,0) give 2 / 2 = 1. A degenerate line or an empty list gives NaN.
     */
    private fun maxDistanceFromLine(points: List<Vec3>, lineStart: Vec3?, lineEnd: Vec3?): Double {
        val start = lineStart ?: return Double.NaN
        val end = lineEnd ?: return Double.NaN
        val lineX = end.x - start.x
        val lineY = end.y - start.y
        val lineZ = end.z - start.z
        val lineLength = sqrt(lineX * lineX + lineY * lineY + lineZ * lineZ)
        if (!lineLength.isFinite() || lineLength <= 1.0e-9) return Double.NaN

        val maxDistance = points.maxOfOrNull { point ->
            val offsetX = point.x - start.x
            val offsetY = point.y - start.y
            val offsetZ = point.z - start.z
            val crossX = offsetY * lineZ - offsetZ * lineY
            val crossY = offsetZ * lineX - offsetX * lineZ
            val crossZ = offsetX * lineY - offsetY * lineX
            sqrt(crossX * crossX + crossY * crossY + crossZ * crossZ) / lineLength
        }
        return maxDistance ?: Double.NaN
    }

    /**
     * Accepts a solved local transform only when all position and rotation components are finite
     * and the position is no longer than 100.
     */
    private fun isSafeSolvedLocalTransform(transform: AnimationPlaybackKeyData): Boolean {
        val p = transform.position
        val r = transform.rotation
        if (!p.x.isFinite() || !p.y.isFinite() || !p.z.isFinite()) return false
        if (!r.x.isFinite() || !r.y.isFinite() || !r.z.isFinite()) return false
        if (p.length() > 100.0) return false
        return true
    }

    private fun previewStairRearGraphPostTilt(
        localPose: PoseData,
        definition: IkChainDefinition,
        postTiltPitchOffsetDeg: Double
    ): PoseData {
        // Adds the pitch, in radians, to the X rotation of the definition's root bone. A missing
        // root or bone, a pitch within 1e-7 of zero or a non-finite pitch leaves the pose as it
        // is.
        val rootBoneName = definition.rootBone ?: return localPose
        val safePitchDeg = if (postTiltPitchOffsetDeg.isFinite()) postTiltPitchOffsetDeg else 0.0
        if (abs(safePitchDeg) <= 1.0e-7) return localPose

        val currentRoot = localPose.getBoneTransform(rootBoneName) ?: return localPose
        val tiltedRotation = currentRoot.rotation.add(Math.toRadians(safePitchDeg), 0.0, 0.0)
        if (tiltedRotation == currentRoot.rotation) return localPose

        val patchedBoneTransforms = localPose.boneTransforms.toMutableMap()
        patchedBoneTransforms[rootBoneName] = currentRoot.copy(rotation = tiltedRotation)
        return localPose.copy(boneTransforms = patchedBoneTransforms)
    }

    private val logger = LoggerFactory.getLogger(LegIkNode::class.java)

    /**
     * Foot position of the given pose in world space, using the end effector bone when the
     * definition names one and the last chain bone otherwise; null when the model or bone cannot
     * be resolved.
     */
    private fun resolveFootBoneWorldPosition(
        context: GraphContext,
        pose: PoseData,
        definition: IkChainDefinition
    ): Vec3? {
        val model = context.modelController.model ?: return null
        val origin = model.origin ?: return null
        val footBone = definition.endEffectorBone ?: definition.bonePathNames.lastOrNull() ?: return null
        val transform = IkSpaceSolver.computeGlobalTransform(pose, footBone, origin, mutableMapOf()) ?: return null
        val footComponent = transform.pivotPosition ?: return null
        return visibleComponentToWorld(context, footComponent)
    }

    /**
     * Moves the whole chain so the foot lands on the target, by offsetting only the root bone's
     * local position.
     */
    private fun anchorSolvedEndEffectorToForcedLock(
        context: GraphContext,
        pose: PoseData,
        definition: IkChainDefinition,
        targetWorld: Vec3
    ): PoseData {
        val model = context.modelController.model ?: return pose
        val origin = model.origin ?: return pose
        val footBone = definition.endEffectorBone ?: definition.bonePathNames.lastOrNull() ?: return pose
        val transform = IkSpaceSolver.computeGlobalTransform(pose, footBone, origin, mutableMapOf()) ?: return pose
        val footComponent = transform.pivotPosition ?: return pose
        val currentWorld = visibleComponentToWorld(context, footComponent)
        // Non-finite or negligible offsets, below 1e-6 in length, leave the pose unchanged.
        val deltaWorld = targetWorld.subtract(currentWorld)
        if (!deltaWorld.x.isFinite() || !deltaWorld.y.isFinite() || !deltaWorld.z.isFinite()) return pose
        if (deltaWorld.lengthSqr() <= 1e-12) return pose

        val rootBone = definition.bonePathNames.firstOrNull() ?: return pose
        val rootTransform = pose.getBoneTransform(rootBone) ?: return pose
        val currentWorldBeforePoseEdit = currentWorld
        // Goes through world space and back so the offset is measured in component space with the
        // same visible transform the target came from.
        val targetWorldBeforePoseEdit = currentWorldBeforePoseEdit.add(deltaWorld)
        val currentComponentBeforePoseEdit = footComponent
        val targetComponentAfterPoseEdit = visibleWorldToComponent(context, targetWorldBeforePoseEdit)
        val deltaComponent = targetComponentAfterPoseEdit.subtract(currentComponentBeforePoseEdit)
        val rootParentWorld = origin.getBone(rootBone)?.parentName?.let { parentName ->
            IkSpaceSolver.computeGlobalTransform(pose, parentName, origin, mutableMapOf())?.worldMatrix
        }
        // The component offset is turned into the parent's space with transformDirection, which
        // ignores translation; a root without a resolvable parent takes the component offset as it
        // is.
        val deltaParent = rootParentWorld?.let { parentWorld ->
            val d = Matrix4f(parentWorld).invert().transformDirection(
                Vector3f(deltaComponent.x.toFloat(), deltaComponent.y.toFloat(), deltaComponent.z.toFloat())
            )
            Vec3(d.x.toDouble(), d.y.toDouble(), d.z.toDouble())
        } ?: deltaComponent

        // Only the first chain bone is moved, by the component-space delta mapped into its
        // parent's space. Every child bone, including the foot, is therefore translated by the same
        // component-space amount, which lands the foot on the lock target.
        val adjustedRoot = rootTransform.copy(
            position = rootTransform.position.add(deltaParent)
        )
        // Only the root entry is replaced in a new map; the other bone transforms carry over from
        // the solved pose.
        val updatedTransforms = pose.boneTransforms.toMutableMap().apply {
            put(rootBone, adjustedRoot)
        }
        return pose.copy(boneTransforms = updatedTransforms)
    }

    private fun applyFootLockAngleLimit(
        lockedComponent: Vec3,
        angleLimitDeg: Float
    ): Vec3 {
        // 使用大腿轴的水平分量，对末端执行角度限制

        val thighAxis = thighAxisComponent ?: run {
            // fallback: 根据腿侧使用默认轴
            when (legSide) {
                // Without a cached thigh axis the left leg measures against -X and the right
                // against +X.
                PredictIkLegSide.LEFT -> Vec3(-1.0, 0.0, 0.0)
                PredictIkLegSide.RIGHT -> Vec3(1.0, 0.0, 0.0)
            }
        }

        // 始终使用水平分量（去除y轴，xz平面）
        val thighAxisHorizontal = Vec3(thighAxis.x, 0.0, thighAxis.z)
        // A vertical thigh axis has no horizontal direction to measure from, so no limit is
        // applied.
        val thighAxisHorizontalLen = thighAxisHorizontal.length()
        if (thighAxisHorizontalLen < 1e-6) return lockedComponent

        val normThighAxisH = Vec3(
            thighAxisHorizontal.x / thighAxisHorizontalLen,
            0.0,  // y归零，确保在水平面
            thighAxisHorizontal.z / thighAxisHorizontalLen
        )

        // The locked position is measured as a direction from the component origin in the XZ
        // plane.
        val lockedHorizontal = Vec3(lockedComponent.x, 0.0, lockedComponent.z)
        val lockedHorizontalLen = lockedHorizontal.length()
        if (lockedHorizontalLen < 1e-6) return lockedComponent  // 水平投影为零，不限制

        // Signed angle from the thigh axis to the locked position in the XZ plane. Example: an
        // axis of (1, 0, 0) and a locked position of (0, y, 2) give a dot of 0 and a cross of 2,
        // so 90 degrees.
        val dot = normThighAxisH.x * lockedHorizontal.x + normThighAxisH.z * lockedHorizontal.z
        val cross = normThighAxisH.x * lockedHorizontal.z - normThighAxisH.z * lockedHorizontal.x
        val angleRad = atan2(cross, dot)
        val angleDeg = Math.toDegrees(angleRad)

        // Continuing the example, a 60 degree limit turns the axis by 60 degrees to (0.5, 0,
        // 0.866) and scales it by the horizontal length 2, giving (1, y, 1.732).
        if (abs(angleDeg) > angleLimitDeg) {
            val constrainedAngleDeg = angleDeg.coerceIn(-angleLimitDeg.toDouble(), angleLimitDeg.toDouble())
            if (shouldDebugTraceLog()) {
                logger.debug(
                    "LegIkNode '{}' 角度限制触发: angleDeg={}, constrained={}, legSide={}",
                    id,
                    angleDeg,
                    constrainedAngleDeg,
                    legSide
                )
            }
            val constrainedAngleRad = Math.toRadians(constrainedAngleDeg)
            val cosA = cos(constrainedAngleRad)
            val sinA = sin(constrainedAngleRad)
            val constrainedH = Vec3(
                normThighAxisH.x * cosA - normThighAxisH.z * sinA,
                0.0,
                normThighAxisH.x * sinA + normThighAxisH.z * cosA
            )
            // 重建向量：使用约束后的方向 + 保持原始水平长度 + 保持原始Y
            val horizontalLen = lockedHorizontal.length()
            // Only the horizontal direction changes; the distance from the origin and the height
            // are kept.
            return Vec3(
                constrainedH.x * horizontalLen,
                lockedComponent.y,  // 保持原始Y分量
                constrainedH.z * horizontalLen
            )
        }

        return lockedComponent
    }

    private fun applyForcedFootLockReachGuard(
        context: GraphContext,
        localPose: PoseData,
        rootBoneName: String,
        reach: Double,
        requestedTarget: Vec3,
        model: cn.velvatec.model.origin.ModelOrigin,
        reachSlack: Float,
        clampEnabled: Boolean
    ): ForcedFootLockReachGuardResult {
        // Chains with almost no length, or whose root cannot be resolved, pass the target through
        // unclamped.
        if (reach < 1e-5) {
            return ForcedFootLockReachGuardResult(
                targetComponent = requestedTarget,
                requestedTargetComponent = requestedTarget,
                requestedTargetWorld = null,
                requestedDistance = 0.0,
                maxDistance = 0.0,
                reachSlack = 0.0,
                clamped = false
            )
        }
        val root = IkSpaceSolver.computeGlobalTransform(localPose, rootBoneName, model, mutableMapOf())?.pivotPosition
            ?: return ForcedFootLockReachGuardResult(
                targetComponent = requestedTarget,
                requestedTargetComponent = requestedTarget,
                requestedTargetWorld = null,
                requestedDistance = 0.0,
                maxDistance = 0.0,
                reachSlack = 0.0,
                clamped = false
            )
        // The reach ratio defaults to 0.985 and is clamped to 0.5..0.999, so the guard always
        // allows a little less than a fully straight leg before the slack is added.
        val ratio = getFloatParam(
            "forcedLockReachRatio",
            "forced_lock_reach_ratio",
            0.985f,
            context
        ).coerceIn(0.5f, 0.999f)
        // Example: a reach of 1.0, the 0.985 ratio and a slack of 0.03 allow 1.015; a requested
        // distance of 1.2 is pulled back along the same direction to 1.015.
        return resolveForcedFootLockReachGuardTarget(
            root = root,
            requestedTarget = requestedTarget,
            reach = reach,
            ratio = ratio,
            reachSlack = reachSlack,
            clampEnabled = clampEnabled
        ).also { result ->
            if (!result.clamped) {
                // With the clamp turned off an out-of-reach request is only logged.
                if (!clampEnabled && result.requestedDistance > result.maxDistance && shouldDebugTraceLog()) {
                    val requestedWorld = visibleComponentToWorld(context, requestedTarget)
                    logger.debug(
                        "LegIkNode '{}' forced lock reach guard bypassed: legSide={} requestedDist={} maxDist={} reachSlack={} root={} requestedTarget={} requestedWorld={}",
                        id,
                        legSide,
                        "%.4f".format(result.requestedDistance),
                        "%.4f".format(result.maxDistance),
                        "%.4f".format(result.reachSlack),
                        root,
                        requestedTarget,
                        requestedWorld
                    )
                }
                return result
            }
            if (shouldDebugTraceLog()) {
                val requestedWorld = visibleComponentToWorld(context, requestedTarget)
                val guardedWorld = visibleComponentToWorld(context, result.targetComponent)
                logger.debug(
                    "LegIkNode '{}' forced lock reach guard: legSide={} requestedDist={} maxDist={} reachSlack={} root={} requestedTarget={} guardedTarget={} requestedWorld={} guardedWorld={}",
                    id,
                    legSide,
                    "%.4f".format(result.requestedDistance),
                    "%.4f".format(result.maxDistance),
                    "%.4f".format(result.reachSlack),
                    root,
                    requestedTarget,
                    result.targetComponent,
                    requestedWorld,
                    guardedWorld
                )
            }
        }
    }

    /**
     * Numbers count as true above 0.5; strings accept "1", "true", "yes" and "on" in any case;
     * anything else is false.
     */
    private fun readGraphBoolean(raw: Any?): Boolean = when (raw) {
        is Boolean -> raw
        is Number -> raw.toDouble() > 0.5
        is String -> raw.trim().lowercase() in setOf("1", "true", "yes", "on")
        else -> false
    }

    /**
     * Numbers and numeric strings that are not finite give null, so callers fall back to their
     * defaults.
     */
    private fun readGraphDouble(raw: Any?): Double? = when (raw) {
        is Number -> {
            val value = raw.toDouble()
            if (value.isFinite()) value else null
        }
        is String -> raw.trim().toDoubleOrNull()?.takeIf { it.isFinite() }
        else -> null
    }

    /**
     * SoftIK：目标距离超过链长的 softIKRatio 后，平滑压缩到链长以内。
     */
    private fun applySoftIKWithSolver(
        localPose: PoseData,
        rootBoneName: String,
        reach: Double,
        targetPos: Vec3,
        softIKRatio: Float,
        model: cn.velvatec.model.origin.ModelOrigin
    ): Vec3 {
        // Tiny chains, a missing root or a target on top of the root are returned unchanged.
        if (reach < 1e-5) return targetPos
        val rootKnot = IkSpaceSolver.computeGlobalTransform(localPose, rootBoneName, model, mutableMapOf())?.pivotPosition ?: return targetPos
        val toTarget = targetPos.subtract(rootKnot)
        val targetLen = toTarget.length()
        if (targetLen < 1e-5) return targetPos

        // Example with a reach of 1 and a ratio of 0.9: targets up to 0.9 away are left alone.
        val softStart = reach * softIKRatio  // 软衔接起点
        if (targetLen <= softStart) return targetPos  // 未超过软衔接起点，不介入

        // 超过软衔接起点：计算平滑减速后的新目标位置
        val overExtend = (targetLen - softStart) / (reach - softStart).coerceAtLeast(1e-5)
        // Continuing: a target 1.0 away gives an over-extension of 1, a factor of 1 - e^-3 ≈ 0.950
        // and a length of about 0.990. A target 0.95 away gives 0.5, a factor of about 0.777 and a
        // length of about 0.974.
        val compressedFactor = 1.0 - exp(-overExtend * 3.0)
        val adjustedLen = softStart + (reach - softStart) * compressedFactor * 0.95

        val direction = toTarget.normalize()
        // The result is never farther than reach - 0.01 from the root.
        return rootKnot.add(direction.scale(adjustedLen.coerceAtMost(reach - 0.01)))
    }

    /**
     * 拉伸控制：按链定义的拉伸参数限制目标距离。
     */
    private fun applyStretchingControlWithSolver(
        localPose: PoseData,
        rootBoneName: String,
        reach: Double,
        targetPos: Vec3,
        definition: IkChainDefinition,
        model: cn.velvatec.model.origin.ModelOrigin
    ): Vec3 {
        // Tiny chains, a missing root or a target on top of the root are returned unchanged.
        if (reach < 1e-5) return targetPos
        val rootKnot = IkSpaceSolver.computeGlobalTransform(localPose, rootBoneName, model, mutableMapOf())?.pivotPosition ?: return targetPos
        val toTarget = targetPos.subtract(rootKnot)
        val targetLen = toTarget.length()
        if (targetLen < 1e-5) return targetPos

        val allowStretching = definition.allowStretching
        val startStretchRatio = definition.startStretchRatio
        val maxStretchScale = definition.maxStretchScale

        // 处理拉伸控制
        val finalLen = if (allowStretching && startStretchRatio < 1.0 && maxStretchScale > 1.0) {
            // Example with a reach of 1, a start ratio of 0.8 and a scale of 1.2: a target 0.5
            // away is kept below the reach, 0.9 is kept, and 1.5 is cut to 1.2.
            val startStretchLen = (reach * startStretchRatio).coerceAtLeast(1e-4)
            val maxStretchedLen = reach * maxStretchScale

            // 不超过起始拉伸阈值时，仅限制不超过链长
            if (targetLen <= startStretchLen) {
                // Without stretching, or with a start ratio of 1 or a scale of 1, the target is
                // kept just inside the chain length; 1.5 becomes 0.9999 for a reach of 1.
                targetLen.coerceAtMost(reach - 1e-4)
            } else {
                // 限制在 [起始拉伸长度, 最大拉伸长度]
                targetLen.coerceIn(startStretchLen, maxStretchedLen)
            }
        } else {
            // 不允许拉伸或拉伸参数无效时，仅限制不超过链长
            targetLen.coerceAtMost(reach - 1e-4)
        }

        // Changes smaller than 1e-4 (squared 1e-8) return the target exactly as given.
        if ((finalLen - targetLen).let { it * it } < 1e-8) return targetPos
        val direction = toTarget.normalize()
        return rootKnot.add(direction.scale(finalLen))
    }

    private fun applyStairRearRecoveryBendReachClamp(
        localPose: PoseData,
        rootBoneName: String,
        reach: Double,
        targetPos: Vec3,
        model: cn.velvatec.model.origin.ModelOrigin
    ): Vec3 {
        if (reach < 1e-5) return targetPos
        // Tiny chains, a missing root or a non-finite or zero distance are returned unchanged.
        val rootKnot = IkSpaceSolver.computeGlobalTransform(localPose, rootBoneName, model, mutableMapOf())?.pivotPosition ?: return targetPos
        val toTarget = targetPos.subtract(rootKnot)
        val targetLen = toTarget.length()
        if (!targetLen.isFinite() || targetLen < 1e-5) return targetPos

        // 固定收敛目标为“伸直的 9/10”。
        val stairRearRecoveryReachRatio = 0.9
        // Example: a reach of 1 and a target 0.95 away give 0.9 along the same direction.
        val bendClampLen = (reach * stairRearRecoveryReachRatio).coerceAtLeast(1e-4)
        if (targetLen <= bendClampLen) return targetPos
        val direction = toTarget.normalize()
        return rootKnot.add(direction.scale(bendClampLen))
    }

    /**
     * 先将腿部朝向目标，再按所选求解器（双骨解析 / CCDIK / FABRIK）求解并应用极向目标
     */
    private fun evaluateWithFabrikUsingSolver(
        context: GraphContext,
        localPose: PoseData,
        chain: FabrikChain3D,
        definition: IkChainDefinition,
        targetPos: Vec3,
        model: ModelInstance,
        inputRootMotion: RootMotionData?,
        inputSource: NodeOutput,
        influence: Float,
        forceFootLock: Boolean
    ): NodeOutput {
        val oModel = model.origin
        val bonePathNames = definition.bonePathNames
        // Global transforms of every chain bone in the incoming pose; a missing bone passes the
        // pose through.
        val chainTransforms = IkSpaceSolver.computeChainGlobalTransforms(localPose, bonePathNames, oModel).first

        if (chainTransforms.any { it == null }) {
            logger.warn("LegIkNode '{}' 链上有骨骼缺失，直接透传", id)
            return NodeOutput.fromPoseWithRootMotionSource(localPose, inputRootMotion, inputSource)
        }

        val pivotPositions = chainTransforms.map { it!!.pivotPosition }
        val rootPivot = pivotPositions[0]
        val endPivot = pivotPositions.last()

        if (shouldDebugTraceLog()) {
            val targetDist = targetPos.subtract(rootPivot).length()
            val chainLen = chain.chainLength.toDouble()
            val ratio = if (chainLen > 1e-6) targetDist / chainLen else 0.0
            logger.debug("LegIkNode '{}' targetDist={}, chainLen={}, ratio={}", id, "%.4f".format(targetDist), "%.4f".format(chainLen), "%.3f".format(ratio))
            if (targetDist >= chainLen - 1e-4) {
                logger.debug("LegIkNode '{}' targetDist>=chainLen -> chain may be fully stretched", id)
            }
        }

        // The root is turned first so the chain starts aimed at the target, which gives the
        // iterative solvers a start near the answer.
        val orientedPose = orientLegTowardsIKUsingSolver(
            localPose = localPose,
            definition = definition,
            targetPos = targetPos,
            rootPivot = rootPivot,
            endPivot = endPivot,
            model = oModel
        )

        // Transforms are recomputed on the turned pose; their matrix cache is handed to the
        // writeback so parents outside the chain need not be recomputed.
        val (orientedTransforms, orientedCache) = IkSpaceSolver.computeChainGlobalTransforms(orientedPose, bonePathNames, oModel)
        val orientedPivots = orientedTransforms.map { it!!.pivotPosition }

        // The persistent Caliko chain is overwritten with this frame's turned pivots before
        // solving.
        syncCalikoChainFromPivots(chain, orientedPivots)

        val targetVec3f = Vec3f(targetPos.x.toFloat(), targetPos.y.toFloat(), targetPos.z.toFloat())
        // The jointTarget names are accepted as aliases when no poleTarget is declared.
        val poleTargetParam = getOptionalVec3Param("poleTarget", "pole_target", context)
            ?: getOptionalVec3Param("jointTarget", "joint_target", context)
        val jointTargetSpaceStr = getStringParam("jointTargetSpace", "joint_target_space", "component", context)
        val jointTargetSpace = SpaceConversion.IkVectorSpace.fromString(jointTargetSpaceStr)
        val poleAngleDegParam = getOptionalFloatParam("poleAngleDeg", "pole_angle_deg", context)
        val poleTargetBoneParam = getOptionalStringParam("poleTargetBone", "pole_target_bone", context)
        val jointTargetReferenceBone = getOptionalStringParam("jointTargetReferenceBone", "joint_target_reference_bone", context)
        // Pole angle in priority order: the parameter, then the definition, then 0.
        val poleAngleDeg = poleAngleDegParam ?: definition.poleAngleDeg ?: 0f

        val preferTwoBone = getBoolParam("preferTwoBone", "prefer_two_bone", true, context)
        val allowTwoBoneWithConstraints = getBoolParam("allowTwoBoneWithConstraints", "allow_two_bone_with_constraints", false, context)
        // The analytic solve needs exactly two bones and, unless allowed, no joint constraints.
        val canUseTwoBone = chain.numBones == 2 && (definition.jointConstraints.isEmpty() || allowTwoBoneWithConstraints)
        // The solver defaults to CCD; any unrecognized name parses as AUTO.
        val solverStr = getStringParam("ikSolver", "ik_solver", "ccdik", context)
        val solverMode = IkSolveMode.fromString(solverStr)

        // TWO_BONE and AUTO use the analytic solve only when the chain allows it; otherwise both
        // run FABRIK, as CCD is used only when asked for by name.
        val useTwoBone = when (solverMode) {
            IkSolveMode.TWO_BONE -> canUseTwoBone
            IkSolveMode.AUTO -> preferTwoBone && canUseTwoBone
            else -> false
        }
        val useCcdIk = solverMode == IkSolveMode.CCDIK
        lastChainNumBones = chain.numBones
        lastSolveUseTwoBone = useTwoBone

        if (shouldDebugTraceLog()) {
            logger.debug("LegIkNode '{}' solver config: chainId={}, bones={}, numBones={}, constraints={}, solver={}, preferTwoBone={}, allowTwoBoneWithConstraints={}, useTwoBone={}, useCcdIk={}",
                id,
                definition.chainId,
                bonePathNames,
                chain.numBones,
                definition.jointConstraints.size,
                solverStr,
                preferTwoBone,
                allowTwoBoneWithConstraints,
                useTwoBone,
                useCcdIk
            )
        }

        val poleTargetComponent = resolvePoleTargetComponent(
            context = context,
            definition = definition,
            inputPose = orientedPose,
            poleTargetParam = poleTargetParam,
            jointTargetSpace = jointTargetSpace,
            poleAngleDegParam = poleAngleDegParam,
            jointTargetReferenceBone = poleTargetBoneParam ?: jointTargetReferenceBone
        )
        val poleReferenceBone = poleTargetBoneParam ?: jointTargetReferenceBone ?: definition.poleTargetBone
        val poleFollowChain = getBoolParam("poleTargetFollowChain", "pole_target_follow_chain", false, context)
        val poleOverrideReferenceBone = if (poleFollowChain) {
            bonePathNames.firstOrNull() ?: poleReferenceBone
        } else {
            poleReferenceBone
        }
        val finalPoleTargetComponent = applyPoleDebugOverrideIfNeeded(
            resolvedPoleTarget = poleTargetComponent,
            context = context,
            poseForSpace = orientedPose,
            referenceBone = poleOverrideReferenceBone
        )

        var usedSolveMode = if (useTwoBone) IkSolveMode.TWO_BONE else if (useCcdIk) IkSolveMode.CCDIK else IkSolveMode.FABRIK
        if (useTwoBone) {
            // With no pole target the current knee pivot serves as the pole, which keeps the knee
            // in its animated plane.
            val fallbackPole = finalPoleTargetComponent ?: run {
                val knee = orientedPivots.getOrNull(1) ?: rootPivot
                Vec3f(knee.x.toFloat(), knee.y.toFloat(), knee.z.toFloat())
            }
            applyTwoBoneAnalyticSolve(
                chain = chain,
                target = targetVec3f,
                poleTarget = fallbackPole,
                poleAngleDeg = poleAngleDeg
            )
        } else if (useCcdIk) {
            // At least one iteration; the stop distance defaults to 0.1% of the chain length,
            // never below 1e-4.
            val maxIterations = getIntParam("ccdikMaxIterations", "ccdik_max_iterations", 32, context).coerceAtLeast(1)
            val rawThreshold = getFloatParam("ccdikSolveDistanceThreshold", "ccdik_solve_distance_threshold", 0f, context)
            val solveThreshold = if (rawThreshold > 0f) rawThreshold else (chain.chainLength * 0.001f).coerceAtLeast(1e-4f)
            // Joint angle limits are dropped under a forced lock so the foot can reach its fixed
            // target.
            val angleLimitsDeg = if (forceFootLock) {
                emptyList()
            } else {
                parseCcdIkAngleLimitsDeg(context, chain.numBones)
            }
            IkCcdSolver.solve(
                chain = chain,
                target = targetVec3f,
                maxIterations = maxIterations,
                solveDistanceThreshold = solveThreshold,
                rotationLimitsDeg = angleLimitsDeg
            )
            // An explicit or overridden pole is applied directly; otherwise IkNodeUtils decides
            // from the parameters and the definition.
            finalPoleTargetComponent?.let { poleTarget ->
                IkPoleTargetApplier.applyPoleTarget(chain, poleTarget, poleAngleDeg)
            } ?: IkNodeUtils.applyPoleTargetIfNeeded(
                context = context,
                chain = chain,
                definition = definition,
                localPose = orientedPose,
                poleTargetParam = poleTargetParam,
                jointTargetSpace = jointTargetSpace,
                poleAngleDegParam = poleAngleDegParam,
                jointTargetReferenceBoneParam = poleTargetBoneParam ?: jointTargetReferenceBone
            )
            // With angle limits the solve runs again after the pole step, so the limits are the
            // last thing applied; without limits the pole step comes last.
            if (angleLimitsDeg.isNotEmpty()) {
                IkCcdSolver.solve(
                    chain = chain,
                    target = targetVec3f,
                    maxIterations = maxIterations,
                    solveDistanceThreshold = solveThreshold,
                    rotationLimitsDeg = angleLimitsDeg
                )
            }
        } else {
            // FABRIK through Caliko, using the iteration count and distance threshold set in
            // configureCalikoChain.
            chain.solveForTarget(targetVec3f)
            finalPoleTargetComponent?.let { poleTarget ->
                IkPoleTargetApplier.applyPoleTarget(chain, poleTarget, poleAngleDeg)
            } ?: IkNodeUtils.applyPoleTargetIfNeeded(
                context = context,
                chain = chain,
                definition = definition,
                localPose = orientedPose,
                poleTargetParam = poleTargetParam,
                jointTargetSpace = jointTargetSpace,
                poleAngleDegParam = poleAngleDegParam,
                jointTargetReferenceBoneParam = poleTargetBoneParam ?: jointTargetReferenceBone
            )
        }

        val effector = chain.effectorLocation
        val dx = effector.x - targetVec3f.x
        val dy = effector.y - targetVec3f.y
        val dz = effector.z - targetVec3f.z
        var solveError = kotlin.math.sqrt(dx * dx + dy * dy + dz * dz)
        // Retry rule: a FABRIK result more than 5% of the chain length off target, for example
        // 0.045 on a 0.9 chain, is redone analytically when the chain has two unconstrained bones
        // and a pole target.
        val retryThreshold = chain.chainLength * 0.05f
        if (!useTwoBone &&
            usedSolveMode != IkSolveMode.CCDIK &&
            solveError > retryThreshold &&
            chain.numBones == 2 &&
            definition.jointConstraints.isEmpty() &&
            finalPoleTargetComponent != null
        ) {
            applyTwoBoneAnalyticSolve(chain, targetVec3f, finalPoleTargetComponent, poleAngleDeg)
            val effectorRetry = chain.effectorLocation
            val rdx = effectorRetry.x - targetVec3f.x
            val rdy = effectorRetry.y - targetVec3f.y
            val rdz = effectorRetry.z - targetVec3f.z
            solveError = kotlin.math.sqrt(rdx * rdx + rdy * rdy + rdz * rdz)
            usedSolveMode = IkSolveMode.TWO_BONE
        }
        lastSolveError = solveError
        lastSolveMode = usedSolveMode.name

        // Residuals above 0.1% of the chain length, never below 1e-4, are logged at debug level;
        // the rest only at trace level.
        val residualThreshold = (chain.chainLength * 0.001f).coerceAtLeast(0.0001f)
        if (shouldDebugTraceLog() && solveError > residualThreshold) {
            val effectorFinal = chain.effectorLocation
            logger.debug(
                "LegIkNode '{}' solve residualDist={} mode={} (target={}, effector={})",
                id,
                "%.4f".format(solveError),
                lastSolveMode,
                targetPos,
                Vec3(effectorFinal.x.toDouble(), effectorFinal.y.toDouble(), effectorFinal.z.toDouble())
            )
        } else {
            if (logger.isTraceEnabled) {
                val effectorFinal = chain.effectorLocation
                logger.trace(
                    "LegIkNode '{}' solve residualDist={} mode={} (target={}, effector={})",
                    id,
                    "%.4f".format(solveError),
                    lastSolveMode,
                    targetPos,
                    Vec3(effectorFinal.x.toDouble(), effectorFinal.y.toDouble(), effectorFinal.z.toDouble())
                )
            }
        }

        // The writeback starts from the turned pose, so the root's turn survives even where the
        // solve leaves the chain unchanged.
        val solvedPose = applyIKResultWithSolver(
            context = context,
            inputPose = orientedPose,
            chain = chain,
            definition = definition,
            model = oModel,
            matrixCache = orientedCache.toMutableMap(),
            influence = influence
        )
        logStairRearRecoverySolveTraceIfNeeded(
            context = context,
            definition = definition,
            chain = chain,
            targetPos = targetPos,
            solveError = solveError,
            solveMode = usedSolveMode.name
        )
        return NodeOutput.fromPoseWithRootMotionSource(solvedPose, inputRootMotion, inputSource)
    }

    private fun logStairRearRecoverySolveTraceIfNeeded(
        context: GraphContext,
        definition: IkChainDefinition,
        chain: FabrikChain3D,
        targetPos: Vec3,
        solveError: Float,
        solveMode: String
    ) {
        // Recovery values are read again from the graph here because this trace runs inside the
        // solve, after the caller's own checks.
        if (!DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() || !logger.isInfoEnabled) return

        val recoveryTarget = parseVec3(context.getGraphParameter("spark.stair_path.rear_recovery_target")) ?: return
        val recoveryAlpha = readGraphDouble(context.getGraphParameter("spark.stair_path.rear_recovery_ik_alpha"))
            ?.toFloat()
            ?.takeIf { it.isFinite() }
            ?.coerceIn(0.0f, 1.0f)
            ?: 1.0f
        // An alpha at or below 0.001 means recovery is not driving this leg.
        if (recoveryAlpha <= 0.001f) return

        val recoverySide = ((context.getGraphParameter("spark.stair_path.rear_recovery_side") as? String)
            ?: (context.getGraphParameter("spark.stair_path.rear_leg_recovery_side") as? String))
            ?.trim()?.lowercase(Locale.ROOT)
        if (recoverySide != legSide.name.lowercase(Locale.ROOT)) return

        val frame = context.animController.ikSamplingDebugFrameIndex
        if (frame % STAIR_REAR_RECOVERY_SOLVE_TRACE_EVERY_FRAMES != 0L) return
        if (chain.numBones < 2) return

        // Root, knee and end come from the solved Caliko chain: the first bone's start and end,
        // and the last bone's end.
        val root = chain.getBone(0).startLocation.toMinecraftVec3()
        val joint = chain.getBone(0).endLocation.toMinecraftVec3()
        val end = chain.getBone(chain.numBones - 1).endLocation.toMinecraftVec3()
        val rootToJoint = root.subtract(joint)
        val endToJoint = end.subtract(joint)
        // The knee angle is the angle between the knee-to-root and knee-to-end vectors, so 180
        // means a straight leg and the logged bend is 180 minus it.
        val kneeAngleDeg = if (rootToJoint.length() > 1.0e-6 && endToJoint.length() > 1.0e-6) {
            val dot = rootToJoint.x * endToJoint.x +
                rootToJoint.y * endToJoint.y +
                rootToJoint.z * endToJoint.z
            val denom = rootToJoint.length() * endToJoint.length()
            Math.toDegrees(acos((dot / denom).coerceIn(-1.0, 1.0)))
        } else {
            Double.NaN
        }
        val chainReach = root.distanceTo(end)
        val maxReach = chain.chainLength.toDouble()
        val reachRatio = if (maxReach > 1.0e-6) chainReach / maxReach else Double.NaN
        val targetReachRatio = if (maxReach > 1.0e-6) root.distanceTo(targetPos) / maxReach else Double.NaN

        logger.info(
            "[StairRearRecoverySolveTrace] node={} leg={} tick={} frame={} side={} mode={} targetWorld={} targetComponent={} root={} joint={} end={} recoveryAlpha={} kneeAngleDeg={} bendDeg={} reachRatio={} targetReachRatio={} solveError={} chainLength={} bones={}",
            id,
            legSide,
            resolveCurrentGameTick(context) ?: Long.MIN_VALUE,
            frame,
            recoverySide,
            solveMode,
            recoveryTarget,
            targetPos,
            root,
            joint,
            end,
            String.format("%.4f", recoveryAlpha),
            String.format("%.2f", kneeAngleDeg),
            String.format("%.2f", 180.0 - kneeAngleDeg),
            String.format("%.4f", reachRatio),
            String.format("%.4f", targetReachRatio),
            String.format("%.4f", solveError),
            String.format("%.4f", maxReach),
            definition.bonePathNames
        )
    }

    /**
     * 将 Caliko3D 输出的 Vec3f 转换为 Minecraft Vec3。
     */
    private fun Vec3f.toMinecraftVec3(): Vec3 {
        // Widens each Caliko float component to the double Vec3 used by the rest of the node.
        return Vec3(x.toDouble(), y.toDouble(), z.toDouble())
    }

    /** Sync persistent Caliko bones to the current frame's ordered pivot path. */
    private fun syncCalikoChainFromPivots(chain: FabrikChain3D, pivots: List<Vec3>) {
        // Pivot i becomes the start of bone i and pivot i + 1 its end, with the base at the first
        // pivot; extra bones beyond the pivots are left as they were.
        if (pivots.size < 2 || chain.numBones == 0) return

        val root = pivots.first()
        chain.baseLocation = Vec3f(root.x.toFloat(), root.y.toFloat(), root.z.toFloat())

        val boneCount = chain.numBones.coerceAtMost(pivots.size - 1)
        for (i in 0 until boneCount) {
            val start = pivots[i]
            val end = pivots[i + 1]
            chain.getBone(i).apply {
                startLocation = Vec3f(start.x.toFloat(), start.y.toFloat(), start.z.toFloat())
                endLocation = Vec3f(end.x.toFloat(), end.y.toFloat(), end.z.toFloat())
            }
        }
    }

    /** Apply solve tuning that should be reflected by the debug gizmo. */
    private fun configureCalikoChain(chain: FabrikChain3D, definition: IkChainDefinition) {
        // The iteration count comes straight from the definition.
        chain.maxIterationAttempts = definition.maxIterationAttempts

        val chainLen = chain.chainLength
        // The stop distance is 1% of the chain length, at least 0.0001; for a 0.9 chain that is
        // 0.009, unless the definition asks for a smaller one.
        val dynamicThreshold = if (chainLen > 1.0e-5f) {
            (chainLen * 0.01f).coerceAtLeast(0.0001f)  // 链长的 1%，最小 0.0001
        } else {
            0.0001f
        }
        // 取 definition 中配置的阈值和动态计算值中的较小值（更严格的收敛条件）
        chain.solveDistanceThreshold = minOf(definition.solveDistanceThreshold, dynamicThreshold)

        // 固定根节点（base 锁定）
        chain.setFixedBaseMode(true)
    }

    /**
     * 根据 jointTarget 计算极向量（Pole Target）在组件空间（Component Space）中的位置。
     */
    private fun resolvePoleTargetComponent(
        context: GraphContext,
        definition: IkChainDefinition,
        inputPose: PoseData,
        poleTargetParam: Vec3?,   // 原始 poleTarget 参数（可能为零向量 = 未设置）
        jointTargetSpace: SpaceConversion.IkVectorSpace,
        poleAngleDegParam: Float?, // poleVectorAngleDeg
        jointTargetReferenceBone: String?
    ): Vec3f? {
        val modelInstance = context.modelController.model
        val model = modelInstance?.origin
        // Resolve reference space bone at priority order: joint_target.reference_bone param -> poleTargetBone config -> None
        // 解析参考空间骨骼优先级：joint_target.reference_bone参数->pole_target_bone配置 -> 无
        val referenceBone = jointTargetReferenceBone ?: definition.poleTargetBone
        // Whether pole target follows leg bone transform
        // 膝盖目标是否跟随腿部骨骼变换
        val usePoleTargetFollowChain = getBoolParam("poleTargetFollowChain", "pole_target_follow_chain", false, context)
        // 1. How to determine the base position of the pole target?
        // 1. 如何确定膝盖目标(pole target)的基础位置？
        val boneFollowForPoleTarget = definition.bonePathNames.firstOrNull()
        // Pole targets follow the same zero-vector rule as foot targets, and use_explicit_target
        // also serves as the default for use_explicit_pole_target.
        val explicitUseExplicitTarget = getBoolParam("useExplicitTarget", "use_explicit_target", false, context)
        // Graph parameter, whether to use explicit pole target even if it is zero vector.
        // 图参数，即使它是零向量，是否使用显式 pole target
        // By default (false), a zero vector will be ignored.
        // 默认（false）时，零向量将被忽略
        val useExplicitPoleTarget = getBoolParam("useExplicitPoleTarget", "use_explicit_pole_target", explicitUseExplicitTarget, context)

        // A zero pole vector counts as unset unless explicitly allowed; any other value is
        // converted from its declared space into component space.
        val poleTargetParamPos: Vec3f? = poleTargetParam?.takeIf { p ->
            val isZero = p.lengthSqr() < 1.0e-10
            if (isZero && !useExplicitPoleTarget) {
                if (shouldDebugTraceLog()) {
                    logger.debug("LegIkNode '{}' resolvePoleTargetComponent: explicit poleTarget ignored (zero & useExplicitPoleTarget=false)", id)
                }
                false
            } else true
        }?.let { explicitPoleTarget ->
            val pos = SpaceConversion.positionToComponentSpace(
                explicitPoleTarget, jointTargetSpace,
                context.animatable, inputPose, model, referenceBone
            )
            Vec3f(pos.x.toFloat(), pos.y.toFloat(), pos.z.toFloat())
        }

        // Follow mode runs only without an explicit pole: the reference bone's position, expressed
        // in the first chain bone's space from the T-pose, is carried through that bone's current
        // transform.
        val poleTargetFollowPos: Vec3f? = if (
            poleTargetParamPos == null &&
            usePoleTargetFollowChain &&
            referenceBone != null &&
            boneFollowForPoleTarget != null &&
            model != null
        ) {
            ensurePoleMarkerLocalInBone(referenceBone, boneFollowForPoleTarget, model)?.let { localMarker ->
                val hasAncestorInPose = inputPose.space == GraphPoseSpace.COMPONENT ||
                    hasCompleteParentChainInPose(inputPose, model, boneFollowForPoleTarget)

                // 输入姿态可用时直接转换骨骼空间 marker，否则退回模型当前姿态
                val pos = if (hasAncestorInPose) {
                    SpaceConversion.positionToComponentSpace(
                        localMarker,
                        SpaceConversion.IkVectorSpace.BONE,
                        context.animatable,
                        inputPose,
                        model,
                        boneFollowForPoleTarget
                    )
                } else {
                    // When the input pose lacks the ancestors of the first chain bone, its current
                    // transform comes from the model's live pose instead.
                    boneSpaceToComponentUsingModelPose(localMarker, modelInstance!!, boneFollowForPoleTarget)
                }
                Vec3f(pos.x.toFloat(), pos.y.toFloat(), pos.z.toFloat())
            }
        } else {
            null
        }

        // 按优先级：显式 poleTarget > follow-chain marker > 参考骨骼 pivot
        val poleTargetPos = poleTargetParamPos ?: poleTargetFollowPos ?: run {
            // Without an explicit or follow pole the reference bone's pivot is used, from the
            // input pose when its parent chain is present.
            if (referenceBone != null && model != null) {
                val targetBone = model.getBone(referenceBone)
                val targetPose = inputPose.getBoneTransform(referenceBone)

                val canUsePoseTransform = targetBone != null && targetPose != null && (
                    inputPose.space == GraphPoseSpace.COMPONENT ||
                    hasCompleteParentChainInPose(inputPose, model, referenceBone)
                )

                if (canUsePoseTransform) {
                    // 将骨骼定义空间下的中心点（ZERO）转换到组件原点空间
                    val pos = SpaceConversion.positionToComponentSpace(
                        Vec3.ZERO, SpaceConversion.IkVectorSpace.BONE,
                        context.animatable, inputPose, model, referenceBone
                    )
                    Vec3f(pos.x.toFloat(), pos.y.toFloat(), pos.z.toFloat())
                } else {
                    // 缺少父链时，退化使用模型当前姿态
                    if (shouldDebugTraceLog() && targetPose != null) {
                        logger.debug("LegIkNode '{}' resolvePoleTargetComponent: bone '{}' missing parent chain in pose, fallback to model pose", id, referenceBone)
                    }
                    // Fallback order: the bone's pivot in the model's current pose, then its rest
                    // pivot; null when the bone is unknown.
                    val bonePose = modelInstance!!.pose.bonePoses[referenceBone]
                    if (bonePose != null) {
                        val p = bonePose.getSpaceBonePivot()
                        Vec3f(p.x, p.y, p.z)
                    } else {
                        model.getBone(referenceBone)?.let {
                            Vec3f(it.pivot.x.toFloat(), it.pivot.y.toFloat(), it.pivot.z.toFloat())
                        }
                    }
                }
            } else {
                null
            }
        }

        // 只有极角而没有极向目标位置时不返回目标
        if (poleTargetPos == null && poleAngleDegParam != null) {
            return null
        }

        return poleTargetPos
    }

    private fun ensurePoleMarkerLocalInBone(
        markerBone: String,
        referenceBone: String,
        model: ModelOrigin
    ): Vec3? {
        // The marker offset depends only on the model's T-pose and the two bone names, so it is
        // computed once per name pair.
        val cached = cachedPoleMarkerLocal
        if (cached != null && cachedPoleMarkerBone == markerBone && cachedPoleMarkerRefBone == referenceBone) {
            return cached
        }

        // Unknown bones give null and nothing is cached, so the lookup is repeated on the next
        // call.
        if (model.getBone(markerBone) == null || model.getBone(referenceBone) == null) {
            return null
        }

        val tPose = PoseData.tPose(model)
        val markerComponent = SpaceConversion.positionToComponentSpace(
            Vec3.ZERO,
            SpaceConversion.IkVectorSpace.BONE,
            null,
            tPose,
            model,
            markerBone
        )
        // The marker bone's T-pose pivot, re-expressed in the reference bone's space, is the
        // offset the follow mode carries.
        val local = SpaceConversion.componentToBoneSpace(markerComponent, referenceBone, tPose, model)
        cachedPoleMarkerLocal = local
        cachedPoleMarkerBone = markerBone
        cachedPoleMarkerRefBone = referenceBone

        if (shouldDebugTraceLog()) {
            logger.debug(
                "LegIkNode '{}' pole marker cached: markerBone={}, refBone={}, local={}",
                id,
                markerBone,
                referenceBone,
                local
            )
        }

        return local
    }

    /**
     * 两骨骼解析求解：用余弦定理计算膝盖位置，直接写回链上两根骨骼的起止点。
     *
     * 弯曲方向取极点目标在垂直于链方向平面上的分量；退化时依次回退到当前膝盖方向、
     * 上一次的弯曲方向、固定的 +Z 方向，并保持与上一次弯曲方向同侧。
     */
    private fun applyTwoBoneAnalyticSolve(
        chain: FabrikChain3D,
        target: Vec3f,
        poleTarget: Vec3f,
        poleAngleDeg: Float
    ) {
        // Any chain that does not have exactly two bones is left as the previous solve stage
        // produced it.
        if (chain.getNumBones() != 2) return

        val b0 = chain.getBone(0)
        val b1 = chain.getBone(1)
        val root = b0.getStartLocation()
        val l1 = b0.length()
        val l2 = b1.length()
        // The reachable length is kept 0.0001 short of full extension; two bones of 0.5 allow
        // 0.9999.
        val totalLen = (l1 + l2 - 0.0001f).coerceAtLeast(0.0001f)

        val toTarget = Vec3f(target).minus(root)
        var dist = toTarget.length()
        // A target on top of the root has no direction, so the chain is left unchanged.
        if (dist < 1e-6f){
            return
        }
        val dir = Vec3f(toTarget).normalise()
        if (dist > totalLen){
            dist = totalLen
        }
        // The pole's offset from the root loses its component along the root-to-target direction,
        // leaving the direction the knee should bend toward.
        val toPole = Vec3f(poleTarget).minus(root)
        val polePlane = Vec3f(dir).times(toPole.dot(dir))
        var bendDir = Vec3f(toPole).minus(polePlane)
        val lastBend = lastBendDirComponent
        var usedLastBend = false
        // Fallbacks in order: the current knee's own off-axis direction, then the last bend
        // direction, then +Z.
        if (bendDir.length() < 1e-6f) {
            val currentJointToRoot = Vec3f(b0.getEndLocation()).minus(root)
            val currentPlane = Vec3f(dir).times(currentJointToRoot.dot(dir))
            bendDir = Vec3f(currentJointToRoot).minus(currentPlane)
        }
        if (bendDir.length() < 1e-6f) {
            // The stored last bend direction is used as it is, already normalized, and skips the
            // pole angle and side checks.
            if (lastBend != null && lastBend.length() >= 1e-6f) {
                bendDir = Vec3f(lastBend)
                usedLastBend = true
            } else {
                bendDir = Vec3f(0f, 0f, 1f)
            }
        }
        if (!usedLastBend) {
            bendDir = bendDir.normalise()
            if (poleAngleDeg != 0f) {
                // poleAngle 不只是“把膝盖整体转到另一个平面”，
                // 而是围当前走向轴把膝盖朝向扭转起来。
                val angleRad = Math.toRadians(poleAngleDeg.toDouble()).toFloat()
                bendDir = rotateAroundAxis(bendDir, dir, angleRad)
            }
            // A bend pointing away from last frame's is flipped, so the knee never jumps to the
            // other side.
            if (lastBend != null && lastBend.length() >= 1e-6f && bendDir.dot(lastBend) < 0f) {
                bendDir = Vec3f(bendDir).times(-1f)
            }
        }

        // Law of cosines for the angle at the root. Example: bones of 0.5 and 0.5 and a distance
        // of 0.6 give cos = (0.25 + 0.36 - 0.25) / 0.6 = 0.6 and sin = 0.8, so the knee sits 0.3
        // along the target direction and 0.4 along the bend.
        val ab = 2f * l1 * dist
        // 用余弦定理算当前骨长下的折叠角。
        val cosC = if (ab > 1e-6f) {
            ((l1 * l1 + dist * dist - l2 * l2) / ab).coerceIn(-1f, 1f)
        } else {
            0f
        }
        // The square root's argument is kept at 0 or above against rounding.
        val sinC = sqrt((1f - cosC * cosC).coerceAtLeast(0f))

        // 先在数学上得到膝盖位置，再由父子骨实际坐标驱动形成被约束的链。
        val knee = Vec3f(root)
            .plus(Vec3f(dir).times(l1 * cosC).plus(Vec3f(bendDir).times(l1 * sinC)))

        // Both bones are rewritten directly; the end lands at the clamped distance, so an
        // out-of-reach target leaves the foot short of it on the same line.
        chain.setBaseLocation(Vec3f(root))
        b0.setStartLocation(Vec3f(root))
        b0.setEndLocation(Vec3f(knee))
        b1.setStartLocation(Vec3f(knee))
        b1.setEndLocation(Vec3f(root).plus(Vec3f(dir).times(dist)))

        lastBendDirComponent = Vec3f(bendDir)
    }

    private fun rotateAroundAxis(vector: Vec3f, axis: Vec3f, angleRad: Float): Vec3f {
        // Rodrigues' rotation of the vector about the axis; the result is only a pure rotation
        // when the axis is a unit vector, as the normalized target direction is here.
        val cosA = cos(angleRad)
        val sinA = sin(angleRad)
        val rotated = Vec3f(vector).times(cosA)
            .plus(Vec3f(axis).cross(vector).times(sinA))
            .plus(Vec3f(axis).times(axis.dot(vector) * (1 - cosA)))
        return rotated
    }

    /**
     * 使用 IkSpaceSolver 将 IK 链的求解结果回写为各骨骼的本地变换
     */
    private fun applyIKResultWithSolver(
        context: GraphContext,
        inputPose: PoseData,
        chain: FabrikChain3D,
        definition: IkChainDefinition,
        model: ModelOrigin,
        matrixCache: MutableMap<String, Matrix4f>,
        influence: Float
    ): PoseData {
        val boneDefinitions = definition.bonePathNames
        // Influence is clamped to 0..1; 1 writes the solved transforms as they are and anything
        // less blends them with the input.
        val legIkInfluence = influence.coerceIn(0f, 1f)
        val newBoneTransforms = inputPose.boneTransforms.toMutableMap()

        // One pivot per bone start plus the last bone's end, so a chain of n bones gives n + 1
        // points.
        val solvedChainPivots = mutableListOf<Vec3>().apply {
            repeat(chain.getNumBones()) { i ->
                val bone = chain.getBone(i)
                val start = bone.getStartLocation()
                add(Vec3(start.x.toDouble(), start.y.toDouble(), start.z.toDouble()))
            }
            val lastBone = chain.getBone(chain.getNumBones() - 1)
            val endLoc = lastBone.getEndLocation()
            add(Vec3(endLoc.x.toDouble(), endLoc.y.toDouble(), endLoc.z.toDouble()))
        }

        // Debug output of the knee angle, measured at the second pivot between the hip and the
        // third pivot.
        if (shouldDebugTraceLog() && solvedChainPivots.size >= 3) {
            val hip = solvedChainPivots[0]
            val knee = solvedChainPivots[1]
            val foot = solvedChainPivots[2]
            val vA = hip.subtract(knee)
            val vB = foot.subtract(knee)
            val lenA = vA.length()
            val lenB = vB.length()
            if (lenA > 1e-6 && lenB > 1e-6) {
                val cosA = ((vA.x * vB.x) + (vA.y * vB.y) + (vA.z * vB.z)) / (lenA * lenB)
                val clamped = cosA.coerceIn(-1.0, 1.0)
                val angleDeg = Math.toDegrees(kotlin.math.acos(clamped))
                logger.debug(
                    "LegIkNode '{}' knee angle={}; legSide={}; root={}, joint={}, end={}",
                    id, "%.2f".format(angleDeg), legSide, hip, knee, foot
                )
            } else {
                logger.debug(
                    "LegIkNode '{}' knee angle skipped (degenerate vectors), legSide={}",
                    id, legSide
                )
            }
        }
        
        // 计算原始世界矩阵（用于保持无目标骨骼）
        val originalWorldMatrices = mutableMapOf<String, Matrix4f>()
        // World matrices of the input pose are kept so the writeback can reuse each bone's
        // incoming orientation where it only moves a pivot.
        for (boneName in boneDefinitions) {
            val bone = model.getBone(boneName) ?: continue
            val cached = matrixCache[boneName]
                ?: IkSpaceSolver.computeGlobalTransform(inputPose, boneName, model, matrixCache)?.worldMatrix
            if (cached != null) {
                originalWorldMatrices[boneName] = Matrix4f(cached)
            } else {
                // A bone whose world matrix cannot be computed is rebuilt from its parent and its
                // local transform, with the identity standing in for a missing parent.
                val parentWorld = bone.parentName?.let { parentName ->
                    matrixCache[parentName]
                        ?: IkSpaceSolver.computeGlobalTransform(inputPose, parentName, model, matrixCache)?.worldMatrix
                        ?: Matrix4f()
                } ?: Matrix4f()
                val localData = inputPose.getBoneTransform(boneName) ?: AnimationPlaybackKeyData()
                originalWorldMatrices[boneName] = Matrix4f(parentWorld).mul(IkSpaceSolver.buildLocalMatrix(localData, bone))
            }
        }
        
        // 应用 IK 结果
        for (i in boneDefinitions.indices) {
            val boneName = boneDefinitions[i]
            val bone = model.getBone(boneName) ?: continue
            val originalData = inputPose.getBoneTransform(boneName) ?: AnimationPlaybackKeyData()
            
            // 获取父世界矩阵
            val parentWorld = bone.parentName?.let { parentName ->
                matrixCache[parentName]
                    ?: IkSpaceSolver.computeGlobalTransform(inputPose, parentName, model, matrixCache)?.worldMatrix
                    ?: Matrix4f()
            } ?: Matrix4f()
            
            // Bones beyond the solved pivots are skipped and keep their input transforms.
            val solvedStart = solvedChainPivots.getOrNull(i) ?: continue
            
            val targetPivotWorld = solvedStart

            // 构建目标世界矩阵：保证旋转/朝向为 IK 目标，并在中间骨骼上对齐到链的方向
            val originalWorldForBone = originalWorldMatrices[boneName] ?: (Matrix4f(parentWorld).mul(IkSpaceSolver.buildLocalMatrix(originalData, bone)))
            // Every bone but the last is aimed along its solved segment toward the next pivot; the
            // last bone only moves its pivot and keeps its input orientation.
            val targetWorldMatrix = if (i < boneDefinitions.lastIndex) {
                // 尝试读取下一根骨头的求解后区间，用于构建一个带“链方向”的朝向
                val nextStart = solvedChainPivots.getOrNull(i + 1)
                val segmentDir = nextStart?.subtract(targetPivotWorld)
                if (nextStart != null && segmentDir != null && segmentDir.lengthSqr() > 1e-12) {
                    // 下一根骨骼的 pivot 作为朝向参考传入
                    val childBoneName = boneDefinitions[i + 1]
                    val childBone = model.getBone(childBoneName)
                    val referenceBonePivot = childBone?.pivot
                    IkSpaceSolver.buildTargetMatrixFromPositionAndDirection(
                        targetPivotWorld,
                        segmentDir,
                        originalWorldForBone,
                        bone,
                        referenceBonePivot
                    )
                } else {
                    // fallback：保留原始朝向的位置替换
                    IkSpaceSolver.buildTargetMatrixFromPosition(targetPivotWorld, originalWorldForBone, bone)
                }
            } else {
                IkSpaceSolver.buildTargetMatrixFromPosition(targetPivotWorld, originalWorldForBone, bone)
            }
            
            // The parent matrix comes from the cache, which holds the matrices written for earlier
            // chain bones, so each child is solved under its already solved parent. The chain must
            // therefore be written root first.
            val solvedLocal = IkSpaceSolver.solveLocalTransform(parentWorld, targetWorldMatrix, bone)

            // Each solved Euler angle is moved by whole turns to lie near the input angle, so
            // blending does not spin the long way round.
            val solvedContinuous = solvedLocal.copy(
                rotation = resolveLegIkContinuousEulerRotation(
                    originalData.rotation,
                    solvedLocal.rotation
                )
            )

            if (shouldDebugTraceLog() && hasMeaningfulRotationWrap(solvedLocal.rotation, solvedContinuous.rotation)) {
                logger.debug(
                    "[LegIKRotationContinuity] node={} leg={} tick={} frame={} bone={} originalRot={} rawSolvedRot={} continuousRot={}",
                    id,
                    legSide,
                    resolveCurrentGameTick(context) ?: Long.MIN_VALUE,
                    context.animController.ikSamplingDebugFrameIndex,
                    boneName,
                    originalData.rotation,
                    solvedLocal.rotation,
                    solvedContinuous.rotation
                )
            }

            if (logger.isTraceEnabled) {
                logger.trace(
                    "LegIkNode '{}' writeback: bone={}, targetPivot={}, solvedPos={}, solvedRot={}",
                    id, boneName, targetPivotWorld, solvedContinuous.position, solvedContinuous.rotation
                )
            }

            // 链的根骨骼：读取父骨骼的世界平移
            if (i == 0) {
                val parentTranslation = Vector3f()
                parentWorld.getTranslation(parentTranslation)
            }

            // 检查逆解是否合理（奇点检测）
            val isNaNRotation = solvedContinuous.rotation.x.isNaN() || solvedContinuous.rotation.y.isNaN() || solvedContinuous.rotation.z.isNaN()
            // Implausible results are logged but still written.
            if (solvedLocal.position.length() > 100.0 || isNaNRotation) {
                logger.error("[IK异常] bone={} 逆解值异常！", boneName)
            }

            // Below full influence, position and scale are blended linearly and rotation through
            // quaternions.
            val blendedData = if (legIkInfluence >= 1f) {
                solvedContinuous
            } else {
                AnimationPlaybackKeyData(
                    position = originalData.position.lerp(solvedContinuous.position, legIkInfluence.toDouble()),
                    rotation = lerpRotation(originalData.rotation, solvedContinuous.rotation, legIkInfluence.toDouble()),
                    scale = originalData.scale.lerp(solvedContinuous.scale, legIkInfluence.toDouble())
                )
            }

            newBoneTransforms[boneName] = blendedData

            // 更新 matrixCache：记录刚写入的骨骼本地变换对应的新世界矩阵，供后续链段使用
            val newLocalMatrix = IkSpaceSolver.buildLocalMatrix(blendedData, bone)
            val newWorldMatrix = Matrix4f(parentWorld).mul(newLocalMatrix)
            // Records this bone's new world matrix for the bones after it in the chain.
            matrixCache[boneName] = newWorldMatrix
        }
        
        return inputPose.copy(boneTransforms = newBoneTransforms)
    }

    private fun hasMeaningfulRotationWrap(raw: Vec3, continuous: Vec3): Boolean {
        // A difference above 1e-3 on any axis means the continuity step moved the angle by at
        // least one turn.
        return kotlin.math.abs(raw.x - continuous.x) > 1e-3 ||
            kotlin.math.abs(raw.y - continuous.y) > 1e-3 ||
            kotlin.math.abs(raw.z - continuous.z) > 1e-3
    }

    /**
     * 插值旋转向量
     */
    private fun lerpRotation(a: Vec3, b: Vec3, t: Double): Vec3 {
        // The vector holds Euler angles in radians and becomes a quaternion by rotating about Z,
        // then Y, then X, in that order.
        val qa = Quaternionf()
        qa.rotateZYX(a.z.toFloat(), a.y.toFloat(), a.x.toFloat())
        
        val qb = Quaternionf()
        qb.rotateZYX(b.z.toFloat(), b.y.toFloat(), b.x.toFloat())
        
        val qresult = Quaternionf(qa)
        // The blend is a spherical interpolation, so it takes the shortest arc between the two
        // rotations.
        qresult.slerp(qb, t.toFloat())
        
        val euler = Vector3f()
        // Converted back through the same ZYX order, the result may differ in angle form from the
        // inputs while describing the same rotation.
        qresult.getEulerAnglesZYX(euler)
        
        return Vec3(euler.x.toDouble(), euler.y.toDouble(), euler.z.toDouble())
    }

    /**
     * 旋转链的根骨骼，使 FK 方向（rootPivot → endPivot）对齐到 IK 目标方向（rootPivot → targetPos）。
     */
    private fun orientLegTowardsIKUsingSolver(
        localPose: PoseData,
        definition: IkChainDefinition,
        targetPos: Vec3,
        rootPivot: Vec3,
        endPivot: Vec3,
        model: ModelOrigin
    ): PoseData {
        val boneDefinitions = definition.bonePathNames
        
        // 计算当前 FK 方向和目标方向
        val currentDir = endPivot.subtract(rootPivot)
        val targetDir = targetPos.subtract(rootPivot)
        
        val currentLen = currentDir.length()
        val targetLen = targetDir.length()
        
        // Zero-length directions leave the pose as it is.
        if (currentLen < 1e-5 || targetLen < 1e-5) return localPose
        
        // 归一化方向
        val curUnit = Vector3f(
            (currentDir.x / currentLen).toFloat(),
            (currentDir.y / currentLen).toFloat(),
            (currentDir.z / currentLen).toFloat()
        )
        val tarUnit = Vector3f(
            (targetDir.x / targetLen).toFloat(),
            (targetDir.y / targetLen).toFloat(),
            (targetDir.z / targetLen).toFloat()
        )
        
        // 计算旋转四元数：从当前方向到目标方向
        val rot = Quaternionf().rotationTo(curUnit, tarUnit)
        
        // 应用旋转到根骨骼
        val rootName = boneDefinitions.firstOrNull() ?: return localPose
        val rootTransform = localPose.getBoneTransform(rootName) ?: return localPose
        
        // 计算新的旋转
        val currentRotQuat = Quaternionf().rotateZYX(
            rootTransform.rotation.z.toFloat(),
            rootTransform.rotation.y.toFloat(),
            rootTransform.rotation.x.toFloat()
        )
        
        // The turn is multiplied in front of the root's local rotation, and the result replaces
        // that rotation while position and scale are kept.
        val newRotQuat = Quaternionf(rot).mul(currentRotQuat)
        
        val euler = Vector3f()
        newRotQuat.getEulerAnglesZYX(euler)
        val finalRot = Vec3(euler.x.toDouble(), euler.y.toDouble(), euler.z.toDouble())

        val updatedTransforms = localPose.boneTransforms.toMutableMap()
        updatedTransforms[rootName] = rootTransform.copy(rotation = finalRot)
        
        return localPose.copy(boneTransforms = updatedTransforms)
    }

    /**
     * 解析目标位置（模型组件坐标系）
     */
    private fun resolveTargetPosition(context: GraphContext, definition: IkChainDefinition, inputPose: PoseData): ResolvedFootTarget? {
        // On teleport frames the heuristic caches, both forced-lock latches and the horizontal
        // reference are dropped, so no motion is measured across the jump.
        if (context.isTeleporting) {
            lastAutoIkBonePosComponent = null
            lastAutoFootBonePosComponent = null
            forcedFootHoldPlanarLatch.reset()
            forcedFootWorldLockLatch.reset()
            lastHorizontalReferenceComponent = null
        }

        val traceEveryNFrames = getIntParam(
            "traceEveryNFrames",
            "trace_every_n_frames",
            0,
            context
        ).coerceAtLeast(0)
        val traceThisFrame = traceEveryNFrames > 0 &&
            context.animController.ikSamplingDebugFrameIndex % traceEveryNFrames == 0L

        // 1) 显式 targetPosition（最高优先级）
        val effectorSpaceStr = getStringParam("effectorSpace", "effector_space", "component", context)
        val effectorSpace = SpaceConversion.IkVectorSpace.fromString(effectorSpaceStr)
        val targetPosParam = getAnyParam("targetPosition", "target_position", context)
        if (targetPosParam != null) {
            val parsedVec3 = parseVec3(targetPosParam)
            if (parsedVec3 != null) {
                val isZeroVec = parsedVec3.lengthSqr() < 1e-10
                val useExplicitTarget = getBoolParam("useExplicitTarget", "use_explicit_target", false, context)

                // 防御：targetPosition=(0,0,0) 且未显式启用时视为“未配置”，不要直接拉到模型 component origin。
                if (!isZeroVec || useExplicitTarget) {
                    val model = context.modelController.model
                    val componentPos = SpaceConversion.positionToComponentSpace(
                        parsedVec3,
                        effectorSpace,
                        context.animatable,
                        inputPose,
                        model?.origin,
                        definition.endEffectorBone
                    )
                    if (shouldDebugTraceLog()) {
                        logger.debug(
                            "LegIkNode '{}' resolveTargetPosition: explicit targetPosition={}, space={} -> component={}",
                            id, parsedVec3, effectorSpace, componentPos
                        )
                    }
                    // The horizontal reference is the target itself, so vertical-only projection
                    // leaves it where it is.
                    return ResolvedFootTarget(componentPos, componentPos, 0f, false, true, false)
                }

                if (shouldDebugTraceLog()) {
                    logger.debug(
                        "LegIkNode '{}' resolveTargetPosition: explicit targetPosition ignored (zero & useExplicitTarget=false)",
                        id
                    )
                }
            } else if (shouldDebugTraceLog()) {
                logger.debug("LegIkNode '{}' resolveTargetPosition: explicit targetPosition parse failed (raw={})", id, targetPosParam)
            }
        }

        // 2) IK 环境
        val ikEnv = context.ikEnv
        if (ikEnv == null) {
            if (shouldDebugTraceLog()) logger.debug("LegIkNode '{}' resolveTargetPosition: ikEnv is null", id)
            return null
        }
        val ikGroup = getOptionalStringParam("ikGroup", "ik_group", context)
        val effectorIdParam = getOptionalStringParam("effectorId", "effector_id", context)
        // A non-blank effector id parameter is re-read every frame and overrides the one stored at
        // initialization.
        val resolvedEffectorId = effectorIdParam?.trim()?.lowercase()?.takeIf { it.isNotBlank() } ?: effectorId
        val resolvedSide = legSide.name.lowercase()

        // 若提供类型化 ik_target (IkTarget)，直接采用；alpha 未达到 0.999 时按摆动处理
        val typedTarget = resolveLegIkTypedIkTarget(
            context = context,
            effectorId = resolvedEffectorId,
            side = resolvedSide
        )
        if (typedTarget != null) {

            // 将 typedTarget 转换到组件空间
            val typedSpace = SpaceConversion.IkVectorSpace.fromString(
                typedTarget.target.space,
                SpaceConversion.IkVectorSpace.WORLD
            )
            val typedComponentPos = SpaceConversion.positionToComponentSpace(
                typedTarget.target.position,
                typedSpace,
                context.animatable,
                inputPose,
                context.modelController.model?.origin,
                definition.endEffectorBone
            )

            val alpha = typedTarget.alpha.coerceIn(0f, 1f)
            // An alpha below 0.999 marks the foot as swinging, which disables dynamic foot locking
            // for that frame.
            return ResolvedFootTarget(typedComponentPos, typedComponentPos, 0f, false, true, alpha < 0.999f)
        }
        // The IK environment's foot sample for this effector; none means no target this frame.
        val footInfo = ikEnv.resolveEffectorFoot(ikGroup, resolvedEffectorId)
        if (footInfo == null) {
            if (shouldDebugTraceLog()) logger.debug(
                "LegIkNode '{}' resolveTargetPosition: ikEnv.resolveEffectorFoot returned null (ikGroup={}, effectorId={}, legSide={})",
                id, ikGroup, resolvedEffectorId, legSide
            )
            return null
        }

        // 若只想在落地时启用 IK（disable_ik_in_air=true），这里在空中直接禁用。
        val disableIkInAir = getBoolParam("disableIkInAir", "disable_ik_in_air", false, context)
        if (!footInfo.isGrounded && disableIkInAir) {
            if (shouldDebugTraceLog()) logger.debug(
                "LegIkNode '{}' resolveTargetPosition: disabled in air (isGrounded=false, disableIkInAir=true)",
                id
            )
            return null
        }

        // The parameter wins over the constraint's target bone.
        val ikTargetBoneName = getOptionalStringParam("ikTargetBone", "ik_target_bone", context)
            ?: ikTargetBoneOverride

        val model = context.modelController.model
        // RIG pass 期间且本 tick 采样来源为 GRAPH_RIGPASS 时，优先采用 ik_env 目标。
        val preferIkEnvTarget = context.graphDefinition.rigPassEnabled && context.animController.ikSamplingSourceThisTick == AnimationPlaybackController.IkSamplingSource.GRAPH_RIGPASS

        var baseSource = "IK_ENV"

        val footTargetSourceStr = getStringParam("footTargetSource", "foot_target_source", "auto", context)
        val footTargetSource = IkFootTargetSource.parse(footTargetSourceStr)
        val rawVirtualOffsetLocal = getAnyParam("virtualTargetOffsetLocal", "virtual_target_offset_local", context)
        // An unset or unparseable virtual offset counts as zero, and then no virtual bone position
        // is computed.
        val virtualTargetOffsetLocal = parseVec3(rawVirtualOffsetLocal) ?: Vec3.ZERO

        // Bone-space raw positions (model component space)
        var ikBonePosComponent: Vec3? = null
        var footBonePosComponent: Vec3? = null
        var virtualBonePosComponent: Vec3? = null

        // auto mode heuristic inputs
        var autoIkLooksUnanimated: Boolean? = null
        var autoIkDeltaSq: Double? = null
        var autoFootDeltaSq: Double? = null

        // pose pivot (current frame)
        var resolvedPosePivot: Vec3? = null

        // Pose-based resolution needs a model; without one only the IK environment target remains.
        val resolvedPivot = if (model != null) {
            val boneTransformCache = mutableMapOf<String, IkSpaceSolver.IkGlobalTransform?>()
            val ikBone = resolveBoneTransform(inputPose, model, boneTransformCache, ikTargetBoneName)
            ikBonePosComponent = ikBone?.pivotPosition

            // Foot bone: the chain's end-effector bone, else the last bone of the chain.
            val footBoneName = definition.endEffectorBone ?: definition.bonePathNames.lastOrNull()
            val footBone = resolveBoneTransform(inputPose, model, boneTransformCache, footBoneName)
            footBonePosComponent = footBone?.pivotPosition
            // The virtual bone is the foot pivot shifted by a local offset, turned by the foot
            // bone's rotation.
            virtualBonePosComponent = if (footBonePosComponent != null && virtualTargetOffsetLocal.lengthSqr() > 1e-10) {
                IkFootTargetResolver.applyLocalOffsetToBonePivot(
                    bonePivotComponent = footBonePosComponent,
                    boneTransform = footBone!!.rotation,
                    offsetLocal = virtualTargetOffsetLocal
                )
            } else {
                null
            }

            // Frame-to-frame deltas are skipped while teleporting or when a bone position is missing.
            val hasAutoInputs = !context.isTeleporting && ikBonePosComponent != null && footBonePosComponent != null
            autoIkDeltaSq = if (hasAutoInputs && lastAutoIkBonePosComponent != null) {
                lastAutoIkBonePosComponent!!.distanceToSqr(ikBonePosComponent)
            } else {
                null
            }

            autoFootDeltaSq = if (hasAutoInputs && lastAutoFootBonePosComponent != null) {
                lastAutoFootBonePosComponent!!.distanceToSqr(footBonePosComponent)
            } else {
                null
            }

            // Heuristics (auto mode only): the IK target bone looks unanimated when it stays
            // still while the foot bone moves.
            autoIkLooksUnanimated = if (footTargetSource == IkFootTargetSource.AUTO && hasAutoInputs) {
                // Thresholds are squared distances: the foot moved at least 0.01 while the IK bone
                // moved at most 0.001 since last frame.
                val ikDeltaSq = autoIkDeltaSq
                val footDeltaSq = autoFootDeltaSq
                ikDeltaSq != null && footDeltaSq != null && footDeltaSq >= 1e-4 && ikDeltaSq <= 1e-6
            } else {
                null
            }

            // Update cached values AFTER heuristic evaluation.
            lastAutoIkBonePosComponent = ikBonePosComponent
            lastAutoFootBonePosComponent = footBonePosComponent

            // A target bone that hangs below the foot bone is reported to the resolver as a child
            // marker.
            val ikTargetIsChildMarker = isBoneDescendantOf(model.origin, ikTargetBoneName, footBoneName)

            IkFootTargetResolver.resolve(
                ikBonePositionComponent = ikBonePosComponent,
                footBonePositionComponent = footBonePosComponent,
                virtualBonePositionComponent = virtualBonePosComponent,
                source = footTargetSource,
                heuristics = IkFootTargetResolver.IkFootTargetHeuristics(
                    autoIkLooksUnanimated = autoIkLooksUnanimated == true,
                    ikTargetIsChildMarker = ikTargetIsChildMarker
                )
            )
        } else {
            null
        }

        val forcedAlphaOuter = resolveForcedFootLockAlpha(context)

        // Mesh-offset 补偿：只忽略“纯 mesh_offset_y 变化”带来的世界坐标跳变。
        // - 若 IK 环境采样快照有效：按采样时刻到当前的 mesh_offset_y delta 做差分补偿（不依赖历史状态）。
        // - 若快照过期或来自未来：不做补偿。
        val nowTick = resolveCurrentGameTick(context)
        val nowFrame = context.animController.ikSamplingDebugFrameIndex
        val snapshotTick = ikEnv.snapshotTick
        val snapshotFrame = ikEnv.snapshotFrame
        // How many ticks separate now from the IK environment's sample; null when the current tick
        // is unknown.
        val snapshotTickOffset = if (nowTick != null) {
            nowTick - snapshotTick
        } else {
            null
        }
        val snapshotFrameOffset = nowFrame - snapshotFrame
        // Unknown game tick counts as comparable.
        val snapshotComparable = snapshotTickOffset?.let { it in -1L..2L } ?: true
        // Examples with a sample at tick 100: now at 99 through 102 is comparable, now at 103 is
        // stale and now at 98 is in the future. Only comparable samples get the mesh offset
        // correction.
        val snapshotTimingState = when {
            snapshotTickOffset == null -> "unknown"
            snapshotComparable -> "ok"
            snapshotTickOffset < -1L -> "future_drop"
            else -> "stale_drop"
        }

        // A grounded foot is swinging while a next step is pending or its step progress is
        // strictly between 0.001 and 0.999.
        val isSwing = footInfo.isGrounded &&
            (footInfo.nextStepTime > 0.001f || (footInfo.stepProgress > 0.001f && footInfo.stepProgress < 0.999f))
        resolvedPosePivot = resolvedPivot
        val targetSelection = selectBaseTarget(footInfo, resolvedPivot, isSwing, preferIkEnvTarget)
        val baseTargetComponent = targetSelection.baseTargetComponent
        val verticalOnlyTarget = getBoolParam("verticalOnlyTarget", "vertical_only_target", false, context)

        val horizontalReferenceRaw = resolveHorizontalReferenceComponent(
            baseTargetComponent = baseTargetComponent,
            applyOffset = targetSelection.applyOffset,
            resolvedPosePivot = resolvedPosePivot,
            fallbackComponent = footInfo.targetComponentPosition
        )

        // While forced foot hold is active, freeze the horizontal reference.
        val horizontalReferenceComponent = forcedFootHoldPlanarLatch.resolve(
            shouldFreeze = forcedAlphaOuter != null && forcedAlphaOuter > 0f,
            candidate = horizontalReferenceRaw,
            previousUnfrozen = lastHorizontalReferenceComponent,
            finalComponentSnapshot = lockedFootComponentPos
        )
        // The unfrozen reference is recorded only while no lock is forced, so the latch keeps the
        // position from before the lock.
        if (forcedAlphaOuter == null || forcedAlphaOuter <= 0f) {
            lastHorizontalReferenceComponent = horizontalReferenceRaw
        }

        baseSource = targetSelection.source

        // Vertical mesh translation that happened between the sample and now; zero for
        // non-comparable samples or non-finite results.
        val meshDeltaY = if (!snapshotComparable) {
            0.0
        } else {
            val d = ikEnv.meshDeltaY(context.animController.meshTranslationOffset.y)
            if (!d.isFinite()) 0.0 else d
        }

        // offset：启用 applyOffset 且已落地时，由采样目标的世界 Y 与 baseTarget 的世界 Y 计算垂直偏移。
        var offsetY = 0f
        // Example: a sampled offset of 0.1, a target world Y of 64.5, a mesh delta of 0.05 and a
        // base world Y of 64.4 give 0.1 + (64.55 - 64.4) = 0.25. A sample that is not comparable
        // uses its own offset alone.
        if (targetSelection.applyOffset && footInfo.isGrounded) {
            offsetY = if (!snapshotComparable) {
                val v = footInfo.offsetY
                if (v.isFinite()) v else 0f
            } else {
                val baseTargetWorldY = componentToWorld(context, baseTargetComponent).y
                val targetWorldY = footInfo.targetWorldPosition.y
                // 目标点前移 mesh delta（仅补偿 mesh_offset_y 纯变化）
                val correctedTargetWorldY = targetWorldY + meshDeltaY
                val v = footInfo.offsetY + (correctedTargetWorldY - baseTargetWorldY).toFloat()
                if (v.isFinite()) v else 0f
            }
        }

        // The trace is built only when logged, since it converts the base target to world space
        // again.
        if (shouldTraceLog(traceThisFrame)) {
            val f = context.animController.ikSamplingDebugFrameIndex
            val t = context.animController.ikSamplingDebugLastGameTime ?: -1L
            val baseTargetWorldY = componentToWorld(context, baseTargetComponent).y
            val message = "[IK Target] frame={} tick={} node={} leg={} ikGroup={} grounded={} baseSource={} baseTargetComponent={} horizontalReferenceComponent={} verticalOnlyTarget={} baseWorldY={} sampleTargetWorldY={} rawOffsetY={} finalOffsetY={} foot_target_source={} virtual_target_offset_local={} ikTargetBone={} ikBonePosComponent={} footBonePosComponent={} virtualBonePosComponent={} autoIkLooksUnanimated={} autoIkDeltaSq={} autoFootDeltaSq={} resolvedPosePivot={} meshSampleOffY={} meshCurrentOffY={} meshDeltaY={} ikEnvTargetComponent={} visualTargetComponent={} visualTargetWorld={} applyOffset={}"
            val args = arrayOf<Any?>(
                f,
                t,
                id,
                legSide.name,
                ikGroup,
                footInfo.isGrounded,
                baseSource,
                baseTargetComponent,
                horizontalReferenceComponent,
                verticalOnlyTarget,
                "%.6f".format(baseTargetWorldY),
                "%.6f".format(footInfo.targetWorldPosition.y + meshDeltaY),
                "%.6f".format(footInfo.offsetY),
                "%.6f".format(offsetY),
                footTargetSource.name.lowercase(),
                virtualTargetOffsetLocal,
                ikTargetBoneName,
                ikBonePosComponent,
                footBonePosComponent,
                virtualBonePosComponent,
                autoIkLooksUnanimated,
                autoIkDeltaSq?.let { "%.6f".format(it) },
                autoFootDeltaSq?.let { "%.6f".format(it) },
                resolvedPosePivot,
                "%.6f".format(ikEnv.meshOffsetYAtSample.toDouble()),
                "%.6f".format(context.animController.meshTranslationOffset.y),
                "%.6f".format(meshDeltaY),
                footInfo.targetComponentPosition,
                footInfo.visualTargetComponentPosition,
                footInfo.visualTargetWorldPosition,
                targetSelection.applyOffset
            )
            if (shouldDebugTraceLog()) {
                logger.debug(message, *args)
            } else {
                logger.info(message, *args)
            }
        }

        // The horizontal reference returned may be the frozen one, while the base target and
        // offset always come from this frame.
        return ResolvedFootTarget(
            baseTargetComponent = baseTargetComponent,
            horizontalReferenceComponent = horizontalReferenceComponent,
            offsetY = offsetY,
            applyOffset = targetSelection.applyOffset,
            isGrounded = footInfo.isGrounded,
            isSwing = isSwing
        )
    }

    /**
     * 判断输入 context 中是否明确提供了目标位置
     */
    private fun hasExplicitTargetPosition(context: GraphContext): Boolean {
        // An unparseable value does not count as a target.
        val rawPos = getAnyParam("targetPosition", "target_position", context) ?: return false
        val vec = parseVec3(rawPos) ?: return false

        // 非零目标一定算；零向量只有在显式启用了目标标志时才算
        val useExplicitTarget = getBoolParam("useExplicitTarget", "use_explicit_target", false, context)
        return vec.lengthSqr() >= 1e-10 || useExplicitTarget
    }

    private fun hasForcedFootControl(context: GraphContext): Boolean {
        // A forced alpha or a forced world target alone is enough to keep the node running without
        // an IK environment.
        return resolveForcedFootLockAlpha(context) != null || resolveForcedFootLockWorldTarget(context) != null
    }

    /**
     * 应用调试覆盖逻辑
     */
    private fun applyDebugOverrideIfNeeded(
        resolvedTarget: Vec3,
        context: GraphContext,
        inputPose: PoseData,
        model: ModelOrigin
    ): Vec3 {
        // A gizmo drag replaces the target outright, with no blending.
        var finalTarget = resolvedTarget
        
        // Gizmo 拖拽调试覆盖
        val componentOverride = context.animController.getIKDebugOverride(id)
        if (componentOverride != null) {
            // Debug log for override source
            if (shouldDebugTraceLog()) {
                logger.debug("LegIkNode '{}' debug override active: componentOverride={}", id, componentOverride)
            }

            finalTarget = componentOverride
        }

        return finalTarget
    }

    /**
     * 将调试覆盖应用到 pole 目标点。
     * - 如果用户没有拖拽 gizmo，则保持应用层提供的 pole。
     * - 如果用户拖拽了 pole gizmo，则更新缓存（组件->局部），并在每次调用时用当前姿态重算组件目标点。
     */
    private fun applyPoleDebugOverrideIfNeeded(
        resolvedPoleTarget: Vec3f?,
        context: GraphContext,
        poseForSpace: PoseData,
        referenceBone: String?
    ): Vec3f? {
        var finalPoleTarget = resolvedPoleTarget?.let { Vec3(it.x.toDouble(), it.y.toDouble(), it.z.toDouble()) }
        
        // Gizmo pole 拖拽调试覆盖
        val componentOverride = context.animController.getIKPoleTargetDebugOverride(id)
        val modelInstance = context.modelController.model
        val model = modelInstance?.origin
        // The pose can be used for space conversion only when the reference bone and all its
        // ancestors are present, or the pose is already in component space.
        val canUsePoseForSpace = referenceBone != null && model != null &&
            (poseForSpace.space == GraphPoseSpace.COMPONENT ||
                hasCompleteParentChainInPose(poseForSpace, model, referenceBone))
        
        if (componentOverride != null && referenceBone != null && modelInstance != null) {
            // 组件坐标 -> 骨骼局部
            // 仅在拖拽发生变化时重算一次缓存
            val changed = lastPoleOverrideComponent?.distanceToSqr(componentOverride)?.let { it > 1e-8 } ?: true
            // A new drag position, more than 1e-4 away (squared 1e-8), is turned into the
            // reference bone's local space once; later frames reuse it.
            if (changed) {
                poleOverrideLocal = if (canUsePoseForSpace) {
                    SpaceConversion.componentToBoneSpace(
                        componentOverride,
                        referenceBone,
                        poseForSpace,
                        model!!
                    )
                } else {
                    if (shouldDebugTraceLog()) {
                        logger.debug(
                            "LegIkNode '{}' pole debug override: using model pose for bone-space conversion (bone={})",
                            id,
                            referenceBone
                        )
                    }
                    componentToBoneSpaceUsingModelPose(componentOverride, modelInstance, referenceBone)
                }
                lastPoleOverrideComponent = componentOverride
            }
            
            // 使用当前输入姿态将局部偏移结算到组件空间
            finalPoleTarget = poleOverrideLocal?.let { local ->
                val rebuilt = if (canUsePoseForSpace) {
                    // The local offset is carried through the current pose each frame, so a
                    // dragged pole follows the leg.
                    SpaceConversion.positionToComponentSpace(
                        local,
                        SpaceConversion.IkVectorSpace.BONE,
                        context.animatable,
                        poseForSpace,
                        model!!,
                        referenceBone
                    )
                } else {
                    boneSpaceToComponentUsingModelPose(local, modelInstance, referenceBone)
                }
                rebuilt ?: componentOverride
            } ?: componentOverride
        } else {
            // 无法换算到骨骼空间时，调试覆盖直接生效；没有覆盖则保持应用层提供的 pole
            finalPoleTarget = componentOverride ?: finalPoleTarget
        }

        // 更新 Debug Gizmo (如果需要)
        // 仅在有影响力或者正在调试时更新
        val shouldUpdateGizmo = (componentOverride != null) || (lastEffectiveInfluence >= 0.05f) 
        
        // The pole gizmo is refreshed during a drag or when this frame's effective influence is at
        // least 0.05, and only on the client.
        if (finalPoleTarget != null && shouldUpdateGizmo) {
             if (context.animatable.animLevel?.isClientSide == true) {
                 // Safe update call
                 try {
                     IkDebugHelper.updatePoleGizmo(id, finalPoleTarget, context.animatable)
                 } catch (e: NoClassDefFoundError) {
                     // Ignore if client classes missing on server
                 }
             }
        }
        
        // The result is narrowed back to the float vector the Caliko solvers use.
        return finalPoleTarget?.let { Vec3f(it.x.toFloat(), it.y.toFloat(), it.z.toFloat()) }
    }

    private fun hasCompleteParentChainInPose(
        pose: PoseData,
        model: ModelOrigin,
        boneName: String
    ): Boolean {
        // The bone itself must be posed; in component space nothing more is needed, in local space
        // every ancestor must be posed too.
        if (pose.getBoneTransform(boneName) == null) return false
        if (pose.space == GraphPoseSpace.COMPONENT) return true

        var current = model.getBone(boneName)?.parent
        while (current != null) {
            if (pose.getBoneTransform(current.name) == null) {
                return false
            }
            current = current.parent
        }
        return true
    }

    private fun componentToBoneSpaceUsingModelPose(
        position: Vec3,
        model: ModelInstance,
        boneName: String
    ): Vec3 {
        // Unknown bones, or bones missing from the model pose, return the position unchanged.
        val bone = model.origin.getBone(boneName) ?: return position
        val bonePose = model.pose.bonePoses[boneName] ?: return position
        val boneMatrix = bonePose.getSpaceBoneMatrix()
        val invMatrix = Matrix4f(boneMatrix).invert()
        val pos = Vector3f(position.x.toFloat(), position.y.toFloat(), position.z.toFloat())
        // The component position goes through the inverse of the bone's space matrix, and the bone
        // pivot is then subtracted so the result is relative to the pivot.
        invMatrix.transformPosition(pos)
        return Vec3(
            (pos.x - bone.pivot.x).toDouble(),
            (pos.y - bone.pivot.y).toDouble(),
            (pos.z - bone.pivot.z).toDouble()
        )
    }

    private fun boneSpaceToComponentUsingModelPose(
        position: Vec3,
        model: ModelInstance,
        boneName: String
    ): Vec3 {
        // Unknown bones, or bones missing from the model pose, return the position unchanged.
        val bone = model.origin.getBone(boneName) ?: return position
        val bonePose = model.pose.bonePoses[boneName] ?: return position
        val boneMatrix = bonePose.getSpaceBoneMatrix()
        // Inverse of the conversion above: the pivot is added back before the bone's space matrix
        // is applied.
        val pos = Vector3f(
            (position.x + bone.pivot.x).toFloat(),
            (position.y + bone.pivot.y).toFloat(),
            (position.z + bone.pivot.z).toFloat()
        )
        boneMatrix.transformPosition(pos)
        return Vec3(pos.x.toDouble(), pos.y.toDouble(), pos.z.toDouble())
    }

    private fun applyFootOffset(
        context: GraphContext,
        baseTargetComponent: Vec3,
        targetOffsetY: Float,
        traceThisFrame: Boolean
    ): Vec3 {
        val rawOffsetY = targetOffsetY
        var clampedOffsetY = targetOffsetY
        // The pelvis height caps how high the foot may be raised; the default bone name is
        // "waist".
        val pelvisBoneName = getStringParam("pelvisBone", "pelvis_bone", "waist", context)
        val minPelvisToFootDistance = getFloatParam("minPelvisToFootDistance", "min_pelvis_to_foot_distance", 0.1f, context)
        val pelvisComponentY = resolvePelvisComponentY(context, pelvisBoneName)
        // Example: a pelvis at Y 0.9, a minimum gap of 0.1 and a base target at Y 0.2 allow an
        // offset of at most 0.6, so a requested 0.8 becomes 0.6. Without a pelvis bone the offset
        // is not capped.
        val maxOffsetY = pelvisComponentY?.let { it - minPelvisToFootDistance - baseTargetComponent.y.toFloat() }
        var clampApplied = false
        if (maxOffsetY != null && clampedOffsetY > maxOffsetY) {
            clampedOffsetY = maxOffsetY
            clampApplied = true
        }
        val dt = context.deltaTime.toFloat()
        val freq = getFloatParam("footOffsetInterpFrequency", "foot_offset_interp_frequency", 15.0f, context)
        val ratio = getFloatParam("footOffsetInterpDampingRatio", "foot_offset_interp_damping_ratio", 1.0f, context)
        val targetVelAmt = getFloatParam(
            "footOffsetInterpTargetVelocityAmount",
            "foot_offset_interp_target_velocity_amount",
            1.0f,
            context
        ).coerceIn(0f, 1f)
        // Teleporting snaps to the capped offset and resets the spring; otherwise the offset is
        // smoothed toward it.
        currentFootOffsetY = if (context.isTeleporting) {
            footOffsetSpring.reset()
            clampedOffsetY
        } else {
            springDamperFloat(
                footOffsetSpring,
                currentFootOffsetY,
                clampedOffsetY,
                dt,
                freq,
                ratio,
                targetVelAmt
            )
        }

        if (shouldTraceLog(traceThisFrame)) {
            val frame = context.animController.ikSamplingDebugFrameIndex
            val tick = context.animController.ikSamplingDebugLastGameTime ?: -1L
            val pelvisText = pelvisComponentY?.let { String.format("%.6f", it) }
            val maxOffsetText = maxOffsetY?.let { String.format("%.6f", it) }
            val message = "[IK Trace] frame={} tick={} node={} leg={} " +
                "rawOffsetY={} clampedOffsetY={} springOffsetY={} " +
                "pelvisY={} maxOffset={} baseTargetY={} clampApplied={}"
            if (shouldDebugTraceLog()) {
                logger.debug(
                    message,
                    frame,
                    tick,
                    id,
                    legSide.name,
                    String.format("%.6f", rawOffsetY),
                    String.format("%.6f", clampedOffsetY),
                    String.format("%.6f", currentFootOffsetY),
                    pelvisText,
                    maxOffsetText,
                    String.format("%.6f", baseTargetComponent.y),
                    clampApplied
                )
            } else {
                logger.info(
                    message,
                    frame,
                    tick,
                    id,
                    legSide.name,
                    String.format("%.6f", rawOffsetY),
                    String.format("%.6f", clampedOffsetY),
                    String.format("%.6f", currentFootOffsetY),
                    pelvisText,
                    maxOffsetText,
                    String.format("%.6f", baseTargetComponent.y),
                    clampApplied
                )
            }
        }

        // Only the height changes; the offset never moves the target sideways.
        return Vec3(
            baseTargetComponent.x,
            baseTargetComponent.y + currentFootOffsetY,
            baseTargetComponent.z
        )
    }

    private fun resolvePelvisComponentY(context: GraphContext, pelvisBoneName: String): Float? {
        val model = context.modelController.model ?: return null
        // The configured bone is tried first, then common pelvis names, using the first one the
        // model pose has.
        val candidates = listOf(pelvisBoneName, "pelvis", "waist", "hip", "hips")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        val targetBone =
            candidates.firstNotNullOfOrNull { name ->
                model.pose.bonePoses[name]
            } ?: return null
        // The pelvis position comes from the model's current pose, not from the input pose, and is
        // converted from world into component space.
        val worldPivot =
            targetBone.getWorldBonePivotInternal(net.minecraft.world.phys.Vec3.ZERO)
        val modelLocal =
            net.minecraft.world.phys.Vec3(
                worldPivot.x.toDouble(),
                worldPivot.y.toDouble(),
                worldPivot.z.toDouble(),
            )
        val componentLocal =
            SpaceConversion.positionToComponentSpace(
                modelLocal,
                SpaceConversion.IkVectorSpace.WORLD,
                context.animatable,
            )
        return componentLocal.y.toFloat()
    }

    private fun springDamperFloat(
        state: SpringFloatState,
        current: Float,
        target: Float,
        deltaTime: Float,
        frequency: Float,
        dampingRatio: Float,
        targetVelocityAmount: Float,
    ): Float {
        // dt 过小时直接透传，避免除以接近 0 的 dt。
        if (deltaTime <= 1.0e-6f) {
            return current
        }
        if (!state.valid) {
            // 首帧直接对齐，避免从默认 0 向目标大幅度跳变。
            state.valid = true
            state.velocity = 0f
            state.previousTarget = target
            return target
        }

        // With a frequency at or below 1e-6 the value follows the target with no smoothing.
        if (frequency <= 1.0e-6f) {
            // frequency 退化为 0 时认为不需要平滑，直接跟随目标。
            state.previousTarget = target
            return target
        }

        // Speed of the target itself, scaled by the follow amount; at 1 the spring tracks a moving
        // target without lagging behind it.
        val targetVelocity =
            ((target - state.previousTarget) * targetVelocityAmount) / deltaTime
        val omega = 2f * Math.PI.toFloat() * frequency
        // 隐式欧拉积分的弹簧阻尼，偏移量与速度均相对目标计算。
        val f = 1f + 2f * deltaTime * dampingRatio * omega
        // Example at 60 fps with a frequency of 15 and a damping ratio of 1: f ≈ 4.14 and the
        // determinant ≈ 6.61, so from 0 at rest toward a target of 1 the next value is about
        // 0.373.
        val omegaSq = omega * omega
        val dtOmegaSq = deltaTime * omegaSq
        val dt2OmegaSq = deltaTime * dtOmegaSq
        val invDet = 1f / (f + dt2OmegaSq)
        val offset = current - target
        val relativeVelocity = state.velocity - targetVelocity

        val nextOffset = (f * offset + deltaTime * relativeVelocity) * invDet
        val nextVelocity = (relativeVelocity - dtOmegaSq * nextOffset) * invDet
        val nextTarget = nextOffset + target

        // Velocity is stored in absolute terms, and the target is remembered for the next target
        // velocity.
        state.velocity = nextVelocity + targetVelocity
        state.previousTarget = target
        return nextTarget
    }

    private fun parseVec3(raw: Any?): net.minecraft.world.phys.Vec3? {
        // Accepts a Vec3, JOML float or double vectors, a list of at least three numbers, or a map
        // with x, y and z in either case; any non-number component gives null.
        return when (raw) {
            is net.minecraft.world.phys.Vec3 -> raw
            is org.joml.Vector3f -> net.minecraft.world.phys.Vec3(raw.x.toDouble(), raw.y.toDouble(), raw.z.toDouble())
            is org.joml.Vector3d -> net.minecraft.world.phys.Vec3(raw.x, raw.y, raw.z)
            is List<*> -> {
                if (raw.size < 3) return null
                val x = (raw[0] as? Number)?.toDouble() ?: return null
                val y = (raw[1] as? Number)?.toDouble() ?: return null
                val z = (raw[2] as? Number)?.toDouble() ?: return null
                net.minecraft.world.phys.Vec3(x, y, z)
            }
            is Map<*, *> -> {
                val x = ((raw["x"] as? Number) ?: (raw["X"] as? Number))?.toDouble() ?: return null
                val y = ((raw["y"] as? Number) ?: (raw["Y"] as? Number))?.toDouble() ?: return null
                val z = ((raw["z"] as? Number) ?: (raw["Z"] as? Number))?.toDouble() ?: return null
                net.minecraft.world.phys.Vec3(x, y, z)
            }
            else -> null
        }
    }

    private fun parseChainParameter(context: GraphContext): List<String> {
        // The list order is the chain order: the first bone is the root, used as the hip
        // throughout, and the last is the foot.
        val raw = getParameter("chain", context)
        if (raw is List<*>) {
            return raw.mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }
        }
        val chain = raw as? String ?: return emptyList()
        // A comma-separated string is trimmed per name, with empty entries dropped.
        return chain.split(",").map(String::trim).filter(String::isNotEmpty)
    }

    private fun resolveInfluence(
        context: GraphContext,
        inputPose: PoseData,
    ): Float {
        // A declared influence bound to an animation curve reads the curve from the pose, then
        // from the context, and gives 0 when neither has it.
        val influenceParamKey = pickParamKey("influence", "influence")
        if (influenceParamKey != null) {
            val boundCurve = resolveAnimCurveBindingName(influenceParamKey)
            if (boundCurve != null) {
                return (
                    readCurveFromPose(inputPose, boundCurve)
                        ?: context.curves[boundCurve]
                        ?: 0f
                    ).coerceIn(0f, 1f)
            }
            // A declared plain influence defaults to 1.
            return getFloatParameter(influenceParamKey, 1f, context).coerceIn(0f, 1f)
        }
        // Without a declared influence the per-side default curve is read, and a missing curve
        // gives full influence.
        val defaultCurve =
            when (legSide) {
                PredictIkLegSide.LEFT -> "spark_foot_ik_left"
                PredictIkLegSide.RIGHT -> "spark_foot_ik_right"
            }
        return (
            readCurveFromPose(inputPose, defaultCurve)
                ?: context.curves[defaultCurve]
                ?: 1f
        ).coerceIn(0f, 1f)
    }

    private fun resolveForcedFootLockAlpha(context: GraphContext): Float? {
        // A typed foot_lock payload with an alpha above 0.001 wins over the graph parameter.
        val typedPayload = resolveScopedLegIkTypedFootLock(context)
        val alphaFromTyped =
            typedPayload
                ?.alpha
                ?.takeIf { it.isFinite() && abs(it.toDouble()) <= Float.MAX_VALUE }
        if (alphaFromTyped != null && alphaFromTyped > 1.0e-3f) {
            return alphaFromTyped.coerceIn(0f, 1f)
        }

        val forcedKey =
            when (legSide) {
                PredictIkLegSide.LEFT -> "spark_force_foot_lock_left"
                PredictIkLegSide.RIGHT -> "spark_force_foot_lock_right"
            }
        val rawAlpha =
            when (val raw = context.getGraphParameter(forcedKey)) {
                is Number ->
                    raw
                        .toFloat()
                        .takeIf { it.isFinite() && abs(it.toDouble()) <= Float.MAX_VALUE }
                is String ->
                    raw.toFloatOrNull()?.takeIf { it.isFinite() && abs(it.toDouble()) <= Float.MAX_VALUE }
                else -> null
            } ?: return null
        // Alphas at or below 0.001 count as no forced lock, so callers can treat null as "not
        // forced".
        if (rawAlpha <= 1.0e-3f) {
            return null
        }
        return rawAlpha.coerceIn(0f, 1f)
    }

    private fun resolveForcedFootLockWorldTarget(context: GraphContext): net.minecraft.world.phys.Vec3? {
        fun isFinite(v: Double): Boolean = !v.isNaN() && !v.isInfinite() && abs(v) <= Double.MAX_VALUE
        // A typed payload's finite position wins over the per-side graph parameter.
        val typedPayload = resolveScopedLegIkTypedFootLock(context)
        val targetFromTyped =
            typedPayload
                ?.target
                ?.position
                ?.takeIf { vec ->
                    isFinite(vec.x) && isFinite(vec.y) && isFinite(vec.z)
                }
        if (targetFromTyped != null) {
            return targetFromTyped
        }

        val forcedKey =
            when (legSide) {
                PredictIkLegSide.LEFT -> "spark_force_foot_lock_world_target_left"
                PredictIkLegSide.RIGHT -> "spark_force_foot_lock_world_target_right"
            }
        return parseVec3(context.getGraphParameter(forcedKey))
            ?.takeIf { vec -> isFinite(vec.x) && isFinite(vec.y) && isFinite(vec.z) }
    }

    private fun resolveScopedLegIkTypedFootLock(context: GraphContext): FootLockData? {
        val side = legSide.name.lowercase(Locale.ROOT)
        // A command found under the effector id always applies; one found under the side name
        // applies only while its active flag is not set to false.
        val command = resolveLegIkTypedFootLock(context, effectorId, side) ?: return null
        val keyMatchesTarget = command.key.equals(effectorId, ignoreCase = true)
        if (!keyMatchesTarget && !isTypedCommandKeyActive(context, "foot_lock", command.key)) {
            return null
        }
        return command.payload
    }

    private fun isTypedCommandKeyActive(
        context: GraphContext,
        commandName: String,
        key: String,
    ): Boolean {
        val normalizedKey = key.trim().lowercase(Locale.ROOT).takeIf { it.isNotBlank() } ?: return false
        val activePath = "spark.command.$commandName.$normalizedKey.active"
        // A missing or non-boolean active flag counts as active.
        return context.getGraphParameter(activePath) as? Boolean ?: true
    }

    private fun hasFootLockSignal(
        context: GraphContext,
        inputPose: PoseData,
    ): Boolean {
        // A declared foot locking alpha counts as a signal even without a curve behind it.
        val alphaParamKey = pickParamKey("footLockingAlpha", "foot_locking_alpha")
        if (alphaParamKey != null) {
            return true
        }
        val defaultCurve =
            when (legSide) {
                PredictIkLegSide.LEFT -> "spark_foot_lock_left"
                PredictIkLegSide.RIGHT -> "spark_foot_lock_right"
            }
        return context.curves.containsKey(defaultCurve) ||
            readCurveFromPose(inputPose, defaultCurve) != null
    }

    private fun resolveFootLockAlpha(
        context: GraphContext,
        inputPose: PoseData,
    ): Float {
        // A forced alpha wins over the parameter and the curves.
        val forcedAlpha = resolveForcedFootLockAlpha(context)
        if (forcedAlpha != null) {
            return forcedAlpha
        }
        // Same order as influence, but every missing source gives 0, so no signal means no lock.
        val alphaParamKey = pickParamKey("footLockingAlpha", "foot_locking_alpha")
        if (alphaParamKey != null) {
            val boundCurve = resolveAnimCurveBindingName(alphaParamKey)
            if (boundCurve != null) {
                return (
                    readCurveFromPose(inputPose, boundCurve)
                        ?: context.curves[boundCurve]
                        ?: 0f
                    ).coerceIn(0f, 1f)
            }
            return getFloatParameter(alphaParamKey, 0f, context).coerceIn(0f, 1f)
        }
        val defaultCurve =
            when (legSide) {
                PredictIkLegSide.LEFT -> "spark_foot_lock_left"
                PredictIkLegSide.RIGHT -> "spark_foot_lock_right"
            }
        return (
            readCurveFromPose(inputPose, defaultCurve)
                ?: context.curves[defaultCurve]
                ?: 0f
        ).coerceIn(0f, 1f)
    }

    private fun resolveAnimCurveBindingName(paramKey: String): String? {
        // Only string defaults of the form "$anim.<curve>" or "$anim_curve.<curve>" bind a curve;
        // failed reads and other strings give null.
        val dynamic = definition.defaultParams[paramKey] ?: return null
        val raw =
            try {
                dynamic.asString().result().orElse(null)
            } catch (e: Exception) {
                null
            }
                ?: return null
        val curveName =
            when {
                raw.startsWith("\$anim.") -> raw.removePrefix("\$anim.")
                raw.startsWith("\$anim_curve.") -> raw.removePrefix("\$anim_curve.")
                else -> null
            }
        return curveName?.takeIf { it.isNotBlank() }
    }

    private fun readCurveFromPose(pose: PoseData, curveName: String): Float? {
        // Curves ride along in the pose as pseudo-bones named "_curve.<name>", with the value
        // stored in scale X; non-finite values read as missing.
        val curveBoneName = "_curve.$curveName"
        val transform = pose.boneTransforms[curveBoneName] ?: return null
        val value = transform.scale.x.toFloat()
        // 检查是否是 NaN 或无穷大
        return if (value.isFinite()) value else null
    }

    private fun resolveFootLockMode(context: GraphContext): FootLockMode {
        // Only "auto", in any case, selects AUTO; everything else is CURVE.
        val modeStr = getStringParam("footLockMode", "foot_lock_mode", "curve", context).lowercase()
        return when (modeStr) {
            "auto" -> FootLockMode.AUTO
            else -> FootLockMode.CURVE
        }
    }

    private fun resolveFootLockPhaseSource(context: GraphContext): FootLockPhaseSource {
        val raw = getStringParam("footLockPhaseSource", "foot_lock_phase_source", "anim_notify", context)
        // Several spellings select the grounded source; anything else, including the default,
        // reads the animation notify.
        return when (raw.lowercase()) {
            "ik_env_grounded", "ik_env", "ikenv_grounded", "grounded" -> FootLockPhaseSource.IK_ENV_GROUNDED
            else -> FootLockPhaseSource.ANIM_NOTIFY
        }
    }

    private fun resolveFootLockAlphaAuto(
        context: GraphContext,
        footBoneName: String,
        isGroundedFallback: Boolean,
        phaseSource: FootLockPhaseSource
    ): Float {
        // The notify snapshot is keyed by the foot bone name; a blank name has no entry.
        val fromNotify = if (footBoneName.isNotBlank()) {
            context.animController.ikLockSignalsSnapshot[footBoneName]
        } else {
            null
        }
        // ANIM_NOTIFY falls back to the grounded flag when the foot has no notify value;
        // IK_ENV_GROUNDED uses only the grounded flag, as 1 or 0.
        val desired = when (phaseSource) {
            FootLockPhaseSource.ANIM_NOTIFY -> {
                fromNotify ?: if (isGroundedFallback) 1f else 0f
            }

            FootLockPhaseSource.IK_ENV_GROUNDED -> {
                if (isGroundedFallback) 1f else 0f
            }
        }

        return desired.coerceIn(0f, 1f)
    }

    private fun resolveFootLockingEnabled(
        context: GraphContext,
        lockAlpha: Float,
        mode: FootLockMode
    ): Boolean {
        // 允许通过参数显式强制开启/关闭
        val explicitKey = pickParamKey("footLockingEnabled", "foot_locking_enabled")
        // A declared enable parameter overrides the mode rule in both directions.
        if (explicitKey != null) {
            return getBooleanParameter(explicitKey, false, context)
        }

        // CURVE enables locking only while the alpha is above 0; AUTO keeps it enabled so the
        // amount can ramp out.
        return when (mode) {
            FootLockMode.CURVE -> lockAlpha > 0.0f
            FootLockMode.AUTO -> true
        }
    }

    private fun moveTowards(current: Float, target: Float, maxDelta: Float): Float {
        // Moves at most maxDelta toward the target; for example from 0 toward 1 with a step of 0.3
        // gives 0.3. A non-positive step leaves the value unchanged.
        if (maxDelta <= 0f) return current
        val delta = target - current
        return if (abs(delta) <= maxDelta) {
            target
        } else {
            current + delta.sign * maxDelta
        }
    }

    override fun getDebugCustomData(): Map<String, Any?> {
        val def = chainDefinition
        val chain = calikoChain
        // Positions are reported as x, y, z maps and stay null when absent.
        return mapOf(
            "legSide" to legSide.name,
            "chainId" to (def?.chainId ?: ""),
            "boneCount" to (def?.bonePathNames?.size ?: 0),
            "isValid" to (def?.isValid ?: false),
            "hasCalikoChain" to (chain != null),
            "footLockAmount" to footLockAmount,
            "isFootLocked" to (lockedFootWorldPos != null),
            "lockedFootWorldPos" to lockedFootWorldPos?.let {
                mapOf("x" to it.x, "y" to it.y, "z" to it.z)
            },
            "forcedFootHoldPlanarComponent" to forcedFootHoldPlanarLatch.component?.let {
                mapOf("x" to it.x, "y" to it.y, "z" to it.z)
            },
            "forcedFootWorldLockActive" to forcedFootWorldLockLatch.active,
            "forcedFootWorldLockPos" to forcedFootWorldLockLatch.worldPosition?.let {
                mapOf("x" to it.x, "y" to it.y, "z" to it.z)
            },
            "lastHorizontalReferenceComponent" to lastHorizontalReferenceComponent?.let {
                mapOf("x" to it.x, "y" to it.y, "z" to it.z)
            },
            "lastFinalTargetComponent" to lastFinalTargetComponent?.let {
                mapOf("x" to it.x, "y" to it.y, "z" to it.z)
            },
            "lastSolvedFootWorldPos" to lastSolvedFootWorldPos?.let {
                mapOf("x" to it.x, "y" to it.y, "z" to it.z)
            },
            "lastBodyYawDeg" to lastBodyYawDeg,
            "solveError" to lastSolveError,
            "solveMode" to lastSolveMode,
            "useTwoBone" to lastSolveUseTwoBone,
            "chainNumBones" to lastChainNumBones,
            "baseInfluence" to lastBaseInfluence,
            "runtimeInfluence" to lastRuntimeInfluence,
            "effectiveInfluence" to lastEffectiveInfluence
        )
    }

    override fun saveDebugState(): Any {
        // Positions are stored as three-element lists so restoreDebugState can rebuild them.
        return mapOf(
            "lockedFootWorldPos" to lockedFootWorldPos?.let { listOf(it.x, it.y, it.z) },
            "lockedFootComponentPos" to lockedFootComponentPos?.let { listOf(it.x, it.y, it.z) },
            "footLockAmount" to footLockAmount,
            "forcedFootHoldPlanarComponent" to forcedFootHoldPlanarLatch.component?.let { listOf(it.x, it.y, it.z) },
            "forcedFootHoldPlanarActive" to forcedFootHoldPlanarLatch.active,
            "forcedFootWorldLockActive" to forcedFootWorldLockLatch.active,
            "forcedFootWorldLockPos" to forcedFootWorldLockLatch.worldPosition?.let { listOf(it.x, it.y, it.z) },
            "lastHorizontalReferenceComponent" to lastHorizontalReferenceComponent?.let { listOf(it.x, it.y, it.z) },
            "lastBodyYawDeg" to lastBodyYawDeg,
            "lastFinalTargetComponent" to lastFinalTargetComponent?.let { listOf(it.x, it.y, it.z) },
            "lastSolvedFootWorldPos" to lastSolvedFootWorldPos?.let { listOf(it.x, it.y, it.z) },
            "lastMovementBaseId" to lastMovementBaseId
        )
    }

    override fun restoreDebugState(state: Any?) {
        // Anything other than a map is ignored and the state stays as it is.
        val map = state as? Map<*, *> ?: return
        // Lists shorter than three give null; non-number elements read as 0.
        lockedFootWorldPos = (map["lockedFootWorldPos"] as? List<*>).takeIf { (it?.size ?: 0) >= 3 }?.let {
            Vec3((it[0] as? Number)?.toDouble() ?: 0.0, (it[1] as? Number)?.toDouble() ?: 0.0, (it[2] as? Number)?.toDouble() ?: 0.0)
        }
        lockedFootComponentPos = (map["lockedFootComponentPos"] as? List<*>).takeIf { (it?.size ?: 0) >= 3 }?.let {
            Vec3((it[0] as? Number)?.toDouble() ?: 0.0, (it[1] as? Number)?.toDouble() ?: 0.0, (it[2] as? Number)?.toDouble() ?: 0.0)
        }
        footLockAmount = (map["footLockAmount"] as? Number)?.toFloat() ?: 0f
        forcedFootHoldPlanarLatch.component = (map["forcedFootHoldPlanarComponent"] as? List<*>).takeIf { (it?.size ?: 0) >= 3 }?.let {
            Vec3((it[0] as? Number)?.toDouble() ?: 0.0, (it[1] as? Number)?.toDouble() ?: 0.0, (it[2] as? Number)?.toDouble() ?: 0.0)
        }
        // A latch is restored as active only when its position was restored too.
        forcedFootHoldPlanarLatch.active = (map["forcedFootHoldPlanarActive"] as? Boolean ?: false) && (forcedFootHoldPlanarLatch.component != null)
        forcedFootWorldLockLatch.worldPosition = (map["forcedFootWorldLockPos"] as? List<*>).takeIf { (it?.size ?: 0) >= 3 }?.let {
            Vec3((it[0] as? Number)?.toDouble() ?: 0.0, (it[1] as? Number)?.toDouble() ?: 0.0, (it[2] as? Number)?.toDouble() ?: 0.0)
        }
        forcedFootWorldLockLatch.active = (map["forcedFootWorldLockActive"] as? Boolean ?: false) && (forcedFootWorldLockLatch.worldPosition != null)
        lastHorizontalReferenceComponent = (map["lastHorizontalReferenceComponent"] as? List<*>).takeIf { (it?.size ?: 0) >= 3 }?.let {
            Vec3((it[0] as? Number)?.toDouble() ?: 0.0, (it[1] as? Number)?.toDouble() ?: 0.0, (it[2] as? Number)?.toDouble() ?: 0.0)
        }
        lastBodyYawDeg = (map["lastBodyYawDeg"] as? Number)?.toFloat() ?: 0f
        lastFinalTargetComponent = (map["lastFinalTargetComponent"] as? List<*>).takeIf { (it?.size ?: 0) >= 3 }?.let {
            Vec3((it[0] as? Number)?.toDouble() ?: 0.0, (it[1] as? Number)?.toDouble() ?: 0.0, (it[2] as? Number)?.toDouble() ?: 0.0)
        }
        lastSolvedFootWorldPos = (map["lastSolvedFootWorldPos"] as? List<*>).takeIf { (it?.size ?: 0) >= 3 }?.let {
            Vec3((it[0] as? Number)?.toDouble() ?: 0.0, (it[1] as? Number)?.toDouble() ?: 0.0, (it[2] as? Number)?.toDouble() ?: 0.0)
        }
        // A missing id restores the "no frame seen" marker, so the next frame is not treated as a
        // base change.
        lastMovementBaseId = (map["lastMovementBaseId"] as? Number)?.toLong() ?: Long.MIN_VALUE
    }

    /**
     * Base target chosen by selectBaseTarget, whether the ground offset applies to it, and a
     * source label used in traces.
     */
    data class LegIkBaseTargetSelection(
        val baseTargetComponent: Vec3,
        val applyOffset: Boolean,
        val source: String
    )

    /**
     * Everything onEvaluate needs from target resolution: the base target, the reference for
     * vertical-only projection, the ground offset and the foot's grounded and swing state.
     */
    private data class ResolvedFootTarget(
        val baseTargetComponent: Vec3,
        val horizontalReferenceComponent: Vec3,
        val offsetY: Float,
        val applyOffset: Boolean,
        val isGrounded: Boolean,
        val isSwing: Boolean
    )

    /**
     * Carries the spring's velocity and last target between frames; until valid is set the next
     * call snaps straight to the target.
     */
    private data class SpringFloatState(
        /**
         * 速度状态 (Velocity State):
         * 【职责】：保存弹簧当前的瞬时速度。
         */
        var velocity: Float = 0f,

        /**
         * 上一帧记录的目标值 (Previous Target)。
         */
        var previousTarget: Float = 0f,

        /**
         * 有效位标记 (Valid Flag)。
         */
        var valid: Boolean = false
    ) {
        /**
         * 清除弹簧状态 (Clear / Reset Guard):
         * 【流程】：把速度、上一帧目标值归 0，并标记为无效。
         */
        fun reset() {
            // After a reset the next spring call snaps to its target instead of moving from 0.
            velocity = 0f
            previousTarget = 0f
            valid = false
        }
    }

    enum class PredictIkLegSide {
        LEFT,
        RIGHT;

        companion object {
            fun fromString(s: String): PredictIkLegSide {
                // Only "right" and "r", in any case, select RIGHT; every other string, blank
                // included, is LEFT.
                val normalized = s.lowercase(Locale.ROOT)
                return when (normalized) {
                    "right", "r" -> RIGHT
                    else -> LEFT
                }
            }
        }
    }

    private enum class IkSolveMode {
        AUTO,
        TWO_BONE,
        FABRIK,
        CCDIK;

        companion object {
            fun fromString(raw: String): IkSolveMode {
                // Names are trimmed and lowercased; unrecognized names, including "auto", give
                // AUTO.
                val normalized = raw
                    .trim()
                    .lowercase(Locale.ROOT)
                return when (normalized) {
                    in setOf("twobone", "2bone", "2_bone", "two-bone", "two_bone") -> TWO_BONE
                    "fabrik" -> FABRIK
                    in setOf("ccdik", "ccd_ik", "ccd") -> CCDIK
                    else -> AUTO
                }
            }
        }
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(LegIkNode::class.java)

        const val IMPL_ID = "sparkcore:leg_ik"

        /**
         * Verbose tracing needs both the switch below and debug logging for this class.
         */
        private fun shouldDebugTraceLog(): Boolean {
            return TRACE_LOGGING_ENABLED && logger.isDebugEnabled
        }

        /**
         * Per-frame traces also log on the sampled frames chosen by traceEveryNFrames.
         */
        private fun shouldTraceLog(traceThisFrame: Boolean): Boolean {
            return traceThisFrame || shouldDebugTraceLog()
        }

        private const val TELEPORT_LOCK_WINDOW = 0.2f

        private const val DEBUG_GIZMO_UPDATE_MIN_INFLUENCE = 0.05f

        private const val AUTO_IK_STATIC_DISTANCE_SQ = 1e-06

        private const val AUTO_FOOT_MOVING_DISTANCE_SQ = 0.0001

        private const val IK_SNAPSHOT_MAX_FUTURE_TICKS = 1L

        private const val IK_SNAPSHOT_MAX_STALE_TICKS = 2L

        private const val FORCED_LOCK_DEBUG_PREFIX = "spark.leg_ik"

        /**
         * Read once when the class loads, from the SPARK_LEG_IK_TRACE_LOGS environment variable or
         * the spark.legIk.traceLogs system property.
         */
        private val TRACE_LOGGING_ENABLED: Boolean =
            System.getenv("SPARK_LEG_IK_TRACE_LOGS")
                ?.equals("true", ignoreCase = true) == true ||
                java.lang.Boolean.getBoolean("spark.legIk.traceLogs")

        /**
         * Minimum effective influence at which the target and pole gizmos are updated without a
         * drag.
         */
        private const val DEBUG_GIZMO_SHOW_THRESHOLD = 0.05f

        /**
         * The recovery solve trace logs every fifth frame.
         */
        private const val STAIR_REAR_RECOVERY_SOLVE_TRACE_EVERY_FRAMES = 5L

    }
}

/**
 * The target the solve uses, the target that was asked for, the distances measured and whether the
 * clamp was applied; the last two feed the traces and the bypass fallback.
 */
private data class ForcedFootLockReachGuardResult(
    val targetComponent: Vec3,
    val requestedTargetComponent: Vec3,
    val requestedTargetWorld: Vec3?,
    val requestedDistance: Double,
    val maxDistance: Double,
    val reachSlack: Double,
    val clamped: Boolean,
    /** The chain root the reach is measured from; null when it could not be resolved. */
    val rootComponent: Vec3? = null
)

/**
 * Keeps a forced-lock target within reach of the chain [root]: at most [ratio] × [reach] plus
 * [reachSlack] away. Beyond that the target is pulled back along the line to the root when
 * [clampEnabled], else left as requested (clamped stays false).
 */
private fun resolveForcedFootLockReachGuardTarget(
    root: Vec3,
    requestedTarget: Vec3,
    reach: Double,
    ratio: Float,
    reachSlack: Float,
    clampEnabled: Boolean
): ForcedFootLockReachGuardResult {
    /**
     * A negative slack is treated as 0.
     */
    val maxDistance = reach * ratio + reachSlack.coerceAtLeast(0f)
    val offset = requestedTarget.subtract(root)
    val requestedDistance = offset.length()
    /**
     * Requests within 1e-9 of the root are never clamped, which keeps the scale below from
     * dividing by zero.
     */
    val clamp = clampEnabled && requestedDistance > maxDistance && requestedDistance > 1.0e-9
    return ForcedFootLockReachGuardResult(
        targetComponent = if (clamp) root.add(offset.scale(maxDistance / requestedDistance)) else requestedTarget,
        requestedTargetComponent = requestedTarget,
        requestedTargetWorld = null,
        requestedDistance = requestedDistance,
        maxDistance = maxDistance,
        reachSlack = reachSlack.toDouble(),
        clamped = clamp,
        rootComponent = root
    )
}

/**
 * The typed [commandName] payload of type [T] for a leg, with the key it was found under: looked
 * up under the effector id, then under the side, first as the per-key graph parameter
 * "spark.command.<name>.<key>.payload", then in the "spark.command.<name>.payloads" map.
 */
private inline fun <reified T : Any> resolveLegIkTypedCommand(
    context: GraphContext,
    commandName: String,
    effectorId: String,
    side: String
): LegIkTypedCommand<T>? {
    // The shared payload map is read once; per-key parameters are checked before it for each key.
    val payloads = context.getGraphParameter("spark.command.$commandName.payloads") as? Map<*, *>
    // Keys are the effector id, then the side, trimmed, lowercased, without blanks or duplicates;
    // the first key with a payload of the requested type wins.
    for (key in listOf(effectorId, side).map { it.trim().lowercase() }.filter { it.isNotBlank() }.distinct()) {
        val payload = context.getGraphParameter("spark.command.$commandName.$key.payload") as? T
            ?: payloads?.entries?.firstOrNull { it.key?.toString()?.trim().equals(key, ignoreCase = true) }?.value as? T
        if (payload != null) return LegIkTypedCommand(payload, key)
    }
    return null
}

/**
 * Payload only, without the key it was found under.
 */
internal fun resolveLegIkTypedIkTarget(context: GraphContext, effectorId: String, side: String): IkTargetData? =
    resolveLegIkTypedCommand<IkTargetData>(context, "ik_target", effectorId, side)?.payload

/**
 * Keeps the key, so resolveScopedLegIkTypedFootLock can tell an effector match from a side match.
 */
internal fun resolveLegIkTypedFootLock(context: GraphContext, effectorId: String, side: String): LegIkTypedCommand<FootLockData>? =
    resolveLegIkTypedCommand(context, "foot_lock", effectorId, side)

/** A rear-leg recovery target drives the leg only when there is one and its IK alpha is above zero. */
private fun resolveStairRearRecoveryTargetActive(hasRecoveryTarget: Boolean, requestedRecoveryIkAlpha: Float): Boolean =
    hasRecoveryTarget && requestedRecoveryIkAlpha > 0.001f

/**
 * The influence the leg is solved with: the node's base influence times the runtime influence,
 * raised to the forced-lock alpha while a foot lock is forced and to the recovery alpha while a
 * rear-leg recovery target drives the leg.
 */
private fun resolveLegIkEffectiveSolveInfluence(
    baseInfluence: Float,
    runtimeInfluence: Float,
    forcedLockAlpha: Float?,
    hasRearRecoveryTarget: Boolean,
    rearRecoveryIkAlpha: Float
): Float {
    // Example: a base of 0.5 and a runtime of 0.5 give 0.25; a forced alpha of 0.7 raises it to
    // 0.7, and a recovery alpha of 0.9 would raise it further to 0.9. Neither ever lowers it.
    var influence = (baseInfluence * runtimeInfluence).coerceIn(0f, 1f)
    if (forcedLockAlpha != null && forcedLockAlpha > 0f) influence = maxOf(influence, forcedLockAlpha.coerceIn(0f, 1f))
    if (hasRearRecoveryTarget) influence = maxOf(influence, rearRecoveryIkAlpha.coerceIn(0f, 1f))
    return influence
}

/** The straight-leg bypass gives way to IK when the reach guard had to clamp or the anchored foot misses by more than [maxAnchorError]. */
private fun shouldFallbackStairRearStraightBypassToIk(anchorError: Double, reachClamped: Boolean, maxAnchorError: Double): Boolean =
    reachClamped || (anchorError.isFinite() && anchorError > maxAnchorError)

/** [solved] with each Euler angle moved by whole turns to lie within half a turn of [reference]. */
private fun resolveLegIkContinuousEulerRotation(reference: Vec3, solved: Vec3): Vec3 {
    // Shifts the value by the whole turns that bring it nearest the reference; non-finite inputs
    // are returned unchanged.
    fun nearest(ref: Double, value: Double): Double {
        if (!ref.isFinite() || !value.isFinite()) return value
        val turn = 2.0 * Math.PI
        // Example: a reference of 0.1 and a value of 6.2 give (0.1 - 6.2) / 6.283 ≈ -0.97, rounded
        // to -1, so 6.2 - 6.283 ≈ -0.083.
        return value + Math.round((ref - value) / turn) * turn
    }
    return Vec3(nearest(reference.x, solved.x), nearest(reference.y, solved.y), nearest(reference.z, solved.z))
}

/** The component-space transform of [boneName] in [pose], computed once per cache; null without a model or bone. */
private fun resolveBoneTransform(
    pose: PoseData,
    model: cn.velvatec.model.ModelInstance?,
    cache: MutableMap<String, IkSpaceSolver.IkGlobalTransform?>,
    boneName: String?
): IkSpaceSolver.IkGlobalTransform? {
    // A blank name or a missing model gives null without touching the cache.
    val name = boneName?.takeIf { it.isNotBlank() } ?: return null
    val origin = model?.origin ?: return null
    // getOrPut also recomputes entries whose cached value is null, so only transforms that were
    // found are reused.
    return cache.getOrPut(name) { IkSpaceSolver.computeGlobalTransform(pose, name, origin, mutableMapOf()) }
}

/** The leg target moved from [originalTarget] towards the rear-leg [recoveryTarget] by [rearRecoveryIkAlpha]. */
private fun resolveStairRearRecoveryBlendedTarget(originalTarget: Vec3, recoveryTarget: Vec3, rearRecoveryIkAlpha: Float): Vec3 =
    originalTarget.lerp(recoveryTarget, rearRecoveryIkAlpha.coerceIn(0f, 1f).toDouble())

/** [pose] with the leg's first bone (the thigh) pitched by [pitchDeg] degrees more. */
private fun applyStairRearLegThighTilt(pose: PoseData, legBoneNames: List<String>, pitchDeg: Double): PoseData {
    // Pitch is added to the thigh's X rotation, in radians; a missing bone, a non-finite pitch or
    // one within 1e-7 of zero leaves the pose as it is.
    val thigh = legBoneNames.firstOrNull() ?: return pose
    val transform = pose.getBoneTransform(thigh) ?: return pose
    if (!pitchDeg.isFinite() || abs(pitchDeg) < 1.0e-7) return pose
    return pose.withBoneTransform(thigh, transform.copy(rotation = transform.rotation.add(Math.toRadians(pitchDeg), 0.0, 0.0)))
}

/**
 * [pose] with the leg held straight: every bone below the thigh loses its pitch, and the thigh is
 * pitched to [pitchDeg] less the [graphPostTiltPitchDeg] the graph adds afterwards, so the leg
 * ends at [pitchDeg].
 */
private fun applyStairRearTakeoverStraightBoneRotations(
    pose: PoseData,
    legBoneNames: List<String>,
    pitchDeg: Double,
    graphPostTiltPitchDeg: Double
): PoseData {
    // Bones absent from the pose are skipped; Y and Z rotations are kept on every bone.
    var result = pose
    legBoneNames.forEachIndexed { index, bone ->
        val transform = result.getBoneTransform(bone) ?: return@forEachIndexed
        // The thigh's pitch is replaced, not added to. Example: a pitch of -13 degrees and a graph
        // tilt of 5 set -18 degrees here, and the graph's later 5 brings it back to -13. Every
        // other chain bone gets a pitch of 0, and non-finite inputs count as 0.
        val pitch = if (index == 0) Math.toRadians(finiteOr(0.0, pitchDeg) - finiteOr(0.0, graphPostTiltPitchDeg)) else 0.0
        result = result.withBoneTransform(bone, transform.copy(rotation = Vec3(pitch, transform.rotation.y, transform.rotation.z)))
    }
    return result
}
