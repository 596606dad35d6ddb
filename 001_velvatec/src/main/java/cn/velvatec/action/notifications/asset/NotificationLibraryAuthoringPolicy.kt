/*
 * Decides editability: custom-source items can always be edited, and default-source window items
 * only while the shared switch is on.
 */
package cn.velvatec.action.notifications.asset

import cn.velvatec.action.notifications.registry.ActionEntryKind

object NotificationLibraryAuthoringPolicy {
    /**
     * Volatile, so writes made inside the module are visible to every thread that reads the flag.
     */
    @Volatile
    var defaultWindowEditingEnabled: Boolean = true
        internal set

    fun canEdit(
        source: NotificationLibrarySource,
        kind: ActionEntryKind,
    ): Boolean = source == NotificationLibrarySource.CUSTOM ||
        (defaultWindowEditingEnabled && kind == ActionEntryKind.WINDOW)
}
