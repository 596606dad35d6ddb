/*
 * An abstract editor base that hides the top bar and builds fixed two-pane or three-pane split
 * layouts. It draws a highlight over any splitter under the mouse and can show or hide the pane a
 * window sits in. The layout helpers apply an EditorLayout whose leaf anchors are "left", "center"
 * and "right", then put views into the matching windows and strip padding from their containers.
 * Each background draw queues a post-render walk over the element tree. For every SplitView it
 * meets, the walk resets the splitter width and fills the hovered strip. setDockVisible sets
 * borderSize to 0 on hidden panes, which makes that walk skip them.
 */
package cn.velvatec.tools.editor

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

abstract class SparkEditor : Editor() {
    init {
        top.display = false
    }

    /**
     * The root split gets leftPercentage as its percentage value, 28 by default, and holds two
     * leaf panes.
     */
    protected fun useFixedTwoPaneLayout(leftView: View, mainView: View, leftPercentage: Float = 28f) {
        applyLayout(
            EditorLayout(
                SplittableWindow.LayoutConfig(
                    "root",
                    false,
                    leftPercentage,
                    leaf("left"),
                    leaf("center"),
                ),
                emptyList(),
            )
        )
        // Views are added only after applyLayout has run. Only the main view's collapse button is
        // hidden; the side panes keep theirs.
        leftWindow.leftTop.addView(leftView)
        centerWindow.leftTop.addView(mainView)
        prepareFixedPanes(leftView, mainView)
        mainView.viewContainer?.collapseButton?.display = false
    }

    protected fun useFixedThreePaneLayout(
        leftView: View,
        mainView: View,
        rightView: View,
    ) {
        // The root split (25) holds the left leaf and a nested split (75) that holds the center
        // and right leaves.
        applyLayout(
            EditorLayout(
                SplittableWindow.LayoutConfig(
                    "root",
                    false,
                    25f,
                    leaf("left"),
                    SplittableWindow.LayoutConfig(
                        null,
                        false,
                        75f,
                        leaf("center"),
                        leaf("right"),
                    ),
                ),
                emptyList(),
            )
        )
        leftWindow.leftTop.addView(leftView)
        centerWindow.leftTop.addView(mainView)
        rightWindow.leftTop.addView(rightView)
        prepareFixedPanes(leftView, mainView, rightView)
        mainView.viewContainer?.collapseButton?.display = false
    }

    /**
     * A view with no container is skipped. Otherwise its container is expanded, and both the
     * container and its tab content area get zero padding.
     */
    private fun prepareFixedPanes(vararg views: View) {
        views.forEach { view ->
            view.viewContainer?.let { container ->
                container.expand()
                container.layout { it.paddingAll(0f) }
                container.tabView.tabContentContainer.layout { it.paddingAll(0f) }
            }
        }
    }

    /**
     * A leaf is a config with an anchor and no child configs. It always passes the value 50.
     */
    private fun leaf(anchor: String): SplittableWindow.LayoutConfig =
        SplittableWindow.LayoutConfig(anchor, false, 50f, null, null)

    /**
     * This is open for subclasses. An override that does not call super loses these two
     * registrations, each paired with its codec.
     */
    protected open fun initEditorSettings() {
        editorSettings.registerSettings(SparkScaleOnlyAppearanceSettings(), SparkScaleOnlyAppearanceSettings.CODEC)
        editorSettings.registerSettings(BehaviorSettings(), BehaviorSettings.CODEC)
    }

    // region Splitter highlight

    override fun drawBackgroundAdditional(guiContext: GUIContext) {
        // The tree walk is deferred through postRendering, so the highlight is drawn after the
        // normal background pass.
        super.drawBackgroundAdditional(guiContext)
        guiContext.postRendering { context ->
            drawHoveredSplitters(context, this)
        }
    }

    /**
     * This is a depth-first walk that checks a parent before its children. That way the root split
     * and the nested split of the three-pane layout are both visited.
     */
    private fun drawHoveredSplitters(guiContext: GUIContext, element: UIElement) {
        if (element is SplitView) {
            drawHoveredSplitter(guiContext, element)
        }
        element.getSafeSortedChildren().forEach { child ->
            drawHoveredSplitters(guiContext, child)
        }
    }

    private fun drawHoveredSplitter(guiContext: GUIContext, split: SplitView) {
        val width = split.sizeWidth
        val height = split.sizeHeight
        // Splits that are hidden, invisible, zero-sized or have borderSize 0 are skipped. A pane
        // hidden by setDockVisible therefore gets neither a highlight nor a restored border.
        if (!split.isDisplayed || !split.isVisible || split.borderSize <= 0f || width <= 0f || height <= 0f) {
            return
        }

        // This is a render-time side effect: any other positive border, such as 2, is reset to
        // SPARK_SPLITTER_WIDTH (4).
        if (split.borderSize != SPARK_SPLITTER_WIDTH.toFloat()) {
            split.borderSize = SPARK_SPLITTER_WIDTH.toFloat()
        }

        val splitterSize = SPARK_SPLITTER_WIDTH.toFloat()
        // The splitter strip is the last splitterSize pixels of the first pane. For a Vertical
        // split at y=10 whose first pane is 200 tall, the strip covers y 206 to 210 across the
        // full width.
        val hovered = if (split is SplitView.Vertical) {
            split.isMouseOver(
                split.positionX,
                split.positionY + split.first.sizeHeight - splitterSize,
                width,
                splitterSize,
                guiContext.mouseX,
                guiContext.mouseY,
            )
        } else {
            split.isMouseOver(
                split.positionX + split.first.sizeWidth - splitterSize,
                split.positionY,
                splitterSize,
                height,
                guiContext.mouseX,
                guiContext.mouseY,
            )
        }

        if (!hovered) {
            return
        }

        // The strip is drawn with rounded coordinates, and coerceAtLeast(1) keeps it at least one
        // pixel thick.
        val x = split.positionX.roundToInt()
        val y = split.positionY.roundToInt()
        if (split is SplitView.Vertical) {
            val lineY = (split.positionY + split.first.sizeHeight - splitterSize).roundToInt()
            guiContext.graphics.fill(
                x,
                lineY,
                x + width.roundToInt(),
                lineY + splitterSize.roundToInt().coerceAtLeast(1),
                SPLITTER_HIGHLIGHT_COLOR,
            )
        } else {
            val lineX = (split.positionX + split.first.sizeWidth - splitterSize).roundToInt()
            guiContext.graphics.fill(
                lineX,
                y,
                lineX + splitterSize.roundToInt().coerceAtLeast(1),
                y + height.roundToInt(),
                SPLITTER_HIGHLIGHT_COLOR,
            )
        }
    }

    // endregion

    // region Dockable sections

    protected fun setDockVisible(window: SplittableWindow, visible: Boolean) {
        // Nothing happens if the window has no parent or the parent has no split view. The slot is
        // whichever side of the parent split holds this window.
        val parent = window.parentWindow ?: return
        val split = parent.splitView ?: return
        val isFirst = parent.first == window
        val slot = if (isFirst) split.first else split.second
        val dimension = if (split is SplitView.Vertical) LayoutProperties.HEIGHT else LayoutProperties.WIDTH

        slot.display = visible
        split.borderSize = if (visible) SPARK_SPLITTER_WIDTH.toFloat() else 0f

        // Hiding the first pane only hides its slot. The second pane gets no size override.
        if (isFirst) return

        // When the second pane is hidden, the first pane is forced to fill the whole split
        if (visible) {
            // On show, every IMPORTANT-origin candidate for that dimension is removed from the
            // first pane. This includes the forced 100 percent, along with any other important
            // value set there.
            split.first.styleBag.removeCandidates(dimension) { it.origin() == StyleOrigin.IMPORTANT }
        } else {
            // On hide, the first pane is forced to 100 percent of height for a Vertical split and
            // of width otherwise.
            split.first.layout { layout ->
                Style.importantPipeline(layout) {
                    if (split is SplitView.Vertical) {
                        it.heightPercent(100f)
                    } else {
                        it.widthPercent(100f)
                    }
                }
            }
        }
    }

    /**
     * This returns true when the window has no parent or the parent has no split view. Otherwise
     * it reports whether this window's slot is displayed.
     */
    protected fun isDockVisible(window: SplittableWindow): Boolean {
        val parent = window.parentWindow ?: return true
        return if (parent.first == window) {
            parent.splitView?.first?.isDisplayed ?: true
        } else {
            parent.splitView?.second?.isDisplayed ?: true
        }
    }

    // endregion
}
