/*
 * Top-level helpers for the animation editor's action handling. They cover three things: a gate
 * that discards a draft only when one exists, a check of whether a reopened blend config matches
 * the official one, and a mapping from a notify node to the action type id to store.
 */
package cn.velvatec.action.editor.animation

import cn.velvatec.action.asset.ActionBlendConfig
import cn.velvatec.action.notifications.registry.ActionEntryTypeRegistry
import cn.velvatec.action.notifications.window.ActionWindowTypeRegistry
import cn.velvatec.ui.animation_editor.AnimationEditorNodeType
import cn.velvatec.ui.animation_editor.AnimationEditorNotifyNode
import java.util.Locale

/**
 * When there is no draft, this returns true without calling discard. Otherwise it returns whatever
 * discard returns.
 */
fun discardActionDraftIfPresent(hasDraft: Boolean, discard: () -> Boolean): Boolean =
    !hasDraft || discard()

/**
 * Relies on ActionBlendConfig equality and is true only when both configs compare equal.
 */
fun shouldMarkDiscardReloadSaved(officialBlend: ActionBlendConfig, openedBlend: ActionBlendConfig): Boolean =
    officialBlend == openedBlend

/**
 * Resolution order: an exact window-type id wins, then NOTIFY_STATE nodes get the default window,
 * then an entry registry lookup by type. Only after these does the keyword fallback run, where
 * sync markers are matched before any keyword. For example, an unregistered node named "Foot
 * Sound" yields dbe:footstep, because "foot" is tested before "sound".
 */
fun resolveActionTypeIdForStorage(node: AnimationEditorNotifyNode): String {
    val registry = ActionEntryTypeRegistry.standard()
    val windowType = ActionWindowTypeRegistry.standard().definitions().firstOrNull { it.id == node.typedNotifyType }
    if (windowType != null) return windowType.id
    if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) return "dbe:default_window"
    val normalized = "${node.typedNotifyType} ${node.payloadClass} ${node.name}".lowercase(Locale.ROOT)
    registry.find(node.typedNotifyType)?.let { return it.id }
    // Fall back to keyword matching (English and Chinese) on the node's type, payload class and name.
    return when {
        node.nodeType == AnimationEditorNodeType.SYNC_MARKER -> "dbe:sync"
        "foot" in normalized || "脚步" in normalized -> "dbe:footstep"
        "sound" in normalized || "声音" in normalized -> "dbe:sound"
        "command" in normalized || "指令" in normalized -> "dbe:command"
        "finished" in normalized || "结束" in normalized -> "dbe:action_finished"
        else -> "dbe:custom_marker"
    }
}
