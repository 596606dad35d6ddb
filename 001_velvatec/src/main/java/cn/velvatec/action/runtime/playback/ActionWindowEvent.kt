/*
 * Carries one action window's phase change at a playback time and cycle, with optional interval
 * bounds and exit reason defaulting to null.
 */
package cn.velvatec.action.runtime.playback

import cn.velvatec.action.asset.ActionWindow

data class ActionWindowEvent(
    val window: ActionWindow,
    val phase: ActionWindowPhase,
    override val time: Double,
    override val cycle: Long,
    val intervalStart: Double? = null,
    val intervalEnd: Double? = null,
    val exitReason: ActionWindowExitReason? = null,
) : ActionRuntimeEvent
