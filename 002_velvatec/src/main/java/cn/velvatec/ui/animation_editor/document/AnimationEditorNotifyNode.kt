/*
 * Holds one notify placed on an editor track: its timing, payload and typed-notify settings. The
 * computed properties read typedNotifyType so callers can pick an editor for the notify.
 */
package cn.velvatec.ui.animation_editor
import java.util.UUID

import kotlin.text.equals

data class AnimationEditorNotifyNode(
    val guid: UUID,
    var name: String,
    var nodeType: AnimationEditorNodeType,
    var trackIndex: Int,
    var startTime: Float,
    // One frame at 30 fps
    var duration: Float = 1f / 30f,
    var payloadClass: String = "",
    var triggerWeight: Float = 0f,
    var typedNotifyType: String = "",
    var typedFields: Map<String, Any?> = emptyMap(),
    var customPayload: Map<String, Any?> = emptyMap(),
    var branching: Boolean = false,
    var notifyGraphRef: String = guid.toString(),
    val sourceKey: String = "",
    val clipboardNotifyGraphJson: String? = null,
    var attackParameterFields: MutableSet<String>? = null
) {
    /**
     * Worked example: startTime 2.0 with the default duration gives about 2.033.
     */
    val endTime: Float get() = startTime + duration
    /**
     * True for untyped notifies and for LegacyScript ones, so only standard typed notifies skip
     * the raw editor.
     */
    val usesRawPayloadEditor: Boolean get() = !isTypedNotify || isLegacyScriptNotify
    val isTypedNotify: Boolean get() = typedNotifyType.isNotBlank()
    /**
     * This match ignores case, but isActionSection below needs an exact match.
     */
    val isLegacyScriptNotify: Boolean get() = typedNotifyType.equals("LegacyScript", ignoreCase = true)
    val isStandardTypedNotify: Boolean get() = isTypedNotify && !isLegacyScriptNotify
    val isActionSection: Boolean get() = typedNotifyType == "dbe:section"
}
