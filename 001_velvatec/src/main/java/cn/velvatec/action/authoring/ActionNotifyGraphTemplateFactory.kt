/*
 * Creates an action notify graph by delegating to ActionEntryGraphTemplateFactory and writing the
 * action's ownership fields into its metadata.
 */
package cn.velvatec.action.authoring

import cn.velvatec.action.notifications.registry.ActionEntryKind

object ActionNotifyGraphTemplateFactory {
    const val LIFECYCLE_VERSION: Int = 1

    /**
     * A flow node is added only for WINDOW entries whose windowTypeId equals dbe:defense_window;
     * any other case passes null and yields the two-node graph.
     */
    fun create(
        actionId: String,
        notifyGraphRef: String,
        displayName: String,
        entryKind: ActionEntryKind = ActionEntryKind.WINDOW,
        windowTypeId: String? = null,
    ): String = ActionEntryGraphTemplateFactory.create(
        displayName,
        entryKind,
        windowTypeId?.takeIf { entryKind == ActionEntryKind.WINDOW && it == "dbe:defense_window" }
            ?.let { "dbe_npc:defense_hitbox_check" },
    ) { root ->
        root.addProperty("action_id", actionId)
        root.addProperty("action_notify_graph", notifyGraphRef)
        // Stored as a number next to action_id and the graph reference.
        root.addProperty("action_notify_lifecycle_version", LIFECYCLE_VERSION)
    }
}
