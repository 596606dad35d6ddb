/*
 * Decides one poll of a held death removal, advancing the tick counter held in the mutable state.
 */
@file:JvmName("DeathActionRemovalRuntimeKt")

package cn.velvatec.action.trigger.event

const val DEATH_ACTION_START_GRACE_TICKS = 40

const val DEATH_ACTION_MAX_HOLD_TICKS = 240

fun resolveDeathActionCleanup(
    state: DeathActionHoldState,
    requestActive: Boolean,
): DeathActionCleanupDecision {
    // If the request never starts, calls 1 to 39 hold and call 40 removes; once seen active, the
    // first inactive call removes; the 240th call always removes.
    state.elapsedTicks++
    if (state.elapsedTicks >= DEATH_ACTION_MAX_HOLD_TICKS) {
        return DeathActionCleanupDecision.REMOVE_NOW
    }
    if (requestActive) {
        state.observedActive = true
        return DeathActionCleanupDecision.HOLD
    }
    // Keep waiting for the death action to start until the grace period runs out.
    return if (!state.observedActive && state.elapsedTicks < DEATH_ACTION_START_GRACE_TICKS) {
        DeathActionCleanupDecision.HOLD
    } else {
        DeathActionCleanupDecision.REMOVE_NOW
    }
}
