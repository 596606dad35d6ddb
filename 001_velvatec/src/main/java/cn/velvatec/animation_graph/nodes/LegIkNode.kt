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

open class LegIkNode : NodeInstance(), IkDebugSupport {

    private var chainDefinition: IkChainDefinition? = null
    private var calikoChain: FabrikChain3D? = null
    private var legSide: PredictIkLegSide = PredictIkLegSide.LEFT
    private var effectorId: String = "left"
    private var lockedFootWorldPos: Vec3? = null
    private var lockedFootComponentPos: Vec3? = null
    private var footLockAmount: Float = 0.0f
    private val forcedFootHoldPlanarLatch: ForcedFootHoldPlanarLatch = ForcedFootHoldPlanarLatch()
    private val forcedFootWorldLockLatch: ForcedFootWorldLockLatch = ForcedFootWorldLockLatch()
    private var lastHorizontalReferenceComponent: Vec3? = null
    private var lastBodyYawDeg: Float = 0.0f
    private var lastFinalTargetComponent: Vec3? = null
    private var lastSolvedFootWorldPos: Vec3? = null
    private var lastMovementBaseId: Long = Long.MIN_VALUE
    private var teleportGraceTime: Float = 0.0f
    private var thighAxisComponent: Vec3? = null
    private var ikTargetBoneOverride: String? = null
    private var lastBendDirComponent: Vec3f? = null
    private var lastSolveError: Float = 0.0f
    private var lastSolveMode: String = "FABRIK"
    private var lastSolveUseTwoBone: Boolean = false
    private var lastChainNumBones: Int = 0
    private var lastEffectiveInfluence: Float = 1.0f
    private var lastRuntimeInfluence: Float = 1.0f
    private var lastBaseInfluence: Float = 1.0f
    private var lastAutoIkBonePosComponent: Vec3? = null
    private var lastAutoFootBonePosComponent: Vec3? = null
    private var poleOverrideLocal: Vec3? = null
    private var lastPoleOverrideComponent: Vec3? = null
    private var cachedPoleMarkerLocal: Vec3? = null
    private var cachedPoleMarkerBone: String? = null
    private var cachedPoleMarkerRefBone: String? = null
    private val footOffsetSpring: SpringFloatState = SpringFloatState()
    private var currentFootOffsetY: Float = 0.0f

    internal fun selectBaseTarget(
        footInfo: IkFootHitInfo,
        resolvedPosePivot: Vec3?,
        isSwing: Boolean,
        preferIkEnvTarget: Boolean
    ): LegIkBaseTargetSelection {
        // A visual target wins only while the leg swings or the hit info says it locks planar
        // position; a planted foot without that lock falls through to the pose pivot.
        footInfo.visualTargetComponentPosition?.let { visualTarget ->
            if (isSwing || footInfo.visualTargetLocksPlanarPosition) {
                // The false flag means no offset is applied to a visual target, unlike the pose
                // resolver and IK env selections.
                return LegIkBaseTargetSelection(
                    visualTarget,
                    false,
                    footInfo.visualTargetSource ?: "VISUAL_PREDICT_IK"
                )
            }
        }
        // A pose pivot, when present, takes priority over the raw environment hit target.
        resolvedPosePivot?.let {
            return LegIkBaseTargetSelection(it, true, "POSE_RESOLVER")
        }
        return LegIkBaseTargetSelection(
            footInfo.targetComponentPosition,
            true,
            if (preferIkEnvTarget) "IK_ENV_FALLBACK" else "IK_ENV"
        )
    }

    internal fun projectTargetToVerticalAxis(
        horizontalReferenceComponent: Vec3,
        targetComponent: Vec3
    ): Vec3 {
        // Keeps the target's height but takes x and z from the reference; a non-finite reference
        // leaves the target untouched instead of spreading NaN or infinity into the solve.
        return if (horizontalReferenceComponent.x.isFinite() && horizontalReferenceComponent.z.isFinite()) {
            Vec3(horizontalReferenceComponent.x, targetComponent.y, horizontalReferenceComponent.z)
        } else {
            targetComponent
        }
    }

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

    internal fun resolveHorizontalReferenceComponent(
        baseTargetComponent: Vec3,
        applyOffset: Boolean,
        resolvedPosePivot: Vec3?,
        fallbackComponent: Vec3
    ): Vec3 {
        // With an offset applied the reference is the pose pivot, or the fallback when there is
        // none; without one it is the base target itself.
        return if (applyOffset) resolvedPosePivot ?: fallbackComponent else baseTargetComponent
    }

    /**
     * The primary key wins when both names exist in the default params; a key that is in neither
     * map yields null, so callers use their own default without asking the context.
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

    private fun getIntParam(primary: String, alias: String, defaultValue: Int, context: GraphContext): Int {
        val key = pickParamKey(primary, alias) ?: return defaultValue
        // Strings that do not parse fall back to the default, and a boolean maps to 1 or 0.
        return when (val value = getParameter(key, context)) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull() ?: defaultValue
            is Boolean -> if (value) 1 else 0
            else -> defaultValue
        }
    }

    private fun getAnyParam(primary: String, alias: String, context: GraphContext): Any? {
        val key = pickParamKey(primary, alias) ?: return null
        return getParameter(key, context)
    }

    private fun getOptionalFloatParam(primary: String, alias: String, context: GraphContext): Float? {
        val key = pickParamKey(primary, alias) ?: return null
        return when (val value = getParameter(key, context)) {
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull()
            else -> null
        }
    }

    private fun getOptionalStringParam(primary: String, alias: String, context: GraphContext): String? {
        val key = pickParamKey(primary, alias) ?: return null
        // A blank or whitespace-only value counts as absent.
        return getParameter(key, context)?.toString()?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun resolveCurrentGameTick(context: GraphContext): Long? {
        // The entity's level game time is preferred; without an entity or level the controller's
        // last sampled debug time is used, which may be null.
        val entity = context.animatable.animatable as? Entity
        entity?.level()?.let { return it.gameTime }
        return context.animController.ikSamplingDebugLastGameTime
    }

    private fun getOptionalVec3Param(primary: String, alias: String, context: GraphContext): Vec3? {
        val key = pickParamKey(primary, alias) ?: return null
        return getVec3Parameter(key, null, context)
    }

    // Accepts a number, a list or a bracketed string; the result is fitted to numBones,
    // with the root joint left unconstrained at 180 degrees when padding.
    private fun parseCcdIkAngleLimitsDeg(context: GraphContext, numBones: Int): List<Float> {
        // A single-bone chain has no joint to limit, so no limits are returned.
        if (numBones <= 1) return emptyList()
        val raw = getAnyParam("ccdikJointAngleLimitsDeg", "ccdik_joint_angle_limits_deg", context) ?: return emptyList()

        val parsed = when (raw) {
            is Number -> listOf(raw.toFloat())
            is String -> {
                val text = raw.trim()
                if (text.isEmpty()) {
                    emptyList()
                } else {
                    // Brackets are stripped and commas or whitespace both separate values, so
                    // "[30, 45]" and "30 45" read the same; tokens that do not parse are dropped.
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

        // Each limit is clamped to 0..180 degrees, so negative or oversized entries still count
        // toward the size match below.
        val cleaned = parsed.map { it.coerceIn(0f, 180f) }
        if (cleaned.isEmpty()) return emptyList()

        return when {
            cleaned.size == numBones -> cleaned
            // One value short means the root joint was omitted; it is prepended as 180, leaving
            // the root unconstrained.
            cleaned.size == numBones - 1 -> listOf(180f) + cleaned
            // A single value is a shared limit for every joint but the root, e.g. numBones 3 and
            // [45] gives [180, 45, 45].
            cleaned.size == 1 -> List(numBones) { idx -> if (idx == 0) 180f else cleaned[0] }
            cleaned.size > numBones -> cleaned.take(numBones)
            else -> cleaned
        }
    }

    private fun inferLegSideFromChainBones(chainBones: List<String>): PredictIkLegSide? {
        // An empty chain gives no side.
        if (chainBones.isEmpty()) return null
        // Matching runs on the joined, lowercased bone names; a chain that names both sides, or
        // neither, gives null rather than a guess.
        val keys = chainBones.joinToString("|").lowercase(Locale.ROOT)
        val hasLeft = keys.contains("left")
        val hasRight = keys.contains("right")
        return when {
            hasLeft && !hasRight -> PredictIkLegSide.LEFT
            hasRight && !hasLeft -> PredictIkLegSide.RIGHT
            else -> null
        }
    }

    private fun resolveConstraintTargetBone(chainId: String, model: ModelInstance?): String? {
        // Lookup by name comes first; only when that fails and a model is given is the constraint
        // looked up under the model's namespace at ik_constraints/chainId.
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
        // A blank targetBone falls back to constraintTargetBone, and null is returned when both
        // are blank.
        return constraint.targetBone?.trim()?.takeIf { it.isNotEmpty() }
            ?: constraint.constraintTargetBone.takeIf { it.isNotBlank() }
    }

    private fun isBoneDescendantOf(
        model: ModelOrigin,
        childName: String?,
        ancestorName: String?
    ): Boolean {
        val start = childName?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        val ancestor = ancestorName?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        // A bone is not its own descendant.
        if (start.equals(ancestor, ignoreCase = true)) return false

        // Walks parent links upward and compares names without case; the walk stops when a bone
        // has no parent or a parent name is not found in the model.
        var current: String? = model.getBone(start)?.parentName
        while (current != null) {
            if (current.equals(ancestor, ignoreCase = true)) {
                return true
            }
            current = model.getBone(current)?.parentName
        }
        return false
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(LegIkNode::class.java)
        const val IMPL_ID = "sparkcore:leg_ik"

        /**
         * Debug tracing also needs the logger's debug level to be enabled.
         */
        private fun shouldDebugTraceLog(): Boolean = TRACE_LOGGING_ENABLED && logger.isDebugEnabled

        private fun shouldTraceLog(traceThisFrame: Boolean): Boolean {
            return traceThisFrame || shouldDebugTraceLog()
        }

        /**
         * Time window, in the same units as teleportGraceTime, used for foot locking after a
         * teleport.
         */
        private const val TELEPORT_LOCK_WINDOW = 0.2f
        private const val DEBUG_GIZMO_UPDATE_MIN_INFLUENCE = 0.05f
        private const val AUTO_IK_STATIC_DISTANCE_SQ = 1e-06
        private const val AUTO_FOOT_MOVING_DISTANCE_SQ = 0.0001
        /**
         * Limits on how far ahead of or behind the current game tick an IK snapshot may be before
         * it is not used.
         */
        private const val IK_SNAPSHOT_MAX_FUTURE_TICKS = 1L
        private const val IK_SNAPSHOT_MAX_STALE_TICKS = 2L
        private const val FORCED_LOCK_DEBUG_PREFIX = "spark.leg_ik"

        /**
         * Trace logging turns on through either the environment variable or the system property;
         * it is read once when the class loads, so a later change is not seen.
         */
        private val TRACE_LOGGING_ENABLED: Boolean =
            System.getenv("SPARK_LEG_IK_TRACE_LOGS")
                ?.equals("true", ignoreCase = true) == true ||
                java.lang.Boolean.getBoolean("spark.legIk.traceLogs")
    }
}
