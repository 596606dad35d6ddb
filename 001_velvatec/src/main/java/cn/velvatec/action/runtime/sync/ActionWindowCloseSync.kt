/*
 * Immutable description of one action window close, keyed by session, request and window ids, with
 * its cycle and animation time.
 */
package cn.velvatec.action.runtime.sync

import java.util.UUID

data class ActionWindowCloseSync(
    val serverSessionId: Long,
    val ownerId: String,
    val packId: String,
    val actionId: String,
    val sourceNodeId: String,
    val requestSequence: Long,
    val requestToken: String,
    val windowId: UUID,
    val cycle: Long,
    val animationTime: Double,
)
