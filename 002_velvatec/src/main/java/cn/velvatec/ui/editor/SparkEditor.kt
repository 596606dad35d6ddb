/*
 * Base LDLib editor for Spark that hides the top element, builds fixed two- or three-pane layouts,
 * highlights hovered splitters and can hide or show docked panes. The layout helpers go through
 * applyLayout, which first gives each still-aliased window its own SplittableWindow. Views are
 * then added to the leftTop of those windows, and their containers are stripped of padding. During
 * rendering, a post-render pass walks the whole element tree to draw splitter highlights.
 * setDockVisible and isDockVisible both act on the parent window's split-view slot, and a hidden
 * dock has a zero splitter width that the highlight pass skips.
 */
package cn.velvatec.ui.editor

import com.lowdragmc.lowdraglib2.editor.settings.BehaviorSettings
import com.lowdragmc.lowdraglib2.editor.ui.Editor
import com.lowdragmc.lowdraglib2.editor.ui.EditorLayout
import com.lowdragmc.lowdraglib2.editor.ui.SplittableWindow
import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.Style
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.SplitView
import com.lowdragmc.lowdraglib2.gui.ui.layout.LayoutProperties
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext
import com.lowdragmc.lowdraglib2.gui.ui.style.StyleOrigin
import kotlin.math.roundToInt

/** Base editor shell for Spark editors. */
abstract class SparkEditor : Editor() {
    /**
     * Every Spark editor hides the inherited top element.
     */
    init { top.setDisplay(false) }

    override fun applyLayout(layout: EditorLayout) {
        // Windows still aliased to the root window get their own shell before the layout is applied.
        if (leftWindow == rootWindow) leftWindow = SplittableWindow()
        if (rightWindow == rootWindow) rightWindow = SplittableWindow()
        if (centerWindow == rootWindow) centerWindow = SplittableWindow()
        if (bottomWindow == rootWindow) bottomWindow = SplittableWindow()
        super.applyLayout(layout)
    }

    /** Installs left/main panes and hides the main pane's collapse button. */
    protected fun useFixedTwoPaneLayout(leftView: View, mainView: View, leftPercentage: Float = 28f) {
        // The root split gives the left pane leftPercentage (28 by default) and the center pane
        // the rest. Views are added only after applyLayout so they land in the windows the layout
        // has just set up.
        applyLayout(EditorLayout(SplittableWindow.LayoutConfig(
            "root", false, leftPercentage,
            SplittableWindow.LayoutConfig("left", false, 50f, null, null),
            SplittableWindow.LayoutConfig("center", false, 50f, null, null),
        ), emptyList()))
        leftWindow.leftTop.addView(leftView)
        centerWindow.leftTop.addView(mainView)
        prepareFixedPanes(leftView, mainView)
        mainView.viewContainer?.collapseButton?.setDisplay(false)
    }

    /** Installs left/main/right panes and hides the main pane's collapse button. */
    protected fun useFixedThreePaneLayout(leftView: View, mainView: View, rightView: View) {
        // Left gets 25%, and the unnamed node splits the remaining area 50/50, so the center and
        // right panes are 37.5% each.
        applyLayout(EditorLayout(SplittableWindow.LayoutConfig(
            "root", false, 25f,
            SplittableWindow.LayoutConfig("left", false, 50f, null, null),
            SplittableWindow.LayoutConfig(null, false, 75f,
                SplittableWindow.LayoutConfig("center", false, 50f, null, null),
                SplittableWindow.LayoutConfig("right", false, 50f, null, null)),
        ), emptyList()))
        leftWindow.leftTop.addView(leftView)
        centerWindow.leftTop.addView(mainView)
        rightWindow.leftTop.addView(rightView)
        prepareFixedPanes(leftView, mainView, rightView)
        mainView.viewContainer?.collapseButton?.setDisplay(false)
    }

    /**
     * Expands each view's container and removes padding from both the container and its tab
     * content area, so the view fills its pane. Views without a container are skipped.
     */
    private fun prepareFixedPanes(vararg views: View) {
        views.forEach { view ->
            view.viewContainer?.let { container ->
                container.expand()
                container.layout { style -> style.paddingAll(0f) }
                container.tabView.tabContentContainer.layout { style -> style.paddingAll(0f) }
            }
        }
    }

    /** Registers the scale-only appearance settings and LDLib's behavior settings. */
    protected open fun initEditorSettings() {
        // Each settings object is registered together with the codec used to store it.
        editorSettings.registerSettings(SparkScaleOnlyAppearanceSettings(), SparkScaleOnlyAppearanceSettings.CODEC)
        editorSettings.registerSettings(BehaviorSettings(), BehaviorSettings.CODEC)
    }

    /** Highlights hovered splitters after the rest of the editor has rendered. */
    override fun drawBackgroundAdditional(guiContext: GUIContext) {
        super.drawBackgroundAdditional(guiContext)
        // Deferring the walk to post-rendering draws the highlights on top of everything the
        // editor has already drawn.
        guiContext.postRendering { drawHoveredSplitters(it, this) }
    }

    /**
     * A depth-first recursion over sorted children, so nested SplitViews are reached at any depth.
     */
    private fun drawHoveredSplitters(guiContext: GUIContext, element: UIElement) {
        if (element is SplitView) drawHoveredSplitter(guiContext, element)
        element.safeSortedChildren.forEach { drawHoveredSplitters(guiContext, it) }
    }

    private fun drawHoveredSplitter(guiContext: GUIContext, split: SplitView) {
        val width = split.sizeWidth
        val height = split.sizeHeight
        // Skips hidden or zero-sized splits, and splits whose border is 0, which is how
        // setDockVisible marks a collapsed dock.
        if (!split.isDisplayed || !split.isVisible || split.borderSize <= 0f || width <= 0f || height <= 0f) return
        // Any positive border that differs from the Spark width is reset to it, as a side effect
        // of drawing.
        if (split.borderSize != SPARK_SPLITTER_WIDTH.toFloat()) {
            split.setBorderSize(SPARK_SPLITTER_WIDTH.toFloat())
        }
        val borderWidth = SPARK_SPLITTER_WIDTH.toFloat()
        // The hit box is a strip borderWidth thick that ends where the first child ends. For a
        // horizontal split at x=100 with a first child 60 wide, the strip spans x 156 to 160 over
        // the full height.
        val hovered = when (split) {
            is SplitView.Vertical -> split.isMouseOver(
                split.positionX,
                split.positionY + split.first.sizeHeight - borderWidth,
                width,
                borderWidth,
                guiContext.mouseX,
                guiContext.mouseY,
            )
            else -> split.isMouseOver(
                split.positionX + split.first.sizeWidth - borderWidth,
                split.positionY,
                borderWidth,
                height,
                guiContext.mouseX,
                guiContext.mouseY,
            )
        }
        if (!hovered) return

        // Coordinates are rounded for the integer fill. The strip's thickness is kept at one pixel
        // or more.
        val left = split.positionX.roundToInt()
        val top = split.positionY.roundToInt()
        if (split is SplitView.Vertical) {
            val y = (split.positionY + split.first.sizeHeight - borderWidth).roundToInt()
            guiContext.graphics.fill(
                left,
                y,
                left + width.roundToInt(),
                y + borderWidth.roundToInt().coerceAtLeast(1),
                SPLITTER_HIGHLIGHT_COLOR,
            )
        } else {
            val x = (split.positionX + split.first.sizeWidth - borderWidth).roundToInt()
            guiContext.graphics.fill(
                x,
                top,
                x + borderWidth.roundToInt().coerceAtLeast(1),
                top + height.roundToInt(),
                SPLITTER_HIGHLIGHT_COLOR,
            )
        }
    }

    /**
     * 隐藏或恢复一个停靠面板；隐藏第二个面板时让第一个面板占满分割视图，恢复时移除该约束。
     */
    protected fun setDockVisible(window: SplittableWindow, visible: Boolean) {
        // Returns without changes when the window has no parent or the parent has no split view.
        val parent = window.parentWindow ?: return
        val split = parent.splitView ?: return
        val first = parent.first == window
        val slot = if (first) split.first else split.second
        // A vertical split stacks its children, so the axis to stretch is height; otherwise it is
        // width.
        val sized = if (split is SplitView.Vertical) LayoutProperties.HEIGHT else LayoutProperties.WIDTH
        slot.setDisplay(visible)
        // A zero border also makes drawHoveredSplitter skip this split.
        split.setBorderSize(if (visible) SPARK_SPLITTER_WIDTH.toFloat() else 0f)
        // Only hiding the second slot needs the first slot stretched to 100% through an important
        // style. Showing it again removes the IMPORTANT candidates for that property from the
        // first slot.
        if (!first) {
            if (visible) split.first.styleBag.removeCandidates(sized) { it.origin() == StyleOrigin.IMPORTANT }
            else split.first.layout { style -> Style.importantPipeline(style) { if (split is SplitView.Vertical) it.heightPercent(100f) else it.widthPercent(100f) } }
        }
    }

    protected fun isDockVisible(window: SplittableWindow): Boolean {
        val parent = window.parentWindow ?: return true
        // A missing parent or split view compares as not false, so the dock counts as visible.
        return (if (parent.first == window) parent.splitView?.first else parent.splitView?.second)?.isDisplayed != false
    }
}
