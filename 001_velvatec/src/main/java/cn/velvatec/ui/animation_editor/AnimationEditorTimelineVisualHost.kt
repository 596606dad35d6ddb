/*
 * Draws the timeline's visual layers and records where clickable parts were drawn. Text, border,
 * tooltip and curve-sample calls are passed straight through to the host or to the injected
 * lambda. Notify nodes, the bottom range bar and the transport buttons are drawn here from the
 * host's current document. As each of these is drawn, its hit rectangle is added to the shared
 * visualHits state, so that state grows with every render call made here.
 */
package cn.velvatec.ui.animation_editor

import net.minecraft.client.gui.GuiGraphics

internal class AnimationEditorTimelineVisualHost(
    private val host: AnimationEditorTimelineComponent.Host,
    private val renderCurveSamplesSeam: (
        GuiGraphics,
        Rect,
        String,
        Int,
        Int,
        Int,
        Boolean
    ) -> Unit,
    private val visualHits: AnimationEditorTimelineVisualHitState
) : AnimationEditorTimelineRenderer.Host, AnimationEditorNotifyNodeRenderer.Host {

    /**
     * The renderer gets this object as its host, so its text and tooltip callbacks go through the
     * pass-through overrides below.
     */
    private val notifyRenderer = AnimationEditorNotifyNodeRenderer(this)

    override fun drawScaledString(
        graphics: GuiGraphics,
        text: String,
        x: Int,
        y: Int,
        color: Int,
        scale: Float,
        shadow: Boolean
    ) {
        host.drawScaledString(graphics, text, x, y, color, scale, shadow)
    }

    override fun fitScaledText(value: String, maxWidth: Int, scale: Float): String =
        host.fitScaledText(value, maxWidth, scale)

    override fun scaledTextWidth(text: String, scale: Float): Int =
        host.scaledTextWidth(text, scale)

    override fun border(graphics: GuiGraphics, rect: Rect, color: Int) {
        host.border(graphics, rect, color)
    }

    override fun setTooltip(value: String) {
        host.setTooltip(value)
    }

    /**
     * Curve drawing is handed to the constructor lambda, not to host, so the caller decides how
     * samples are drawn.
     */
    override fun renderCurveSamples(
        graphics: GuiGraphics,
        rect: Rect,
        curveName: String,
        color: Int,
        mouseX: Int,
        mouseY: Int,
        showTooltip: Boolean
    ) {
        renderCurveSamplesSeam(
            graphics,
            rect,
            curveName,
            color,
            mouseX,
            mouseY,
            showTooltip
        )
    }

    override fun renderNotifyNode(
        graphics: GuiGraphics,
        trackArea: Rect,
        rowY: Int,
        node: AnimationEditorNotifyNode,
        mouseX: Int,
        mouseY: Int,
        persistentLabelAllowed: Boolean
    ) {
        // The render state is rebuilt from the document on each call, so selection, view range and
        // frame labels are current for every node.
        val document = host.document
        val result = notifyRenderer.render(
            graphics,
            trackArea,
            rowY,
            node,
            mouseX,
            mouseY,
            persistentLabelAllowed,
            AnimationEditorNotifyNodeRenderState(
                selectedNodeGuids = document.selectedNodeGuids,
                viewStart = document.viewStart,
                viewEnd = document.viewEnd,
                frameLabelAt = document::frameLabelAt,
                formatFloat = host::formatFloat
            )
        )
        // A node may produce no hit, but every notify state handle it returns is added to the
        // list.
        result.hit?.let { hit -> visualHits.nodeHits.add(hit) }
        visualHits.notifyStateHandleHits += result.notifyStateHandles
        result.tooltip?.let { tooltip -> host.setHoverTooltip(tooltip) }
    }

    override fun renderBottomRange(
        graphics: GuiGraphics,
        rect: Rect,
        bar: Rect,
        outlinerWidth: Int,
        mouseX: Int,
        mouseY: Int,
        draggingScrollbar: Boolean
    ) {
        val document = host.document

        // The whole strip is filled first; the bar, thumb and playhead are painted on top of it.
        graphics.fill(rect.x, rect.y, rect.right, rect.bottom, 0xFF2D2D30.toInt())

        // A negative animation length is clamped to 0, so the legend never shows a negative value.
        val currentLength = document.currentAnimation.animationLength.coerceAtLeast(0f)
        val timelineEnd = document.timelineExtent()

        graphics.fill(bar.x, bar.y, bar.right, bar.bottom, 0xFF3A3A3D.toInt())

        // The thumb and playhead are only drawn when the timeline has a positive extent; with zero
        // there is no time range to map onto the bar.
        if (timelineEnd > 0f) {
            val thumb = AnimationEditorTimelineRangeGeometry.scrollThumb(
                bar,
                timelineEnd,
                document.viewStart,
                document.viewEnd
            )
            // The thumb stays highlighted while dragging, even after the cursor leaves it during
            // the drag.
            val active = thumb.contains(mouseX, mouseY)

            graphics.fill(
                thumb.x,
                thumb.y,
                thumb.right,
                thumb.bottom,
                if (active || draggingScrollbar) 0xFF90A7BE.toInt() else 0xFF66798C.toInt()
            )

            // 在底部范围条上绘制播放头标记，上下各略超出 2 像素。
            val scanX = AnimationEditorTimelineScale.rangeTimeToX(
                bar,
                timelineEnd,
                document.scrubTime
            ).coerceIn(bar.x, bar.right - 1)

            // The playhead x was clamped to the bar's last pixel column. For example, with bar.x
            // 10 and right 110, a scrub time past the end still draws at x 109.
            graphics.fill(scanX, bar.y - 2, scanX + 1, bar.bottom + 2, 0xFFF0B35A.toInt())
        }

        val legend = aeText(
            "timeline.tooltip",
            host.formatFloat(document.viewStart),
            host.formatFloat(document.viewEnd),
            host.formatFloat(currentLength)
        )

        // The legend hover area is the outliner column: outlinerWidth wide and as tall as the
        // strip.
        val legendRect = Rect(
            rect.x,
            rect.y,
            outlinerWidth,
            rect.height
        )

        // The bar's hover test uses the input module's hit rect for the bar, not bar itself, so
        // hover matches where input responds.
        if (legendRect.contains(mouseX, mouseY) ||
            AnimationEditorTimelineInput.bottomRangeHitRect(bar).contains(mouseX, mouseY)
        ) {
            host.setHoverTooltip(legend)
        }
    }

    override fun renderTransport(
        graphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int
    ) {
        val document = host.document
        val plan = AnimationEditorTimelineTransport.plan(
            rect,
            document.playbackMode,
            document.loop
        )

        // Every planned button is recorded in transportHits, including any with zero size that
        // renderTransportButton skips drawing.
        plan.buttons.forEach { button ->
            renderTransportButton(graphics, button, mouseX, mouseY)
            visualHits.transportHits.add(button)
        }
    }

    private fun renderTransportButton(
        graphics: GuiGraphics,
        button: TimelineTransportButton,
        mouseX: Int,
        mouseY: Int
    ) {
        val rect = button.rect

        // Empty or negative-sized buttons draw nothing, and they also set no tooltip.
        if (rect.width <= 0 || rect.height <= 0) return

        val hovered = rect.contains(mouseX, mouseY)

        if (hovered) {
            graphics.fill(
                rect.x,
                rect.y,
                rect.right,
                rect.bottom,
                0xFF343A40.toInt()
            )
            host.setTooltip(button.tooltip)
        }

        val textColor = if (button.enabled) {
            0xFFD7D7D7.toInt()
        } else {
            0xFF6F6F6F.toInt()
        }

        // The pause label is drawn as two 2-pixel bars instead of text. With centerX 50 the bars
        // cover x 47–48 and 51–52, leaving a 2-pixel gap, with 2 pixels of inset above and below.
        if (button.label == "||") {
            val centerX = rect.x + rect.width / 2
            val top = rect.y + 2
            val bottom = rect.bottom - 2

            graphics.fill(
                centerX - 3,
                top,
                centerX - 1,
                bottom,
                textColor
            )
            graphics.fill(
                centerX + 1,
                top,
                centerX + 3,
                bottom,
                textColor
            )
            return
        }

        val width = host.scaledTextWidth(button.label, 1f)
        val left = rect.x + (rect.width - width) / 2
        // Vertical centering is clamped at 0 so text never starts above the rect. Horizontal
        // centering is not clamped, so a label wider than the rect overhangs on both sides.
        val top = rect.y + ((rect.height - host.scaledLineHeight(1f)) / 2).coerceAtLeast(0)

        host.drawScaledString(
            graphics,
            button.label,
            left,
            top,
            textColor,
            1f,
            false
        )
    }
}
