package cn.velvatec.action.runtime.blueprint

import cn.velvatec.action.notifications.runtime.ActionNotifyGraphPhase
import cn.velvatec.action.runtime.playback.ActionWindowExitReason

/**
 * True only for EXIT caused by something other than a natural end, including a null reason.
 */
internal fun shouldRetireWindowAuthorityBeforeExit(
    phase: ActionNotifyGraphPhase,
    exitReason: ActionWindowExitReason?,
) = phase == ActionNotifyGraphPhase.EXIT && exitReason != ActionWindowExitReason.NATURAL
