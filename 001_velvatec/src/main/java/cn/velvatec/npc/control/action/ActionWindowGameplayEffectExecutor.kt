package cn.velvatec.npc.control.action

/**
 * Camera shake of an on-hit-only window activates only once a hit has been confirmed for the exact
 * window cycle.
 */
internal fun shouldActivateCameraShake(
    onHitOnly: Boolean,
    cycle: Long,
    confirmedHitCycles: Set<Long>,
): Boolean = !onHitOnly || cycle in confirmedHitCycles
