/*
 * Immutable outcome a task reports: a status string plus an optional event, payload and reason,
 * usually built through the completed, cancelled and timeout factories.
 */
package cn.velvatec.gas.tasks

import cn.velvatec.gas.event.AbilityEvent

data class AbilityTaskResult(
    val status: String,
    val event: AbilityEvent? = null,
    val payload: Any? = event?.payload,
    val reason: String = "",
) {
    /**
     * Only COMPLETED returns true; cancelled and timeout results both return false.
     */
    fun isCompleted(): Boolean = status == COMPLETED

    companion object {
        const val COMPLETED = "completed"
        const val CANCELLED = "cancelled"
        const val TIMEOUT = "timeout"

        /**
         * Payload defaults to the event's payload, so completed(event) carries it along, while
         * completed() with no arguments has a null payload.
         */
        fun completed(event: AbilityEvent? = null, payload: Any? = event?.payload): AbilityTaskResult =
            AbilityTaskResult(COMPLETED, event, payload)

        fun cancelled(reason: String = "", payload: Any? = null): AbilityTaskResult =
            AbilityTaskResult(CANCELLED, payload = payload, reason = reason)

        fun timeout(reason: String = "timeout"): AbilityTaskResult =
            AbilityTaskResult(TIMEOUT, reason = reason)
    }
}
