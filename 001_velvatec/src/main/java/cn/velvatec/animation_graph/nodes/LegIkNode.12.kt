package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.FootLockData
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.debug.gizmo.IkDebugSupport
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.tools.util.math.SpaceConversion
import java.util.Locale
import kotlin.math.abs

open class LegIkNode : NodeInstance(), IkDebugSupport {
    private var legSide: PredictIkLegSide = PredictIkLegSide.LEFT
    private var effectorId: String = "left"


    private fun resolvePelvisComponentY(context: GraphContext, pelvisBoneName: String): Float? {
        val model = context.modelController.model ?: return null
        // The configured pelvis name is tried first, then common fallback names; blanks and
        // duplicates are dropped so order alone decides priority.
        val candidates = listOf(pelvisBoneName, "pelvis", "waist", "hip", "hips")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        val targetBone =
            candidates.firstNotNullOfOrNull { name ->
                model.pose.bonePoses[name]
            } ?: return null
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
        // An invalid state snaps to the target and zeroes velocity, so a reset state never springs
        // in from zero.
        if (!state.valid) {
            // 首帧直接对齐，避免从默认 0 向目标大幅度跳变。
            state.valid = true
            state.velocity = 0f
            state.previousTarget = target
            return target
        }

        if (frequency <= 1.0e-6f) {
            // frequency 退化为 0 时认为不需要平滑，直接跟随目标。
            state.previousTarget = target
            return target
        }

        val targetVelocity =
            ((target - state.previousTarget) * targetVelocityAmount) / deltaTime
        val omega = 2f * Math.PI.toFloat() * frequency
        // 隐式欧拉积分的弹簧阻尼，偏移量与速度均相对目标计算。
        val f = 1f + 2f * deltaTime * dampingRatio * omega
        val omegaSq = omega * omega
        val dtOmegaSq = deltaTime * omegaSq
        val dt2OmegaSq = deltaTime * dtOmegaSq
        val invDet = 1f / (f + dt2OmegaSq)
        val offset = current - target
        val relativeVelocity = state.velocity - targetVelocity

        // Implicit Euler solve of the spring on the offset from the target: offset' = (f*x + dt*v)
        // / (f + dt²ω²), with f = 1 + 2·dt·ζ·ω. With dt = 0.05, frequency = 1 and ζ = 1, ω ≈ 6.28,
        // f ≈ 1.63 and dt²ω² ≈ 0.099, so an offset of 1 at rest shrinks to about 0.94.
        val nextOffset = (f * offset + deltaTime * relativeVelocity) * invDet
        // Uses the new offset and the same inverse determinant, which keeps the step stable for
        // any dt and ω without clamping.
        val nextVelocity = (relativeVelocity - dtOmegaSq * nextOffset) * invDet
        val nextTarget = nextOffset + target

        // Stored velocity is absolute, so the target's own motion is added back before the next
        // frame subtracts it again.
        state.velocity = nextVelocity + targetVelocity
        state.previousTarget = target
        return nextTarget
    }

    private fun parseVec3(raw: Any?): net.minecraft.world.phys.Vec3? {
        return when (raw) {
            is net.minecraft.world.phys.Vec3 -> raw
            is org.joml.Vector3f -> net.minecraft.world.phys.Vec3(raw.x.toDouble(), raw.y.toDouble(), raw.z.toDouble())
            is org.joml.Vector3d -> net.minecraft.world.phys.Vec3(raw.x, raw.y, raw.z)
            is List<*> -> {
                // Lists need at least three numeric entries; extra entries are ignored and any
                // non-number rejects the whole vector.
                if (raw.size < 3) return null
                val x = (raw[0] as? Number)?.toDouble() ?: return null
                val y = (raw[1] as? Number)?.toDouble() ?: return null
                val z = (raw[2] as? Number)?.toDouble() ?: return null
                net.minecraft.world.phys.Vec3(x, y, z)
            }
            is Map<*, *> -> {
                // Lowercase keys take precedence over uppercase ones when both are present.
                val x = ((raw["x"] as? Number) ?: (raw["X"] as? Number))?.toDouble() ?: return null
                val y = ((raw["y"] as? Number) ?: (raw["Y"] as? Number))?.toDouble() ?: return null
                val z = ((raw["z"] as? Number) ?: (raw["Z"] as? Number))?.toDouble() ?: return null
                net.minecraft.world.phys.Vec3(x, y, z)
            }
            else -> null
        }
    }

    private fun parseChainParameter(context: GraphContext): List<String> {
        val raw = getParameter("chain", context)
        if (raw is List<*>) {
            // Null and blank list entries are dropped; entries that are not strings are converted
            // with toString.
            return raw.mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }
        }
        val chain = raw as? String ?: return emptyList()
        // A comma-separated string is split and trimmed, so "a, b,,c" gives three bone names.
        return chain.split(",").map(String::trim).filter(String::isNotEmpty)
    }

    private fun resolveInfluence(
        context: GraphContext,
        inputPose: PoseData,
    ): Float {
        val influenceParamKey = pickParamKey("influence", "influence")
        if (influenceParamKey != null) {
            val boundCurve = resolveAnimCurveBindingName(influenceParamKey)
            if (boundCurve != null) {
                // A bound curve reads the pose before the context curves; with neither present
                // influence is 0, unlike the default curve below, which falls back to 1.
                return (
                    readCurveFromPose(inputPose, boundCurve)
                        ?: context.curves[boundCurve]
                        ?: 0f
                    ).coerceIn(0f, 1f)
            }
            return getFloatParameter(influenceParamKey, 1f, context).coerceIn(0f, 1f)
        }
        val defaultCurve =
            when (legSide) {
                PredictIkLegSide.LEFT -> "spark_foot_ik_left"
                PredictIkLegSide.RIGHT -> "spark_foot_ik_right"
            }
        // With no influence parameter, an absent side curve leaves IK fully on.
        return (
            readCurveFromPose(inputPose, defaultCurve)
                ?: context.curves[defaultCurve]
                ?: 1f
        ).coerceIn(0f, 1f)
    }

    private fun resolveForcedFootLockAlpha(context: GraphContext): Float? {
        val typedPayload = resolveScopedLegIkTypedFootLock(context)
        val alphaFromTyped =
            typedPayload
                ?.alpha
                ?.takeIf { it.isFinite() && abs(it.toDouble()) <= Float.MAX_VALUE }
        // A typed alpha of 1e-3 or less, or a missing one, falls through to the side's graph
        // parameter instead of forcing zero.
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
        // Near-zero values mean no forced lock, so the regular alpha path runs rather than
        // returning 0.
        if (rawAlpha <= 1.0e-3f) {
            return null
        }
        return rawAlpha.coerceIn(0f, 1f)
    }

    private fun resolveForcedFootLockWorldTarget(context: GraphContext): net.minecraft.world.phys.Vec3? {
        fun isFinite(v: Double): Boolean = !v.isNaN() && !v.isInfinite() && abs(v) <= Double.MAX_VALUE
        val typedPayload = resolveScopedLegIkTypedFootLock(context)
        val targetFromTyped =
            typedPayload
                ?.target
                ?.position
                ?.takeIf { vec ->
                    isFinite(vec.x) && isFinite(vec.y) && isFinite(vec.z)
                }
        // The typed target wins over the graph parameter; a typed target with any non-finite
        // coordinate is ignored, not partly used.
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
        val command = resolveLegIkTypedFootLock(context, effectorId, side) ?: return null
        // A command whose key equals effectorId is used without checking the active flag; any
        // other key must not be switched off.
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
        // A key with no Boolean parameter counts as active; only an explicit false turns the
        // command off.
        return context.getGraphParameter(activePath) as? Boolean ?: true
    }

    private fun hasFootLockSignal(
        context: GraphContext,
        inputPose: PoseData,
    ): Boolean {
        val alphaParamKey = pickParamKey("footLockingAlpha", "foot_locking_alpha")
        // Any configured alpha parameter counts as a signal even if its value resolves to 0.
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
        // A forced alpha overrides both the bound parameter and the default curve.
        val forcedAlpha = resolveForcedFootLockAlpha(context)
        if (forcedAlpha != null) {
            return forcedAlpha
        }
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
        // Foot lock defaults to 0, so without any curve or parameter the foot is never locked.
        return (
            readCurveFromPose(inputPose, defaultCurve)
                ?: context.curves[defaultCurve]
                ?: 0f
        ).coerceIn(0f, 1f)
    }

    private fun resolveAnimCurveBindingName(paramKey: String): String? {
        val dynamic = definition.defaultParams[paramKey] ?: return null
        val raw =
            try {
                // A default that is not a string, or fails to read, means no curve binding, and
                // the caller then uses a plain float parameter.
                dynamic.asString().result().orElse(null)
            } catch (e: Exception) {
                null
            }
                ?: return null
        val curveName =
            when {
                // Only $anim. and $anim_curve. prefixes bind to curves; a bare prefix with an
                // empty name yields null.
                raw.startsWith("\$anim.") -> raw.removePrefix("\$anim.")
                raw.startsWith("\$anim_curve.") -> raw.removePrefix("\$anim_curve.")
                else -> null
            }
        return curveName?.takeIf { it.isNotBlank() }
    }
}
