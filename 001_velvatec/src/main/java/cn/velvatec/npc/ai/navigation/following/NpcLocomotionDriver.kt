/*
 * Holds one mob's movement intent between a path follower and the code that reads it back.
 * requestPathMove stores the desired velocity, which is clamped by combat spacing for
 * BlankNpcEntity, along with the gait, speed multiplier and facing. releasePath and stop clear the
 * wish to move and start a hold window counted in game ticks. snapshot keeps reporting the
 * remembered move as recent until that window ends. In root-motion planar mode the facing is
 * smoothed through a rotation controller and submitted to the rotation system.
 */
package cn.velvatec.npc.ai.navigation.following

import cn.velvatec.animation.rotation.RotationBodyYawWriter
import cn.velvatec.animation.rotation.RotationController
import cn.velvatec.npc.ai.rotation.runtime.NpcRotationCenter
import cn.velvatec.npc.control.combat_spacing.CombatSpacingMovementLimiter
import cn.velvatec.npc.control.combat_spacing.CombatSpacingService
import cn.velvatec.npc.control.combat_spacing.CombatSpacingTargetResolver
import cn.velvatec.npc.entity.BlankNpcEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The constructor is private, so drivers are created only through getOrCreate, one per mob UUID.
 */
class NpcLocomotionDriver private constructor(
    private val mob: Mob
) {

    private var desiredVelocity: Vec3 = Vec3.ZERO
    private var desiredYawDeg: Float? = null
    private var gait: NpcLocomotionGait = NpcLocomotionGait.WALK
    private var speedMultiplier: Double = 0.0
    private var rootMotionPlanar: Boolean = false
    private var wantsMove: Boolean = false
    /**
     * Long.MIN_VALUE means no release is in progress, and releaseAgeTicks then returns null.
     */
    private var releaseStartedAt: Long = Long.MIN_VALUE
    private var releaseHoldTicks: Long = 0L
    private var reason: String = "idle"

    /**
     * Used only for root-motion facing. It is reset to the body yaw before each update, so every
     * request smooths a single step from the current body yaw.
     */
    private val rootMotionFacingController: RotationController = RotationController().apply {
        targetYawRotationSpeed = 360.0f
        baseHalfLife = 0.14f
        maxHalfLife = 0.22f
        minHalfLife = 0.04f
    }

    fun requestPathMove(request: NpcLocomotionRequest) {
        desiredVelocity = limitCombatApproach(request.desiredVelocity)
        gait = request.gait
        speedMultiplier = request.speedMultiplier
        rootMotionPlanar = request.rootMotionPlanar
        // A new request cancels any release window that is running, so snapshot shows the live
        // intent again.
        releaseStartedAt = Long.MIN_VALUE
        releaseHoldTicks = NpcLocomotionReleasePolicy.pathReleaseHoldTicks(request.rootMotionPlanar)
        reason = "path_move"
        // The gait was assigned just above, so the facing smoothing uses the newly requested gait.
        desiredYawDeg = if (request.rootMotionPlanar) {
            alignRootMotionFacing(request.desiredYawDeg)
        } else {
            clearBlankMovementFacing()
            request.desiredYawDeg
        }
        // Squared horizontal speed must exceed 1e-8: a velocity of (0.00005, y, 0) gives 2.5e-9,
        // so wantsMove is false.
        wantsMove = desiredYawDeg != null && horizontalLengthSqr(desiredVelocity) > 1.0E-8
    }

    private fun limitCombatApproach(requestedVelocity: Vec3): Vec3 {
        // If the mob is not a BlankNpcEntity, has no target, or the spacing check gives no
        // required distance, the velocity passes through unchanged.
        val entity = mob as? BlankNpcEntity ?: return requestedVelocity
        val target = CombatSpacingTargetResolver.resolveTarget(entity) ?: return requestedVelocity
        val requiredDistance = CombatSpacingService.evaluate(entity, target).requiredDistance ?: return requestedVelocity
        val limited = CombatSpacingMovementLimiter.limitApproach(
            ownerX = entity.x,
            ownerZ = entity.z,
            targetX = target.x,
            targetZ = target.z,
            requiredDistance = requiredDistance,
            movementX = requestedVelocity.x,
            movementZ = requestedVelocity.z
        )
        // Only the horizontal components are limited; the vertical velocity is kept.
        return Vec3(limited.x, requestedVelocity.y, limited.z)
    }

    fun releasePath(reason: String, rootMotionPlanar: Boolean) {
        release(reason, NpcLocomotionReleasePolicy.pathReleaseHoldTicks(rootMotionPlanar), rootMotionPlanar)
    }

    fun stop(reason: String) {
        // Stop uses a hold of 0 ticks and keeps the current root-motion flag.
        release(reason, NpcLocomotionReleasePolicy.STOP_RELEASE_HOLD_TICKS, rootMotionPlanar)
    }

    fun stop(reason: String, stopAnimation: Boolean) {
        // stopAnimation is passed as the root-motion flag. Because release ORs the flag, true can
        // set it but false never clears it.
        release(reason, NpcLocomotionReleasePolicy.STOP_RELEASE_HOLD_TICKS, stopAnimation)
    }

    fun snapshot(): NpcLocomotionSnapshot {
        val age = releaseAgeTicks()
        // Released at tick 100 with a 16-tick hold, ages 0 to 16 (ticks 100 to 116) count as
        // holding; at tick 117 they do not.
        val inReleaseHold = releaseHoldTicks > 0L && age in 0..releaseHoldTicks && hasRememberedMove()
        val recentlyMoving = wantsMove || inReleaseHold
        // Not recently moving: only gait, mode and reason are reported, and the other snapshot
        // fields keep their defaults.
        if (!recentlyMoving && !wantsMove) {
            return NpcLocomotionSnapshot(
                gait = gait,
                rootMotionPlanar = rootMotionPlanar,
                reason = reason
            )
        }
        return NpcLocomotionSnapshot(
            desiredVelocity = desiredVelocity,
            desiredYawDeg = desiredYawDeg,
            gait = gait,
            wantsMove = wantsMove,
            recentlyMoving = recentlyMoving,
            releaseTicks = age?.coerceAtLeast(0L)?.toInt() ?: 0,
            speedMultiplier = speedMultiplier,
            rootMotionPlanar = rootMotionPlanar,
            reason = reason
        )
    }

    private fun release(reason: String, holdTicks: Long, rootMotionPlanar: Boolean) {
        this.reason = reason
        // Once set, rootMotionPlanar stays true until the next requestPathMove.
        this.rootMotionPlanar = this.rootMotionPlanar || rootMotionPlanar
        wantsMove = false
        releaseStartedAt = mob.level().gameTime
        releaseHoldTicks = holdTicks
        // Runs after the hold length is stored, because the facing it submits lasts for that hold.
        refreshBlankMovementFacingAfterRelease(holdTicks)
        logLifecycle(reason, holdTicks)
    }

    private fun releaseAgeTicks(): Long? {
        if (releaseStartedAt == Long.MIN_VALUE) return null
        return mob.level().gameTime - releaseStartedAt
    }

    private fun hasRememberedMove(): Boolean {
        return desiredYawDeg != null && horizontalLengthSqr(desiredVelocity) > 1.0E-8
    }

    private fun alignRootMotionFacing(desiredYaw: Float?): Float? {
        if (desiredYaw == null) return null
        rootMotionFacingController.setImmediate(mob.yBodyRot)
        // WALK gives 1.0/1.5 ≈ 0.667 and SPRINT gives 1.0.
        val normalizedSpeed = gait.normalizedSpeed / NpcLocomotionGait.SPRINT.normalizedSpeed
        val distanceFactor = when (gait) {
            NpcLocomotionGait.WALK -> 1.0f
            NpcLocomotionGait.SPRINT -> 3.0f
        }
        // A deltaTime of 0.05 s is one game tick at 20 ticks per second.
        rootMotionFacingController.update(
            newTargetYaw = desiredYaw,
            deltaTime = 0.05f,
            speedNorm = normalizedSpeed,
            gaitAmount = distanceFactor
        )
        val smoothedYaw = rootMotionFacingController.currentYaw
        val blankNpc = mob as? BlankNpcEntity
        if (blankNpc != null) {
            NpcRotationCenter.submitMovementFacing(blankNpc, smoothedYaw)
        } else {
            RotationBodyYawWriter.writeBodyAndViewYaw(mob, "npc_locomotion_driver_root_motion_facing", smoothedYaw)
        }
        return smoothedYaw
    }

    private fun refreshBlankMovementFacingAfterRelease(holdTicks: Long) {
        val blankNpc = mob as? BlankNpcEntity ?: return
        val yaw = desiredYawDeg
        // Facing is held only for root-motion releases that have a positive hold and a remembered
        // yaw; otherwise any submitted facing is cancelled.
        if (!rootMotionPlanar || holdTicks <= 0L || yaw == null) {
            NpcRotationCenter.cancelMovementFacing(blankNpc)
            return
        }
        NpcRotationCenter.submitMovementFacing(blankNpc, yaw, holdTicks.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
    }

    private fun clearBlankMovementFacing() {
        val blankNpc = mob as? BlankNpcEntity ?: return
        NpcRotationCenter.cancelMovementFacing(blankNpc)
    }

    private fun logLifecycle(reason: String, holdTicks: Long) {
        // Logs only in root-motion mode, and at most once per tick for each reason.
        if (!rootMotionPlanar) return
        val tick = mob.level().gameTime
        if (lastLogTick == tick && lastLogReason == reason) return
        lastLogTick = tick
        lastLogReason = reason
        LOGGER.info(
            "[LocomotionDriver] id={} reason={} tick={} wantsMove={} recentlyMoving={} releaseAge={} holdTicks={} gait={} speedMultiplier={} desiredYaw={} velocity=({}, {}) rootMotionPlanar={}",
            mob.id,
            reason,
            tick,
            wantsMove,
            snapshot().recentlyMoving,
            releaseAgeTicks() ?: -1L,
            holdTicks,
            gait,
            String.format(Locale.ROOT, "%.3f", speedMultiplier),
            desiredYawDeg?.let { String.format(Locale.ROOT, "%.2f", it) } ?: "null",
            String.format(Locale.ROOT, "%.3f", desiredVelocity.x),
            String.format(Locale.ROOT, "%.3f", desiredVelocity.z),
            rootMotionPlanar
        )
    }

    /**
     * State used to drop duplicate lifecycle log lines.
     */
    private var lastLogTick: Long = Long.MIN_VALUE
    private var lastLogReason: String? = null

    companion object {
        /**
         * A concurrent map keyed by mob UUID; entries stay until remove is called.
         */
        private val instances = ConcurrentHashMap<UUID, NpcLocomotionDriver>()
        private val LOGGER: Logger = LoggerFactory.getLogger(NpcLocomotionDriver::class.java)

        fun getOrCreate(mob: Mob): NpcLocomotionDriver {
            return instances.computeIfAbsent(mob.uuid) { NpcLocomotionDriver(mob) }
        }

        fun snapshot(mob: Mob): NpcLocomotionSnapshot {
            val driver = instances[mob.uuid]
            // A mob without a driver gets a default snapshot, and no driver is created.
            return driver?.snapshot() ?: NpcLocomotionSnapshot()
        }

        fun remove(mob: Mob) {
            // Dropping the driver also cancels any movement facing it submitted.
            instances.remove(mob.uuid)
            val blankNpc = mob as? BlankNpcEntity ?: return
            NpcRotationCenter.cancelMovementFacing(blankNpc)
        }

        private fun horizontalLengthSqr(value: Vec3): Double {
            // Squared length in the XZ plane; y is ignored.
            return value.x * value.x + value.z * value.z
        }
    }
}
