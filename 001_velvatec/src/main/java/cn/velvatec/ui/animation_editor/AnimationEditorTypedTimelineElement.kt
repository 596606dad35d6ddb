/*
 * Embeds the animation editor's timeline in a widget tree: native widgets (split view, outliner
 * row labels, ruler labels, transport buttons and two scrollers) surround a canvas drawn by the
 * timeline renderer and the curve-lane session. Each frame, drawBackgroundAdditional first syncs
 * that chrome from the document and view state. It then renders the canvas, during which
 * HostAdapter records curve-control specs, and finally turns those specs into real buttons.
 * Pointer, wheel and key events skip regions owned by native widgets, then go to the curve session
 * and, if it returns null, to the interaction controller; those three objects share viewState,
 * visualHits and interactionState. External drag payloads are validated against the row and track
 * area under the cursor, then passed with a drop time to the constructor callbacks.
 */
package cn.velvatec.ui.animation_editor

import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.Scroller
import com.lowdragmc.lowdraglib2.gui.ui.elements.SplitView
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext

import dev.vfyjxf.taffy.style.AlignItems
import dev.vfyjxf.taffy.style.FlexDirection
import dev.vfyjxf.taffy.style.TaffyPosition

import java.util.Locale
import java.util.UUID

import kotlin.math.abs
import kotlin.math.roundToInt

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component

import org.lwjgl.glfw.GLFW

/**
 * The three drop callbacks receive the payload's identifier and a timeline time (plus a track
 * index for notification libraries) and return whether they accepted the drop; a false result
 * leaves the drop event propagating.
 */
internal class AnimationEditorTypedTimelineElement(
    delegate: AnimationEditorTimelineComponent.Host,
    menuActions: AnimationEditorScreenMenuActions,
    navigatorContextMenuFactory: AnimationEditorNavigatorContextMenuFactory,
    nodeContextMenuFactory: AnimationEditorNodeContextMenuFactory,
    private val dropAnimationAsset: (String, Float) -> Boolean,
    private val dropReactionTable: (String, Float) -> Boolean,
    private val dropNotificationLibrary: (AnimationEditorNotificationTransfer, Float, Int) -> Boolean,
) : UIElement() {
    /**
     * Filled by HostAdapter.tinyButton and tinySelector while the renderer draws, and cleared at
     * the start of every frame, so it only ever holds the controls of the current frame;
     * onMouseDown also reads it to keep canvas handlers off those controls.
     */
    private val curveControlSpecs = mutableListOf<CurveControlSpec>()
    /**
     * Button pool that grows to the largest spec count seen and never shrinks; surplus buttons are
     * hidden rather than removed.
     */
    private val curveControlButtons = mutableListOf<Button>()
    /**
     * Called after any mouse-down the canvas handlers accept; replaced through
     * setCanvasInteraction and a no-op until then.
     */
    private var canvasInteraction: () -> Unit = {}
    private val contextMenuChrome = AnimationEditorTypedContextMenuElement(delegate::setHoverTooltip)
    /**
     * The adapter shares the same spec list and routes context menus to contextMenuChrome instead
     * of the delegate.
     */
    private val host = HostAdapter(delegate, curveControlSpecs, contextMenuChrome::open)
    private val viewState = AnimationEditorTimelineViewState.create()
    private val visualHits = AnimationEditorTimelineVisualHitState()
    private val interactionState = AnimationEditorTimelineInteractionState()
    private val curveSession = AnimationEditorTypedCurveLaneSession(host, viewState)
    private val interactionController = AnimationEditorTimelineInteractionController(
        host,
        menuActions,
        navigatorContextMenuFactory,
        nodeContextMenuFactory,
        viewState,
        visualHits,
        interactionState,
        curveSession::isOpen,
    )
    private val visualHost: AnimationEditorTimelineVisualHost = AnimationEditorTimelineVisualHost(
        host,
        curveSession::renderSamples,
        visualHits,
    )
    private val visualRenderer = AnimationEditorTimelineRenderer(visualHost)
    /**
     * Set while syncVerticalScroller writes the scroller, so the value listener does not echo that
     * programmatic value back into rowScroll.
     */
    private var syncingVerticalScroller = false
    /**
     * Together with timelineSplitWidth, the split percentage is derived from the stored ratio only
     * on the first sync or after the element width changes; otherwise the user's dragged position
     * is kept.
     */
    private var timelineSplitInitialized = false
    private var timelineSplitWidth = 0
    /**
     * Last rendered signatures; the outliner rows and ruler labels are rebuilt only when a newly
     * computed list is unequal to these, which avoids recreating children every frame.
     */
    private var outlinerRowsSignature: List<OutlinerRowChromeSignature> = emptyList()
    private var rulerLabelsSignature: List<RulerLabelChromeSignature> = emptyList()
    /**
     * Ensures a drag that leaves the element starts only one ActionNotification payload per press;
     * cleared on mouseUp and dragEnd.
     */
    private var externalNotificationDragStarted = false

    /**
     * rect is in the same absolute coordinates the renderer passed to tinyButton or tinySelector,
     * and selector only switches the button's CSS class.
     */
    private data class CurveControlSpec(
        val rect: Rect,
        val text: String,
        val enabled: Boolean,
        val selector: Boolean,
        val action: () -> Unit,
    )

    /**
     * The value is a row index, so one scroll step (scrollDelta 1) moves one row; the offset of 23
     * keeps it below the ruler label strip, which is 23 high.
     */
    private val verticalScroller: Scroller.Vertical = Scroller.Vertical().apply {
        setId("animation-editor-timeline-vscroll")
        addClass("animation-editor-timeline-vscroll")
        headButton.display = false
        tailButton.display = false
        scrollerStyle { it.scrollDelta(1f) }
        setRange(0f, 1f)
        setValue(0f, false)
        setOnValueChanged { value ->
            if (!syncingVerticalScroller) {
                // Rounded and floored at 0; the upper bound is clamped later when
                // AnimationEditorTimelineRows.window recomputes the scroll.
                viewState.rowScroll = value.roundToInt().coerceAtLeast(0)
            }
        }
        layout { it.positionType(TaffyPosition.ABSOLUTE).right(0f).top(23f).bottom(0f).width(6f) }
    }

    private val bodySplitterRail = UIElement().apply {
        setId("animation-editor-timeline-body-splitter")
        addClass("animation-editor-timeline-body-splitter")
        layout { it.positionType(TaffyPosition.ABSOLUTE).left(0f).top(0f).bottom(0f).width(4f) }
    }

    private val outlinerRowsChrome = UIElement().apply {
        setId("animation-editor-timeline-outliner-rows")
        addClass("animation-editor-timeline-outliner-rows")
        isOverflowVisible = false
        layout {
            it.positionType(TaffyPosition.ABSOLUTE)
                .left(0f)
                .right(4f)
                .top(23f)
                .bottom(0f)
        }
    }

    private val rulerLabelsChrome = UIElement().apply {
        setId("animation-editor-timeline-ruler-labels")
        addClass("animation-editor-timeline-ruler-labels")
        isOverflowVisible = false
        layout { it.positionType(TaffyPosition.ABSOLUTE).left(0f).right(0f).top(0f).height(23f) }
    }

    /**
     * The first pane holds the outliner, the second the lanes; top 14 sits under the 14-high top
     * chrome and bottom 8 leaves room for the 8-high horizontal scroller.
     */
    private val timelineSplit: SplitView.Horizontal = SplitView.Horizontal().apply {
        setId("animation-editor-timeline-split")
        addClass("animation-editor-timeline-split")
        borderSize = 4f
        // Only a starting value; syncNativeTimelineSplit replaces it with a clamped percentage on
        // the first frame.
        setPercentage(viewState.outlinerRatio * 100f)
        layout { it.positionType(TaffyPosition.ABSOLUTE).left(0f).right(0f).top(14f).bottom(8f) }
        first.addClass("animation-editor-timeline-outliner-owner")
        second.addClass("animation-editor-timeline-lane-owner")
        first.addChild(outlinerRowsChrome)
        first.addChild(bodySplitterRail)
        second.addChild(rulerLabelsChrome)
        second.addChild(verticalScroller)
    }

    private val timelineTimeLabel = Label().apply {
        setId("animation-editor-timeline-time")
        addClass("animation-editor-timeline-time")
        leftAlignEditorText()
    }

    private val chromeSplitter = UIElement().apply {
        setId("animation-editor-timeline-chrome-splitter")
        addClass("animation-editor-timeline-chrome-splitter")
    }

    private val transportControls = UIElement().apply {
        setId("animation-editor-timeline-transport")
        addClass("animation-editor-timeline-transport")
        layout {
            it.flex(1f)
                .heightPercent(100f)
                .flexDirection(FlexDirection.ROW)
                .alignItems(AlignItems.CENTER)
                .gapAll(2f)
        }
    }

    private val transportButtons = linkedMapOf<TimelineTransportAction, Button>()

    private val topChrome = UIElement().apply {
        setId("animation-editor-timeline-top-chrome")
        addClass("animation-editor-timeline-top-chrome")
        layout {
            it.positionType(TaffyPosition.ABSOLUTE)
                .left(0f)
                .top(0f)
                .widthPercent(100f)
                .height(14f)
                .flexDirection(FlexDirection.ROW)
                .alignItems(AlignItems.CENTER)
        }
        addChild(timelineTimeLabel)
        addChild(chromeSplitter)
        // Flexible spacers on both sides centre the three transport buttons in the row.
        transportControls.addChild(UIElement().layout { it.flex(1f).height(1f) })
        listOf(
            TimelineTransportAction.JUMP_START to "|◀",
            TimelineTransportAction.FORWARD to "▶",
            TimelineTransportAction.JUMP_END to "▶|",
        ).forEach { (action, text) ->
            transportButtons[action] = Button().apply {
                // For example JUMP_START gives the id animation-editor-timeline-jump-start.
                setId("animation-editor-timeline-${action.name.lowercase(Locale.ROOT).replace('_', '-')}")
                addClass("animation-editor-timeline-transport-button")
                setText(Component.literal(text))
                layout { it.width(24f).height(12f) }
                setOnClick { interactionController.executeTimelineTransport(action) }
                transportControls.addChild(this)
            }
        }
        transportControls.addChild(UIElement().layout { it.flex(1f).height(1f) })
        addChild(transportControls)
    }

    /**
     * The value is the view start time; the tiny initial range just keeps min and max apart until
     * the first frame sets real bounds.
     */
    private val horizontalScroller: Scroller.Horizontal = Scroller.Horizontal().apply {
        setId("animation-editor-timeline-hscroll")
        addClass("animation-editor-timeline-hscroll")
        headButton.display = false
        tailButton.display = false
        setRange(0f, 0.0001f)
        setValue(0f, false)
        setOnValueChanged { value ->
            if (syncingHorizontalScroller) return@setOnValueChanged
            // Keeps the current span and only slides the window: a view of 2..5 moved to value 4
            // becomes 4..7; the span is floored at 0.0001 so the window never collapses.
            val span = (host.document.viewEnd - host.document.viewStart).coerceAtLeast(0.0001f)
            host.document.setTimelineView(value, value + span)
        }
        layout { it.positionType(TaffyPosition.ABSOLUTE).left(0f).widthPercent(100f).height(8f) }
    }

    /**
     * Asks the ruler for ticks across the track area, drops unlabeled ticks and places each label
     * relative to the track area with a 2 px inset, so labels line up with the ticks the renderer
     * draws.
     */
    private fun syncRulerLabelsChrome(geometry: TimelineGeometry) {
        val ticks = AnimationEditorTimelineRuler.ticks(
            geometry.ruler,
            geometry.rowTrackArea,
            host.document.viewStart,
            host.document.viewEnd,
            host.document::timelineTimeLabel,
        ) { host.scaledTextWidth(it, 1f) }
        val signatures = ticks.mapNotNull { tick ->
            val text = tick.label ?: return@mapNotNull null
            RulerLabelChromeSignature(
                left = tick.x - geometry.rowTrackArea.x + 2,
                width = host.scaledTextWidth(text, 1f),
                label = text,
            )
        }
        // Equal signatures mean the existing label children are still correct.
        if (signatures == rulerLabelsSignature) return
        rulerLabelsSignature = signatures
        rulerLabelsChrome.clearAllChildren()
        signatures.forEach { signature ->
            rulerLabelsChrome.addChild(Label().apply {
                addClass("animation-editor-timeline-ruler-label")
                leftAlignEditorText()
                setText(Component.literal(signature.label))
                layout {
                    it.positionType(TaffyPosition.ABSOLUTE)
                        .left(signature.left)
                        .top(10f)
                        .width(signature.width + 2)
                        .height(14f)
                }
            })
        }
    }

    /**
     * Mirrors the visible outliner rows as native labels; while the curve lane is open the whole
     * layer is hidden and nothing is rebuilt.
     */
    private fun syncOutlinerRowsChrome(rect: Rect) {
        outlinerRowsChrome.display = !curveSession.isOpen()
        if (curveSession.isOpen()) return
        val rows = host.document.timelineRows()
        val window = AnimationEditorTimelineRows.window(rect, rows, viewState.rowScroll)
        // window clamps the scroll to the valid range, and writing it back keeps every later
        // reader consistent with what is shown.
        viewState.rowScroll = window.scroll
        val curveNames = host.document.curveNames()
        val signatures = window.visibleRows.map { visible ->
            val row = visible.row
            OutlinerRowChromeSignature(
                kind = row.kind,
                label = row.label,
                expanded = row.kind == AnimationEditorTimelineRowKind.ROOT && host.document.isTimelineRootExpanded(row.root),
                selected = row.kind == AnimationEditorTimelineRowKind.NOTIFY_TRACK && row.notifyTrackIndex == host.document.selectedTrackIndex,
                searchHit = host.document.timelineRowMatchesSearch(row),
                editing = row.kind == AnimationEditorTimelineRowKind.NOTIFY_TRACK && row.notifyTrackIndex == host.inlineTrackRenameIndex,
                curveColorIndex = row.curveName?.let { curveNames.indexOf(it).coerceAtLeast(0) % CURVE_COLORS.size } ?: -1,
            )
        }
        // Every field that affects appearance is in the signature, so any change in selection,
        // expansion, search match or rename state forces a rebuild.
        if (signatures == outlinerRowsSignature) return
        outlinerRowsSignature = signatures
        outlinerRowsChrome.clearAllChildren()
        window.visibleRows.zip(signatures).forEach { (visible, signature) ->
            val rowElement = UIElement().apply {
                addClass("animation-editor-timeline-outliner-row")
                addClass(signature.kind.name.lowercase(Locale.ROOT).replace('_', '-'))
                layout {
                    it.positionType(TaffyPosition.ABSOLUTE)
                        .left(0f)
                        .right(0f)
                        .top(visible.visibleIndex * 18)
                        .height(18f)
                }
            }
            // The tinted surface exists only for root rows and highlighted rows; plain rows have
            // no background child.
            if (signature.kind == AnimationEditorTimelineRowKind.ROOT || signature.searchHit || signature.selected) {
                rowElement.addChild(UIElement().apply {
                    addClass("animation-editor-timeline-outliner-row-surface")
                    if (signature.kind == AnimationEditorTimelineRowKind.ROOT) addClass("root")
                    if (signature.searchHit) addClass("search-hit")
                    if (signature.selected) addClass("selected")
                    layout {
                        it.positionType(TaffyPosition.ABSOLUTE)
                            .left(3f)
                            .right(3f)
                            .top(2f)
                            .bottom(2f)
                    }
                })
            }
            if (signature.curveColorIndex >= 0) {
                rowElement.addChild(Label().apply {
                    addClass("animation-editor-timeline-outliner-curve-swatch")
                    addClass("curve-${signature.curveColorIndex}")
                    leftAlignEditorText()
                    setText(Component.literal("■"))
                    layout {
                        it.positionType(TaffyPosition.ABSOLUTE)
                            .left(20f)
                            .top(0f)
                            .width(11f)
                            .heightPercent(100f)
                    }
                })
            }
            val label = Label().apply {
                addClass("animation-editor-timeline-outliner-label")
                if (signature.searchHit) addClass("search-hit")
                leftAlignEditorText()
                // Hidden while this track is the inline-rename target.
                display = !signature.editing
                setText(Component.literal(
                    if (signature.kind == AnimationEditorTimelineRowKind.ROOT) {
                        "${if (signature.expanded) "▾" else "▸"} ${signature.label}"
                    } else {
                        signature.label
                    }
                ))
                layout {
                    // Indentation by kind: roots at 6, curve rows at 34 to clear the swatch at 20
                    // (11 wide), everything else at 20.
                    val left = when (signature.kind) {
                        AnimationEditorTimelineRowKind.ROOT -> 6f
                        AnimationEditorTimelineRowKind.CURVE -> 34f
                        else -> 20f
                    }
                    it.positionType(TaffyPosition.ABSOLUTE)
                        .left(left)
                        .right(3f)
                        .top(0f)
                        .heightPercent(100f)
                }
            }
            rowElement.addChild(label)
            outlinerRowsChrome.addChild(rowElement)
        }
    }

    /**
     * The grab band is the borderSize-wide strip just left of the first pane's right edge,
     * spanning the split's full height; a zero-height split never hits.
     */
    private fun nativeSplitterHit(
        mouseX: Double,
        mouseY: Double,
    ): Boolean {
        val splitX = timelineSplit.first.getContentX() + timelineSplit.first.getContentWidth()
        val splitTop = timelineSplit.getContentY()
        val splitHeight = timelineSplit.getContentHeight()
        if (splitHeight <= 0f) return false
        return mouseX >= splitX - timelineSplit.borderSize &&
            mouseX <= splitX &&
            mouseY >= splitTop &&
            mouseY <= splitTop + splitHeight
    }

    /**
     * Only counts while the scroller is displayed and has a positive size, so a hidden scroller
     * does not swallow clicks.
     */
    private fun nativeVerticalScrollerHit(
        mouseX: Double,
        mouseY: Double,
    ): Boolean {
        if (!verticalScroller.isDisplayed) return false
        val width = verticalScroller.getContentWidth()
        val height = verticalScroller.getContentHeight()
        if (width <= 0f || height <= 0f) return false
        val x = verticalScroller.getContentX()
        val y = verticalScroller.getContentY()
        return mouseX >= x &&
            mouseX <= x + width &&
            mouseY >= y &&
            mouseY <= y + height
    }

    /**
     * Converts the outliner width limits at ratios 0.1 and 0.4, each plus the 4 px splitter and
     * capped at the rect width, into split percentages. If outlinerWidth gives 100 for a 1000-wide
     * rect, the minimum is 104 * 100 / 1000 = 10.4%.
     */
    private fun syncNativeTimelineSplit(rect: Rect) {
        if (rect.width <= 0) return
        val splitterWidth = 4
        val minOutlinerWidth = AnimationEditorTimelineLayout.outlinerWidth(
            rect.width,
            0.1f,
        )
        val maxOutlinerWidth = AnimationEditorTimelineLayout.outlinerWidth(
            rect.width,
            0.4f,
        )
        val minPercentage = (minOutlinerWidth + splitterWidth)
            .coerceAtMost(rect.width) * 100f / rect.width
        val maxPercentage = (maxOutlinerWidth + splitterWidth)
            .coerceAtMost(rect.width) * 100f / rect.width
        timelineSplit.minPercentage = minPercentage
        // Raising max to at least min keeps the clamp range valid on rects too narrow for the
        // limits to differ.
        timelineSplit.maxPercentage = maxPercentage.coerceAtLeast(minPercentage)
        if (!timelineSplitInitialized || timelineSplitWidth != rect.width) {
            val outlinerWidth = AnimationEditorTimelineLayout.outlinerWidth(rect.width, viewState.outlinerRatio)
            val desired = ((outlinerWidth + splitterWidth)
                .coerceAtMost(rect.width) * 100f / rect.width)
                .coerceIn(minPercentage, maxPercentage.coerceAtLeast(minPercentage))
            timelineSplit.setPercentage(desired)
            timelineSplitInitialized = true
            timelineSplitWidth = rect.width
        }
        // Re-clamps every frame so a user drag or a width change cannot leave the divider outside
        // the limits; setPercentage is called only when the difference is noticeable.
        val clamped = timelineSplit.percentage.coerceIn(minPercentage, maxPercentage.coerceAtLeast(minPercentage))
        if (abs(timelineSplit.percentage - clamped) > 0.001f) {
            timelineSplit.setPercentage(clamped)
        }
        // Converts back to a ratio without the splitter: 30% of 1000 is 300, minus 4 gives 296, so
        // the ratio is 0.296.
        val firstWidth = clamped / 100f * rect.width
        val ratio = ((firstWidth - splitterWidth).coerceAtLeast(0f) / rect.width)
        // Persists only on a real change, so an unchanged layout does not write the ratio every
        // frame.
        if (abs(viewState.outlinerRatio - ratio) > 0.0001f) {
            viewState.outlinerRatio = ratio
            viewState.persistOutlinerRatio()
        }
    }

    /**
     * Hides the scroller when every row fits. Otherwise its range is 0..maxScroll and its thumb
     * size is the visible share of rows, clamped to 8..99%; for example 10 visible rows of 40 give
     * 25%.
     */
    private fun syncVerticalScroller(rect: Rect) {
        val rows = host.document.timelineRows()
        val window = AnimationEditorTimelineRows.window(rect, rows, viewState.rowScroll)
        viewState.rowScroll = window.scroll
        val hasOverflow = window.maxScroll > 0
        verticalScroller.display = hasOverflow
        if (!hasOverflow) return
        syncingVerticalScroller = true
        // try/finally clears the guard even if a setter throws, so later user scrolling is not
        // ignored.
        try {
            verticalScroller.setRange(0f, window.maxScroll.toFloat())
            verticalScroller.setValue(window.scroll.toFloat(), false)
            verticalScroller.setScrollBarSize((
                (window.visibleCapacity.toFloat() / rows.size.coerceAtLeast(1)) * 100f
                ).coerceIn(8f, 99f))
        } finally {
            syncingVerticalScroller = false
        }
    }

    /**
     * Same role as syncingVerticalScroller, for the horizontal scroller and the document's view
     * range.
     */
    private var syncingHorizontalScroller = false

    init {
        setId("animation-editor-timeline-element")
        addClass("animation-editor-timeline-canvas-root")
        layout { it.widthPercent(100f).heightPercent(100f) }
        isOverflowVisible = false
        isFocusable = true
        // Drag-source updates and drag end drive the canvas's own pointer drags (see startDrag in
        // onMouseDown); dragEnter, dragUpdate, dragLeave and dragPerform handle payloads dragged
        // in from elsewhere.
        addEventListener("mouseDown", this::onMouseDown)
        addEventListener("dragSourceUpdate", this::onMouseDrag, true)
        addEventListener("mouseUp", this::onMouseUp)
        addEventListener("dragEnd", this::onDragEnd, true)
        addEventListener("mouseWheel", this::onMouseWheel)
        addEventListener("keyDown", this::onKeyDown)
        addEventListener("dragEnter", this::onExternalDragOver, true)
        addEventListener("dragUpdate", this::onExternalDragOver)
        addEventListener("dragLeave", this::onExternalDragLeave, true)
        addEventListener("dragPerform", this::onExternalDragPerform)
        addChild(timelineSplit)
        addChild(topChrome)
        addChild(horizontalScroller)
        addChild(contextMenuChrome)
    }

    /**
     * Ends any pointer drags and clears the context menu so no interaction outlives the element.
     */
    override fun onRemoved() {
        resetTransientState()
        super.onRemoved()
    }

    /**
     * The order matters: sync chrome from the document, clear the specs, let the controller start
     * its frame, render (which records new specs and hits), hand the result back, draw the curve
     * overlay, then turn the fresh specs into buttons and draw the box selection on top.
     */
    override fun drawBackgroundAdditional(guiContext: GUIContext) {
        val rect = elementRect()
        syncTypedChrome(rect)
        // Must run before render because HostAdapter appends to this list during the draw.
        curveControlSpecs.clear()
        interactionController.beginFrame()
        val result = visualRenderer.render(
            guiContext.graphics,
            rect,
            guiContext.mouseX.toInt(),
            guiContext.mouseY.toInt(),
            host.document,
            interactionController.visualState(),
        )
        interactionController.acceptVisualResult(result)
        curveSession.renderOverlay(guiContext.graphics, rect, guiContext.mouseX.toInt(), guiContext.mouseY.toInt())
        // Runs after the curve overlay so it sees every control the overlay registered this frame.
        syncCurveControlsChrome(rect)
        interactionController.renderBoxSelection(guiContext.graphics)
    }

    /**
     * Grows the pool to the spec count, then shows, styles and positions one button per spec;
     * positions are made relative to the timeline because spec rects are absolute.
     */
    private fun syncCurveControlsChrome(timelineRect: Rect) {
        while (curveControlButtons.size < curveControlSpecs.size) {
            val index = curveControlButtons.size
            curveControlButtons += Button().apply {
                setId("animation-editor-curve-control-$index")
                addClass("animation-editor-curve-control")
                leftAlignEditorText()
                isOverflowVisible = false
                this@AnimationEditorTypedTimelineElement.addChild(this)
            }
        }
        curveControlButtons.forEachIndexed { index, button ->
            val spec = curveControlSpecs.getOrNull(index)
            if (spec == null) {
                button.display = false
                return@forEachIndexed
            }
            button.display = true
            button.setActive(spec.enabled)
            button.removeClass("selector")
            if (spec.selector) button.addClass("selector")
            button.setText(Component.literal(spec.text))
            button.layout {
                it.positionType(TaffyPosition.ABSOLUTE)
                    .left(spec.rect.x - timelineRect.x)
                    .top(spec.rect.y - timelineRect.y)
                    .width(spec.rect.width)
                    .height(spec.rect.height)
            }
            // The click handler is replaced every frame so it always runs the current frame's
            // action, and it is re-checked against enabled.
            button.setOnClick {
                if (spec.enabled) spec.action()
            }
        }
    }

    /**
     * The split is synced first because the geometry below depends on the ratio it may update; the
     * vertical scroller then runs before the outliner rows, and both clamp rowScroll through the
     * same window calculation.
     */
    private fun syncTypedChrome(rect: Rect) {
        syncNativeTimelineSplit(rect)
        val geometry = AnimationEditorTimelineLayout.compute(rect, viewState.outlinerRatio)
        timelineTimeLabel.layout {
            it.width(geometry.outliner.width)
                .heightPercent(100f)
                .paddingLeft(6f)
        }
        chromeSplitter.layout {
            it.width(geometry.splitter.width)
                .heightPercent(100f)
        }
        // Shows scrub time over timeline length, both formatted by the document.
        timelineTimeLabel.setText(Component.literal(
            host.document.timelineTimeLabel(host.document.scrubTime) +
                " / " +
                host.document.timelineTimeLabel(host.document.timelineLength)
        ))
        // The forward button shows a pause glyph while the playback mode is FORWARD.
        transportButtons[TimelineTransportAction.FORWARD]?.setText(
            Component.literal(if (host.document.playbackMode == AnimationEditorPlaybackMode.FORWARD) "||" else "▶")
        )
        syncVerticalScroller(rect)
        syncOutlinerRowsChrome(rect)
        syncRulerLabelsChrome(geometry)
        // Extent is floored at 0.0001, span is clamped into [0.0001, extent] and the last valid
        // start is extent - span. With extent 10 and view 2..5 the span is 3, the range is 0..7,
        // the value is 2 and the thumb is 30%.
        val extent = host.document.timelineExtent().coerceAtLeast(0.0001f)
        val span = (host.document.viewEnd - host.document.viewStart).coerceIn(0.0001f, extent)
        val maxStart = (extent - span).coerceAtLeast(0f)
        syncingHorizontalScroller = true
        try {
            horizontalScroller.setRange(0f, maxStart.coerceAtLeast(0.0001f))
            horizontalScroller.setValue(host.document.viewStart.coerceIn(0f, maxStart), false)
            horizontalScroller.setScrollBarSize((span / extent * 100f).coerceIn(5f, 99f))
            // Pins the scroller to the bottom 8 px of the element.
            horizontalScroller.layout { it.top(rect.height - 8) }
        } finally {
            syncingHorizontalScroller = false
        }
    }

    private fun onMouseDown(event: UIEvent) {
        // Only left and right buttons reach the canvas; other buttons pass through untouched.
        if (event.button != 0 && event.button != 1) return
        // Left clicks on a transport button or a curve-control rect are stopped here so the canvas
        // handlers do not also act on them; the native buttons handle the click themselves.
        if (event.button == 0 &&
            (
                transportButtons.keys.any { action ->
                    transportButtonRect(action)?.contains(event.x, event.y) == true
                } ||
                    curveControlSpecs.asReversed().any { it.rect.contains(event.x, event.y) }
            )
        ) {
            event.stopPropagation()
            return
        }
        if (event.button == 0 && (nativeSplitterHit(event.x.toDouble(), event.y.toDouble()) || nativeVerticalScrollerHit(event.x.toDouble(), event.y.toDouble()))) {
            event.stopPropagation()
            return
        }
        val layout = editorLayout()
        // The curve session returns null when the click is not its concern, and only then does the
        // interaction controller get the click.
        val handled = curveSession.mouseClicked(layout, event.x.toDouble(), event.y.toDouble(), event.button)
            ?: interactionController.mouseClicked(layout, event.x.toDouble(), event.y.toDouble(), event.button)
        if (handled) {
            canvasInteraction()
            // A left press that began a pointer drag starts a framework drag with no payload, so
            // further motion arrives as dragSourceUpdate events in onMouseDrag.
            if (event.button == 0 && (interactionState.hasActivePointerDrag() || curveSession.hasActivePointerDrag())) {
                startDrag(null, null)
            }
            event.stopPropagation()
        }
    }

    /**
     * Returns null when there is no button for the action or the button has no laid-out size yet.
     */
    internal fun transportButtonRect(action: TimelineTransportAction): Rect? {
        val button = transportButtons[action] ?: return null
        val width = button.getContentWidth().toInt()
        val height = button.getContentHeight().toInt()
        if (width <= 0 || height <= 0) return null
        return Rect(
            button.getContentX().toInt(),
            button.getContentY().toInt(),
            width,
            height,
        )
    }

    private fun onKeyDown(event: UIEvent) {
        // Escape is consumed only when the context menu actually dismissed something.
        if (event.keyCode == GLFW.GLFW_KEY_ESCAPE && contextMenuChrome.dismissOnEscape()) {
            event.stopPropagation()
        }
    }

    private fun onMouseDrag(event: UIEvent) {
        // Once a drag leaves the element with an active action and a selected non-section node,
        // the canvas drag is ended and replaced by an ActionNotification payload. The scrub time
        // and dirty flag are read before the release so the payload carries the state from before
        // it.
        if (!externalNotificationDragStarted && !elementRect().contains(event.x, event.y)) {
            val node = host.document.selectedNode()
            if (host.document.activeActionId != null && node != null && !node.isActionSection) {
                externalNotificationDragStarted = true
                val scrubTimeBefore = host.document.scrubTime
                val dirtyBefore = host.document.dirty
                interactionController.mouseReleased(event.x.toDouble(), event.y.toDouble(), 0)
                startDrag(
                    AnimationEditorDragPayload.ActionNotification(
                        node.guid,
                        scrubTimeBefore,
                        dirtyBefore,
                    ),
                    null,
                )
                event.stopPropagation()
                return
            }
        }
        // Drag motion is always reported as button 0. Because of ||, the controller is skipped
        // when the curve session already handled the motion.
        val layout = editorLayout()
        if (
            curveSession.mouseDragged(layout, event.x.toDouble(), event.y.toDouble(), 0) ||
            interactionController.mouseDragged(layout, event.x.toDouble(), event.y.toDouble(), 0)
        ) {
            event.stopPropagation()
        }
    }

    private fun onMouseUp(event: UIEvent) {
        // Both release calls run unconditionally, not short-circuited, so the curve session and
        // the controller both leave their drag states.
        externalNotificationDragStarted = false
        val curveHandled = curveSession.mouseReleased()
        val timelineHandled = interactionController.mouseReleased(event.x.toDouble(), event.y.toDouble(), event.button)
        if (curveHandled || timelineHandled) {
            event.stopPropagation()
        }
    }

    private fun onDragEnd(event: UIEvent) {
        externalNotificationDragStarted = false
        val curveHandled = curveSession.mouseReleased()
        // Reported as button 0 because only left presses start a framework drag.
        val timelineHandled = interactionController.mouseReleased(event.x.toDouble(), event.y.toDouble(), 0)
        if (curveHandled || timelineHandled) {
            event.stopPropagation()
        }
    }

    private fun onExternalDragOver(event: UIEvent) {
        val transfer = event.dragHandler.draggingObject as? AnimationEditorDragPayload ?: return
        // Asset and reaction-table drops are valid only over an action animation segment row;
        // notification libraries are valid anywhere a drop time resolves; action notifications and
        // action assets are never accepted here.
        val valid = when (transfer) {
            is AnimationEditorDragPayload.AnimationAsset ->
                actionDropTime(event.x.toDouble(), event.y.toDouble()) != null
            is AnimationEditorDragPayload.ReactionTable ->
                actionDropTime(event.x.toDouble(), event.y.toDouble()) != null
            is AnimationEditorDragPayload.NotificationLibrary ->
                notificationDrop(event.x.toDouble(), event.y.toDouble()) != null
            is AnimationEditorDragPayload.ActionNotification -> false
            is AnimationEditorDragPayload.ActionAsset -> false
        }
        if (valid) addClass("external-drop-target") else removeClass("external-drop-target")
        // Stopped for any editor payload, even an invalid one, so the highlight state reflects
        // only this element.
        event.stopPropagation()
    }

    private fun onExternalDragLeave(event: UIEvent) {
        removeClass("external-drop-target")
    }

    /**
     * Recomputes the drop target at the release point and passes it to the matching callback; a
     * null target or a callback returning false leaves the event propagating.
     */
    private fun onExternalDragPerform(event: UIEvent) {
        val transfer = event.dragHandler.draggingObject as? AnimationEditorDragPayload ?: return
        val handled = when (transfer) {
            is AnimationEditorDragPayload.AnimationAsset ->
                actionDropTime(event.x.toDouble(), event.y.toDouble())?.let { dropAnimationAsset(transfer.animationName, it) } == true
            is AnimationEditorDragPayload.ReactionTable ->
                actionDropTime(event.x.toDouble(), event.y.toDouble())?.let { dropReactionTable(transfer.tableId, it) } == true
            is AnimationEditorDragPayload.NotificationLibrary ->
                notificationDrop(event.x.toDouble(), event.y.toDouble())?.let { (time, track) ->
                    dropNotificationLibrary(transfer.transfer, time, track)
                } == true
            is AnimationEditorDragPayload.ActionNotification -> false
            is AnimationEditorDragPayload.ActionAsset -> false
        }
        // The highlight is cleared whether or not the drop was accepted.
        removeClass("external-drop-target")
        if (handled) event.stopPropagation()
    }

    /**
     * Same time as timelineDropTime, but only when the row under the cursor is an action animation
     * segment.
     */
    private fun actionDropTime(mouseX: Double, mouseY: Double): Float? {
        val time = timelineDropTime(mouseX, mouseY) ?: return null
        return time.takeIf {
            val row = AnimationEditorTimelineRows.rowAt(
                elementRect(),
                host.document.timelineRows(),
                viewState.rowScroll,
                mouseY,
            )
            row?.row?.kind == AnimationEditorTimelineRowKind.ACTION_ANIMATION_SEGMENT
        }
    }

    /**
     * Returns null without an active action or outside the track area; otherwise maps x linearly
     * onto the view range. With the track at x 100, width 200, the mouse at 150 and view 4..8, the
     * ratio is 0.25 and the time 5.0; results are floored at 0.
     */
    private fun timelineDropTime(mouseX: Double, mouseY: Double): Float? {
        host.document.activeActionId ?: return null
        val geometry = AnimationEditorTimelineLayout.compute(elementRect(), viewState.outlinerRatio)
        val trackArea = geometry.rowTrackArea
        if (!trackArea.contains(mouseX, mouseY) || trackArea.width <= 0) return null
        val ratio = ((mouseX - trackArea.x) / trackArea.width).coerceIn(0.0, 1.0)
        return (
            host.document.viewStart +
                (host.document.viewEnd - host.document.viewStart) * ratio.toFloat()
            ).coerceAtLeast(0f)
    }

    /**
     * The track comes from AnimationEditorTimelineDropPolicy, given the hovered row's notify track
     * index (null off a notify row) and the current track count.
     */
    private fun notificationDrop(mouseX: Double, mouseY: Double): Pair<Float, Int>? {
        val time = timelineDropTime(mouseX, mouseY) ?: return null
        val visible = AnimationEditorTimelineRows.rowAt(
            elementRect(),
            host.document.timelineRows(),
            viewState.rowScroll,
            mouseY,
        )
        val trackIndex = AnimationEditorTimelineDropPolicy.resolveTrackIndex(
            visible?.row?.notifyTrackIndex,
            host.document.trackNames.size,
        )
        return time to trackIndex
    }

    private fun onMouseWheel(event: UIEvent) {
        // Wheel events over an open context menu panel or the native scroller are stopped without
        // being handed to the canvas handlers.
        if (contextMenuChrome.isOpen && contextMenuChrome.containsPanel(event.x.toDouble(), event.y.toDouble())) {
            event.stopPropagation()
            return
        }
        if (nativeVerticalScrollerHit(event.x.toDouble(), event.y.toDouble())) {
            event.stopPropagation()
            return
        }
        val layout = editorLayout()
        // The curve session gets the controller's zoomTimelineAt so its zoom acts on the same
        // view; a null result falls through to the controller with a horizontal delta of 0.
        val handled = curveSession.mouseScrolled(layout, event.x.toDouble(), event.y.toDouble(), event.deltaY.toDouble(), interactionController::zoomTimelineAt)
            ?: interactionController.mouseScrolled(layout, event.x.toDouble(), event.y.toDouble(), 0.0, event.deltaY.toDouble())
        if (handled) {
            event.stopPropagation()
        }
    }

    /**
     * Width and height are floored at 1, so layout math on the result never sees a zero-sized
     * rect.
     */
    private fun elementRect(): Rect {
        return Rect(
            getContentX().toInt(),
            getContentY().toInt(),
            getContentWidth().toInt().coerceAtLeast(1),
            getContentHeight().toInt().coerceAtLeast(1),
        )
    }

    /**
     * Searches from the end, so the last hit recorded for the node wins.
     */
    internal fun nodeHitRect(nodeGuid: UUID): Rect? =
        visualHits.nodeHits.asReversed().firstOrNull { it.nodeGuid == nodeGuid }?.rect

    /**
     * Locates a curve's outliner row: x is indented 18 px but kept at least 1 px inside the
     * outliner, the height is one 18 px row, and null means the row is scrolled out of view. As a
     * side effect it writes the clamped rowScroll back.
     */
    internal fun curveRowRect(curveName: String): Rect? {
        val timeline = elementRect()
        val geometry = AnimationEditorTimelineLayout.compute(timeline, viewState.outlinerRatio)
        val window = AnimationEditorTimelineRows.window(timeline, host.document.timelineRows(), viewState.rowScroll)
        viewState.rowScroll = window.scroll
        return window.firstVisible { it.curveName == curveName }?.run {
            val x = (geometry.outliner.x + 18).coerceAtMost(geometry.outliner.right - 1)
            Rect(x, y, (geometry.outliner.right - x).coerceAtLeast(1), 18)
        }
    }

    internal fun isCurveLaneOpen(): Boolean = curveSession.isOpen()

    internal fun curveRangeKeyRect(time: Float): Rect? = curveSession.rangeKeyRect(elementRect(), time)

    internal fun curveGraphKeyRect(time: Float): Rect? = curveSession.graphKeyRect(elementRect(), time)

    /**
     * Test hooks exposing the curve session's drag state and lane closing.
     */
    internal fun hasActiveCurvePointerDragForFixture(): Boolean = curveSession.hasActivePointerDrag()

    internal fun closeCurveLaneForFixture() = curveSession.closeCurveLane()

    internal fun timeRulerRect(): Rect {
        return AnimationEditorTimelineLayout.compute(
            elementRect(),
            viewState.outlinerRatio,
        ).ruler
    }

    internal fun isContextMenuOpen(): Boolean = contextMenuChrome.isOpen

    internal fun setCanvasInteraction(action: () -> Unit) {
        canvasInteraction = action
    }

    internal fun dismissContextMenuOnEscape(): Boolean = contextMenuChrome.dismissOnEscape()

    /**
     * Also closes the curve lane, unlike onRemoved, which only resets transient state.
     */
    internal fun closeSession() {
        resetTransientState()
        curveSession.closeCurveLane()
    }

    internal fun timelineViewRange(): Pair<Float, Float> =
        host.document.viewStart to host.document.viewEnd

    /**
     * Clearing the init flag makes the next frame derive the split position from the reset
     * outliner ratio.
     */
    internal fun resetLayoutState() {
        viewState.resetOutliner()
        timelineSplitInitialized = false
        timelineSplitWidth = 0
    }

    private fun resetTransientState() {
        // Releases curve drags, cancels controller pointer work and empties the context menu, in
        // that order.
        curveSession.mouseReleased()
        interactionController.cancelPointerInteractions()
        contextMenuChrome.clear()
    }

    /**
     * Equality of these data classes is what decides whether the outliner rows are rebuilt.
     */
    private data class OutlinerRowChromeSignature(
        val kind: AnimationEditorTimelineRowKind,
        val label: String,
        val expanded: Boolean,
        val selected: Boolean,
        val searchHit: Boolean,
        val editing: Boolean,
        val curveColorIndex: Int,
    )

    private data class RulerLabelChromeSignature(
        val left: Int,
        val width: Int,
        val label: String,
    )

    /**
     * Builds the EditorLayout the shared handlers expect from the element rect alone: several
     * slots get the whole rect, the others an empty rect at its origin, and both flags are false.
     */
    private fun editorLayout(): EditorLayout {
        val rect = elementRect()
        return EditorLayout(
            rect,
            rect,
            Rect(rect.x, rect.y, 0, 0),
            false,
            rect,
            rect,
            Rect(rect.x, rect.y, 0, 0),
            rect,
            rect,
            Rect(rect.x, rect.y, 0, 0),
            false,
        )
    }

    /**
     * Forwards the timeline host API to the delegate, except that context menus open in the typed
     * context-menu chrome, addButton does nothing, and tiny controls are recorded as specs instead
     * of being drawn; their graphics, mouse and tooltip arguments go unused.
     */
    private class HostAdapter(
        private val delegate: AnimationEditorTimelineComponent.Host,
        private val curveControlSpecs: MutableList<CurveControlSpec>,
        private val openTypedContextMenu: (ContextMenu) -> Unit,
    ) : AnimationEditorTimelineComponent.Host {
        override fun documentContentRect(rect: Rect): Rect = rect

        override fun openContextMenu(menu: ContextMenu) {
            openTypedContextMenu(menu)
        }

        override fun addButton(rect: Rect, tooltip: String, action: () -> Unit) {
            // Intentionally a no-op.
        }

        override fun tinyButton(
            graphics: GuiGraphics,
            x: Int,
            y: Int,
            text: String,
            mouseX: Int,
            mouseY: Int,
            enabled: Boolean,
            tooltip: String,
            action: () -> Unit,
        ): Int {
            // Width is the text width plus 10, at least 22, and the label is fitted to width - 8;
            // the return is the next x after a 3 px gap. Text 30 wide gives width 40 and returns x
            // + 43.
            val width = (delegate.scaledTextWidth(text, 1f) + 10).coerceAtLeast(22)
            val rect = Rect(x, y, width, 16)
            curveControlSpecs += CurveControlSpec(rect, delegate.fitText(text, width - 8), enabled, false, action)
            return x + width + 3
        }

        override fun tinySelector(
            graphics: GuiGraphics,
            x: Int,
            y: Int,
            text: String,
            mouseX: Int,
            mouseY: Int,
            enabled: Boolean,
            tooltip: String,
            action: () -> Unit,
        ): Int {
            // Selectors are wider: text width plus 18, at least 54, with the label fitted to width
            // - 14. Text 20 wide gives 38, raised to 54.
            val width = (delegate.scaledTextWidth(text, 1f) + 18).coerceAtLeast(54)
            val rect = Rect(x, y, width, 16)
            curveControlSpecs += CurveControlSpec(rect, delegate.fitText(text, width - 14), enabled, true, action)
            return x + width + 3
        }

        /**
         * These getters read the delegate on every access, so the renderer and controller always
         * see its current document and modifier-key state.
         */
        override val document: AnimationEditorDocument
            get() = delegate.document

        override val documentTab: DocumentTab
            get() = delegate.documentTab

        override val inlineTrackRenameIndex: Int?
            get() = delegate.inlineTrackRenameIndex

        override val inlineNodeRenameGuid: UUID?
            get() = delegate.inlineNodeRenameGuid

        override val controlDown: Boolean
            get() = delegate.controlDown

        override val shiftDown: Boolean
            get() = delegate.shiftDown

        override val altDown: Boolean
            get() = delegate.altDown

        override fun beginActionWindowDrag(nodeGuid: UUID, displayName: String, mouseX: Double, mouseY: Double) =
            delegate.beginActionWindowDrag(nodeGuid, displayName, mouseX, mouseY)

        override fun cancelNotificationDrag() = delegate.cancelNotificationDrag()

        override fun showTimelineDocumentTab() = delegate.showTimelineDocumentTab()

        override fun showSelectionDetails() = delegate.showSelectionDetails()

        override fun openSelectionDetails() = delegate.openSelectionDetails()

        override fun openNotifySubGraph(nodeGuid: UUID): Boolean = delegate.openNotifySubGraph(nodeGuid)

        override fun showStatus(message: String) = delegate.showStatus(message)

        override fun clearFieldFocus() = delegate.clearFieldFocus()

        override fun clearFieldSelectionKey() = delegate.clearFieldSelectionKey()

        override fun startInlineRenameForSelection(): Boolean = delegate.startInlineRenameForSelection()

        override fun openCurveContext(x: Int, y: Int, useSelectedCurve: Boolean) =
            delegate.openCurveContext(x, y, useSelectedCurve)

        override fun setHoverTooltip(value: String) = delegate.setHoverTooltip(value)

        override fun offerHoverTooltip(value: String) = delegate.offerHoverTooltip(value)

        override fun setCurveKeyFromUi() = delegate.setCurveKeyFromUi()

        override fun deleteCurveKeyFromUi() = delegate.deleteCurveKeyFromUi()

        override fun createCurveFromUi() = delegate.createCurveFromUi()

        override fun formatFloat(value: Float): String = delegate.formatFloat(value)

        override fun drawScaledString(
            graphics: GuiGraphics,
            text: String,
            x: Int,
            y: Int,
            color: Int,
            scale: Float,
            shadow: Boolean,
        ) = delegate.drawScaledString(graphics, text, x, y, color, scale, shadow)

        override fun drawUiString(
            graphics: GuiGraphics,
            text: String,
            x: Int,
            y: Int,
            color: Int,
            shadow: Boolean,
        ) = delegate.drawUiString(graphics, text, x, y, color, shadow)

        override fun fitScaledText(value: String, maxWidth: Int, scale: Float): String =
            delegate.fitScaledText(value, maxWidth, scale)

        override fun fitText(value: String, maxWidth: Int): String = delegate.fitText(value, maxWidth)

        override fun scaledTextWidth(text: String, scale: Float): Int = delegate.scaledTextWidth(text, scale)

        override fun scaledLineHeight(scale: Float): Int = delegate.scaledLineHeight(scale)

        override fun border(graphics: GuiGraphics, rect: Rect, color: Int) =
            delegate.border(graphics, rect, color)

        override fun setTooltip(value: String) = delegate.setTooltip(value)
    }
}
