/*
 * Pairs a window close with the nanosecond time at which it was received.
 */
package cn.velvatec.action.runtime.sync

data class ActionWindowCloseSyncReceipt(
    val close: ActionWindowCloseSync,
    val receivedNanoTime: Long,
)
