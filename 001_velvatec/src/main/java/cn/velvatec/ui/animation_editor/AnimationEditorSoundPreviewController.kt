/*
 * Plays preview sounds for "dbe:sound_effect_window" notify nodes as playback moves across their
 * start times. Each tick compares the new time with the time and mode remembered from the previous
 * tick and fires every node whose start falls in the span just crossed, handling wraparound in
 * either direction. Firing nodes play in start-time order, then track order, and nodes whose
 * fields do not parse into a config are skipped.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.notifications.sound.ActionSoundWindowConfig

/**
 * Fires sound preview once when playback crosses a notify start time.
 */
class AnimationEditorSoundPreviewController(
    private val playSound: (ActionSoundWindowConfig) -> Unit = AnimationEditorSoundPreviewPlayer::play,
) {
    /**
     * Null means there is no baseline yet, so the next finite tick only records its time and plays
     * nothing.
     */
    private var lastTime: Float? = null
    private var lastMode: AnimationEditorPlaybackMode = AnimationEditorPlaybackMode.STOPPED

    fun tick(
        nodes: List<AnimationEditorNotifyNode>,
        time: Float,
        mode: AnimationEditorPlaybackMode,
    ) {
        // A NaN or infinite time drops the baseline, so no span is computed from it.
        if (!time.isFinite()) {
            lastTime = null
            lastMode = mode
            return
        }
        val previous = lastTime
        if (mode != AnimationEditorPlaybackMode.STOPPED && previous != null) {
            // A mode change makes the lower bound inclusive, so starting playback exactly on a
            // notify's time still plays it.
            val justStarted = lastMode != mode
            nodes.asSequence()
                .filter { it.typedNotifyType == "dbe:sound_effect_window" }
                .filter { crossed(it.startTime, previous, time, mode, justStarted) }
                .sortedWith(compareBy<AnimationEditorNotifyNode> { it.startTime }.thenBy { it.trackIndex })
                .mapNotNull { ActionSoundWindowConfig.fromFields(it.typedFields) }
                .forEach(playSound)
        }
        lastTime = time
        lastMode = mode
    }

    private fun crossed(
        start: Float,
        previous: Float,
        current: Float,
        mode: AnimationEditorPlaybackMode,
        justStarted: Boolean,
    ): Boolean = when (mode) {
        // A forward move where time decreased is read as a loop wrap: previous 1.9 and current 0.1
        // fire starts above 1.9 or at or below 0.1.
        AnimationEditorPlaybackMode.FORWARD -> if (current + EPSILON < previous) {
            start > previous + EPSILON || start <= current + EPSILON
        } else if (justStarted) {
            start + EPSILON >= previous && start <= current + EPSILON
        } else {
            start > previous + EPSILON && start <= current + EPSILON
        }
        // Mirror of the forward wrap: in reverse, an increase in time means the playhead looped
        // back to the end.
        AnimationEditorPlaybackMode.REVERSE -> if (current > previous + EPSILON) {
            start < previous - EPSILON || start + EPSILON >= current
        } else if (justStarted) {
            start <= previous + EPSILON && start + EPSILON >= current
        } else {
            start < previous - EPSILON && start + EPSILON >= current
        }
        AnimationEditorPlaybackMode.STOPPED -> false
    }

    private companion object {
        /**
         * Tolerance that keeps float noise from firing a node twice or missing one on its exact
         * frame.
         */
        const val EPSILON = 0.0001f
    }
}
