/*
 * Marks the time at which a given action window is entered or exited.
 */
package cn.velvatec.action.notifications.runtime

import cn.velvatec.action.asset.ActionWindow

data class ActionWindowBoundary(
    val time: Double,
    val kind: ActionWindowBoundaryKind,
    val window: ActionWindow
)
