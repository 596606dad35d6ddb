/*
 * Per-call death outcome: vanilla handling, keep holding, or remove now.
 */
package cn.velvatec.action.trigger.event

enum class DeathActionCleanupDecision {
    VANILLA,
    HOLD,
    REMOVE_NOW,
}
