/*
 * Applies mesh compensation commands to the compensation fields held by the
 * AnimationPlaybackController, and optionally writes diagnostic logs. Each apply call first
 * records which source wrote during the current tick. It then snapshots the state, changes the
 * controller fields according to the command variant, and snapshots again. A log line is written
 * only when the two snapshots differ under the tolerant equality of MeshCompensationState. The
 * writer-tracking fields persist across calls on the same handler instance, so callers that want
 * per-tick grouping must pass a DebugContext with a tick.
 */
package cn.velvatec.animation.mesh_compensation

import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import net.minecraft.world.entity.Entity
import org.slf4j.Logger
import kotlin.math.abs

/**
 * 统一应用 mesh 补偿命令。
 */
class MeshCompensationCommandHandler(
    private val animController: AnimationPlaybackController,
    private val logger: Logger
) {
    /**
     * Caller-supplied context that is read only for logging. A null entity logs side UNKNOWN and
     * id -1, and the dy values are printed as given, defaulting to 0.0.
     */
    data class DebugContext(
        val entity: Entity?,
        val tick: Long,
        val frameIndex: Long,
        val reqDy: Double = 0.0,
        val appliedDy: Double = 0.0,
        val targetDy: Double = 0.0
    )

    /**
     * Tick of the current writer-tracking window. A missing debug context also maps to
     * Long.MIN_VALUE, so all context-less calls share one window.
     */
    private var writerTick: Long = Long.MIN_VALUE
    /**
     * Insertion-ordered set, so the logged source list shows first-write order and repeated writes
     * from one tag count once.
     */
    private val writerSources = linkedSetOf<String>()

    /**
     * 执行一条补偿命令并记录调试日志。
     */
    fun apply(command: MeshCompensationCommand, debug: DebugContext? = null) {
        // Tracking happens before and independently of any state change, so even a no-op write
        // from a second source triggers the multi-writer log.
        trackWriters(command, debug)
        val before = snapshot()
        when (command) {
            is MeshCompensationCommand.SetTargetOffset -> {
                animController.meshCompensationTargetOffsetY = command.offsetY
                // A NaN or infinite override becomes null, and a negative override is clamped,
                // e.g. -2.5 becomes 0.0.
                animController.meshCompensationFollowSpeedOverride = command.followSpeedOverride
                    ?.takeIf { it.isFinite() }
                    ?.coerceAtLeast(0.0)
                // Snapping copies the target into the current offset and zeroes its velocity, so
                // no residual motion carries over to the new target.
                if (command.snapCurrent) {
                    animController.meshCompensationOffsetY = command.offsetY
                    animController.meshCompensationOffsetVelY = 0.0
                }
            }
            is MeshCompensationCommand.SetHoldTicks -> {
                // Negative hold counts are clamped to 0 before merging.
                val incoming = command.holdTicks.coerceAtLeast(0)
                // With mergeMax, existing 5 and incoming 3 keep 5; without it the result is 3.
                animController.meshCompensationHoldTicks = if (command.mergeMax) {
                    maxOf(animController.meshCompensationHoldTicks, incoming)
                } else {
                    incoming
                }
            }
            is MeshCompensationCommand.SetAuthoritativeLock -> {
                animController.meshCompensationAuthoritativeLock = command.locked
            }
            is MeshCompensationCommand.SetActive -> {
                animController.meshCompensationActive = command.active
                // Only deactivation drops the follow-speed override; activating leaves any
                // override in place.
                if (!command.active) {
                    animController.meshCompensationFollowSpeedOverride = null
                }
            }
            is MeshCompensationCommand.Clear -> {
                // Clear always deactivates, zeroes hold ticks and drops the override. The lock and
                // offsets are cleared only when their flags are set.
                animController.meshCompensationActive = false
                animController.meshCompensationHoldTicks = 0
                animController.meshCompensationFollowSpeedOverride = null
                if (command.clearLock) {
                    animController.meshCompensationAuthoritativeLock = false
                }
                if (command.clearOffset) {
                    animController.meshCompensationTargetOffsetY = 0.0
                    // Unlike snapCurrent, this branch leaves meshCompensationOffsetVelY unchanged.
                    animController.meshCompensationOffsetY = 0.0
                }
            }
            is MeshCompensationCommand.HardReset -> {
                // All reset behaviour here is delegated to the controller.
                animController.resetMeshCompensation()
            }
        }
        logCommand(command, before, snapshot(), debug)
    }

    /**
     * 采集当前补偿状态快照用于差异日志。
     */
    private fun snapshot(): MeshCompensationState {
        return MeshCompensationState(
            active = animController.meshCompensationActive,
            holdTicks = animController.meshCompensationHoldTicks,
            targetOffsetY = animController.meshCompensationTargetOffsetY,
            offsetY = animController.meshCompensationOffsetY,
            lock = animController.meshCompensationAuthoritativeLock,
            followSpeedOverride = animController.meshCompensationFollowSpeedOverride
        )
    }

    /**
     * 记录同一 tick 内的写入来源，出现多个来源时输出日志。
     */
    private fun trackWriters(command: MeshCompensationCommand, debug: DebugContext?) {
        // With tracing or info logging off, the writer window is not updated at all.
        if (!DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() || !logger.isInfoEnabled) {
            return
        }
        val tick = debug?.tick ?: Long.MIN_VALUE
        // A new tick starts a fresh window. For example, tags A then B at tick 10 log sources=A,B,
        // while a later A at tick 11 clears the set and logs nothing.
        if (tick != writerTick) {
            writerTick = tick
            writerSources.clear()
        }
        writerSources.add(command.sourceTag)
        if (writerSources.size > 1) {
            logger.info(
                "[MeshComp-Writer] event=multi_writer_tick tick={} frame={} sources={} latestSource={} reason={}",
                tick, debug?.frameIndex ?: -1L, writerSources.joinToString(","), command.sourceTag, command.reason
            )
        }
    }

    /**
     * 记录补偿状态实际发生变化的命令日志。
     */
    private fun logCommand(
        command: MeshCompensationCommand,
        before: MeshCompensationState,
        after: MeshCompensationState,
        debug: DebugContext?
    ) {
        if (!DbeRuntimeDiagnostics.meshRecoveryTraceEnabled() || !logger.isInfoEnabled) {
            return
        }
        // Differences of at most 1e-9 in the double fields count as no change, so such commands
        // produce no log line.
        if (before == after) {
            return
        }
        // The side is taken from the entity's level, falling back to UNKNOWN when there is no
        // entity or level.
        val side = debug?.entity?.level()?.let {
            if (it.isClientSide) "CLIENT" else "SERVER"
        } ?: "UNKNOWN"
        val id = debug?.entity?.id ?: -1
        // Locale.ROOT keeps the decimal separator a dot with four places, e.g. 0.12345 prints as
        // 0.1235, whatever the default locale.
        val reqDy = String.format(java.util.Locale.ROOT, "%.4f", debug?.reqDy ?: 0.0)
        val targetDy = String.format(java.util.Locale.ROOT, "%.4f", debug?.targetDy ?: 0.0)
        val appliedDy = String.format(java.util.Locale.ROOT, "%.4f", debug?.appliedDy ?: 0.0)
        val beforeTarget = String.format(java.util.Locale.ROOT, "%.4f", before.targetOffsetY)
        val beforeOff = String.format(java.util.Locale.ROOT, "%.4f", before.offsetY)
        // A missing override prints as the literal text null rather than a number.
        val beforeFollow = before.followSpeedOverride?.let { String.format(java.util.Locale.ROOT, "%.4f", it) } ?: "null"
        val afterTarget = String.format(java.util.Locale.ROOT, "%.4f", after.targetOffsetY)
        val afterOff = String.format(java.util.Locale.ROOT, "%.4f", after.offsetY)
        val afterFollow = after.followSpeedOverride?.let { String.format(java.util.Locale.ROOT, "%.4f", it) } ?: "null"
        logger.info(
            "[MeshComp-Command] side={} id={} tick={} frame={} source={} reason={} cmd={} reqDy={} targetDy={} appliedDy={} " +
            "before(active={},hold={},target={},off={},lock={},followOverride={}) " +
            "after(active={},hold={},target={},off={},lock={},followOverride={})",
            side, id, debug?.tick ?: -1L, debug?.frameIndex ?: -1L,
            command.sourceTag, command.reason, command::class.java.simpleName,
            reqDy, targetDy, appliedDy,
            before.active, before.holdTicks, beforeTarget, beforeOff, before.lock, beforeFollow,
            after.active, after.holdTicks, afterTarget, afterOff, after.lock, afterFollow
        )
    }

    /**
     * 补偿状态快照。
     */
    data class MeshCompensationState(
        val active: Boolean,
        val holdTicks: Int,
        val targetOffsetY: Double,
        val offsetY: Double,
        val lock: Boolean,
        val followSpeedOverride: Double?
    ) {
        /**
         * 按补偿语义比较状态，浮点字段按 1e-9 的容差比较。
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is MeshCompensationState) return false
            if (active != other.active) return false
            if (holdTicks != other.holdTicks) return false
            // For example, 0.5 and 0.5000000005 differ by 5e-10 and compare equal.
            if (abs(targetOffsetY - other.targetOffsetY) > 1.0e-9) return false
            if (abs(offsetY - other.offsetY) > 1.0e-9) return false
            if (lock != other.lock) return false
            return when {
                // Two null overrides match, a null and a non-null override never match, and two
                // values match within 1e-9.
                followSpeedOverride == null && other.followSpeedOverride == null -> true
                followSpeedOverride == null || other.followSpeedOverride == null -> false
                else -> abs(followSpeedOverride - other.followSpeedOverride) <= 1.0e-9
            }
        }

        /**
         * Folds the fields in the same order as equals using the 31 multiplier, with a null
         * override contributing 0.
         */
        override fun hashCode(): Int {
            var result = active.hashCode()
            result = 31 * result + holdTicks
            result = 31 * result + targetOffsetY.hashCode()
            result = 31 * result + offsetY.hashCode()
            result = 31 * result + lock.hashCode()
            result = 31 * result + (followSpeedOverride?.hashCode() ?: 0)
            return result
        }
    }
}
