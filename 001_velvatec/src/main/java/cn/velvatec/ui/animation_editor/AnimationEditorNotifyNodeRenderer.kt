/*
 * Draws one notify-track node into a timeline row and reports where it landed. The node is drawn
 * as a sync-marker glyph, a notify-state span with edge handles, or an instant-notify box. Pixel
 * positions come from AnimationEditorTimelineScale and AnimationEditorTimelineNodes using the view
 * range in the render state. Text drawing, measuring, truncation and borders go through the Host.
 * Each call returns a result with the node's hit rectangle, any visible notify-state handles, and
 * tooltip text while the pointer is over the node. When a geometry helper returns null, it returns
 * an empty result and draws nothing.
 */
package cn.velvatec.ui.animation_editor

import net.minecraft.client.gui.GuiGraphics

internal class AnimationEditorNotifyNodeRenderer(private val host: Host) {

    /**
     * The node type picks the branch: SYNC_MARKER and NOTIFY_STATE return early, and every other
     * type takes the instant-notify path at the end. Selection, by guid membership, picks the
     * palette for all three.
     */
    fun render(
        graphics: GuiGraphics,
        trackArea: Rect,
        rowY: Int,
        node: AnimationEditorNotifyNode,
        mouseX: Int,
        mouseY: Int,
        persistentLabelAllowed: Boolean,
        state: AnimationEditorNotifyNodeRenderState
    ): AnimationEditorNotifyNodeRenderResult {
        val nodeY = AnimationEditorTimelineNodes.nodeY(rowY)
        // The start time as a pixel column; labels are placed from it, and the notify-state branch
        // compares it with the track's left edge.
        val x = AnimationEditorTimelineScale.timeToX(
            trackArea, state.viewStart, state.viewEnd, node.startTime
        )
        val selected = node.guid in state.selectedNodeGuids
        val nodeColor = if (selected) 0xFFFFD54F.toInt() else 0xFFC9CED6.toInt()
        val accentColor = if (selected) 0xFFFFF08A.toInt() else 0xFFD7DBE1.toInt()
        val textColor = if (selected) 0xFF201B12.toInt() else 0xFF202124.toInt()

        if (node.nodeType == AnimationEditorNodeType.SYNC_MARKER) {
            // A null rect means no geometry, so the caller gets a result with no hit and no
            // tooltip.
            val rect = AnimationEditorTimelineNodes.syncMarkerRect(
                trackArea, rowY, node.startTime, state.viewStart, state.viewEnd
            ) ?: return AnimationEditorNotifyNodeRenderResult()
            val hovered = rect.contains(mouseX, mouseY)
            val cx = rect.x + rect.width / 2
            // Four fills stacked on the centre column cx form the marker: 3 px wide for 2 rows,
            // then 7 px for 3 rows, 5 px for 3 rows, and a 1 px stem down to the rect bottom.
            graphics.fill(cx - 1, rect.y, cx + 2, rect.y + 2, nodeColor)
            graphics.fill(cx - 3, rect.y + 2, cx + 4, rect.y + 5, nodeColor)
            graphics.fill(cx - 2, rect.y + 5, cx + 3, rect.y + 8, nodeColor)
            graphics.fill(cx, rect.y + 8, cx + 1, rect.bottom, nodeColor)
            host.border(graphics, rect, if (selected) 0xFFFFF08A.toInt() else accentColor)
            // The label shows when the marker is selected or hovered, or when persistent labels
            // are allowed and the track is at least 300 px wide.
            val markerLabelVisible = selected || hovered || (persistentLabelAllowed && trackArea.width >= 300)
            if (markerLabelVisible) {
                // The label gets the room between x and the track's right edge minus 10, capped at
                // 70. For example, x at 20 px from the right edge gives 10, which is not above 16,
                // so no label is drawn.
                val labelW = (trackArea.right - x - 10).coerceAtMost(70)
                if (labelW > NODE_LABEL_MIN_WIDTH) {
                    draw(graphics, fit(node.name, labelW), x + 7, nodeY + 2, textColor)
                }
            }
            return AnimationEditorNotifyNodeRenderResult(
                hit = NodeHitRect(node.guid, rect),
                tooltip = if (hovered) nodeTooltip(node, state) else null
            )
        }

        if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
            val geometry = AnimationEditorTimelineNodes.notifyStateGeometry(
                trackArea, rowY, node.startTime, node.endTime, state.viewStart, state.viewEnd
            ) ?: return AnimationEditorNotifyNodeRenderResult()
            val endX = geometry.endX
            val rect = geometry.rect
            val hovered = rect.contains(mouseX, mouseY)
            clipSurface(graphics, rect, nodeColor, accentColor, selected, 0xFFFFF08A.toInt())
            // Dark 2 px strips mark a span that runs past the track: the left strip when its start
            // x is left of the track, the right strip when endX is past the right edge.
            if (x < trackArea.x) graphics.fill(rect.x, rect.y, rect.x + 2, rect.bottom, 0xAA111111.toInt())
            if (endX > trackArea.right) graphics.fill(rect.right - 2, rect.y, rect.right, rect.bottom, 0xAA111111.toInt())
            val labelW = rect.width - 10
            // The name needs labelW > 10, so a rect wider than 20. An 18 px selected span fails
            // that and falls to the else branch, which draws "S" because 18 >= 16.
            if ((selected || hovered || (persistentLabelAllowed && rect.width >= 30)) && labelW > 10) {
                draw(graphics, fit(node.name, labelW), rect.x + 5, rect.y + 3, textColor)
            } else if (rect.width >= 16) {
                draw(graphics, "S", rect.x + 5, rect.y + 3, textColor)
            }
            val notifyStateHandles = mutableListOf<NotifyStateHandleHit>()
            val leftHandle = geometry.leftHandle
            val rightHandle = geometry.rightHandle
            val leftHandleVisible = geometry.leftHandleVisible
            val rightHandleVisible = geometry.rightHandleVisible
            // Both handles share one colour, so hovering either visible handle highlights both.
            val handleColor = if ((leftHandleVisible && leftHandle.contains(mouseX, mouseY)) || (rightHandleVisible && rightHandle.contains(mouseX, mouseY))) {
                0xFFF0B35A.toInt()
            } else {
                if (selected) 0xFFFFF08A.toInt() else accentColor
            }
            // Only visible handles are added to the result and drawn; each bar is 2 px wide, set 2
            // px in from the handle's outer edge.
            if (leftHandleVisible) {
                notifyStateHandles += NotifyStateHandleHit(node.guid, NotifyStateHandleEdge.START, leftHandle)
                graphics.fill(leftHandle.x + 2, rect.y + 2, leftHandle.x + 4, rect.bottom - 2, handleColor)
            }
            if (rightHandleVisible) {
                notifyStateHandles += NotifyStateHandleHit(node.guid, NotifyStateHandleEdge.END, rightHandle)
                graphics.fill(rightHandle.right - 4, rect.y + 2, rightHandle.right - 2, rect.bottom - 2, handleColor)
            }
            return AnimationEditorNotifyNodeRenderResult(
                hit = NodeHitRect(node.guid, rect),
                notifyStateHandles = notifyStateHandles,
                tooltip = if (hovered) nodeTooltip(node, state) else null
            )
        }

        // The persistent label needs permission, a track at least 260 px wide, and a name no wider
        // than 56 px at scale 1.
        val persistentInstantLabel = persistentLabelAllowed && trackArea.width >= 260 && host.scaledTextWidth(node.name, 1.0f) <= 56
        // The final rect width depends on hover, and hover depends on a rect. The probe rect
        // breaks that loop by giving a hover test before the label width is chosen.
        val probe = AnimationEditorTimelineNodes.instantProbeRect(
            trackArea,
            rowY,
            node.startTime,
            state.viewStart,
            state.viewEnd,
            persistentInstantLabel
        )
        val hoveredProbe = probe.contains(mouseX, mouseY)
        // The expanded width is the text width plus 16, clamped to 34..96. Text of 40 px gives 56,
        // 100 px gives 96, and 10 px gives 34; otherwise the fixed 20 px probe width is used.
        val labelW = if (selected || hoveredProbe || persistentInstantLabel) {
            (host.scaledTextWidth(node.name, 1.0f) + 16).coerceIn(34, INSTANT_NOTIFY_MAX_WIDTH)
        } else {
            INSTANT_NOTIFY_PROBE_WIDTH
        }
        val rect = AnimationEditorTimelineNodes.instantNotifyRect(
            trackArea,
            rowY,
            node.startTime,
            state.viewStart,
            state.viewEnd,
            labelW
        ) ?: return AnimationEditorNotifyNodeRenderResult()
        val hovered = rect.contains(mouseX, mouseY)
        clipSurface(graphics, rect, nodeColor, accentColor, selected, 0xFFFFF08A.toInt())
        // The name needs at least 30 px; narrower rects of 14 px or more show "N" instead.
        if ((selected || hovered || persistentInstantLabel) && rect.width >= 30) {
            draw(graphics, fit(node.name, rect.width - 10), rect.x + 8, rect.y + 3, textColor)
        } else if (rect.width >= 14) {
            draw(graphics, "N", rect.x + 8, rect.y + 3, textColor)
        }
        return AnimationEditorNotifyNodeRenderResult(
            hit = NodeHitRect(node.guid, rect),
            tooltip = if (hovered) nodeTooltip(node, state) else null
        )
    }

    /**
     * Draws at scale 1 without shadow.
     */
    private fun draw(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int) {
        host.drawScaledString(graphics, text, x, y, color, 1f, false)
    }

    /**
     * Fills the body, then a 3 px accent stripe on the left, clamped to rect.right so it stays
     * inside narrow rects. It then draws the border, and when selected and larger than 5x4, a 1 px
     * line just under the top border.
     */
    private fun clipSurface(
        graphics: GuiGraphics,
        rect: Rect,
        surfaceColor: Int,
        accentColor: Int,
        selected: Boolean,
        selectedBorderColor: Int
    ) {
        graphics.fill(rect.x, rect.y, rect.right, rect.bottom, surfaceColor)
        graphics.fill(rect.x, rect.y, (rect.x + 3).coerceAtMost(rect.right), rect.bottom, accentColor)
        host.border(graphics, rect, if (selected) selectedBorderColor else 0xFF555B65.toInt())
        if (selected && rect.width > 5 && rect.height > 4) {
            graphics.fill(rect.x + 3, rect.y + 1, rect.right - 1, rect.y + 2, selectedBorderColor)
        }
    }

    private fun fit(value: String, maxWidth: Int): String = host.fitScaledText(value, maxWidth, 1.0f)

    /**
     * Passes the state's frame-label and float formatters through to the tooltip builder.
     */
    private fun nodeTooltip(
        node: AnimationEditorNotifyNode,
        state: AnimationEditorNotifyNodeRenderState
    ): String {
        return AnimationEditorNotifyNodeTooltip.format(
            node = node,
            frameLabelAt = state.frameLabelAt,
            formatFloat = state.formatFloat
        )
    }

    /**
     * Text, measurement, truncation and border drawing used by the renderer; every call here
     * passes scale 1.
     */
    interface Host {
        fun drawScaledString(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int, scale: Float, shadow: Boolean)
        fun fitScaledText(value: String, maxWidth: Int, scale: Float): String
        fun scaledTextWidth(text: String, scale: Float): Int
        fun border(graphics: GuiGraphics, rect: Rect, color: Int)
    }

    /**
     * Widths in pixels.
     */
    private companion object {
        private const val NODE_LABEL_MIN_WIDTH = 16
        private const val INSTANT_NOTIFY_MAX_WIDTH = 96
        private const val INSTANT_NOTIFY_PROBE_WIDTH = 20
    }
}
