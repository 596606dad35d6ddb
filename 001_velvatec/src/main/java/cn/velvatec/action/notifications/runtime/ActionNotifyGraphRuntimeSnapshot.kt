/*
 * Immutable snapshot of the active window IDs and the cached session count.
 */
package cn.velvatec.action.notifications.runtime

import java.util.UUID

data class ActionNotifyGraphRuntimeSnapshot(
    val activeWindowIds: Set<UUID>,
    val cachedSessionCount: Int
)
