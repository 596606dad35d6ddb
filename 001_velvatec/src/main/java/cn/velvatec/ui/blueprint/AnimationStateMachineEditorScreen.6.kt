package cn.velvatec.ui.blueprint

import cn.velvatec.tools.blueprint.client.AnimationStateMachineAuthoring
import cn.velvatec.tools.blueprint.client.AnimationStateMachineHistory
import com.google.gson.JsonObject
import com.mojang.math.Axis
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class AnimationStateMachineEditorScreen(
    private val nodeId: String
) : Screen(Component.empty()) {

    private var machine: JsonObject

    private var selectedKind: SelectionKind? = null
    private var selectedStateId: String? = null
    private var selectedTransitionIndex: Int = 0

    private var viewX = 0
    private var viewY = 0
    private var viewZoom = 1.0

    private val history: AnimationStateMachineHistory

    private var transitionDragFromStateId: String? = null
    private var lastMouseX = 0.0
    private var lastMouseY = 0.0

    private var activeClip: Rect? = null

    private enum class NodePortKind {
        INPUT, OUTPUT
    }

    private enum class SelectionKind {
        STATE, TRANSITION
    }

    private fun renderHeader(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        graphics.fill(0, 0, width, 26, 0xf0121212.toInt())
        graphics.fill(0, 26, width, 27, 0xff2d2d2d.toInt())
        drawTopBarButton(graphics, Rect(5, 3, 40, 20), smText("button.back"), mouseX, mouseY) { requestReturn() }

        val title = smText("title")
        // The title is drawn as a button with no action so it matches the bar's look, at least 54
        // pixels wide.
        val titleWidth = topBarButtonWidth(title).coerceAtLeast(54)
        drawTopBarButton(graphics, Rect(52, 3, titleWidth, 20), title, mouseX, mouseY) { }

        val actions = listOf(
            smText("button.reset_view") to { resetView() },
            smText("button.auto_layout") to {
                AnimationStateMachineAuthoring.autoLayout(machine)
                markDirty()
            },
            smText("button.undo") to { history.undo() },
            smText("button.redo") to { history.redo() },
            smText("button.apply") to { saveMachine() }
        )
        // Total strip width is the button widths plus 4-pixel gaps between them; with five actions
        // that is four gaps, or 16 pixels, and the strip is right-aligned 8 pixels from the edge.
        val totalWidth = actions.sumOf { topBarButtonWidth(it.first) } + (actions.size - 1).coerceAtLeast(0) * 4
        var x = width - totalWidth - 8
        for ((label, action) in actions) {
            val buttonWidth = topBarButtonWidth(label)
            drawTopBarButton(graphics, Rect(x, 3, buttonWidth, 20), label, mouseX, mouseY, action)
            x += buttonWidth + 4
        }
    }

    private fun renderCanvas(graphics: GuiGraphics, canvas: Rect, mouseX: Int, mouseY: Int) {
        graphics.fill(canvas.x, canvas.y, canvas.x + canvas.width, canvas.y + canvas.height, 0xff121212.toInt())
        // Everything drawn on the canvas is clipped to its rectangle; the finally block pops the
        // scissor even if a render step throws, so later sidebar and header drawing are not
        // clipped.
        graphics.enableScissor(canvas.x, canvas.y, canvas.x + canvas.width, canvas.y + canvas.height)
        try {
            renderGrid(graphics, canvas)
            (0 until transitions().size()).forEach { index ->
                getObjectOrNull(transitions(), index)?.let { renderTransition(graphics, index, it) }
            }
            // Draw order is the layering: transition lines and the drag preview go under the
            // nodes, while arrowheads and the selected rule label are drawn after so nodes never
            // hide them.
            renderTransitionDrag(graphics)
            (0 until states().size()).forEach { index ->
                getObjectOrNull(states(), index)?.let { renderNode(graphics, it, mouseX, mouseY) }
            }
            (0 until transitions().size()).forEach { index ->
                getObjectOrNull(transitions(), index)?.let { renderTransitionArrow(graphics, index, it) }
            }
            renderSelectedTransitionLabel(graphics)
            renderBottomOverlay(graphics, canvas)
        } finally {
            graphics.disableScissor()
        }
    }

    private fun renderGrid(graphics: GuiGraphics, canvas: Rect) {
        val smallGrid = 20.0 * viewZoom
        // The fine 20-unit grid only draws above half zoom; the 100-unit grid keeps showing until
        // its cells shrink to 10 pixels (zoom 0.1).
        if (viewZoom > 0.5) drawGridLayer(graphics, canvas, smallGrid, 0xff262626.toInt())
        val largeGrid = 100.0 * viewZoom
        if (largeGrid > 10.0) drawGridLayer(graphics, canvas, largeGrid, 0xff333333.toInt())
    }

    private fun drawGridLayer(graphics: GuiGraphics, canvas: Rect, grid: Double, color: Int) {
        // Below 4 pixels per cell the lines would pack into a near-solid fill, so the layer is
        // skipped.
        if (grid < 4.0) return
        // Starts the first vertical line at the pan offset wrapped into one grid cell; Kotlin's %
        // keeps the sign of viewX, so a negative pan gives a point left of the canvas, and a
        // positive one is pulled back a cell so lines cover the left edge.
        var x = canvas.x + viewX % grid
        if (x > canvas.x) x -= grid
        while (x < canvas.x + canvas.width) {
            graphics.fill(x.toInt(), canvas.y, x.toInt() + 1, canvas.y + canvas.height, color)
            x += grid
        }
        var y = canvas.y + viewY % grid
        if (y > canvas.y) y -= grid
        while (y < canvas.y + canvas.height) {
            graphics.fill(canvas.x, y.toInt(), canvas.x + canvas.width, y.toInt() + 1, color)
            y += grid
        }
    }

    private fun renderBottomOverlay(graphics: GuiGraphics, canvas: Rect) {
        val stats = smText("stats", states().size(), transitions().size())
        val statsText = fitText(stats, (width - canvas.x - 16).coerceAtLeast(24))
        val statsWidth = font.width(statsText)
        val statsX = width - statsWidth - 8
        val statsY = 32
        graphics.fill(statsX - 4, statsY - 3, width - 4, statsY + 11, 0x88000000.toInt())
        graphics.drawString(font, statsText, statsX, statsY, 0xffaaaaaa.toInt(), false)

        val rawId = string(machine, "id").orEmpty()
        // A blank or missing "id" falls back to the node id this screen was opened for.
        val id = if (rawId.isBlank()) nodeId else rawId
        val machineLine = smText("machine_id", id)
        val fittedId = fitText(machineLine, (width - canvas.x - 8).coerceAtLeast(24))
        val idWidth = font.width(fittedId)
        val idX = width - idWidth - 2
        val idY = height - 11
        // The backing box and text are kept from sliding left past the canvas edge when the id
        // line is wider than the space.
        graphics.fill((idX - 4).coerceAtLeast(canvas.x), idY - 3, width, height, 0x88000000.toInt())
        graphics.drawString(font, fittedId, idX.coerceAtLeast(canvas.x + 2), idY, 0xffffffff.toInt(), false)
    }

    private fun renderNode(graphics: GuiGraphics, state: JsonObject, mouseX: Int, mouseY: Int) {
        val id = string(state, "id") ?: return
        val rect = stateScreenRect(id)
        val selected = selectedKind == SelectionKind.STATE && selectedStateId == id
        val entry = id == string(machine, "entry_state_id")
        // Conduit states use a separate diamond shape and skip the hover fill, name label and
        // graph badge.
        if (bool(state, "is_conduit") == true) {
            renderConduitNode(graphics, rect, selected, entry)
            return
        }

        val hovered = rect.contains(mouseX, mouseY)
        // Fill and border check their conditions in different orders: an entry that is also a
        // result gets the entry fill, and selection overrides any border colour.
        val fill = when {
            entry -> 0xff271b1b.toInt()
            bool(state, "is_result") == true -> 0xff241a1e.toInt()
            hovered -> 0xff1b1b1b.toInt()
            else -> 0xff151515.toInt()
        }
        val border = when {
            selected -> 0xfffb923c.toInt()
            bool(state, "is_result") == true -> 0xffe5e5e5.toInt()
            entry -> 0xffe5e5e5.toInt()
            else -> 0xff777777.toInt()
        }
        graphics.fill(rect.x.toInt() + 2, rect.y.toInt() + 2, (rect.x + rect.w).toInt() + 2, (rect.y + rect.h).toInt() + 2, 0x99000000.toInt())
        if (selected) borderThick(graphics, rect.x.toInt() - 2, rect.y.toInt() - 2, rect.w.toInt() + 4, rect.h.toInt() + 4, 0x88fb923c.toInt())
        graphics.fill(rect.x.toInt(), rect.y.toInt(), (rect.x + rect.w).toInt(), (rect.y + rect.h).toInt(), fill)
        border(graphics, rect.x.toInt(), rect.y.toInt(), rect.w.toInt(), rect.h.toInt(), border)

        val name = string(state, "display_name") ?: ""
        val label = fitText(name.ifBlank { id }, rect.w.toInt() - 10)
        graphics.drawString(
            font,
            label,
            rect.x.toInt() + rect.w.toInt() / 2 - font.width(label) / 2,
            rect.y.toInt() + rect.h.toInt() / 2 - font.lineHeight / 2,
            0xffffffff.toInt(),
            false
        )
        val usesGraph = AnimationStateMachineAuthoring.statePoseGraph(state)?.isNotBlank() == true
        // The graph badge is hidden at zoom 0.35 or below, where it would crowd the node.
        if (usesGraph && viewZoom > 0.35) {
            graphics.drawString(
                font,
                smText("badge.graph"),
                (rect.x + rect.w).toInt() - 13,
                (rect.y + rect.h).toInt() - 11,
                0xff85d7ff.toInt(),
                false
            )
        }
        if (entry) renderNodeBadge(graphics, smText("badge.entry"), rect.x.toInt() + 4, rect.y.toInt() + 4, 0xff7f1d1d.toInt(), 0xffe5e5e5.toInt())
    }

    private fun renderConduitNode(graphics: GuiGraphics, rect: ScreenRect, selected: Boolean, entry: Boolean) {
        val centerX = rect.x.toInt() + rect.w.toInt() / 2
        val centerY = rect.y.toInt() + rect.h.toInt() / 2
        // The diamond's half-size is 36% of the shorter side of the node, never under 3 pixels;
        // for a 100 by 40 node that is 14.
        val radius = (rect.w.coerceAtMost(rect.h) * 0.36).toInt().coerceAtLeast(3)
        graphics.pose().pushPose()
        graphics.pose().translate(centerX.toDouble(), centerY.toDouble(), 0.0)
        // Rotated a quarter turn halfway (45 degrees) so the square renders as a diamond.
        graphics.pose().mulPose(Axis.ZP.rotation(0.7853982f))
        graphics.fill(-radius, -radius, radius, radius, if (entry) 0xff271b1b.toInt() else 0xff151515.toInt())
        borderThick(
            graphics,
            -radius,
            -radius,
            radius * 2,
            radius * 2,
            if (selected) 0xfffb923c.toInt() else 0xffe5e5e5.toInt()
        )
        graphics.pose().popPose()
        if (entry) renderNodeBadge(graphics, smText("badge.entry"), rect.x.toInt() + 4, rect.y.toInt() + 4, 0xff7f1d1d.toInt(), 0xffe5e5e5.toInt())
    }

    private fun renderNodeBadge(graphics: GuiGraphics, label: String, x: Int, y: Int, fill: Int, border: Int) {
        // Badges shrink with zoom but never below 45% or above full size; the box width is
        // measured before scaling, so the pose scale shrinks box and text together.
        val scale = viewZoom.coerceIn(0.45, 1.0).toFloat()
        val scaledWidth = font.width(label) + 6
        graphics.pose().pushPose()
        graphics.pose().translate(x.toDouble(), y.toDouble(), 0.0)
        graphics.pose().scale(scale, scale, 1f)
        graphics.fill(0, 0, scaledWidth, 11, fill)
        border(graphics, 0, 0, scaledWidth, 11, border)
        graphics.drawString(font, label, 3, 2, 0xffffffff.toInt(), false)
        graphics.pose().popPose()
    }

    private fun renderTransition(graphics: GuiGraphics, index: Int, transition: JsonObject) {
        val geometry = transitionGeometry(transition) ?: return
        val source = worldToScreen(geometry.source.first, geometry.source.second)
        val target = worldToScreen(geometry.target.first, geometry.target.second)
        val selected = selectedKind == SelectionKind.TRANSITION && selectedTransitionIndex == index
        val color = if (selected) 0xfffb923c.toInt() else 0xffa0a0a0.toInt()
        // Lines stop at the arrow tip point rather than the raw target, so the head drawn later
        // sits at the line's end.
        val end = arrowTipPoint(source.first, source.second, target.first, target.second)
        drawLine(graphics, source.first, source.second, end.first, end.second, color, if (selected) 3 else 2)
        val label = worldToScreen(geometry.label.first, geometry.label.second)
        val labelX = label.first.toInt()
        val labelY = label.second.toInt()
        val priority = int(transition, "priority") ?: 0
        renderTransitionBubble(graphics, labelX, labelY, priority, selected)
    }

    private fun renderTransitionArrow(graphics: GuiGraphics, index: Int, transition: JsonObject) {
        val geometry = transitionGeometry(transition) ?: return
        val source = worldToScreen(geometry.source.first, geometry.source.second)
        val target = worldToScreen(geometry.target.first, geometry.target.second)
        val end = arrowTipPoint(source.first, source.second, target.first, target.second)
        val selected = selectedKind == SelectionKind.TRANSITION && selectedTransitionIndex == index
        drawArrowHead(graphics, source.first, source.second, end.first, end.second, if (selected) 0xfffb923c.toInt() else 0xffa0a0a0.toInt())
    }

    private fun renderTransitionDrag(graphics: GuiGraphics) {
        val fromId = transitionDragFromStateId ?: return
        val state = stateById(fromId) ?: return
        val start = portWorldPoint(state, NodePortKind.OUTPUT)
        val source = worldToScreen(start.first, start.second)
        drawLine(graphics, source.first, source.second, lastMouseX, lastMouseY, 0xff60a5fa.toInt(), 3)
        drawArrowHead(graphics, source.first, source.second, lastMouseX, lastMouseY, 0xff60a5fa.toInt())
        val targetX = lastMouseX.toInt()
        val targetY = lastMouseY.toInt()
        // A 9 by 9 square marks the cursor end of the connection being dragged.
        graphics.fill(targetX - 4, targetY - 4, targetX + 5, targetY + 5, 0xee60a5fa.toInt())
    }

    private fun renderSelectedTransitionLabel(graphics: GuiGraphics) {
        if (selectedKind != SelectionKind.TRANSITION) return
        val transition = selectedTransition() ?: return
        val geometry = transitionGeometry(transition) ?: return
        val labelPoint = worldToScreen(geometry.label.first, geometry.label.second)
        val text = fitText(AnimationStateMachineAuthoring.ruleToText(transition["rule"]), 190)
        val textWidth = font.width(text)
        // The rule label is centred above the bubble, then clamped between the sidebar and the
        // right edge and below the top bar; the coerceAtLeast keeps the upper bound from falling
        // under the lower one on narrow screens.
        val x = (labelPoint.first.toInt() - textWidth / 2 - 5).coerceIn(sidebarWidth() + 5, (width - textWidth - 10).coerceAtLeast(sidebarWidth() + 5))
        val y = (labelPoint.second.toInt() - 29).coerceIn(30, (height - 15).coerceAtLeast(30))
        graphics.fill(x, y, x + textWidth + 10, y + 14, 0xdd111111.toInt())
        border(graphics, x, y, textWidth + 10, 14, 0xaafb923c.toInt())
        graphics.drawString(font, text, x + 5, y + 4, 0xfffb923c.toInt(), false)
    }

    private fun renderTransitionBubble(graphics: GuiGraphics, x: Int, y: Int, priority: Int, selected: Boolean) {
        drawCircle(graphics, x, y, 7, 0xffe5e5e5.toInt())
        border(graphics, x - 7, y - 7, 14, 14, if (selected) 0xfffb923c.toInt() else 0xff333333.toInt())
        graphics.drawString(font, "<>", x - 6, y - 4, 0xff111111.toInt())
        val priorityText = priority.toString()
        // The priority tag is 4 pixels wider than its text and at least 8, so a single digit still
        // gets a readable box.
        val width = (font.width(priorityText) + 4).coerceAtLeast(8)
        graphics.fill(x + 4, y - 11, x + 4 + width, y - 3, 0xff111111.toInt())
        border(graphics, x + 4, y - 11, width, 8, 0xff5b6270.toInt())
        graphics.drawString(font, priorityText, x + 6, y - 10, 0xffffffff.toInt())
    }

    private fun renderSidebar(graphics: GuiGraphics, panel: Rect, mouseX: Int, mouseY: Int) {
        graphics.fill(panel.x, panel.y, panel.x + panel.width, panel.y + panel.height, 0xff1a1a1a.toInt())
        graphics.fill(panel.x + panel.width - 1, panel.y, panel.x + panel.width, panel.y + panel.height, 0xff000000.toInt())
        val viewportTop = sidebarViewportTop()
        val viewportBottom = sidebarViewportBottom()
        // Clip height is at least 1 so the rectangle stays valid when the viewport collapses.
        val clip = Rect(0, viewportTop, panel.width, (viewportBottom - viewportTop).coerceAtLeast(1))
        graphics.enableScissor(0, viewportTop, panel.width, viewportBottom)
        // activeClip is only set while the scissor is on; detail renderers can read it during this
        // window, and it is cleared before the scissor is turned off.
        activeClip = clip
        val sectionTop = sidebarDetailsTop()
        val detailsHeaderY = sidebarScrolledY(sectionTop)
        graphics.fill(0, detailsHeaderY, panel.width, height, 0xff202020.toInt())
        graphics.fill(0, detailsHeaderY, panel.width, detailsHeaderY + 1, 0xff000000.toInt())
        renderSidebarHeader(graphics, detailsHeaderY, smText("sidebar.details"))
        val detailsBottom = when (selectedKind) {
            // Each details renderer gets the unscrolled top and returns the bottom of its content,
            // which sets the scroll range below.
            null -> renderMachineDetails(graphics, sectionTop + 28, mouseX, mouseY)
            SelectionKind.STATE -> renderStateDetails(graphics, selectedState(), sectionTop + 28, mouseX, mouseY)
            SelectionKind.TRANSITION -> renderTransitionDetails(graphics, selectedTransition(), sectionTop + 28, mouseX, mouseY)
        }
        activeClip = null
        graphics.disableScissor()
        // The scroll range is updated only after drawing, from the returned bottom plus 24 pixels
        // of padding.
        updateSidebarScroll(detailsBottom + 24)
        renderSidebarScrollbar(graphics)
        renderSidebarResizeHandle(graphics, mouseX, mouseY)
    }

}
