package cn.velvatec.animation.root_motion.source

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import net.minecraft.world.phys.Vec3

/**
 * Predict IK 接管时的离地高度曲线。
 *
 * 上抬时 [startY] -> [targetY] 在 [liftPhaseEndProgress] 之前以平滑曲线完成，之后保持 [targetY]。
 */
internal fun resolvePredictIkTakeoverLiftProfileY(
    startY: Double,
    targetY: Double,
    normalizedProgress: Float,
    liftPhaseEndProgress: Float = 0.5f
): Double {
    // A non-finite endpoint cannot be interpolated, so the target is returned directly.
    if (!startY.isFinite() || !targetY.isFinite()) {
        return targetY
    }

    val progress = if (normalizedProgress.isFinite()) {
        normalizedProgress.coerceIn(0f, 1f)
    } else {
        0f
    }
    val liftPhaseEnd = if (liftPhaseEndProgress.isFinite()) {
        // The lower bound keeps the later division by the phase end away from zero.
        liftPhaseEndProgress.coerceIn(0.0001f, 1f)
    } else {
        0.5f
    }

    // 下降接管不走抬脚快冲，直接线性插值到落点。
    if (targetY <= startY) {
        return startY + (targetY - startY) * progress
    }

    return if (progress >= liftPhaseEnd) {
        targetY
    } else {
        val phaseAlpha = (progress / liftPhaseEnd).coerceIn(0f, 1f)
        // Smoothstep 3a² - 2a³: zero slope at both ends. With the phase end at 0.5, progress 0.25
        // gives a = 0.5 and 50% of the lift.
        val smoothAlpha = phaseAlpha * phaseAlpha * (3f - 2f * phaseAlpha)
        startY + (targetY - startY) * smoothAlpha
    }
}

internal fun resolvePredictIkStairReleaseBoundaryProgress(
    normalizedProgress: Float,
    ascentHoldProgress: Float = 0.5f
): Float {
    val progress = if (normalizedProgress.isFinite()) {
        normalizedProgress.coerceIn(0f, 1f)
    } else {
        0f
    }
    val hold = if (ascentHoldProgress.isFinite()) {
        ascentHoldProgress.coerceIn(0f, 1f)
    } else {
        0.5f
    }

    // The result is a step: 0 before the hold point, then the hold value itself, never the raw
    // progress.
    return if (progress < hold) {
        0f
    } else {
        hold
    }
}

/**
 * 在接触目标仍高于当前位置时，补齐抬脚辅助位移：
 * - 以 [baseDeltaY] 为基础底量
 * - 若当前位置仍低于接触目标，则按“把剩余高度在响应时间内补齐”的速度做补足
 */
internal fun resolvePredictIkContactAwareVerticalDelta(
    baseDeltaY: Double,
    currentY: Double,
    targetY: Double,
    contactTargetY: Double?,
    tickTime: Double,
    remainingTime: Double
): Double {
    val base = if (baseDeltaY.isFinite()) baseDeltaY else 0.0
    val dt = tickTime.coerceAtLeast(1.0e-6)
    val epsilon = 1.0e-4

    // 经验参数：0.06s 内把剩余起脚差距补齐，并限制最大补速避免跳变过大。
    val responseTimeSec = 0.06
    val maxAssistSpeedBlocksPerSec = 8.0

    if (!currentY.isFinite() || !targetY.isFinite()) {
        return base
    }

    val contactTarget = contactTargetY?.takeIf { it.isFinite() } ?: return base

    // tick 时长过小时不做补足。
    if (tickTime <= 1.0e-6) {
        return base
    }

    // The lift aims at no more than the lower of the contact and path targets.
    val effectiveContactTargetY = minOf(contactTarget, targetY)
    val remainingLift = (effectiveContactTargetY - currentY).coerceAtLeast(0.0)
    if (remainingLift <= epsilon) {
        return base
    }

    // Response time is 0.06 s, shortened to the remaining time but never below one tick.
    val responseTime = minOf(responseTimeSec, maxOf(remainingTime, dt)).coerceAtLeast(dt)
    // Example: 0.3 blocks left over 0.06 s would need 5 blocks/s; with a 0.05 s tick this gives
    // 0.25. The speed is capped at 8, and the step never exceeds the remaining lift.
    val assistVelocityPerSec = (remainingLift / responseTime).coerceIn(0.0, maxAssistSpeedBlocksPerSec)
    val assistDelta = (assistVelocityPerSec * dt).coerceIn(0.0, remainingLift)

    // The assist can only raise the step, never lower the base delta.
    return maxOf(base, assistDelta)
}

/**
 * Root-motion source that carries the entity along a predicted IK path ([trackPoints], world
 * space). The planar position advances along the track at [currentPlanarSpeed], so the remaining
 * planar distance is covered in the remaining swing time; the planar output of each step is the
 * track's own movement between the old and the new travelled distance. When the track changes
 * height the source also owns the vertical axis: an ascent follows
 * [resolvePredictIkTakeoverLiftProfileY] with the contact-aware assist, a descent goes down
 * linearly. The source finishes once the planar distance is used up and the height is reached.
 *
 * A stair source ("stair" effector) listens to forward input: when forward is let go it stops
 * moving and waits to be settled, to a stand before the hold boundary or to a hold at or after it,
 * always where it stands (never moving back).
 */
class PredictIkPathTakeoverSource(
    ownerTag: Int,
    val effectorId: String,
    val pathVersion: Long,
    trackPoints: List<Vec3>,
    initialRemainingSec: Double,
    initialPlanarDistance: Double,
    targetPlanarSpeed: Double,
    inputYawDeg: Float?,
    val genericStairDescentPhaseDurationSec: Double? = null,
) : RootMotionSource {
    /** Form used by typed root-motion commands: a whole path with its total duration and priority. */
    constructor(
        referenceId: Int,
        effectorId: String,
        pathVersion: Long,
        pathWorld: List<Vec3>,
        totalDurationSeconds: Double,
        initialPlanarDistance: Double,
        targetPlanarSpeed: Double,
        initialYawDeg: Float?,
        descentPhaseDurationSeconds: Double?,
        priority: Int,
    ) : this(
        referenceId, effectorId, pathVersion, pathWorld, totalDurationSeconds,
        initialPlanarDistance, targetPlanarSpeed, initialYawDeg, descentPhaseDurationSeconds,
    ) {
        this.priority = priority
    }

    override val id: Int = ownerTag
    override var priority: Int = DEFAULT_PRIORITY
        private set
    override val mode: RootMotionAccumulateMode = RootMotionAccumulateMode.OVERRIDE
    override val duration: Double = initialRemainingSec
    override val status: RootMotionStatus = RootMotionStatus()
    override val settings: RootMotionSettings = RootMotionSettings()

    private val track: List<Vec3> = trackPoints.toList()

    /** Planar distance from the first track point to each point. */
    private val cumulative: DoubleArray = DoubleArray(track.size).also { acc ->
        for (i in 1 until track.size) {
            acc[i] = acc[i - 1] + planarDistance(track[i - 1], track[i])
        }
    }

    val totalPlanarDistance: Double = cumulative.lastOrNull() ?: 0.0

    val initialPlanarDistance: Double = initialPlanarDistance.finiteOr(0.0).coerceIn(0.0, totalPlanarDistance)

    var traveledPlanarDistance: Double = this.initialPlanarDistance
        private set

    var remainingTimeSec: Double = initialRemainingSec.finiteOr(0.0).coerceAtLeast(0.0)
        private set

    var currentPlanarSpeed: Double = resolveSpeed(targetPlanarSpeed)
        private set

    private var inputYawDeg: Float? = inputYawDeg?.takeIf { it.isFinite() }
    private var elapsedSec: Double = 0.0
    private var lastPosY: Double? = null
    private var forwardHeld: Boolean = true
    private var releasedToStand: Boolean = false
    private var releasedToHold: Boolean = false

    private val startY: Double get() = track.firstOrNull()?.y ?: 0.0
    private val endY: Double get() = track.lastOrNull()?.y ?: 0.0

    val remainingPlanarDistance: Double
        get() = (totalPlanarDistance - traveledPlanarDistance).coerceAtLeast(0.0)

    /** Height still to go to the end of the track, from the last position the source drove to. */
    val remainingVerticalDistance: Double
        get() = if (track.isEmpty()) 0.0 else abs(endY - (lastPosY ?: currentTrackY()))

    val planarProgress: Float
        get() = if (totalPlanarDistance > EPSILON) {
            (traveledPlanarDistance / totalPlanarDistance).toFloat().coerceIn(0f, 1f)
        } else {
            timeProgress()
        }

    /** Planar progress, or the share of the swing time used when the track has no length. */
    val progress: Float
        get() = planarProgress

    /** Yaw of the input the takeover follows, else the heading of the track where it stands. */
    val currentYawDeg: Float?
        get() = inputYawDeg ?: trackYawDeg(traveledPlanarDistance)

    /** The lift is done and only planar distance is left to travel. */
    val planarClampAfterLift: Boolean
        get() = endY > startY + EPSILON && remainingVerticalDistance <= VERTICAL_EPSILON &&
            remainingPlanarDistance > EPSILON

    /** True when the track changes height, so the source drives Y itself. */
    val overridesVerticalMotion: Boolean
        get() = abs(endY - startY) > VERTICAL_SPAN_EPSILON

    /** Vanilla step-up would fight the vertical motion this source drives. */
    val suppressesVanillaStepUp: Boolean
        get() = overridesVerticalMotion

    /** Stair paths and paths that change height run their own sweep instead of the host's. */
    val usesCustomRootMotionSweep: Boolean
        get() = isStair || overridesVerticalMotion

    private val isStair: Boolean get() = effectorId.equals("stair", ignoreCase = true)

    override val isFinished: Boolean get() = status.finished

    fun trackPointsCopy(): List<Vec3> = track.toList()

    fun trackPointCount(): Int = track.size

    fun trackStartY(): Double = startY

    /** Height of the track at the travelled distance. */
    fun currentTrackY(): Double = sampleTrack(traveledPlanarDistance).y

    /** New remaining swing time (and input yaw) from a newer reading of the same path. */
    fun syncRemainingSwing(remainingSwingSec: Double, inputYawDeg: Float?) {
        if (remainingSwingSec.isFinite()) {
            remainingTimeSec = remainingSwingSec.coerceAtLeast(0.0)
            currentPlanarSpeed = pacedSpeed() ?: currentPlanarSpeed
        }
        if (inputYawDeg != null && inputYawDeg.isFinite()) {
            this.inputYawDeg = inputYawDeg
        }
    }

    fun updateGenericStairForwardInput(forwardHeld: Boolean) {
        this.forwardHeld = forwardHeld
    }

    /** Forward was let go on a stair path that is not settled yet: the source holds still. */
    fun isGenericStairReleaseBoundaryActive(): Boolean =
        isStair && !forwardHeld && !isFinished && !releasedToStand && !releasedToHold

    /** Where a release settles: 0 (stand) before the hold boundary, the boundary itself after it. */
    fun genericStairReleaseTargetProgress(holdProgress: Float = DEFAULT_HOLD_PROGRESS): Float =
        resolvePredictIkStairReleaseBoundaryProgress(planarProgress, holdProgress)

    /** A release before the hold boundary settles to a stand where the body stands. */
    fun settleGenericStairStandReleaseWithoutBacktrack(holdProgress: Float = DEFAULT_HOLD_PROGRESS): Boolean {
        if (!isGenericStairReleaseBoundaryActive() || planarProgress >= holdProgress) return false
        releasedToStand = true
        status.finished = true
        return true
    }

    /** A release at or past the hold boundary settles to a hold where the body stands. */
    fun settleGenericStairHoldReleaseWithoutBacktrack(holdProgress: Float): Boolean {
        if (!isGenericStairReleaseBoundaryActive() || planarProgress < holdProgress) return false
        releasedToHold = true
        status.finished = true
        return true
    }

    fun isGenericStairReleasedToStand(): Boolean = releasedToStand

    fun isGenericStairReleasedToHold(holdProgress: Float): Boolean =
        releasedToHold && planarProgress >= holdProgress - 1.0e-4f

    /**
     * Phase of a descending track at [currentPosWorld] (projected onto the track), or at the
     * travelled distance without a position: the press phase runs over the flat upper segment up
     * to the edge, the slope phase over the rest. Null for a track that does not go down.
     */
    internal fun genericStairDescentPhase(currentPosWorld: Vec3?): PredictIkStairDescentTakeoverPhase? {
        val upper = descentUpperSegmentDistance() ?: return null
        val slope = (totalPlanarDistance - upper).coerceAtLeast(0.0)
        val distance = (currentPosWorld?.let { projectPlanarDistance(it) } ?: traveledPlanarDistance)
            .coerceIn(0.0, totalPlanarDistance)
        val totalDrop = startY - endY
        val sampledDrop = (startY - sampleTrack(distance).y).coerceIn(0.0, totalDrop)
        return if (distance < upper) {
            PredictIkStairDescentTakeoverPhase(
                phase = PredictIkStairDescentTakeoverPhase.PHASE_PRESS,
                phaseProgress = if (upper > EPSILON) (distance / upper).toFloat().coerceIn(0f, 1f) else 1f,
                slopeProgress = 0f,
                upperSegmentDistance = upper,
                slopeSegmentDistance = slope,
                totalDropY = totalDrop,
                sampledDropY = sampledDrop,
            )
        } else {
            val slopeProgress = if (slope > EPSILON) ((distance - upper) / slope).toFloat().coerceIn(0f, 1f) else 1f
            PredictIkStairDescentTakeoverPhase(
                phase = PredictIkStairDescentTakeoverPhase.PHASE_SLOPE,
                phaseProgress = slopeProgress,
                slopeProgress = slopeProgress,
                upperSegmentDistance = upper,
                slopeSegmentDistance = slope,
                totalDropY = totalDrop,
                sampledDropY = sampledDrop,
            )
        }
    }

    override fun step(simulationTime: Double, tickTime: Double, context: RootMotionContext): RootMotionFrame {
        val dt = simulationTime.takeIf { it.isFinite() && it > 0.0 } ?: return RootMotionFrame.ZERO
        if (isFinished || isGenericStairReleaseBoundaryActive() || track.size < 2) {
            if (track.size < 2) status.finished = true
            return RootMotionFrame.ZERO
        }
        // On a descent with a phase duration each phase takes that long, so the speed follows the
        // phase being travelled.
        val phaseDuration = genericStairDescentPhaseDurationSec?.takeIf { it.isFinite() && it > EPSILON }
        val descentPhase = if (phaseDuration != null) genericStairDescentPhase(null) else null
        if (phaseDuration != null && descentPhase != null) {
            val segment = if (descentPhase.inPressPhase) descentPhase.upperSegmentDistance else descentPhase.slopeSegmentDistance
            if (segment > EPSILON) currentPlanarSpeed = segment / phaseDuration
        }
        val before = sampleTrack(traveledPlanarDistance)
        // With no time left the rest of the planar distance is covered in this step.
        val advance = if (remainingTimeSec <= EPSILON) remainingPlanarDistance else (currentPlanarSpeed * dt).coerceIn(0.0, remainingPlanarDistance)
        traveledPlanarDistance = (traveledPlanarDistance + advance).coerceAtMost(totalPlanarDistance)
        remainingTimeSec = (remainingTimeSec - dt).coerceAtLeast(0.0)
        elapsedSec += dt
        val after = sampleTrack(traveledPlanarDistance)

        val currentY = context.currentPosWorld.y
        val deltaY = if (overridesVerticalMotion && currentY.isFinite()) {
            val profileY = resolvePredictIkTakeoverLiftProfileY(startY, endY, planarProgress)
            val baseDeltaY = profileY - currentY
            if (endY > startY) {
                resolvePredictIkContactAwareVerticalDelta(baseDeltaY, currentY, endY, after.y, dt, remainingTimeSec)
            } else {
                baseDeltaY
            }
        } else {
            0.0
        }
        lastPosY = if (overridesVerticalMotion && currentY.isFinite()) currentY + deltaY else null
        val deltaPos = Vec3(after.x - before.x, if (settings.ignoreZ) 0.0 else deltaY, after.z - before.z)

        if (remainingPlanarDistance <= EPSILON && (!overridesVerticalMotion || remainingVerticalDistance <= VERTICAL_EPSILON)) {
            status.finished = true
        }
        return RootMotionFrame(deltaPosWorld = deltaPos, deltaYaw = 0.0)
    }

    override fun clone(): RootMotionSource {
        val cloned = PredictIkPathTakeoverSource(
            id, effectorId, pathVersion, track, duration, initialPlanarDistance,
            currentPlanarSpeed, inputYawDeg, genericStairDescentPhaseDurationSec,
        )
        cloned.priority = priority
        cloned.traveledPlanarDistance = traveledPlanarDistance
        cloned.remainingTimeSec = remainingTimeSec
        cloned.currentPlanarSpeed = currentPlanarSpeed
        cloned.elapsedSec = elapsedSec
        cloned.lastPosY = lastPosY
        cloned.forwardHeld = forwardHeld
        cloned.releasedToStand = releasedToStand
        cloned.releasedToHold = releasedToHold
        cloned.status.finished = status.finished
        cloned.status.markedForRemoval = status.markedForRemoval
        return cloned
    }

    /** The given speed when positive, else the remaining planar distance over the remaining time. */
    private fun resolveSpeed(preferred: Double): Double =
        preferred.takeIf { it.isFinite() && it > EPSILON } ?: pacedSpeed() ?: 0.0

    private fun pacedSpeed(): Double? {
        if (remainingTimeSec <= EPSILON) return null
        return (remainingPlanarDistance / remainingTimeSec).takeIf { it.isFinite() && it > EPSILON }
    }

    private fun timeProgress(): Float {
        val total = elapsedSec + remainingTimeSec
        return if (total > EPSILON) (elapsedSec / total).toFloat().coerceIn(0f, 1f) else 1f
    }

    /** Point on the track at planar distance [distance] from its start. */
    private fun sampleTrack(distance: Double): Vec3 {
        if (track.isEmpty()) return Vec3.ZERO
        if (track.size == 1 || distance <= 0.0) return track.first()
        for (i in 1 until track.size) {
            if (distance <= cumulative[i]) {
                val segment = cumulative[i] - cumulative[i - 1]
                val t = if (segment > EPSILON) (distance - cumulative[i - 1]) / segment else 1.0
                val a = track[i - 1]
                val b = track[i]
                return Vec3(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t)
            }
        }
        return track.last()
    }

    /** Planar distance along the track of the point nearest to [pos]. */
    private fun projectPlanarDistance(pos: Vec3): Double {
        if (track.size < 2) return 0.0
        var bestDistance = 0.0
        var bestSq = Double.MAX_VALUE
        for (i in 1 until track.size) {
            val a = track[i - 1]
            val b = track[i]
            val dx = b.x - a.x
            val dz = b.z - a.z
            val lenSq = dx * dx + dz * dz
            val t = if (lenSq > EPSILON * EPSILON) (((pos.x - a.x) * dx + (pos.z - a.z) * dz) / lenSq).coerceIn(0.0, 1.0) else 0.0
            val px = a.x + dx * t - pos.x
            val pz = a.z + dz * t - pos.z
            val sq = px * px + pz * pz
            if (sq < bestSq) {
                bestSq = sq
                bestDistance = cumulative[i - 1] + (cumulative[i] - cumulative[i - 1]) * t
            }
        }
        return bestDistance
    }

    /** Planar length of the flat run before the track starts going down, for a descending track. */
    private fun descentUpperSegmentDistance(): Double? {
        if (track.size < 2 || endY >= startY - VERTICAL_SPAN_EPSILON) return null
        for (i in 1 until track.size) {
            if (track[i].y < startY - VERTICAL_EPSILON) return cumulative[i - 1]
        }
        return null
    }

    private fun trackYawDeg(distance: Double): Float? {
        if (track.size < 2) return null
        var index = 1
        while (index < track.size - 1 && cumulative[index] < distance) index++
        val dx = track[index].x - track[index - 1].x
        val dz = track[index].z - track[index - 1].z
        if (dx * dx + dz * dz <= EPSILON * EPSILON) return null
        // Minecraft yaw: 0 faces +Z, 90 faces -X.
        return Math.toDegrees(atan2(-dx, dz)).toFloat()
    }

    companion object {
        private const val DEFAULT_PRIORITY = 10
        private const val DEFAULT_HOLD_PROGRESS = 0.5f
        private const val EPSILON = 1.0e-4
        private const val VERTICAL_EPSILON = 1.0e-3
        private const val VERTICAL_SPAN_EPSILON = 0.05

        private fun planarDistance(a: Vec3, b: Vec3): Double {
            val dx = b.x - a.x
            val dz = b.z - a.z
            return sqrt(dx * dx + dz * dz)
        }

        private fun Double.finiteOr(fallback: Double): Double = if (isFinite()) this else fallback
    }
}
