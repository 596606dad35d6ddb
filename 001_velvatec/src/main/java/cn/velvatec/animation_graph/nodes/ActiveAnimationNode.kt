/*
 * Runs an overlay action as a small state machine: onUpdate advances it each tick and onEvaluate
 * reports it. onUpdate detects a new trigger, counts elapsed time, latches the exit and ramps the
 * weight, all in private fields. onEvaluate reads those fields without changing them and passes
 * the action input's pose and root motion through with the status map attached. Evaluate therefore
 * reports whatever the latest update left behind.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.ActiveAnimationData
import cn.velvatec.animation_graph.data.ActiveAnimationTriggerData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability

/**
 * An action that plays over the base animation: a "trigger" starts it, its weight rises to
 * "max_weight" over "enter_time" and falls over "exit_time" once it exits. It exits when the
 * action clip ("action" input) finishes or has "exit_remaining" seconds left ("exit_mode" "clip",
 * the default), after "duration" seconds ("duration"), or never by itself ("manual"); never
 * before "min_active_time", always after "max_duration" (when set). Outputs the action pose with
 * the action's playback data, for an action blend node to lay over the base.
 */
class ActiveAnimationNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    /**
     * Counts accepted triggers. onDeactivate keeps it, so "finished" stays true after any
     * completed run.
     */
    private var sequence = 0L
    /**
     * Kept across onDeactivate, so a trigger with the same identity after reactivation does not
     * restart the action.
     */
    private var lastTriggerIdentity: String? = null
    private var active = false
    private var exiting = false
    private var elapsed = 0f
    private var actionWeight = 0f

    override fun onDeactivate() {
        active = false
        exiting = false
        elapsed = 0f
        actionWeight = 0f
    }

    override fun onUpdate(context: UpdateContext) {
        super.onUpdate(context)
        val graphContext = context.graphContext
        // A negative delta is clamped to zero, so elapsed time and weight never run backward.
        val dt = context.deltaTime.coerceAtLeast(0f)
        val trigger = ActiveAnimationTriggerData.fromAny(inputAny("trigger", graphContext))
        val identity = trigger?.takeIf { it.triggered }?.identity
        // A new identity restarts the action even mid-run or mid-exit. The weight is not reset, so
        // the ramp-in continues from the current weight.
        if (identity != null && identity != lastTriggerIdentity) {
            sequence++
            active = true
            exiting = false
            elapsed = 0f
        }
        // An untriggered update keeps the previous identity. That identity must change before the
        // action can start again.
        lastTriggerIdentity = identity ?: lastTriggerIdentity
        if (!active) {
            actionWeight = 0f
            return
        }
        elapsed += dt
        val maxWeight = unitFloat(inputFloat("max_weight", graphContext, 1f), 1f)
        // Once the exit is latched it stays set until the weight has faded to zero.
        if (!exiting && shouldExit(graphContext)) exiting = true
        actionWeight = if (exiting) {
            val exitTime = nonNegativeFloat(inputFloat("exit_time", graphContext, 0.2f))
            // Example: maxWeight 1, exitTime 0.2 and dt 0.05 lower the weight by 0.25 per update,
            // reaching zero after four updates.
            if (exitTime <= 0f) 0f else (actionWeight - maxWeight * dt / exitTime).coerceAtLeast(0f)
        } else {
            val enterTime = nonNegativeFloat(inputFloat("enter_time", graphContext, 0.2f))
            // A zero enter time jumps straight to full weight. Otherwise the weight rises by
            // maxWeight·dt/enterTime, capped at maxWeight.
            if (enterTime <= 0f) maxWeight else (actionWeight + maxWeight * dt / enterTime).coerceAtMost(maxWeight)
        }
        // The node deactivates only after the fade-out completes.
        if (exiting && actionWeight <= 0f) {
            active = false
            exiting = false
        }
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // "action" is preferred, with "pose" as the fallback.
        val action = getInputOrNull("action") ?: getInputOrNull("pose")
        val clip = ActiveAnimationData.fromAny(action?.anyValue)
        val data = ActiveAnimationData(
            active = active,
            started = active && elapsed > 0f,
            finished = !active && sequence > 0,
            canExit = elapsed >= nonNegativeFloat(inputFloat("min_active_time", context, 0f)),
            sequence = sequence,
            name = clip?.name.orEmpty(),
            source = "active_animation",
            token = clip?.token.orEmpty(),
            priority = inputInt("priority", context, 0),
            weight = actionWeight,
            elapsed = elapsed,
            remaining = clip?.remaining ?: 0f,
            progress = clip?.progress ?: 0f,
            playbackMode = clip?.playbackMode ?: "once",
            phase = when {
                !active -> "inactive"
                exiting -> "exiting"
                else -> "playing"
            },
        )
        val pose = action?.pose ?: PoseData.empty()
        return NodeOutput.fromPoseWithRootMotionSource(pose, action?.rootMotion ?: RootMotionData.ZERO, action)
            .copy(anyValue = data.toMap())
    }

    private fun shouldExit(context: GraphContext): Boolean {
        val maxDuration = inputFloat("max_duration", context, 0f)
        // The max_duration check comes before the min_active_time check, so a hard limit overrides
        // the minimum active time.
        if (maxDuration > 0f && elapsed >= maxDuration) return true
        if (elapsed < nonNegativeFloat(inputFloat("min_active_time", context, 0f))) return false
        return when (inputString("exit_mode", context, "clip").trim().lowercase()) {
            "duration" -> elapsed >= nonNegativeFloat(inputFloat("duration", context, 0f))
            "manual" -> false
            else -> {
                val clip = ActiveAnimationData.fromAny((getInputOrNull("action") ?: getInputOrNull("pose"))?.anyValue)
                val exitTag = inputString("exit_clip_tag", context).trim()
                // In clip mode a blank exit tag accepts any clip. A "once" clip with 0.1 s
                // remaining and exit_remaining 0.15 exits, but only after the clip has started.
                clip != null && (exitTag.isEmpty() || clip.name == exitTag) && (
                    clip.finished || clip.phase == "exiting" ||
                        (clip.playbackMode == "once" && clip.remaining <= nonNegativeFloat(inputFloat("exit_remaining", context, 0f)) && clip.started)
                    )
            }
        }
    }
}
