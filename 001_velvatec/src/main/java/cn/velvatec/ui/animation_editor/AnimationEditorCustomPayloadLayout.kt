/*
 * Computes the pixel rectangles of the custom payload editor, which sits below a typed notify's
 * field content. Rows start one header height under headerY and stack 20 px apart. Each row holds
 * a name box, a value box and a fixed-width action box on the right. An empty payload still yields
 * one row with only the action box, so contentBottom always has a last row to read.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.animation.playback.notify.AnimationNotifyDescriptor

internal object AnimationEditorCustomPayloadLayout {
    private const val GAP = 4
    private const val ACTION_WIDTH = 46
    private const val HEADER_HEIGHT = 12

    fun headerY(rect: Rect, node: AnimationEditorNotifyNode, descriptor: AnimationNotifyDescriptor): Int =
        AnimationEditorTypedNotifyFieldLayout.contentBottom(rect, node, descriptor) + 2

    fun rows(rect: Rect, node: AnimationEditorNotifyNode, descriptor: AnimationNotifyDescriptor): List<CustomPayloadFieldRow> {
        val left = rect.x + 8
        val width = (rect.width - 16).coerceAtLeast(1)
        val actionWidth = ACTION_WIDTH.coerceAtMost(width)
        val actionX = left + width - actionWidth
        var y = headerY(rect, node, descriptor) + HEADER_HEIGHT
        if (node.customPayload.isEmpty()) {
            return listOf(CustomPayloadFieldRow(null, null, null, Rect(actionX, y, actionWidth, 16)))
        }
        val editableWidth = (width - actionWidth - GAP).coerceAtLeast(2)
        // Worked example: rect.width 216 gives width 200, action 46, editable 150, name 60 and
        // value 86.
        val fieldWidth = (editableWidth * 2 / 5).coerceAtLeast(1)
        val valueWidth = (editableWidth - fieldWidth - GAP).coerceAtLeast(1)
        return node.customPayload.keys.map { name ->
            CustomPayloadFieldRow(
                name,
                Rect(left, y, fieldWidth, 16),
                Rect(left + fieldWidth + GAP, y, valueWidth, 16),
                Rect(actionX, y, actionWidth, 16)
            ).also { y += 20 }
        }
    }

    fun contentBottom(rect: Rect, node: AnimationEditorNotifyNode, descriptor: AnimationNotifyDescriptor): Int =
        rows(rect, node, descriptor).last().bottom + GAP
}
