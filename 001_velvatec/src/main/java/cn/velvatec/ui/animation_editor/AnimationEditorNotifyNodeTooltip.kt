/*
 * Builds a notify node's tooltip as newline-joined lines, localized through aeText keys, with the
 * caller's float and frame-label formatters. The lines are the name, a start line, and for
 * NOTIFY_STATE a duration/end line, then track and trigger weight. Nodes other than sync markers
 * add either a typed-notify type with up to four fields or a payload class. A branching line
 * always comes last.
 */
package cn.velvatec.ui.animation_editor

internal object AnimationEditorNotifyNodeTooltip {

    fun format(
        node: AnimationEditorNotifyNode,
        frameLabelAt: (Float) -> String,
        formatFloat: (Float) -> String
    ): String {
        val lines = mutableListOf(
            node.name,
            aeText(
                "notify.tooltip.start",
                node.nodeType.label,
                formatFloat(node.startTime),
                frameLabelAt(node.startTime)
            )
        )
        if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
            lines += aeText(
                "notify.tooltip.duration",
                formatFloat(node.duration),
                frameLabelAt(node.duration),
                formatFloat(node.endTime)
            )
        }
        lines += aeText("notify.tooltip.track_trigger", node.trackIndex, formatFloat(node.triggerWeight))
        if (node.nodeType != AnimationEditorNodeType.SYNC_MARKER) {
            if (node.isTypedNotify) {
                val descriptor = AnimationEditorNotifyCatalog.descriptor(node.typedNotifyType)
                // Falls back to the raw typedNotifyType when the catalog has no descriptor for it.
                val typeName = descriptor?.let { AnimationEditorNotifyI18n.descriptorName(it) } ?: node.typedNotifyType
                lines += aeText("notify.tooltip.type", typeName)
                // Only the first four entries, in the map's iteration order, are listed; the rest
                // are dropped.
                for ((rawKey, rawValue) in node.typedFields.entries.take(4)) {
                    val schema = descriptor?.fields?.firstOrNull { it.name == rawKey }
                    // The localized field label is used only when both the descriptor and a schema
                    // field with that name exist; otherwise the raw key is shown.
                    val label = if (descriptor != null && schema != null) {
                        AnimationEditorNotifyI18n.fieldLabel(descriptor, schema)
                    } else {
                        rawKey
                    }
                    // Null shows the value.null text, and blank text such as "  " shows
                    // value.empty; any other value shows via toString.
                    val value = rawValue?.toString()?.ifBlank { aeText("value.empty") } ?: aeText("value.null")
                    lines += "$label $value"
                }
            } else {
                // A blank payloadClass shows the value.none text.
                lines += aeText("notify.tooltip.class", node.payloadClass.ifBlank { aeText("value.none") })
            }
        }
        // Typed notifies show yes/no for branching; all others show the literal "n/a".
        lines += aeText("notify.tooltip.branching", if (node.isTypedNotify) AnimationEditorI18n.yesNo(node.branching) else "n/a")
        return lines.joinToString("\n")
    }
}
