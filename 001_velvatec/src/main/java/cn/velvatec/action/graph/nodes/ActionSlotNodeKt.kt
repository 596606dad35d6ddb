@file:JvmName("ActionSlotNodeKt")

package cn.velvatec.action.graph.nodes

import cn.velvatec.animation_graph.data.ActiveAnimationData
import cn.velvatec.animation_graph.execution.UpdateContext

/**
 * Copy that clears warmup, so that slot playback runs independently of the outer context.
 */
fun isolateActionSlotPlaybackContext(context: UpdateContext): UpdateContext =
    context.copy(
        warmupPreload = false,
    )

fun isTerminalActionSlotPlayback(data: ActiveAnimationData): Boolean =
    // Finished, fully inactive, or exiting once it may exit and is no longer active.
    data.finished || data.phase == "inactive" || (data.phase == "exiting" && data.canExit && !data.active)
