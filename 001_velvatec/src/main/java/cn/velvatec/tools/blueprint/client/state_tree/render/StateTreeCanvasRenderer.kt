/*
 * Draws the state tree editor canvas each frame: a background, two zoom-dependent grid layers, a
 * name watermark, the selection box, nodes, transitions, a drag preview and bottom overlays.
 * Everything it reads comes through constructor lambdas that are called again on every use, so the
 * renderer keeps no mutable state of its own. World positions are converted to screen space by
 * StateTreeCanvasGeometry, and StateTreeEditorDrawing supplies lines, arrowheads and circles.
 * render is the only public entry point and fixes the layering order. Parent frames are handed to
 * StateTreeParentFrameRenderer.
 */
package cn.velvatec.tools.blueprint.client.state_tree.render

import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeEditorTransition
import cn.velvatec.state_tree.authoring.StateTreeNodeKind
import cn.velvatec.state_tree.authoring.parent.StateTreeParentStateRules
import cn.velvatec.tools.blueprint.client.state_tree.canvas.StateTreeCanvasGeometry
import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeNodePortKind
import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeSelectionBox
import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeTransitionDrag
import cn.velvatec.tools.blueprint.client.state_tree.parent.StateTreeParentFrameRenderer
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorDisplayScale
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorLabels
import com.mojang.math.Axis
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import kotlin.math.PI

/**
 * 画布渲染：栅格、节点、转移和浮层。
 */
class StateTreeCanvasRenderer(
    private val document: () -> StateTreeAuthoringDocument,
    private val font: () -> Font,
    private val geometry: StateTreeCanvasGeometry,
    private val drawing: StateTreeEditorDrawing,
    private val canvasLeft: () -> Int,
    private val screenWidth: () -> Int,
    private val screenHeight: () -> Int,
    private val displayScale: () -> Double,
    private val selectedKind: () -> StateTreeEditorElementKind,
    private val selectedId: () -> String,
    private val selectedNodeIds: () -> Set<String>,
    private val selectedTransition: () -> StateTreeEditorTransition?,
    private val transitionDrag: () -> StateTreeTransitionDrag?,
    private val selectionBox: () -> StateTreeSelectionBox?,
    private val nodeCanvasTitle: (StateTreeEditorNode) -> String,
    private val taskSummary: (StateTreeEditorNode) -> String,
    private val transitionLabel: (StateTreeEditorTransition) -> String,
    private val fitText: (String, Int) -> String,
    private val border: (GuiGraphics, Int, Int, Int, Int, Int) -> Unit,
    private val borderThick: (GuiGraphics, Int, Int, Int, Int, Int) -> Unit,
    private val topBar: () -> Int,
    private val statusBar: () -> Int,
    private val gridBackgroundColor: Int,
    private val gridSmallColor: Int,
    private val gridLargeColor: Int,
    private val gridSmallSize: Double,
    private val gridLargeSize: Double,
    private val gridSmallLodThreshold: Double,
    private val gridLargeMinScreenSpacing: Double
) {
    fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        // Clears the canvas area between the top bar and the status bar before anything else is
        // drawn.
        guiGraphics.fill(canvasLeft(), topBar(), screenWidth(), screenHeight() - statusBar(), gridBackgroundColor)
        val editorScale = displayScale()
        // Clip bounds go through StateTreeEditorDisplayScale with the current display scale, with
        // separate conversions for the start and end edges. This keeps all drawing inside the
        // canvas area between the bars.
        guiGraphics.enableScissor(
            StateTreeEditorDisplayScale.scissorStart(canvasLeft(), editorScale),
            StateTreeEditorDisplayScale.scissorStart(topBar(), editorScale),
            StateTreeEditorDisplayScale.scissorEnd(screenWidth(), editorScale),
            StateTreeEditorDisplayScale.scissorEnd(screenHeight() - statusBar(), editorScale)
        )
        // The finally block disables the scissor even if a draw call throws, so the clip never
        // carries into later rendering.
        try {
            renderGrid(guiGraphics)
            renderStateTreeWatermark(guiGraphics)
            renderSelectionBox(guiGraphics)
            // Parent frames are drawn first so that transitions and the nodes inside them draw
            // over them.
            document().nodes.filter { geometry.isParentFrame(it) }.forEach { renderNode(guiGraphics, it) }
            document().transitions.forEach { renderTransition(guiGraphics, it) }
            renderTransitionDrag(guiGraphics, mouseX, mouseY)
            // Ordinary nodes come after transition lines and the drag preview, so they cover line
            // ends. Arrowheads follow in a second pass over the nodes so they stay visible at node
            // borders.
            document().nodes.filterNot { geometry.isParentFrame(it) }.forEach { renderNode(guiGraphics, it) }
            document().transitions.forEach { renderTransitionArrow(guiGraphics, it) }
            // The selected transition's label and the bottom overlay come last, so nothing covers
            // them.
            renderSelectedTransitionEventLabel(guiGraphics)
            renderBottomOverlay(guiGraphics)
        } finally {
            guiGraphics.disableScissor()
        }
    }

    private fun renderStateTreeWatermark(guiGraphics: GuiGraphics) {
        // A blank display name falls back to the same default text that the bottom title uses.
        val label = document().displayName.ifBlank { "状态树" }
        val p = geometry.worldToScreen(300.0, 180.0)
        // The text scale is seven times the zoom, with a floor of 0.75. For example, zoom 0.5
        // gives 3.5, and zoom 0.1 gives 0.75 instead of 0.7.
        val scale = (7.0 * document().editor.zoom).coerceAtLeast(0.75)
        val textWidth = font().width(label)
        guiGraphics.pose().pushPose()
        // The pose translates to the anchor before scaling, so drawing at -textWidth/2 in unscaled
        // units keeps the text centred on the anchor at any scale.
        guiGraphics.pose().translate(p.first, p.second, 0.0)
        guiGraphics.pose().scale(scale.toFloat(), scale.toFloat(), 1.0f)
        guiGraphics.drawString(font(), label, -textWidth / 2, 0, 0x22FFFFFF, false)
        guiGraphics.pose().popPose()
    }

    // Each layer has its own cutoff. The small grid needs zoom above gridSmallLodThreshold, and
    // the large grid needs its on-screen spacing above gridLargeMinScreenSpacing.
    private fun renderGrid(guiGraphics: GuiGraphics) {
        val canvasRight = screenWidth()
        val zoom = document().editor.zoom
        val smallGrid = gridSmallSize * zoom
        if (zoom > gridSmallLodThreshold) {
            drawGridLayer(guiGraphics, smallGrid, gridSmallColor, canvasRight)
        }
        val largeGrid = gridLargeSize * zoom
        if (largeGrid > gridLargeMinScreenSpacing) {
            drawGridLayer(guiGraphics, largeGrid, gridLargeColor, canvasRight)
        }
    }

    // Draws one-pixel vertical lines and then horizontal lines every grid screen units. The lines
    // are phase-shifted by the editor offset, so the grid moves with panning.
    private fun drawGridLayer(guiGraphics: GuiGraphics, grid: Double, color: Int, canvasRight: Int) {
        // A spacing below 4 screen pixels draws nothing, whatever the caller passed.
        if (grid < 4.0) return
        // Kotlin's % keeps the sign of offsetX, so the start is canvasLeft plus a value in (-grid,
        // grid), and one step back is taken if it lands right of the edge. Example: canvasLeft
        // 100, grid 20 and offsetX 50 give 110, then 90. With offsetX -30 the start is 90
        // directly. Either way the first line starts at or left of the edge, and the scissor clips
        // the part outside.
        var x = canvasLeft().toDouble() + document().editor.offsetX % grid
        if (x > canvasLeft()) x -= grid
        while (x < canvasRight) {
            guiGraphics.fill(x.toInt(), topBar(), x.toInt() + 1, screenHeight() - statusBar(), color)
            x += grid
        }
        // Rows follow the same phase rule, using offsetY and the top bar as the edge.
        var y = topBar().toDouble() + document().editor.offsetY % grid
        if (y > topBar()) y -= grid
        while (y < screenHeight() - statusBar()) {
            guiGraphics.fill(canvasLeft(), y.toInt(), canvasRight, y.toInt() + 1, color)
            y += grid
        }
    }

    // The stats sit at the bottom-left and the title is right-aligned at the bottom-right, each on
    // a translucent strip sized from its text width. Both are placed from the full screen height,
    // not from the status bar.
    private fun renderBottomOverlay(guiGraphics: GuiGraphics) {
        val stats = StateTreeEditorLabels.text("canvas.stats", document().nodes.size, document().transitions.size)
        val statsX = canvasLeft() + 5
        guiGraphics.fill(statsX, screenHeight() - 18, statsX + 5 + font().width(stats), screenHeight() - 4, 0x88000000.toInt())
        guiGraphics.drawString(font(), stats, statsX + 3, screenHeight() - 15, 0xFFAAAAAA.toInt(), false)
        val title = StateTreeEditorLabels.text("canvas.title", document().displayName.ifBlank { "状态树" })
        val titleW = font().width(title)
        guiGraphics.fill(screenWidth() - titleW - 10, screenHeight() - 18, screenWidth() - 5, screenHeight() - 4, 0x88000000.toInt())
        guiGraphics.drawString(font(), title, screenWidth() - titleW - 8, screenHeight() - 15, 0xFFFFFFFF.toInt(), false)
    }

    // Computes the screen rectangle once, then dispatches: parent frames go to
    // StateTreeParentFrameRenderer, CONDUIT nodes to the diamond, and all other nodes to the state
    // box.
    private fun renderNode(guiGraphics: GuiGraphics, node: StateTreeEditorNode) {
        val p = geometry.worldToScreen(node.x, node.y)
        val w = geometry.screenNodeWidth(node).toInt()
        val h = geometry.screenNodeHeight(node).toInt()
        val x = p.first.toInt()
        val y = p.second.toInt()
        // A node counts as selected either as the single selected STATE element or as a member of
        // the multi-selection set.
        val selected = (selectedKind() == StateTreeEditorElementKind.STATE && selectedId() == node.id) ||
            node.id in selectedNodeIds()
        if (geometry.isParentFrame(node)) {
            StateTreeParentFrameRenderer.render(
                guiGraphics = guiGraphics,
                font = font(),
                node = node,
                x = x,
                y = y,
                w = w,
                h = h,
                selected = selected,
                stateTreeEntry = StateTreeParentStateRules.isStateTreeEntry(document(), node),
                parentEntry = StateTreeParentStateRules.isParentEntry(document(), node),
                zoom = document().editor.zoom,
                title = nodeCanvasTitle(node),
                fitText = fitText,
                border = border,
                borderThick = borderThick
            )
            // Returning here keeps a parent frame from also being drawn as a state box.
            return
        }
        if (node.kind == StateTreeNodeKind.CONDUIT) {
            renderConduitNode(guiGraphics, x, y, w, h, selected)
        } else {
            renderStateNode(guiGraphics, node, x, y, w, h, selected)
        }
    }

    private fun renderStateNode(guiGraphics: GuiGraphics, node: StateTreeEditorNode, x: Int, y: Int, w: Int, h: Int, selected: Boolean) {
        val stateTreeEntry = StateTreeParentStateRules.isStateTreeEntry(document(), node)
        val parentEntry = StateTreeParentStateRules.isParentEntry(document(), node)
        // The fill priority is tree entry, then parent entry, then FINAL. A node that is both an
        // entry and FINAL gets the entry fill.
        val fillColor = when {
            stateTreeEntry -> 0xFF271B1B.toInt()
            parentEntry -> 0xFF141D2A.toInt()
            node.kind == StateTreeNodeKind.FINAL -> 0xFF241A1E.toInt()
            else -> 0xFF151515.toInt()
        }
        // Selection outranks every other border colour, so a selected parent entry loses its entry
        // border while it is selected.
        val borderColor = when {
            selected -> 0xFFFB923C.toInt()
            parentEntry -> 0xFF3B82F6.toInt()
            node.kind == StateTreeNodeKind.FINAL -> 0xFFE5E5E5.toInt()
            else -> 0xFF777777.toInt()
        }
        // A drop shadow offset by two pixels is drawn before the body, so the body covers all of
        // it except its right and bottom edges.
        guiGraphics.fill(x + 2, y + 2, x + w + 2, y + h + 2, 0x99000000.toInt())
        if (selected) {
            // Selected nodes get an extra outline one pixel outside the main border.
            border(guiGraphics, x - 1, y - 1, w + 2, h + 2, 0x55FB923C)
        }
        guiGraphics.fill(x, y, x + w, y + h, fillColor)
        border(guiGraphics, x, y, w, h, borderColor)
        // The title is skipped when the box is 30 pixels wide or less, or not taller than one line
        // plus 6.
        if (w > 30 && h > font().lineHeight + 6) {
            val title = fitText(nodeCanvasTitle(node), w - 10)
            guiGraphics.drawString(font(), title, x + w / 2 - font().width(title) / 2, y + h / 2 - font().lineHeight / 2, 0xFFFFFFFF.toInt(), false)
        }
        val summary = taskSummary(node)
        // The task summary appears only above zoom 0.35. It sits 14 pixels above the bottom edge
        // and is trimmed to the node width minus 12.
        if (summary.isNotBlank() && document().editor.zoom > 0.35) {
            val text = fitText(summary, w - 12)
            guiGraphics.drawString(font(), text, x + w / 2 - font().width(text) / 2, y + h - 14, 0xFF9DA7B3.toInt(), false)
        }
        if (node.blueprint != null) {
            val fullBadge = StateTreeEditorLabels.text("canvas.blueprint_badge")
            // The full badge text needs zoom above 0.85 and a node wide enough for its text plus
            // 14. Otherwise the short form is used.
            val badge = if (document().editor.zoom > 0.85 && w >= font().width(fullBadge) + 14) {
                fullBadge
            } else {
                StateTreeEditorLabels.text("canvas.blueprint_badge_short")
            }
            val badgeScale = nodeBadgeScale()
            // The badge size is computed at the badge scale so it can be placed at the
            // bottom-right, 4 pixels in. coerceAtLeast pins it to the top-left inset when the node
            // is smaller than the badge. Example: at zoom 0.5, a text width of 30 gives a badgeW
            // of 36*0.5 = 18 and a badgeH of 5.
            val badgeW = ((font().width(badge) + 6) * badgeScale).toInt().coerceAtLeast(1)
            val badgeH = (11 * badgeScale).toInt().coerceAtLeast(1)
            val badgeX = (x + w - badgeW - 4).coerceAtLeast(x + 4)
            val badgeY = (y + h - badgeH - 4).coerceAtLeast(y + 4)
            renderNodeBadge(guiGraphics, badge, badgeX, badgeY, 0xFF123047.toInt(), 0xFF85D7FF.toInt())
        }
        // The entry badge goes at the top-left. A tree entry takes precedence over a parent entry,
        // and each uses its own colours.
        if (stateTreeEntry) {
            renderNodeBadge(guiGraphics, StateTreeEditorLabels.text("canvas.entry_badge"), x + 4, y + 4, 0xFF7F1D1D.toInt(), 0xFFE5E5E5.toInt())
        } else if (parentEntry) {
            renderNodeBadge(guiGraphics, StateTreeEditorLabels.text("canvas.entry_badge"), x + 4, y + 4, 0xFF1D4E7F.toInt(), 0xFFB9D8FF.toInt())
        }
    }

    // Draws the badge at unscaled size, 11 pixels high and text width plus 6 wide, inside a scaled
    // pose. This makes the scaled size that renderStateNode estimates match what appears on
    // screen.
    private fun renderNodeBadge(guiGraphics: GuiGraphics, label: String, x: Int, y: Int, fillColor: Int, borderColor: Int) {
        val scale = nodeBadgeScale().toFloat()
        val badgeW = font().width(label) + 6
        guiGraphics.pose().pushPose()
        guiGraphics.pose().translate(x.toDouble(), y.toDouble(), 0.0)
        guiGraphics.pose().scale(scale, scale, 1.0f)
        guiGraphics.fill(0, 0, badgeW, 11, fillColor)
        border(guiGraphics, 0, 0, badgeW, 11, borderColor)
        guiGraphics.drawString(font(), label, 3, 2, 0xFFFFFFFF.toInt(), false)
        guiGraphics.pose().popPose()
    }

    // The badge scale follows zoom but stays between 0.45 and 1.0, so badges never grow past
    // natural size. Zoom 2 gives 1.0, and zoom 0.3 gives 0.45.
    private fun nodeBadgeScale(): Double {
        return document().editor.zoom.coerceIn(0.45, 1.0)
    }

    // Draws a conduit as a square rotated 45 degrees about the node centre, which gives a diamond.
    // Its half-side is 36% of the shorter node side, with a minimum of 3. Example: a 60 by 40 node
    // gives 14, which is a 28-pixel square.
    private fun renderConduitNode(guiGraphics: GuiGraphics, x: Int, y: Int, w: Int, h: Int, selected: Boolean) {
        val cx = x + w / 2
        val cy = y + h / 2
        val size = (minOf(w, h) * 0.36).toInt().coerceAtLeast(3)
        guiGraphics.pose().pushPose()
        guiGraphics.pose().translate(cx.toDouble(), cy.toDouble(), 0.0)
        // The rotation is applied after translating to the centre, so fills around the origin turn
        // about the node centre.
        guiGraphics.pose().mulPose(Axis.ZP.rotation(PI.toFloat() / 4f))
        guiGraphics.fill(-size, -size, size, size, 0xFF151515.toInt())
        borderThick(guiGraphics, -size, -size, size * 2, size * 2, if (selected) 0xFFFB923C.toInt() else 0xFFE5E5E5.toInt())
        guiGraphics.pose().popPose()
    }

    // Draws only the line and the priority bubble; arrowheads are drawn later by
    // renderTransitionArrow, after the nodes. Transitions without geometry are skipped.
    private fun renderTransition(guiGraphics: GuiGraphics, tr: StateTreeEditorTransition) {
        val g = geometry.transitionGeometry(tr) ?: return
        val ps = geometry.worldToScreen(g.source.first, g.source.second)
        val pt = geometry.worldToScreen(g.target.first, g.target.second)
        val selected = selectedKind() == StateTreeEditorElementKind.TRANSITION && selectedId() == tr.id
        val color = if (selected) 0xFFFB923C.toInt() else 0xFFA0A0A0.toInt()
        // The line ends at the arrow tip point rather than at the target, so it meets the
        // arrowhead drawn in the later pass.
        val tip = geometry.arrowTipPoint(ps.first, ps.second, pt.first, pt.second)
        // Selected lines are 3 pixels thick, and all others are 2.
        drawing.drawLine(guiGraphics, ps.first, ps.second, tip.first, tip.second, color, if (selected) 3 else 2)
        val mid = geometry.worldToScreen(g.label.first, g.label.second)
        val mx = mid.first.toInt()
        val my = mid.second.toInt()
        renderTransitionBubble(guiGraphics, mx, my, tr.priority, selected)
    }

    // Uses the same source, target and tip as renderTransition, so the arrowhead lines up with the
    // line drawn earlier.
    private fun renderTransitionArrow(guiGraphics: GuiGraphics, tr: StateTreeEditorTransition) {
        val g = geometry.transitionGeometry(tr) ?: return
        val ps = geometry.worldToScreen(g.source.first, g.source.second)
        val pt = geometry.worldToScreen(g.target.first, g.target.second)
        val tip = geometry.arrowTipPoint(ps.first, ps.second, pt.first, pt.second)
        val selected = selectedKind() == StateTreeEditorElementKind.TRANSITION && selectedId() == tr.id
        val color = if (selected) 0xFFFB923C.toInt() else 0xFFA0A0A0.toInt()
        drawing.drawArrowHead(guiGraphics, ps.first, ps.second, tip.first, tip.second, color)
    }

    // Only the selected transition shows its full label, in a box above its label point.
    private fun renderSelectedTransitionEventLabel(guiGraphics: GuiGraphics) {
        val tr = selectedTransition() ?: return
        val g = geometry.transitionGeometry(tr) ?: return
        val mid = geometry.worldToScreen(g.label.first, g.label.second)
        val labelText = transitionLabel(tr)
        // The text is trimmed to 190 pixels, and the box adds 5 pixels of padding on each side.
        val label = fitText(labelText, 190)
        val labelW = font().width(label)
        // The upper bound is coerced to at least the lower bound because coerceIn throws when max
        // is below min. That would happen when the label is wider than the room between canvasLeft
        // and the screen edge, so in that case the box sticks to the left edge.
        val x = (mid.first.toInt() - labelW / 2 - 5).coerceIn(canvasLeft() + 5, (screenWidth() - labelW - 10).coerceAtLeast(canvasLeft() + 5))
        // The box is placed 29 pixels above the label point and kept between the top bar and the
        // status bar by the same guarded clamp.
        val y = (mid.second.toInt() - 29).coerceIn(topBar() + 4, (screenHeight() - statusBar() - 15).coerceAtLeast(topBar() + 4))
        guiGraphics.fill(x, y, x + labelW + 10, y + 14, 0xDD111111.toInt())
        border(guiGraphics, x, y, labelW + 10, 14, 0xAAFB923C.toInt())
        guiGraphics.drawString(font(), label, x + 5, y + 4, 0xFFFB923C.toInt(), false)
    }

    // Previews a transition being dragged from a node port toward the cursor. Nothing is drawn if
    // no drag is active or if its node is no longer in the document.
    private fun renderTransitionDrag(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val drag = transitionDrag() ?: return
        val node = document().node(drag.nodeId) ?: return
        val point = geometry.portWorldPoint(node, drag.port)
        val screen = geometry.worldToScreen(point.first, point.second)
        val color = 0xFF60A5FA.toInt()
        // The arrow direction follows the port. From an OUTPUT port it points at the cursor, and
        // from any other port it points from the cursor into the port.
        if (drag.port == StateTreeNodePortKind.OUTPUT) {
            drawing.drawLine(guiGraphics, screen.first, screen.second, mouseX.toDouble(), mouseY.toDouble(), color, 3)
            drawing.drawArrowHead(guiGraphics, screen.first, screen.second, mouseX.toDouble(), mouseY.toDouble(), color)
        } else {
            drawing.drawLine(guiGraphics, mouseX.toDouble(), mouseY.toDouble(), screen.first, screen.second, color, 3)
            drawing.drawArrowHead(guiGraphics, mouseX.toDouble(), mouseY.toDouble(), screen.first, screen.second, color)
        }
        // A 9-pixel square marks the cursor end of the drag.
        guiGraphics.fill(mouseX - 4, mouseY - 4, mouseX + 5, mouseY + 5, 0xEE60A5FA.toInt())
    }

    // The box coordinates are used as screen coordinates, with no worldToScreen conversion. A box
    // that normalizes to null, or is under a pixel in both directions, draws nothing.
    private fun renderSelectionBox(guiGraphics: GuiGraphics) {
        val box = selectionBox() ?: return
        val rect = box.normalized() ?: return
        if (rect.w < 1.0 && rect.h < 1.0) return
        val x = rect.x.toInt()
        val y = rect.y.toInt()
        // A box that is thin in one direction still draws at least one pixel wide or high.
        val w = rect.w.toInt().coerceAtLeast(1)
        val h = rect.h.toInt().coerceAtLeast(1)
        guiGraphics.fill(x, y, x + w, y + h, 0x3359A6FF)
        border(guiGraphics, x, y, w, h, 0xCC60A5FA.toInt())
    }

    // The bubble is a circle of radius 7 inside a 14-pixel square outline that shows selection.
    // The priority number appears in a small tag at its upper right.
    private fun renderTransitionBubble(guiGraphics: GuiGraphics, x: Int, y: Int, priority: Int, selected: Boolean) {
        drawing.drawCircle(guiGraphics, x, y, 7, 0xFFE5E5E5.toInt())
        border(guiGraphics, x - 7, y - 7, 14, 14, if (selected) 0xFFFB923C.toInt() else 0xFF333333.toInt())
        guiGraphics.drawString(font(), "<>", x - 6, y - 4, 0xFF111111.toInt())
        val priorityText = priority.toString()
        // The tag width is the text width plus 4, with a minimum of 8 pixels.
        val priorityWidth = (font().width(priorityText) + 4).coerceAtLeast(8)
        guiGraphics.fill(x + 4, y - 11, x + 4 + priorityWidth, y - 3, 0xFF111111.toInt())
        border(guiGraphics, x + 4, y - 11, priorityWidth, 8, 0xFF5B6270.toInt())
        guiGraphics.drawString(font(), priorityText, x + 6, y - 10, 0xFFFFFFFF.toInt())
    }
}
