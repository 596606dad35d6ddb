package cn.velvatec.action.editor.animation

import cn.velvatec.action.asset.ActionBlendConfig
import cn.velvatec.action.notifications.registry.ActionEntryTypeRegistry
import cn.velvatec.action.notifications.window.ActionWindowTypeRegistry
import cn.velvatec.ui.animation_editor.AnimationEditorNodeType
import cn.velvatec.ui.animation_editor.AnimationEditorNotifyNode
import java.util.Locale

/**
 * With no draft this succeeds without calling discard; otherwise the result is whatever discard
 * reports.
 */
internal fun discardActionDraftIfPresent(
    hasDraft: Boolean,
    discard: () -> Boolean,
): Boolean = !hasDraft || discard()

internal fun shouldMarkDiscardReloadSaved(
    officialBlend: ActionBlendConfig,
    openedBlend: ActionBlendConfig,
): Boolean = officialBlend == openedBlend


/**
 * Order matters: a known window type wins, then any notify-state node maps to the default window,
 * then a registered entry type, then keyword guesses on the type, payload class and name.
 */
internal fun resolveActionTypeIdForStorage(node: AnimationEditorNotifyNode): String {
    val registry = ActionEntryTypeRegistry.standard()
    val windowType = ActionWindowTypeRegistry.standard().definitions().firstOrNull { it.id == node.typedNotifyType }
    if (windowType != null) return windowType.id
    if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) return "dbe:default_window"
    val text = "${node.typedNotifyType} ${node.payloadClass} ${node.name}".lowercase(Locale.ROOT)
    registry.find(node.typedNotifyType)?.let { return it.id }
    // Keyword checks run in order, so text holding both "foot" and "sound" becomes a footstep.
    return when {
        node.nodeType == AnimationEditorNodeType.SYNC_MARKER -> "dbe:sync"
        "foot" in text || "脚步" in text -> "dbe:footstep"
        "sound" in text || "声音" in text -> "dbe:sound"
        "command" in text || "指令" in text -> "dbe:command"
        "finished" in text || "结束" in text -> "dbe:action_finished"
        else -> "dbe:custom_marker"
    }
}
