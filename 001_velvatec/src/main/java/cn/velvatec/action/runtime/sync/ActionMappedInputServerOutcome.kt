/*
 * Lists the results the server can give for a mapped input.
 */
package cn.velvatec.action.runtime.sync

enum class ActionMappedInputServerOutcome {
    ACTION_SUBMITTED,
    WINDOW_CONSUMED,
    REJECTED,
}
