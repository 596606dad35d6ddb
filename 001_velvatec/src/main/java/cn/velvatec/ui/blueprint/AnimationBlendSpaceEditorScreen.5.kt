package cn.velvatec.ui.blueprint

import com.google.gson.JsonObject
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import java.util.Locale
import kotlin.math.roundToInt

class AnimationBlendSpaceEditorScreen : Screen(Component.literal("Animation Blend Space Editor")) {
    private val mc = Minecraft.getInstance()
    private val index = SparkContentIndex.rebuild()
    private val shellState = SparkEditorShellState().also {
        it.activeSurface = SparkEditorSurface.ANIMATION_BLEND_SPACE
        it.nonGameContext = true
        SparkThemeManager.sync(it, mc)
    }
    private var asset = AnimationBlendSpaceAsset()
    private val assetRelativePath = "src\\main\\resources\\animation\\default.blend_space.json"
    private var status = "Blend Space ready"
    private val graphPadding = 42
    private val panelWidth = 190
    private val panelGap = 14
    private val resizeHandleWidth = 8
    private val minListPanelWidth = 170
    private val maxListPanelWidth = 380
    private val minInspectorPanelWidth = 210
    private val maxInspectorPanelWidth = 430
    private var selectedSampleIndex = -1
    private var dirty = false
    private var activeClip: Rect? = null
    private var inspectorScroll = 0
    private var inspectorContentHeight = 0
    private var inspectorViewport = Rect(0, 0, 0, 0)
    private var listPanelCollapsed = false
    private var inspectorPanelCollapsed = false
    private var listPanelWidth = panelWidth
    private var inspectorPanelWidth = panelWidth
    private var draggingListResize = false
    private var draggingInspectorResize = false
    private var hostedCanvasBounds: SparkAuthoringCanvasBounds? = null

    private lateinit var editingBlendSpaceId: String
    private lateinit var editingBlendSpaceType: String
    private lateinit var editingAxisXName: String
    private lateinit var editingAxisXMin: String
    private lateinit var editingAxisXMax: String
    private lateinit var editingAxisYName: String
    private lateinit var editingAxisYMin: String
    private lateinit var editingAxisYMax: String
    private lateinit var editingInputSmooth: String
    private lateinit var editingWeightSmooth: String
    private lateinit var editingSampleIndex: String
    private lateinit var editingSampleX: String
    private lateinit var editingSampleY: String
    private lateinit var editingSampleAnimation: String

    private var previewX = 0f
    private var previewY = 0f
    private var copiedSample: JsonObject? = null
    private var contextMenu: ContextMenu? = null

    private fun renderInspector(graphics: GuiGraphics, panel: Rect, mouseX: Int, mouseY: Int) {
        graphics.fill(panel.x, panel.y, panel.x + panel.width, panel.y + panel.height, -0xE5E5E6)
        graphics.renderOutline(panel.x, panel.y, panel.width, panel.height, -0xCCCCCD)
        inspectorViewport = Rect(panel.x + 1, panel.y + 1, panel.width - 2, panel.height - 2)
        // Clamped before drawing because the content height from the last frame may have shrunk,
        // for example after switching from 2d to 1d.
        inspectorScroll = inspectorScroll.coerceIn(0, maxInspectorScroll())
        graphics.enableScissor(
            inspectorViewport.x,
            inspectorViewport.y,
            inspectorViewport.x + inspectorViewport.width,
            inspectorViewport.y + inspectorViewport.height,
        )
        activeClip = inspectorViewport
        // The content is laid out in scrolled coordinates; the scissor above hides rows that fall
        // outside the viewport.
        var y = panel.y + 10 - inspectorScroll
        // The field column starts at 34% of the panel width but always leaves at least 78 px
        // before the right edge.
        val fieldX = (panel.x + (panel.width * 0.34f).roundToInt()).coerceAtMost(panel.x + panel.width - 78)
        val fieldWidth = panel.x + panel.width - fieldX - 12
        // Below 250 px the min/max pairs are stacked vertically instead of side by side.
        val stackedPairs = panel.width < 250

        graphics.drawString(font, bsText("settings"), panel.x + 10, y, -0x1A1815, false)
        y += 18
        field(graphics, "spaceId", "ID", editingBlendSpaceId, panel.x + 10, y, fieldX, fieldWidth)
        y += 24
        drawButton(graphics, Rect(fieldX, y, fieldWidth.coerceAtMost(84), 18), editingBlendSpaceType.uppercase(Locale.ROOT), mouseX, mouseY) {
            // Switches between the two types only; any value other than "1d" becomes "1d" the
            // first time it is toggled.
            editingBlendSpaceType = if (editingBlendSpaceType == "1d") "2d" else "1d"
            dirty = true
            resetPreview()
        }
        graphics.drawString(font, bsText("field.type"), panel.x + 10, y + 5, -0x372F28, false)
        y += 26
        field(graphics, "axisXName", bsText("field.axis_x"), editingAxisXName, panel.x + 10, y, fieldX, fieldWidth)
        y += 24
        y = renderPairFields(graphics, panel, y, stackedPairs, "axisXMin", bsText("field.axis_x_min"), editingAxisXMin, "axisXMax", bsText("field.max"), editingAxisXMax)
        if (editingBlendSpaceType == "2d") {
            field(graphics, "axisYName", bsText("field.axis_y"), editingAxisYName, panel.x + 10, y, fieldX, fieldWidth)
            y += 24
            y = renderPairFields(graphics, panel, y, stackedPairs, "axisYMin", bsText("field.axis_y_min"), editingAxisYMin, "axisYMax", bsText("field.max"), editingAxisYMax)
        }
        y = renderPairFields(graphics, panel, y, stackedPairs, "inputSmooth", bsText("field.input_smooth"), editingInputSmooth, "weightSmooth", bsText("field.weight"), editingWeightSmooth)
        y += 6
        val buttonW = ((panel.width - 30) / 2).coerceAtLeast(54)
        drawButton(graphics, Rect(panel.x + 10, y, buttonW, 18), bsText("button.apply_space"), mouseX, mouseY) { saveBlendSpace() }
        drawButton(graphics, Rect(panel.x + 16 + buttonW, y, buttonW, 18), bsText("button.add_sample"), mouseX, mouseY) { addSampleAt(previewX, previewY) }
        y += 30

        graphics.drawString(font, bsText("samples"), panel.x + 10, y, -0x1A1815, false)
        y += 18
        field(graphics, "sampleAnim", bsText("field.animation"), editingSampleAnimation, panel.x + 10, y, fieldX, fieldWidth)
        y += 24
        field(graphics, "sampleIndex", bsText("field.index"), editingSampleIndex, panel.x + 10, y, fieldX, fieldWidth.coerceAtMost(86))
        y += 24
        y = renderPairFields(graphics, panel, y, stackedPairs, "sampleX", "X", editingSampleX, "sampleY", "Y", editingSampleY)
        y += 4
        y = renderButtonGrid(graphics, panel, y, mouseX, mouseY)
        // The clip is cleared before the scissor is disabled so later hit tests are not confined
        // to the inspector.
        activeClip = null
        graphics.disableScissor()
        // The unscrolled content height, worked out from the final y, feeds the scroll limit on
        // the next frame.
        inspectorContentHeight = (y + inspectorScroll - panel.y - 10).coerceAtLeast(0)
        drawInspectorScrollbar(graphics, panel, mouseX, mouseY)
    }

    private fun renderContextMenu(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val menu = contextMenu ?: return
        val rows = mutableListOf<Pair<String, () -> Unit>>()
        rows += bsText("menu.add_sample") to { addSampleAt(menu.graphX, menu.graphY) }
        rows += bsText("menu.move_preview") to {
            previewX = menu.graphX
            // In a 1d space the preview's Y is pinned to 0.
            previewY = if (editingBlendSpaceType == "2d") menu.graphY else 0f
            contextMenu = null
        }
        if (menu.sampleIndex != null) {
            // The row's sample becomes the selection and is loaded into the edit fields before
            // copying, so the copy reflects that sample rather than the previous selection.
            rows += bsText("menu.copy_sample") to {
                selectedSampleIndex = menu.sampleIndex
                loadSelectedSample()
                copySelectedSample()
                contextMenu = null
            }
            rows += bsText("menu.delete_sample") to {
                selectedSampleIndex = menu.sampleIndex
                deleteSelectedSample()
            }
        }
        if (copiedSample != null) {
            rows += bsText("menu.paste_sample") to { pasteSampleAt(menu.graphX, menu.graphY) }
        }

        val w = 104
        // Each row is 18 px, plus 2 px padding above and below.
        val h = rows.size * 18 + 4
        // Keeps the menu on screen, 4 px from the edge, but never at a negative position on tiny
        // screens.
        val x = menu.x.coerceAtMost((width - w - 4).coerceAtLeast(0))
        val y = menu.y.coerceAtMost((height - h - 4).coerceAtLeast(0))
        graphics.fill(x, y, x + w, y + h, -0xFE5E5E6)
        graphics.renderOutline(x, y, w, h, -0xA99E92)
        rows.forEachIndexed { index, row ->
            drawButton(graphics, Rect(x + 2, y + 2 + index * 18, w - 4, 16), row.first, mouseX, mouseY) { row.second() }
        }
    }

    private fun renderPanelControls(graphics: GuiGraphics, layout: EditorLayout, mouseX: Int, mouseY: Int) {
        layout.listResize?.let { drawResizeHandle(graphics, it, mouseX, mouseY) }
        layout.inspectorResize?.let { drawResizeHandle(graphics, it, mouseX, mouseY) }
        // With the panel shown, its toggle sits in the panel's top-right corner; when collapsed,
        // it floats at the canvas's top-left.
        val listToggle = layout.list?.let { Rect(it.x + it.width - 22, it.y + 6, 16, 18) }
            ?: Rect(layout.canvas.x + 6, layout.canvas.y + 6, 54, 18)
        drawButton(
            graphics,
            listToggle,
            if (listPanelCollapsed) bsText("toggle.assets_open") else bsText("toggle.close"),
            mouseX,
            mouseY,
        ) {
            listPanelCollapsed = !listPanelCollapsed
            contextMenu = null
        }

        val inspectorToggle = layout.inspector?.let { Rect(it.x + it.width - 22, it.y + 6, 16, 18) }
            ?: Rect(layout.canvas.x + layout.canvas.width - 60, layout.canvas.y + 6, 54, 18)
        drawButton(
            graphics,
            inspectorToggle,
            if (inspectorPanelCollapsed) bsText("toggle.details_open") else bsText("toggle.open"),
            mouseX,
            mouseY,
        ) {
            inspectorPanelCollapsed = !inspectorPanelCollapsed
            // Resets the scroll and clip state so a collapsed inspector leaves no stale viewport
            // for input handling.
            if (inspectorPanelCollapsed) clearInspectorViewport()
            contextMenu = null
        }
    }

    private fun drawResizeHandle(graphics: GuiGraphics, rect: Rect, mouseX: Int, mouseY: Int) {
        val hovered = rect.contains(mouseX, mouseY)
        // Layout is recomputed to tell which handle this is, because Rect equality decides which
        // drag flag applies to it.
        val active = hovered || (rect == editorLayout().listResize && draggingListResize) ||
            (rect == editorLayout().inspectorResize && draggingInspectorResize)
        val color = if (active) -0xA0815A else -0x1000000
        graphics.fill(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, color)
        val x = rect.x + rect.width / 2
        graphics.fill(x, rect.y + 6, x + 1, rect.y + rect.height - 6, -0x70675D)
    }

    private fun editorLayout(): EditorLayout {
        // When hosted inside another editor surface, the external bounds replace the whole layout:
        // no side panels or resize handles exist, so every caller must handle null list, inspector
        // and handles.
        hostedCanvasBounds?.let { hosted ->
            val canvas = Rect(
                hosted.x.roundToInt(),
                hosted.y.roundToInt(),
                hosted.width.roundToInt().coerceAtLeast(1),
                hosted.height.roundToInt().coerceAtLeast(1),
            )
            return EditorLayout(
                list = null,
                canvas = canvas,
                inspector = null,
                listResize = null,
                inspectorResize = null,
            )
        }
        val contentX = 8
        val contentY = 40
        val contentWidth = (width - 16).coerceAtLeast(1)
        val contentHeight = (height - 48).coerceAtLeast(1)
        var listWidth = if (listPanelCollapsed) 0 else listPanelWidth.coerceIn(minListPanelWidth, maxListPanelWidth)
        var inspectorWidth = if (inspectorPanelCollapsed) 0 else inspectorPanelWidth.coerceIn(minInspectorPanelWidth, maxInspectorPanelWidth)
        val gapCount = (if (listWidth > 0) 1 else 0) + (if (inspectorWidth > 0) 1 else 0)
        var canvasWidth = contentWidth - listWidth - inspectorWidth - panelGap * gapCount
        // Example: contentWidth 600 gives 330 (55%); contentWidth 200 gives 160 (floor), and
        // contentWidth 120 is capped to 120 so the minimum never exceeds the space.
        val minCanvas = preferredMinCanvasWidth(contentWidth)
        // Panels shrink only when the canvas would fall below its preferred minimum; the inspector
        // gives way first, down to 120 px, then the list, down to 76 px. Any deficit left after
        // that is accepted and the canvas keeps what remains, floored at 1 below.
        if (canvasWidth < minCanvas) {
            var deficit = minCanvas - canvasWidth
            if (inspectorWidth > 0) {
                val reduction = deficit.coerceAtMost((inspectorWidth - 120).coerceAtLeast(0))
                inspectorWidth -= reduction
                deficit -= reduction
            }
            if (listWidth > 0) {
                val reduction = deficit.coerceAtMost((listWidth - 76).coerceAtLeast(0))
                listWidth -= reduction
                deficit -= reduction
            }
            canvasWidth = contentWidth - listWidth - inspectorWidth - panelGap * gapCount
        }

        val list = if (listWidth > 0) Rect(contentX, contentY, listWidth, contentHeight) else null
        val inspector = if (inspectorWidth > 0) Rect(contentX + contentWidth - inspectorWidth, contentY, inspectorWidth, contentHeight) else null
        val canvasX = if (list != null) list.x + list.width + panelGap else contentX
        val canvasRight = if (inspector != null) inspector.x - panelGap else contentX + contentWidth
        val canvas = Rect(canvasX, contentY, (canvasRight - canvasX).coerceAtLeast(1), contentHeight)
        // Centres the 8 px handle in the 14 px gap: (14 - 8) / 2 = 3 px of padding on each side.
        val listResize = list?.let { Rect(it.x + it.width + (panelGap - resizeHandleWidth) / 2, contentY, resizeHandleWidth, contentHeight) }
        val inspectorResize = inspector?.let { Rect(it.x - panelGap + (panelGap - resizeHandleWidth) / 2, contentY, resizeHandleWidth, contentHeight) }
        return EditorLayout(list, canvas, inspector, listResize, inspectorResize)
    }

    /**
     * Temporarily routes layout through the host's bounds; the previous bounds are restored even
     * if the block throws, so nested calls unwind correctly. Width, height and font are
     * overwritten and are not restored.
     */
    private fun <T> withHostedCanvasBounds(
        bounds: SparkAuthoringCanvasBounds,
        block: () -> T,
    ): T {
        val previous = hostedCanvasBounds
        font = mc.font
        // Screen width and height are set to the far edge of the hosted rectangle so that code
        // clamping against the screen size stays inside it.
        width = (bounds.x + bounds.width).roundToInt().coerceAtLeast(1)
        height = (bounds.y + bounds.height).roundToInt().coerceAtLeast(1)
        hostedCanvasBounds = bounds
        return try {
            block()
        } finally {
            hostedCanvasBounds = previous
        }
    }

    private fun canvasRect(): Rect = editorLayout().canvas

    private fun preferredMinCanvasWidth(contentWidth: Int): Int =
        (contentWidth * 0.55f).roundToInt().coerceAtLeast(160).coerceAtMost(contentWidth)

    private fun resizeListPanel(mouseX: Int) {
        val contentX = 8
        val contentWidth = (width - 16).coerceAtLeast(1)
        val inspectorWidth = if (inspectorPanelCollapsed) 0 else inspectorPanelWidth.coerceIn(minInspectorPanelWidth, maxInspectorPanelWidth)
        val gapCount = 1 + if (inspectorWidth > 0) 1 else 0
        // The list may grow only as far as leaves the preferred minimum canvas beside the
        // inspector and both gaps. If that space is below the list minimum, the minimum still
        // wins, so the canvas can end up narrower than preferred.
        val maxWidthForCanvas = contentWidth - inspectorWidth - panelGap * gapCount - preferredMinCanvasWidth(contentWidth)
        val maxAllowed = maxWidthForCanvas.coerceAtLeast(minListPanelWidth).coerceAtMost(maxListPanelWidth)
        // The drag position measured from the content's left edge becomes the new width; it is
        // clamped again on every layout.
        listPanelWidth = (mouseX - contentX).coerceIn(minListPanelWidth, maxAllowed)
    }

    private fun resizeInspectorPanel(mouseX: Int) {
        val contentX = 8
        val contentWidth = (width - 16).coerceAtLeast(1)
        val contentRight = contentX + contentWidth
        val listWidth = if (listPanelCollapsed) 0 else listPanelWidth.coerceIn(minListPanelWidth, maxListPanelWidth)
        val gapCount = 1 + if (listWidth > 0) 1 else 0
        val maxWidthForCanvas = contentWidth - listWidth - panelGap * gapCount - preferredMinCanvasWidth(contentWidth)
        val maxAllowed = maxWidthForCanvas.coerceAtLeast(minInspectorPanelWidth).coerceAtMost(maxInspectorPanelWidth)
        // The inspector's width is measured from the content's right edge back to the cursor,
        // because its handle sits on its left side.
        inspectorPanelWidth = (contentRight - mouseX).coerceIn(minInspectorPanelWidth, maxAllowed)
    }

    private fun clearInspectorViewport() {
        activeClip = null
        inspectorViewport = Rect(0, 0, 0, 0)
        inspectorContentHeight = 0
        inspectorScroll = 0
    }

    private fun plotRect(canvas: Rect): Rect {
        // Margins leave room for the axis labels: 42 left, 24 top, 24 right, 38 bottom, each
        // dimension floored at 1.
        val left = 42
        val top = 24
        return Rect(
            canvas.x + left,
            canvas.y + top,
            (canvas.width - left - 24).coerceAtLeast(1),
            (canvas.height - top - 38).coerceAtLeast(1),
        )
    }

    private data class CanvasBounds(
        val minX: Float,
        val maxX: Float,
        val minY: Float,
        val maxY: Float,
    )

    /**
     * x and y are screen coordinates of the click; graphX and graphY are the matching blend-space
     * values. sampleIndex is null when no sample was hit.
     */
    private data class ContextMenu(
        val x: Int,
        val y: Int,
        val graphX: Float,
        val graphY: Float,
        val sampleIndex: Int?,
    )

    private data class EditorLayout(
        val list: Rect?,
        val canvas: Rect,
        val inspector: Rect?,
        val listResize: Rect?,
        val inspectorResize: Rect?,
    )
}
