package cn.velvatec.animation.playback.controller

import cn.velvatec.animation.AnimationAnimatable
import java.util.Locale
import kotlin.math.abs
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class AnimationPlaybackController(
    private val animatable: AnimationAnimatable<*>
) {

    private val meshCompLogger: Logger = LoggerFactory.getLogger(AnimationPlaybackController::class.java)

    @Volatile
    private var meshTranslationOffset: Vec3 = Vec3.ZERO
    @Volatile
    private var meshCompensationActive: Boolean = false
    @Volatile
    private var meshCompensationHoldTicks: Int = 0
    @Volatile
    private var meshCompensationFollowSpeedOverride: Double? = null
    @Volatile
    private var meshCompensationTargetOffsetY: Double = 0.0
    @Volatile
    private var meshCompensationOffsetY: Double = 0.0
    @Volatile
    private var meshCompensationAuthoritativeLock: Boolean = false
    @Volatile
    private var meshTranslationOffsetPrev: Vec3 = Vec3.ZERO
    @Volatile
    private var meshTranslationOffsetRenderCurrent: Vec3 = Vec3.ZERO
    @Volatile
    private var lastMeshCompPhysLogFrame: Long = Long.MIN_VALUE
    @Volatile
    private var lastMeshCompRenderRefreshTick: Long = Long.MIN_VALUE
    @Volatile
    private var lastMeshCompRenderInterpTick: Long = Long.MIN_VALUE
    /**
     * Not volatile; the frame counter is read here only for throttling and log output.
     */
    private var ikSamplingDebugFrameIndex: Long = 0L
    private lateinit var mode: AnimationPlaybackMode

    // Logged at most once every two frames while compensation is active or has a visible offset.
    private fun maybeLogMeshCompPhysicsSample() {
        // Checked before any work so the String.format calls below cost nothing when INFO is off.
        if (!meshCompLogger.isInfoEnabled) return
        val target = meshCompensationTargetOffsetY
        val current = meshCompensationOffsetY
        // 1.0e-4 is the same threshold as the printed precision of four decimals, so smaller
        // offsets are treated as invisible.
        val activeOrVisible =
            meshCompensationActive ||
                abs(target) > 1.0e-4 ||
                abs(current) > 1.0e-4
        if (!activeOrVisible) return
        // Reads the frame counter without advancing it, so the two-frame throttle relies on the
        // counter being advanced outside this method.
        val frameIndex = ikSamplingDebugFrameIndex
        // Long.MIN_VALUE marks "never logged"; checking it first keeps the subtraction from
        // overflowing on the first sample.
        if (lastMeshCompPhysLogFrame != Long.MIN_VALUE &&
            frameIndex - lastMeshCompPhysLogFrame < 2L
        ) return
        lastMeshCompPhysLogFrame = frameIndex
        // A non-Entity animatable still logs, with tick -1 in place of the game time.
        val entity = animatable.animatable as? Entity
        val tick = entity?.level()?.gameTime ?: -1L
        // Locale.ROOT keeps the decimal point a '.' whatever the default locale, so log lines stay
        // parseable.
        meshCompLogger.info(
            "[MeshComp-Phys] tick={} frame={} active={} hold={} lock={} followOverride={} target={} current={} error={} renderPrev={} renderCur={}",
            tick,
            frameIndex,
            meshCompensationActive,
            meshCompensationHoldTicks,
            meshCompensationAuthoritativeLock,
            meshCompensationFollowSpeedOverride?.let { String.format(Locale.ROOT, "%.4f", it) } ?: "null",
            String.format(Locale.ROOT, "%.4f", target),
            String.format(Locale.ROOT, "%.4f", current),
            String.format(Locale.ROOT, "%.4f", target - current),
            String.format(Locale.ROOT, "%.4f", meshTranslationOffsetPrev.y),
            String.format(Locale.ROOT, "%.4f", meshTranslationOffsetRenderCurrent.y)
        )
    }

    private fun maybeLogMeshCompPhase(stage: String) {
        if (!meshCompLogger.isInfoEnabled) return
        // Phase logs appear only while the IK restriction is active and, unlike the other logs,
        // are never throttled.
        if (!isMeshCompensationIkRestrictionActive()) return
        val entity = animatable.animatable as? Entity
        val tick = entity?.level()?.gameTime ?: -1L
        meshCompLogger.info(
            "[MeshComp-Phase] tick={} frame={} stage={} mode={} active={} hold={} lock={} followOverride={} target={} current={} liveY={} renderPrev={} renderCur={}",
            tick,
            ikSamplingDebugFrameIndex,
            stage,
            mode,
            meshCompensationActive,
            meshCompensationHoldTicks,
            meshCompensationAuthoritativeLock,
            meshCompensationFollowSpeedOverride?.let { String.format(Locale.ROOT, "%.4f", it) } ?: "null",
            String.format(Locale.ROOT, "%.4f", meshCompensationTargetOffsetY),
            String.format(Locale.ROOT, "%.4f", meshCompensationOffsetY),
            String.format(Locale.ROOT, "%.4f", meshTranslationOffset.y),
            String.format(Locale.ROOT, "%.4f", meshTranslationOffsetPrev.y),
            String.format(Locale.ROOT, "%.4f", meshTranslationOffsetRenderCurrent.y)
        )
    }

    private fun maybeLogMeshCompRenderRefresh(
        nowGameTime: Long,
        previousCurrent: Vec3,
        liveOffset: Vec3
    ) {
        if (!meshCompLogger.isInfoEnabled) return
        // Throttled per game tick rather than per frame: at most one refresh line for each tick,
        // however many frames render during it.
        if (lastMeshCompRenderRefreshTick == nowGameTime) return
        lastMeshCompRenderRefreshTick = nowGameTime
        meshCompLogger.info(
            "[MeshComp-RenderRefresh] tick={} active={} target={} current={} prevRender={} liveRender={}",
            nowGameTime,
            meshCompensationActive,
            String.format(Locale.ROOT, "%.4f", meshCompensationTargetOffsetY),
            String.format(Locale.ROOT, "%.4f", meshCompensationOffsetY),
            String.format(Locale.ROOT, "%.4f", previousCurrent.y),
            String.format(Locale.ROOT, "%.4f", liveOffset.y)
        )
    }

    private fun maybeLogMeshCompRenderInterpolation(
        nowGameTime: Long,
        partialTicks: Double,
        prev: Vec3,
        cur: Vec3,
        interpolatedY: Double
    ) {
        if (!meshCompLogger.isInfoEnabled) return
        // Unlike the physics sample, this also counts a gap between previous and current render
        // offsets, so an interpolation still settling toward zero keeps being logged after
        // compensation turns off.
        val activeOrVisible =
            meshCompensationActive ||
                abs(meshCompensationTargetOffsetY) > 1.0e-4 ||
                abs(meshCompensationOffsetY) > 1.0e-4 ||
                abs(cur.y - prev.y) > 1.0e-4
        if (!activeOrVisible) return
        // Same once-per-tick throttle as the refresh log, kept in its own timestamp so the two
        // logs don't suppress each other.
        if (lastMeshCompRenderInterpTick == nowGameTime) return
        lastMeshCompRenderInterpTick = nowGameTime
        meshCompLogger.info(
            "[MeshComp-RenderInterp] tick={} partial={} prevY={} curY={} interpY={} active={} target={} current={}",
            nowGameTime,
            String.format(Locale.ROOT, "%.3f", partialTicks),
            String.format(Locale.ROOT, "%.4f", prev.y),
            String.format(Locale.ROOT, "%.4f", cur.y),
            String.format(Locale.ROOT, "%.4f", interpolatedY),
            meshCompensationActive,
            String.format(Locale.ROOT, "%.4f", meshCompensationTargetOffsetY),
            String.format(Locale.ROOT, "%.4f", meshCompensationOffsetY)
        )
    }

}
