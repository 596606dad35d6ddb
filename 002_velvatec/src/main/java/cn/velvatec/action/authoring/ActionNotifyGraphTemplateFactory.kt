/*
 * Supplies the action-specific choices to ActionEntryGraphTemplateFactory: a hitbox-check flow
 * node for attack and defense windows, and the action ownership fields in metadata.
 */
package cn.velvatec.action.authoring

import cn.velvatec.action.notifications.registry.ActionEntryKind

/**
 * Action 图只提供 Action 标准入口和 Notify Script 引用。
 */
object ActionNotifyGraphTemplateFactory {
    /**
     * Written into metadata as action_notify_lifecycle_version on every graph this object creates.
     */
    const val LIFECYCLE_VERSION = 1

    fun create(
        actionId: String,
        notifyGraphRef: String,
        displayName: String,
        entryKind: ActionEntryKind = ActionEntryKind.WINDOW,
        windowTypeId: String? = null,
    ): String =
        ActionEntryGraphTemplateFactory.create(
            displayName = displayName,
            entryKind = entryKind,
            flowGraphNodeType = if (entryKind == ActionEntryKind.WINDOW) when (windowTypeId) {
                "dbe:attack_window" -> "dbe_npc:attack_hitbox_check"
                "dbe:defense_window" -> "dbe_npc:defense_hitbox_check"
                else -> null
            } else {
                // Non-WINDOW entries never get a flow node, whatever windowTypeId is.
                null
            },
            windowTypeId = windowTypeId,
        ) {
            // These run inside the metadata object after title and entry_kind.
            addProperty("action_id", actionId)
            addProperty("action_notify_graph", notifyGraphRef)
            addProperty("action_notify_lifecycle_version", LIFECYCLE_VERSION)
        }
}
