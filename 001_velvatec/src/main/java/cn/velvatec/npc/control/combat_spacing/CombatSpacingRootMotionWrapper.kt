/*
 * Adjusts an entity's root-motion movement each frame so it closes on its combat target without
 * passing a required distance. register adds the wrapper to RootMotionApplicationWrappers once,
 * and wrap then runs per frame. wrap reads the owner's attraction and spacing snapshot from
 * ActionWindowGameplayEffectState, resolves a target and picks a required distance. While an
 * attraction is active, it redirects and lengthens root motion toward a predicted target position.
 * It then shortens the root-motion part so its path stops at the required distance. Attraction
 * outcomes, rejections included, are recorded in CombatSpacingAttractionDiagnostics.
 */
package cn.velvatec.npc.control.combat_spacing

import cn.velvatec.animation.root_motion.runtime.RootMotionApplicationFrame
import cn.velvatec.animation.root_motion.runtime.RootMotionApplicationWrapper
import cn.velvatec.animation.root_motion.runtime.RootMotionApplicationWrappers
import cn.velvatec.npc.control.action.ActionCombatSpacingSnapshot
import cn.velvatec.npc.control.action.ActionWindowAttraction
import cn.velvatec.npc.control.action.ActionWindowGameplayEffectState
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sqrt

object CombatSpacingRootMotionWrapper : RootMotionApplicationWrapper {
    /**
     * Limit, in blocks per tick, on how far the target's radial velocity may shift its predicted
     * position.
     */
    private const val MAX_TARGET_PREDICTION = 0.15
    private const val TICKS_PER_SECOND = 20.0
    private const val MIN_REMAINING_SECONDS = 0.05
    /**
     * Limit, in blocks, on the extra horizontal step added per tick while attracting.
     */
    private const val MAX_ATTRACTION_CORRECTION_PER_TICK = 1.0

    fun register() {
        RootMotionApplicationWrappers.add(this)
    }

    override fun wrap(frame: RootMotionApplicationFrame): Vec3 {
        // Non-living entities keep their movement unchanged.
        val owner = frame.entity as? LivingEntity ?: return frame.combinedDeltaMovement
        val attraction = ActionWindowGameplayEffectState.currentAttraction(owner.uuid)
        val actionSpacing: ActionCombatSpacingSnapshot? = ActionWindowGameplayEffectState.currentCombatSpacing(owner.uuid)
        val rawHorizontalDistanceSqr = frame.rawRootMotionDelta.horizontalDistanceSqr()
        // With no attraction, horizontal root motion under 1e-6 blocks has nothing to adjust.
        if (rawHorizontalDistanceSqr <= 1.0e-12 && attraction == null) return frame.combinedDeltaMovement
        // Per-entity spacing can be switched off, but an active attraction still proceeds.
        if (attraction == null && CombatSpacingService.data(owner).ignoreRootMotionSpacing) {
            return frame.combinedDeltaMovement
        }

        val rawRootMotionStep = hypot(frame.rawRootMotionDelta.x, frame.rawRootMotionDelta.z)
        val appliedRootMotionStep = hypot(frame.appliedRootMotionDelta.x, frame.appliedRootMotionDelta.z)
        val target = CombatSpacingTargetResolver.resolveTarget(owner, actionSpacing?.targetEntityId)
        if (target == null) {
            attraction?.let {
                CombatSpacingAttractionDiagnostics.record(
                    owner = owner,
                    attraction = it,
                    reason = "missing_target",
                    currentDistance = null,
                    predictedDistance = null,
                    requiredDistance = null,
                    rawRootStep = rawRootMotionStep,
                    appliedRootStep = appliedRootMotionStep,
                    outputStep = hypot(frame.combinedDeltaMovement.x, frame.combinedDeltaMovement.z),
                    capped = false,
                )
            }
            return frame.combinedDeltaMovement
        }
        // A snapshot applies only when it names the resolved target; otherwise the distance comes
        // from a fresh CombatSpacingService evaluation.
        val matchingSpacing = actionSpacing?.takeIf { it.targetEntityId == target.id }
        val distance = if (matchingSpacing != null) {
            matchingSpacing.requiredDistance
        } else {
            CombatSpacingService.evaluate(owner, target).requiredDistance
        }
        // Without a required distance, only an attraction continues; it receives null here, so the
        // stop distance falls back to 1.5.
        val requiredDistance = distance ?: run {
            if (attraction == null) return frame.combinedDeltaMovement
            resolveAttractionStopDistance(distance)
        }

        val warpOutcome = applyCombatWarp(
            frame = frame,
            owner = owner,
            target = target,
            stopDistance = requiredDistance,
            attraction = attraction,
        )
        val warpedMovement = warpOutcome.movement
        // Splitting off the non-root movement lets the warped root-motion part be clamped on its
        // own.
        val nonRootMotionMovement = frame.combinedDeltaMovement.subtract(frame.appliedRootMotionDelta)
        val appliedRootMotionDelta = warpedMovement.subtract(nonRootMotionMovement)
        val predictedTargetPosition = predictTargetPosition(owner.position(), target.position(), target.deltaMovement)
        val clampedRootMotionDelta = limitRootMotionApproach(
            ownerPosition = owner.position(),
            predictedTargetPosition = predictedTargetPosition,
            nonRootMovement = nonRootMotionMovement,
            rootMotionMovement = appliedRootMotionDelta,
            requiredDistance = requiredDistance,
            outputY = warpedMovement.y,
        )
        if (attraction != null) {
            val finalStep = hypot(clampedRootMotionDelta.x, clampedRootMotionDelta.z)
            // The step counts as capped when the output exceeds the applied root-motion step by
            // the full 1.0 per-tick correction limit.
            CombatSpacingAttractionDiagnostics.record(
                owner = owner,
                attraction = attraction,
                reason = warpOutcome.reason,
                currentDistance = warpOutcome.currentDistance,
                predictedDistance = warpOutcome.predictedDistance,
                requiredDistance = requiredDistance,
                rawRootStep = rawRootMotionStep,
                appliedRootStep = appliedRootMotionStep,
                outputStep = finalStep,
                capped = finalStep - appliedRootMotionStep >= 1.0 - 1.0e-8,
            )
        }
        return clampedRootMotionDelta
    }

    /**
     * Result of the warp step: movement to use, a reason label for diagnostics, and the current
     * and predicted horizontal distances once computed.
     */
    private data class AttractionWarpOutcome(
        val movement: Vec3,
        val reason: String,
        val currentDistance: Double?,
        val predictedDistance: Double?,
    )

    private fun applyCombatWarp(
        frame: RootMotionApplicationFrame,
        owner: LivingEntity,
        target: LivingEntity,
        stopDistance: Double,
        attraction: ActionWindowAttraction?,
    ): AttractionWarpOutcome {
        if (attraction == null) {
            return AttractionWarpOutcome(frame.combinedDeltaMovement, "inactive", null, null)
        }
        val activationDistance = attraction.activationDistance
        val currentTargetDeltaX = target.x - owner.x
        val currentTargetDeltaZ = target.z - owner.z
        val distance = hypot(currentTargetDeltaX, currentTargetDeltaZ)
        val predictedTarget = predictTargetPosition(owner.position(), target.position(), target.deltaMovement)
        val predictedDistance = hypot(
            predictedTarget.x - owner.x,
            predictedTarget.z - owner.z,
        )
        /**
         * Checks run in order and the first match wins; activation 6, distance 4, predicted 1.4
         * and stop 1.5 give predicted_within_stop_distance.
         */
        val rejection = when {
            !activationDistance.isFinite() || activationDistance <= 0.0 -> "invalid_activation_distance"
            distance <= 1.0e-6 -> "overlapping_target"
            distance > activationDistance -> "outside_activation_distance"
            predictedDistance <= stopDistance -> "predicted_within_stop_distance"
            else -> null
        }
        if (rejection != null) {
            return AttractionWarpOutcome(
                movement = frame.combinedDeltaMovement,
                reason = rejection,
                currentDistance = distance,
                predictedDistance = predictedDistance,
            )
        }

        val warpedRootMotion = warpHorizontalRootMotion(
            ownerPosition = owner.position(),
            targetPosition = predictedTarget,
            rootMotionDelta = frame.appliedRootMotionDelta,
            requiredDistance = stopDistance,
            remainingSeconds = attraction.remainingSeconds,
        ) ?: return AttractionWarpOutcome(
            movement = frame.combinedDeltaMovement,
            reason = "no_remaining_gap",
            currentDistance = distance,
            predictedDistance = predictedDistance,
        )

        /**
         * Only the applied horizontal root motion is replaced; other horizontal movement and the
         * original vertical component are kept.
         */
        val movement = Vec3(
            frame.combinedDeltaMovement.x - frame.appliedRootMotionDelta.x + warpedRootMotion.x,
            frame.combinedDeltaMovement.y,
            frame.combinedDeltaMovement.z - frame.appliedRootMotionDelta.z + warpedRootMotion.z,
        )
        return AttractionWarpOutcome(movement, "applied", distance, predictedDistance)
    }

    internal fun warpHorizontalRootMotion(
        ownerPosition: Vec3,
        targetPosition: Vec3,
        rootMotionDelta: Vec3,
        requiredDistance: Double,
        remainingSeconds: Double,
    ): Vec3? {
        val targetDeltaX = targetPosition.x - ownerPosition.x
        val targetDeltaZ = targetPosition.z - ownerPosition.z
        val distance = hypot(targetDeltaX, targetDeltaZ)
        // Returns null at or inside the required distance, or when overlapping the target.
        if (distance <= requiredDistance || distance <= 1.0e-6) return null

        val remainingGap = distance - requiredDistance
        // Remaining time is floored at 0.05 seconds, so the gap is spread over at least one tick.
        val remainingTicks = (
            remainingSeconds.coerceAtLeast(MIN_REMAINING_SECONDS) * TICKS_PER_SECOND
            ).coerceAtLeast(1.0)
        val currentStep = hypot(rootMotionDelta.x, rootMotionDelta.z)
        val scheduledCorrection = (remainingGap / remainingTicks)
            .coerceAtMost(MAX_ATTRACTION_CORRECTION_PER_TICK)
        // Distance 5 and required 1.5 leave a gap of 3.5; 0.5 seconds gives 10 ticks and a
        // correction of 0.35, so a current step of 0.2 becomes 0.55. The whole step is pointed at
        // the target, which drops any sideways root motion.
        val targetStep = minOf(remainingGap, currentStep + scheduledCorrection)
        return Vec3(
            targetDeltaX / distance * targetStep,
            rootMotionDelta.y,
            targetDeltaZ / distance * targetStep,
        )
    }

    internal fun predictTargetPosition(
        ownerPosition: Vec3,
        targetPosition: Vec3,
        targetVelocity: Vec3,
    ): Vec3 {
        val deltaX = targetPosition.x - ownerPosition.x
        val deltaZ = targetPosition.z - ownerPosition.z
        val distance = hypot(deltaX, deltaZ)
        // An overlapping target cannot give a direction, so it is returned unmoved.
        if (distance <= 1.0e-6) return targetPosition
        // Only velocity along the owner-to-target line counts: target at (3,0,0) from the owner
        // with velocity (0.4,0,0.2) gives radial 0.4, clamped to 0.15, so the predicted x is 3.15.
        val radialVelocity = (
            targetVelocity.x * deltaX + targetVelocity.z * deltaZ
            ) / distance
        val clampedVelocity = radialVelocity.coerceIn(-MAX_TARGET_PREDICTION, MAX_TARGET_PREDICTION)
        if (abs(clampedVelocity) <= 1.0e-6) return targetPosition
        return Vec3(
            targetPosition.x + deltaX / distance * clampedVelocity,
            targetPosition.y,
            targetPosition.z + deltaZ / distance * clampedVelocity,
        )
    }

    /**
     * Null, non-finite or non-positive values give the default of 1.5 blocks.
     */
    internal fun resolveAttractionStopDistance(evaluatedDistance: Double?): Double =
        evaluatedDistance.takeIf { it != null && it.isFinite() && it > 0.0 } ?: 1.5

    // Shortens the root motion step so its path never gets closer to the target than the stop distance.
    internal fun limitRootMotionApproach(
        ownerPosition: Vec3,
        predictedTargetPosition: Vec3,
        nonRootMovement: Vec3,
        rootMotionMovement: Vec3,
        requiredDistance: Double,
        outputY: Double,
    ): Vec3 {
        // The root-motion path is tested from where the non-root movement leaves the owner.
        val startX = ownerPosition.x + nonRootMovement.x
        val startZ = ownerPosition.z + nonRootMovement.z
        val startDistance = hypot(
            startX - predictedTargetPosition.x,
            startZ - predictedTargetPosition.z,
        )
        // An unusable required distance leaves the full step unclamped.
        if (!requiredDistance.isFinite() || requiredDistance <= 0.0) {
            return Vec3(
                nonRootMovement.x + rootMotionMovement.x,
                outputY,
                nonRootMovement.z + rootMotionMovement.z,
            )
        }
        // If the start is already inside the required distance, root motion may not move any
        // closer but may still move away.
        val stopDistance = minOf(startDistance, requiredDistance)
        val a = rootMotionMovement.x * rootMotionMovement.x + rootMotionMovement.z * rootMotionMovement.z
        // With no root motion, only the non-root movement remains.
        if (a <= 1.0e-12) {
            return Vec3(nonRootMovement.x, outputY, nonRootMovement.z)
        }

        val sx = startX - predictedTargetPosition.x
        val sz = startZ - predictedTargetPosition.z
        val b = 2.0 * (sx * rootMotionMovement.x + sz * rootMotionMovement.z)
        // The closest point of the segment to the target lies at t = -b/2a, from minimising |s +
        // t·r|², whose derivative is 2at + b.
        val t = (-b / (2.0 * a)).coerceIn(0.0, 1.0)
        val vertexX = sx + rootMotionMovement.x * t
        val vertexZ = sz + rootMotionMovement.z * t
        // If the closest point stays at or beyond the stop distance, the full step is kept.
        if (hypot(vertexX, vertexZ) + 1.0e-9 >= stopDistance) {
            return Vec3(
                nonRootMovement.x + rootMotionMovement.x,
                outputY,
                nonRootMovement.z + rootMotionMovement.z,
            )
        }

        val c = sx * sx + sz * sz - stopDistance * stopDistance
        // A negative discriminant is treated as zero, so the square root stays defined.
        val discriminant = (b * b - 4.0 * a * c).coerceAtLeast(0.0)
        // The smaller root of a·t² + b·t + c = 0 is where the path first reaches the stop circle.
        // With start (3,0) relative to the target, step (-2,0) and stop 1.5, a=4, b=-12, c=6.75
        // and the discriminant is 36. The scale is (12-6)/8 = 0.75, so the step becomes -1.5 and
        // ends exactly 1.5 away.
        val approachScale = ((-b - sqrt(discriminant)) / (2.0 * a)).coerceIn(0.0, 1.0)
        return Vec3(
            nonRootMovement.x + rootMotionMovement.x * approachScale,
            outputY,
            nonRootMovement.z + rootMotionMovement.z * approachScale,
        )
    }
}
