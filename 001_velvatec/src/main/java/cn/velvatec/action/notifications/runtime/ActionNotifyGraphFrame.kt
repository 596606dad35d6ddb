package cn.velvatec.action.notifications.runtime

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.action.runtime.playback.ActionWindowExitReason
import java.util.UUID

/**
 * One run of a window's notify graph: the action and window, the id of this pass through the
 * window, the phase, the animation time and its change since the last frame, the time spent in the
 * window and its progress from 0 to 1, the playback cycle, and, on EXIT, why the window ended.
 */
data class ActionNotifyGraphFrame(
    val action: ActionAsset,
    val window: ActionWindow,
    val windowExecutionId: UUID,
    val phase: ActionNotifyGraphPhase,
    val animationTime: Double,
    val animationDelta: Double,
    val windowElapsed: Double,
    val windowProgress: Double,
    val cycle: Long,
    val exitReason: ActionWindowExitReason? = null,
    val control: ActionNotifyGraphControl = ActionNotifyGraphControl(),
)
