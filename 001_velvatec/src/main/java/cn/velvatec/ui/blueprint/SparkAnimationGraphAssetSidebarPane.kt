/*
 * Hosts the animation graph sidebar in a splittable window. The root is split from the left, the
 * left window holds the sidebar as its only view, and the right window's container is hidden. Each
 * tick the sidebar is told its container's current width. shouldHandlePointer decides which
 * pointer events belong to this pane, and createUi wraps the pane with its stylesheets.
 */
package cn.velvatec.ui.blueprint

import com.lowdragmc.lowdraglib2.editor.ui.SplittableWindow
import com.lowdragmc.lowdraglib2.editor.ui.ViewContainer
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import org.appliedenergistics.yoga.YogaEdge

internal class SparkAnimationGraphAssetSidebarPane(
    private val sidebarView: SparkAnimationGraphAssetSidebarView,
) : UIElement() {
    private val rootWindow = SplittableWindow()
    private val sidebarWindow: SplittableWindow

    init {
        roleCNamed(this, "spark-animation-graph-pane-host", "role-c-pane-host", "animation-editor-native-editor")
        layout {
            it.widthPercent(100f)
            it.heightPercent(100f)
        }
        // The divider starts at 19 percent and can only move between 8 and 45 percent.
        rootWindow.splitStyle {
            it.percentage(19f)
            it.minPercentage(8f)
            it.maxPercentage(45f)
        }
        val split = rootWindow.splitNew(YogaEdge.LEFT)
        // Construction fails here if splitting produced no split view. The 4-unit border is the
        // divider strip that shouldHandlePointer also accepts.
        requireNotNull(rootWindow.splitView).borderSize = 4f
        sidebarWindow = split.first
        sidebarView.addClass("animation-editor-drawer-pane")
        sidebarView.name = "动画图"
        sidebarView.setCanRemove(false)
        sidebarView.setFloatable(false)
        sidebarContainer.addView(sidebarView)
        // 只有一个视图，隐藏选项卡头
        sidebarContainer.tabView.tabHeaderContainer.setDisplay(false)
        requireNotNull(split.second.viewContainer).setDisplay(false)
        addChild(rootWindow)
        addChild(sidebarView.unsavedOverlay)
        addEventListener("tick") {
            // Pushed every tick, so the sidebar picks up width changes from dragging the divider.
            sidebarView.syncPaneWidth(sidebarContainer.contentWidth)
        }
    }

    /**
     * True when the sidebar claims the whole screen, when the point is inside the sidebar
     * container, or when it lies on the divider strip. For example, with first content x 0 and
     * width 200, splitX is 200, so any x from 196 to 200 qualifies. Without a split view, only the
     * container test applies.
     */
    fun shouldHandlePointer(mouseX: Double, mouseY: Double): Boolean {
        if (sidebarView.capturesWholeScreenPointer()) {
            return true
        }
        val container = sidebarContainer
        val splitView = rootWindow.splitView ?: return contains(container, mouseX, mouseY)
        val splitX = splitView.first.contentX + splitView.first.contentWidth
        return contains(container, mouseX, mouseY) ||
            mouseX >= splitX - splitView.borderSize && mouseX <= splitX &&
            mouseY >= splitView.contentY && mouseY <= splitView.contentY + splitView.contentHeight
    }

    fun createUi(): UI = UI.of(
        this,
        ROLE_C_MODERN_LSS,
        ROLE_C_SPARK_LSS,
        ROLE_C_LSS,
        ROLE_C_ANIMATION_EDITOR_LSS,
    )

    /**
     * Read on every access, and throws if the sidebar window has no container.
     */
    private val sidebarContainer: ViewContainer
        get() = requireNotNull(sidebarWindow.viewContainer)

    private fun contains(element: UIElement, mouseX: Double, mouseY: Double): Boolean =
        mouseX >= element.positionX && mouseX <= element.positionX + element.sizeWidth &&
            mouseY >= element.positionY && mouseY <= element.positionY + element.sizeHeight
}
