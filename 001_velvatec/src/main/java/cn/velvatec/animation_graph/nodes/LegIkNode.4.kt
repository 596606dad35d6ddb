package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.debug.gizmo.IkDebugSupport
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.joml.Vector3f

open class LegIkNode : NodeInstance(), IkDebugSupport {

    private var footLockAmount: Float = 0f
    private var lockedFootWorldPos: Vec3? = null
    private var lockedFootComponentPos: Vec3? = null
    private var lastBodyYawDeg: Float = 0f

    private val forcedFootWorldLockLatch = ForcedFootWorldLockLatch()

    private var lastFinalTargetComponent: Vec3? = null

    private var lastSolvedFootWorldPos: Vec3? = null
    private var lastMovementBaseId: Long = Long.MIN_VALUE
    private var teleportGraceTime: Float = 0f
    private var legSide: PredictIkLegSide = PredictIkLegSide.LEFT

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
        val velocity = context.entityVelocity ?: Vec3.ZERO
        val speed = sqrt(velocity.x * velocity.x + velocity.z * velocity.z).toFloat()
        val onGround = context.entityOnGround ?: true
        // Release rates here assume a fixed 60 Hz step rather than the frame delta, so a release
        // speed of 3 removes 0.05 lock per call.
        val dt = 1/60f

        // Primary condition: Moving or Airborne overrides everything
        if (autoLockUnlockWhenMoving && speed > autoLockMovingSpeedThreshold) {
            val target = (footLockAmount - autoLockMovingReleaseSpeed * dt).coerceAtLeast(0f)
            // minOf only ever lowers alpha, so auto release can reduce but never raise the lock
            // amount supplied by the caller.
            return minOf(alpha, target)
        }

        if (autoLockUnlockWhenAirborne && !onGround) {
            val target = (footLockAmount - autoLockAirborneReleaseSpeed * dt).coerceAtLeast(0f)
            return minOf(alpha, target)
        }

        // Secondary condition: Turning
        if (autoLockReleaseOnTurn) {
            val bodyYaw = context.bodyYawDeg
            val yawDiff = wrapDegrees(bodyYaw - lastBodyYawDeg)
            // Yaw rate assumes one call per 1/60 s; a 2 degree change gives 120 degrees per
            // second.
            val yawRate = abs(yawDiff) * 60
            lastBodyYawDeg = bodyYaw

            // Only release on turn if not moving
            if (speed < autoLockMovingSpeedThreshold && yawRate > turnReleaseSpeedDegPerSec) {
                val target = (footLockAmount - releaseSpeed * dt).coerceAtLeast(0f)
                return minOf(alpha, target)
            }
        }

        return alpha
    }

    /**
     * Loops instead of a modulo so any finite input lands in [-180, 180]; 370 becomes 10 and -190
     * becomes 170.
     */
    private fun wrapDegrees(deg: Float): Float {
        var result = deg
        while (result > 180f) result -= 360f
        while (result < -180f) result += 360f
        return result
    }

    private fun publishForcedFootWorldLockDebug(enabled: Boolean, forcedWorldTarget: Vec3?) {
        val side = legSide.name.lowercase()
        // Non-finite targets are treated as absent, so a NaN target publishes force_lock_active as
        // false and removes the stored target.
        val safeTarget = forcedWorldTarget
            ?.takeIf { it.x.isFinite() && it.y.isFinite() && it.z.isFinite() }
        val effective = enabled && safeTarget != null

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
        val baseId = context.movementBaseId
        // Long.MIN_VALUE marks "no base seen yet", so the first call never counts as a base
        // change.
        val movementBaseChanged =
            lastMovementBaseId != Long.MIN_VALUE && lastMovementBaseId != baseId
        if (context.isTeleporting) {
            // Each teleport restarts a 0.2 s grace window, counted down with the real frame delta.
            teleportGraceTime = 0.20f
        } else if (teleportGraceTime > 0f) {
            teleportGraceTime = (teleportGraceTime - context.deltaTime).coerceAtLeast(0f)
        }
        val teleportGraceActive = teleportGraceTime > 0f

        val requestedAmount = footLockingAmount.coerceIn(0f, 1f)
        // In AUTO mode the current lock amount keeps the request alive, so a lock that is still
        // blending out is not cut off by the early exit below.
        val footLockRequestAmount = when (footLockMode) {
            FootLockMode.CURVE -> requestedAmount
            FootLockMode.AUTO -> maxOf(requestedAmount, footLockAmount)
        }

        // Leaving when the weighted request is at most 0.001 drops any held lock and clears the
        // forced-lock latch, so re-enabling starts from a fresh anchor rather than a stale one.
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

        // A latched forced target overrides blending, break distance and angle limits, and holds
        // the lock at full strength.
        if (forcedWorldTargetComponent != null) {
            footLockAmount = 1f
            lockedFootComponentPos = forcedWorldTargetComponent
            lockedFootWorldPos = forcedFootWorldLockLatch.worldPosition
            lastFinalTargetComponent = forcedWorldTargetComponent
            lastMovementBaseId = baseId
            return forcedWorldTargetComponent
        }

        // Forced locking enabled without a resolvable target passes the animated target through
        // unchanged instead of falling back to ordinary locking.
        if (forceFootWorldLockEnabled) {
            lastFinalTargetComponent = targetPos
            lastMovementBaseId = baseId
            return targetPos
        }

        // Movement base changed while locked: re-anchor the lock to the current target.
        if (movementBaseChanged && footLockAmount > 0f) {
            lockedFootComponentPos = targetPos
            lockedFootWorldPos = componentToWorld(context, targetPos)
        }

        // During the teleport grace period, rebuild the world anchor from the locked component position.
        if (teleportGraceActive && footLockAmount > 0f) {
            val comp = lockedFootComponentPos
            if (comp != null) {
                lockedFootWorldPos = componentToWorld(context, comp)
            }
        }

        when (footLockMode) {
            FootLockMode.CURVE -> {
                val targetLockAmount = requestedAmount
                // The 0.999 threshold treats near-one curve values as a full lock; the anchor is
                // only recaptured when rising into it, so holding at 1 keeps the original foot
                // position.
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
                val from = footLockAmount
                val to = requestedAmount
                val dt = context.deltaTime.coerceAtLeast(0f)
                val dur = if (to > from) attackBlendInSec else attackBlendOutSec
                // A duration of zero or less jumps straight to the requested amount; otherwise
                // with dt 0.016 and duration 0.2 the amount moves by 0.08 per call.
                val rate = if (dur <= 1e-6f) Float.MAX_VALUE else dt / dur
                val next = moveTowards(from, to, rate).coerceIn(0f, 1f)
                // The anchor is captured only when the lock starts from zero, so an ongoing blend
                // keeps its original foot position.
                if (from <= 0f && next > 0f) {
                    lockedFootComponentPos = targetPos
                    lockedFootWorldPos = componentToWorld(context, targetPos)
                }
                footLockAmount = next
            }
        }

        val world = lockedFootWorldPos
        if (lockedFootComponentPos == null && world != null) {
            lockedFootComponentPos = worldToComponent(context, world)
        }
        // The locked point is re-derived from the world anchor each call so the foot stays fixed
        // in the world while the capsule moves.
        val lockedComponent = (world?.let { worldToComponent(context, it) } ?: targetPos)

        var lockedComponentForAngle = lockedComponent
        if (!forceFootWorldLockEnabled && footLockingBreakDistance > 0f && footLockingFallSpeed > 0f && footLockAmount > 0f) {
            val dist = targetPos.subtract(lockedComponent).length()
            // Past the break distance the lock decays at the fixed 60 Hz rate instead of snapping
            // free; once it reaches zero the lock is dropped and the animated target is returned.
            if (dist > footLockingBreakDistance) {
                val dt = 1 / 60f
                val fallDelta = footLockingFallSpeed * dt
                footLockAmount = (footLockAmount - fallDelta).coerceAtLeast(0f)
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

        val angleLimitedLockedPos = if (forceFootWorldLockEnabled) {
            lockedComponentForAngle
        } else {
            applyFootLockAngleLimit(lockedComponentForAngle, footLockingAngleLimitDeg)
        }

        val blend = footLockAmount.coerceIn(0f, 1f)
        val out = if (blend >= 1f) {
            angleLimitedLockedPos
        } else {
            // Linear blend; with blend 0.25 the result is a quarter of the locked position plus
            // three quarters of the animated target.
            Vec3(
                angleLimitedLockedPos.x * blend + targetPos.x * (1f - blend),
                angleLimitedLockedPos.y * blend + targetPos.y * (1f - blend),
                angleLimitedLockedPos.z * blend + targetPos.z * (1f - blend)
            )
        }
        lastFinalTargetComponent = out
        lastMovementBaseId = baseId
        // A lock that has decayed to zero clears both anchors so the next engage captures a new
        // position.
        if (footLockAmount <= 0f) {
            lockedFootWorldPos = null
            lockedFootComponentPos = null
        }
        return out
    }

    private fun componentToWorld(context: GraphContext, componentPos: Vec3): Vec3 {
        return transformComponentPositionToWorld(
            componentPos,
            context.animatable.getCapsuleWorldPositionMatrix()
        )
    }

    private fun worldToComponent(context: GraphContext, worldPos: Vec3): Vec3 {
        return transformWorldPositionToComponent(
            worldPos,
            context.animatable.getCapsuleWorldPositionMatrix()
        )
    }

    /**
     * Uses the rendered component transform when one is given, falling back to the entity world
     * matrix rather than the capsule matrix used for locking.
     */
    private fun visibleComponentToWorld(context: GraphContext, componentPos: Vec3): Vec3 {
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
        val origin = context.componentTranslation
        if (origin != null) {
            val relative = Vector3f(
                (worldPos.x - origin.x).toFloat(),
                (worldPos.y - origin.y).toFloat(),
                (worldPos.z - origin.z).toFloat()
            )
            // With no rotation given, only the translation is removed.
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

    enum class FootLockMode {
        CURVE,
        AUTO
    }
}
