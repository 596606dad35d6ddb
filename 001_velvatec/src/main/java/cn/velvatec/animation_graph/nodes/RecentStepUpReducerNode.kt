/*
 * Tracks a short stair step-up episode: each update reads a sensor map from the "sensor" input and
 * this node's previous state from the memory store. It decides whether a fresh step-up happened
 * and decays a progress value over a tick window. Alongside that it keeps a separate
 * continuous-stair latch. The new state map is written back under the same key, published as graph
 * parameters through the command sink and returned as output, so each update reads exactly what
 * the previous one wrote. shouldKeepContinuousStairProbeLatch decides whether the latch may be
 * held.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphCommand
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.animation_graph.nodes.UpdateNodeSupport.coerceBoolean
import cn.velvatec.animation_graph.nodes.UpdateNodeSupport.coerceFloat
import cn.velvatec.animation_graph.nodes.UpdateNodeSupport.coerceInt
import cn.velvatec.animation_graph.nodes.UpdateNodeSupport.coerceString
import kotlin.math.ceil

class RecentStepUpReducerNode : NodeInstance() {

    override val capabilities: Set<NodeCapability> = setOf(
        NodeCapability.UPDATE_STATEFUL,
        NodeCapability.UPDATE_COMMAND,
    )

    /**
     * Outside the update pass the node returns an empty map and neither reads nor writes its
     * stored state.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(emptyMap<String, Any?>())

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val sensor = UpdateNodeSupport.asMap(getInputOrNull("sensor"))
        // Absent state starts as an empty map, so every state lookup below falls back to its
        // default; keys are stringified next so entries are read by name whatever their key type.
        val stored = updateContext.memoryStore.read(id, "stair_episode:state") as Map<*, *>? ?: emptyMap<String, Any?>()
        val state = stored.entries.associate { entry -> entry.key.toString() to entry.value }
        // The stored tick goes through its text so any value that prints as a whole number
        // compares; with no stored state the default is Long.MIN_VALUE.
        val physicsTick = coerceString(state["last_sync_game_time"], Long.MIN_VALUE.toString()).toLongOrNull()
        val currentPhysicsTick = updateContext.physicsTick
        // True when this node already ran for the current physics tick: then no new trigger is
        // accepted and latch misses are not counted again, though progress below still decays.
        val sameMcTick = physicsTick != null && physicsTick == currentPhysicsTick

        val enabled = coerceBoolean(sensor["enabled"], true)
        val stairsDetected = coerceBoolean(sensor["stairs_detected"], false)
        val verticalDelta = coerceFloat(sensor["vertical_delta"], 0.0f)
        val onGround = coerceBoolean(sensor["on_ground"], false)
        val jumping = coerceBoolean(sensor["jumping"], false)
        val moveStrength = coerceFloat(sensor["wants_move"], 0.0f)
        // Move strength below 0.05 counts as not moving; the same threshold is passed to the latch
        // check and used for the idle debug reason.
        val wantsMove = moveStrength >= 0.05f
        val minStepUpHeight = coerceFloat(sensor["min_step_height"], 0.1f)
        val maxStepHeight = coerceFloat(sensor["max_step_height"], 0.6f)
        // With the defaults a delta of 0.6 passes thanks to the 0.0001 tolerance while 0.61 and
        // 0.05 fail; NaN and infinite deltas always fail.
        val validHeight = !sameMcTick && verticalDelta.isFinite() && verticalDelta >= minStepUpHeight && verticalDelta <= maxStepHeight + 0.0001f
        // Stair context stored by the previous update still counts, so a step-up one update after
        // stairs were last reported can still trigger.
        val sourceContextDetected = stairsDetected || coerceBoolean(state["stairs_detected"], false)
        val triggerDetected = !sameMcTick && enabled && onGround && !jumping && wantsMove && validHeight && sourceContextDetected

        val recentWindowTicks = coerceInt(sensor["recent_window_ticks"], 4).coerceAtLeast(1)
        // With no stored window the sensor's window is used.
        val previousRecentWindowTicks = coerceInt(state["recent_step_up_window_ticks"], recentWindowTicks)
        // A trigger adopts the sensor's window; otherwise the window stored when the episode began
        // is kept, so a sensor change mid-episode does not alter the decay rate.
        val effectiveRecentWindowTicks = when {
            triggerDetected -> recentWindowTicks
            previousRecentWindowTicks > 0 -> previousRecentWindowTicks
            else -> recentWindowTicks
        }.coerceAtLeast(1)
        // The decay is applied once per update call, not per distinct physics tick.
        val recentDecayPerFrame = (1.0f / effectiveRecentWindowTicks.toFloat()).coerceAtLeast(0.0f)
        val previousRecentProgress = coerceFloat(state["recent_step_up_progress"], 0.0f)
        // With a window of 4, a trigger sets 1.0 and later updates give 0.75, 0.5, 0.25 and then
        // 0; a new trigger at any point restarts at 1.0.
        val recentProgress = when {
            triggerDetected -> 1.0f
            previousRecentProgress > 0.0f -> (previousRecentProgress - recentDecayPerFrame).coerceAtLeast(0.0f)
            else -> 0.0f
        }.coerceIn(0.0f, 1.0f)

        // The 0.0001 threshold treats tiny float residue left by repeated subtraction of 1/window
        // as a finished episode.
        val active = recentProgress > 0.0001f
        val alpha = if (active) recentProgress else 0.0f
        val continuousCandidate = coerceBoolean(sensor["continuous_stair_candidate"], false)
        val pathContinuationActive = coerceBoolean(sensor["stair_path_continuation_active"], false)
        val continuousReleaseTicks = coerceInt(sensor["continuous_release_ticks"], 3).coerceAtLeast(1)
        val prevActive = coerceBoolean(state["active"], false)
        val prevRecentStepUp = coerceBoolean(state["recent_step_up"], false)
        val prevLatched = coerceBoolean(state["continuous_latched"], false)
        val prevMissTicks = coerceInt(state["continuous_stair_miss_ticks"], 0)
        val latchEligible = shouldKeepContinuousStairProbeLatch(
            enabled = enabled,
            onGround = onGround,
            jumping = jumping,
            moveStrength = moveStrength,
            moveThreshold = 0.05f,
            prevActive = prevActive,
            prevRecentStepUp = prevRecentStepUp,
            prevLatched = prevLatched,
            fastProbeTriggered = continuousCandidate,
            pathContinuationActive = pathContinuationActive,
        )
        // While latched, each update on a new tick without a continuous candidate adds one miss; a
        // candidate or lost eligibility resets the count to 0.
        val missTicks = when {
            !latchEligible -> 0
            continuousCandidate -> 0
            prevLatched && !sameMcTick -> prevMissTicks + 1
            prevLatched -> prevMissTicks
            else -> 0
        }
        // A latch can only start from a continuous candidate; once held it survives until misses
        // reach continuousReleaseTicks, so with the default 3 it drops on the third consecutive
        // miss.
        val latched = when {
            !latchEligible -> false
            continuousCandidate -> true
            prevLatched -> missTicks < continuousReleaseTicks
            else -> false
        }

        // A trigger uses the fresh delta; during decay the height stored at the trigger carries
        // forward, because it is stored only while active.
        val stepHeight = when {
            triggerDetected -> verticalDelta.coerceAtLeast(0.0f)
            coerceBoolean(state["recent_step_up"], false) -> coerceFloat(state["recent_step_up_height"], 0.0f)
            else -> 0.0f
        }
        // Ticks left, rounded up and at least 1 while active: window 4 at progress 0.5 gives 2, at
        // 0.1 gives 1.
        val remainingTimer = if (!active) 0 else ceil(recentProgress * effectiveRecentWindowTicks.toDouble()).toInt().coerceAtLeast(1)
        // The first matching case wins, so a trigger hides every other reason and the decay and
        // latch reasons come before the disabled, jumping and airborne ones.
        val debugReason = when {
            triggerDetected -> "recent_step_up"
            latched && active -> "recent_step_up:decay:continuous"
            active -> "recent_step_up:decay"
            latched -> "continuous_stair_latched"
            !enabled -> "disabled"
            jumping -> "jumping"
            !onGround -> if (latchEligible) "airborne:continuous_window" else "airborne"
            stairsDetected -> "stairs_detected"
            moveStrength < 0.05f -> "idle:no_move"
            else -> "idle"
        }
        // A fresh sensor value above 0.0001 wins; otherwise the stored value carries over only
        // while latched or active and falls to 0 once both end.
        val forwardProbeUsedOut = when {
            coerceFloat(sensor["forward_probe_used"], 0.0f) > 0.0001f -> coerceFloat(sensor["forward_probe_used"], 0.0f)
            latched -> coerceFloat(state["forward_probe_used"], 0.0f)
            active -> coerceFloat(state["forward_probe_used"], 0.0f)
            else -> 0.0f
        }
        // Unlike the probe value above, the lock value is also carried while stairs are detected.
        val forwardProbeLockUsedOut = when {
            coerceFloat(sensor["forward_probe_lock_used"], 0.0f) > 0.0001f -> coerceFloat(sensor["forward_probe_lock_used"], 0.0f)
            stairsDetected -> coerceFloat(state["forward_probe_lock_used"], 0.0f)
            latched -> coerceFloat(state["forward_probe_lock_used"], 0.0f)
            active -> coerceFloat(state["forward_probe_lock_used"], 0.0f)
            else -> 0.0f
        }

        // Height and progress are zeroed when inactive and miss ticks when unlatched, so nothing
        // stale reaches the next episode; last_sync_game_time is what the next update compares at
        // the top.
        val nextState = linkedMapOf(
            "active" to active,
            "phase" to if (active) "recent_step_up" else "idle",
            "alpha" to alpha,
            "step_height" to if (active) stepHeight else 0.0f,
            "forward_probe_used" to forwardProbeUsedOut,
            "forward_probe_lock_used" to forwardProbeLockUsedOut,
            "continuous_latched" to latched,
            "continuous_stair_miss_ticks" to if (latched) missTicks else 0,
            "recent_step_up" to active,
            "recent_step_up_progress" to if (active) recentProgress else 0.0f,
            "recent_step_up_height" to if (active) stepHeight else 0.0f,
            "recent_step_up_timer" to remainingTimer.toFloat(),
            "recent_step_up_window_ticks" to effectiveRecentWindowTicks,
            "stairs_detected" to stairsDetected,
            "debug_reason" to debugReason,
            "last_sync_game_time" to updateContext.physicsTick,
            "ik_override" to if (active || stairsDetected) 1.0f else 0.0f,
        )
        // Written under the same key that is read at the start of the update.
        updateContext.memoryStore.write(id, "stair_episode:state", nextState)

        // The whole state goes out as one snapshot parameter, then field by field with booleans
        // sent as 1.0 or 0.0.
        updateContext.commandSink.emit(GraphCommand.WriteParameter("spark.stair_episode_state_snapshot", nextState))
        updateContext.commandSink.emit(GraphCommand.WriteParameter("stair_episode_active", if (active) 1.0f else 0.0f))
        updateContext.commandSink.emit(GraphCommand.WriteParameter("stair_episode_phase", if (active) "recent_step_up" else "idle"))
        updateContext.commandSink.emit(GraphCommand.WriteParameter("stair_episode_alpha", alpha))
        updateContext.commandSink.emit(GraphCommand.WriteParameter("stair_episode_step_height", nextState["step_height"]))
        updateContext.commandSink.emit(GraphCommand.WriteParameter("stair_episode_forward_probe_used", forwardProbeUsedOut))
        updateContext.commandSink.emit(GraphCommand.WriteParameter("stair_episode_forward_probe_lock_used", forwardProbeLockUsedOut))
        updateContext.commandSink.emit(GraphCommand.WriteParameter("stair_episode_continuous_latched", if (latched) 1.0f else 0.0f))
        updateContext.commandSink.emit(GraphCommand.WriteParameter("stair_episode_recent_step_up", if (active) 1.0f else 0.0f))
        updateContext.commandSink.emit(GraphCommand.WriteParameter("stair_episode_recent_step_up_height", nextState["recent_step_up_height"]))
        updateContext.commandSink.emit(GraphCommand.WriteParameter("stair_episode_recent_step_up_timer", nextState["recent_step_up_timer"]))
        updateContext.commandSink.emit(GraphCommand.WriteParameter("stair_episode_stairs_detected", if (stairsDetected) 1.0f else 0.0f))
        updateContext.commandSink.emit(GraphCommand.WriteParameter("stair_episode_debug_reason", debugReason))
        updateContext.commandSink.emit(GraphCommand.WriteParameter("stair_episode_ik_override", nextState["ik_override"]))
        return NodeOutput.fromAny(nextState)
    }

    companion object {
        /**
         * One untyped sensor map in and one untyped state map out.
         */
        val INPUT_PORTS: List<PortDefinition> = listOf(PortDefinition("sensor", GraphDataType.ANY, false))
        val OUTPUT_PORTS: List<PortDefinition> = listOf(PortDefinition("state", GraphDataType.ANY, false))
    }
}

/**
 * Whether a continuous-stair latch may be held this update: the node is enabled, the entity is
 * not jumping and still wants to move (or follows a stair path), something keeps the stair run
 * going (a fast probe hit, a path continuation, or the previous latch or step-up episode), and it
 * is grounded unless that run was already going.
 */
internal fun shouldKeepContinuousStairProbeLatch(
    enabled: Boolean,
    onGround: Boolean,
    jumping: Boolean,
    moveStrength: Float,
    moveThreshold: Float,
    prevActive: Boolean,
    prevRecentStepUp: Boolean,
    prevLatched: Boolean,
    fastProbeTriggered: Boolean,
    pathContinuationActive: Boolean,
): Boolean {
    if (!enabled || jumping) return false
    // A path continuation waives the move check, so an entity that is barely moving can keep the
    // latch while following a stair path.
    if (moveStrength < moveThreshold && !pathContinuationActive) return false
    val runOngoing = prevLatched || prevActive || prevRecentStepUp
    // Something must keep the run alive: a fresh probe hit, a path continuation, or any of the
    // previous latch or episode flags.
    if (!(fastProbeTriggered || pathContinuationActive || runOngoing)) return false
    // Only a probe hit with no run and no path continuation needs ground contact, so such a hit
    // while airborne returns false.
    return onGround || runOngoing || pathContinuationActive
}
