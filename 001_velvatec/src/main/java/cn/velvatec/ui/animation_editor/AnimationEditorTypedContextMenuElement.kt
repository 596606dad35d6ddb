/*
 * Shows a cascading context menu as an overlay layer that fills its parent. open stores the menu
 * and defers drawing until a tick sees a measured layer size. rebuild then walks the menu's child
 * chain, adding one clamped, scrollable panel per depth and recording each panel's rectangle.
 * Mouse handlers use those rectangles to keep clicks and wheel events inside panels, or to close
 * the menu on any outside click. A row with children splices a new submenu into the chain at its
 * depth and rebuilds; a leaf row, Escape or an outside click clears everything.
 */
package cn.velvatec.ui.animation_editor

import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import dev.vfyjxf.taffy.style.FlexDirection
import dev.vfyjxf.taffy.style.TaffyPosition
import net.minecraft.network.chat.Component

internal class AnimationEditorTypedContextMenuElement(
    private val showStatus: (String) -> Unit,
    private val elementId: String = "animation-editor-context-menu-layer",
) : UIElement() {
    /**
     * Root of the open menu chain; each child is the submenu shown one depth deeper, and null
     * means closed.
     */
    private var menu: ContextMenu? = null
    /**
     * Indexed by depth, matching the panels added in rebuild; openChildAtDepth looks up the parent
     * panel by that index.
     */
    private var panelPlacements: List<PanelPlacement> = emptyList()
    private var pendingPlacement = false

    val isOpen: Boolean
        get() = menu != null

    init {
        setId(elementId)
        addClass("animation-editor-context-menu-layer")
        setDisplay(false)
        setOverflowVisible(true)
        layout {
            it.positionType(TaffyPosition.ABSOLUTE)
                .left(0f)
                .right(0f)
                .top(0f)
                .bottom(0f)
        }
        addEventListener("mouseDown") { event ->
            if (!isOpen) return@addEventListener
            // Clicks on a panel are stopped so they do not reach the editor underneath; a click
            // anywhere else on the layer closes the whole menu.
            if (containsPanel(event.x.toDouble(), event.y.toDouble())) {
                event.stopPropagation()
            } else {
                clear()
            }
        }
        addEventListener("mouseWheel") { event ->
            if (isOpen && containsPanel(event.x.toDouble(), event.y.toDouble())) {
                event.stopPropagation()
            }
        }
        // Panels are placed only once the layer has a measured size.
        addEventListener("tick") {
            // Before layout the content size can be zero, and placePanel would then clamp every
            // panel against its minimum size instead of the real area.
            if (pendingPlacement && isOpen && contentWidth > 0f && contentHeight > 0f) {
                pendingPlacement = false
                rebuild()
            }
        }
    }

    fun open(next: ContextMenu) {
        // Any existing submenu chain is dropped, so only the root panel appears at first.
        menu = next.copy(child = null)
        setDisplay(true)
        panelPlacements = emptyList()
        // Old panels are removed at once; the new ones appear on a later tick.
        clearAllChildren()
        pendingPlacement = true
    }

    fun clear() {
        menu = null
        panelPlacements = emptyList()
        pendingPlacement = false
        clearAllChildren()
        setDisplay(false)
    }

    /**
     * Returns true only when an open menu was closed, so the caller knows Escape was consumed.
     */
    fun dismissOnEscape(): Boolean {
        if (!isOpen) return false
        clear()
        return true
    }

    fun containsPanel(mouseX: Double, mouseY: Double): Boolean =
        panelPlacements.any { it.rect.contains(mouseX, mouseY) }

    private fun rebuild() {
        clearAllChildren()
        // Without a menu there is nothing to draw, so the layer is hidden.
        val root = menu ?: run {
            setDisplay(false)
            return
        }
        val placements = mutableListOf<PanelPlacement>()
        var current: ContextMenu? = root
        var depth = 0
        // Depth 0 is the root panel, and each step follows child, so placements and children stay
        // in the same order.
        while (current != null) {
            val placement = placePanel(current, depth)
            placements += placement
            addChild(buildPanel(current, placement, depth))
            current = current.child
            depth += 1
        }
        panelPlacements = placements
    }

    private fun placePanel(menu: ContextMenu, depth: Int): PanelPlacement {
        val rootX = contentX.toInt()
        val rootY = contentY.toInt()
        val rootWidth = contentWidth.toInt().coerceAtLeast(MENU_W)
        val rootHeight = contentHeight.toInt().coerceAtLeast(MENU_ROW_H)
        // The panel shows 1 to 16 rows and scrolls beyond that: 20 actions give 16 rows, or 240
        // px, and 0 actions still give one 15 px row.
        val visibleRows = menu.actions.size.coerceIn(1, MENU_MAX_VISIBLE_ROWS)
        val height = visibleRows * MENU_ROW_H
        val requestedX = menu.x - rootX
        val requestedY = menu.y - rootY
        // Clamped so the panel stays inside the layer: with a layer at x=0 that is 400 wide, a
        // request at x=350 becomes 400-184=216.
        val localX = requestedX.coerceIn(0, (rootWidth - MENU_W).coerceAtLeast(0))
        val localY = requestedY.coerceIn(0, (rootHeight - height).coerceAtLeast(0))
        return PanelPlacement(Rect(rootX + localX, rootY + localY, MENU_W, height), depth)
    }

    private fun buildPanel(menu: ContextMenu, placement: PanelPlacement, depth: Int): UIElement {
        val rootX = contentX.toInt()
        val rootY = contentY.toInt()
        val content = UIElement().apply {
            addClass("animation-editor-context-menu-list")
            layout {
                it.widthPercent(100f)
                    .flexDirection(FlexDirection.COLUMN)
            }
        }
        menu.actions.forEachIndexed { index, action ->
            content.addChild(Button().apply {
                setId("animation-editor-context-menu-$depth-$index")
                addClass("animation-editor-context-menu-row")
                // Selection is matched by label text, so rows with equal labels are highlighted
                // together.
                if (action.label in menu.selectedLabels) addClass("selected")
                if (action.children.isNotEmpty()) addClass("submenu")
                leftAlignEditorText()
                setOverflowVisible(false)
                setActive(action.enabled)
                setText(Component.literal(action.label + if (action.children.isNotEmpty()) "  ›" else ""))
                layout { it.widthPercent(100f).height(MENU_ROW_H.toFloat()) }
                setOnClick {
                    if (!action.enabled) {
                        // Falls back to a generic message when the action gives no reason, then
                        // closes the menu.
                        showStatus(action.disabledReason ?: AnimationEditorI18n.disabled(action.label))
                        clear()
                    } else if (action.children.isNotEmpty()) {
                        openChildAtDepth(depth, index, action)
                    } else {
                        // The menu is cleared before the action runs, so the action can call open
                        // again without its menu being removed.
                        clear()
                        action.action()
                    }
                }
            })
        }
        return ScrollerView().apply {
            setId("animation-editor-context-menu-panel-$depth")
            addClass("animation-editor-context-menu-panel")
            scrollerStyle {
                it.mode(ScrollerMode.VERTICAL)
                    .verticalScrollDisplay(ScrollDisplay.AUTO)
                    .horizontalScrollDisplay(ScrollDisplay.NEVER)
                    .minScrollPixel(15f)
                    .maxScrollPixel(21f)
            }
            layout {
                // Placements hold absolute coordinates, but panel layout is relative to this
                // layer.
                it.positionType(TaffyPosition.ABSOLUTE)
                    .left((placement.rect.x - rootX).toFloat())
                    .top((placement.rect.y - rootY).toFloat())
                    .width(placement.rect.width.toFloat())
                    .height(placement.rect.height.toFloat())
            }
            addScrollViewChild(content)
        }
    }

    private fun openChildAtDepth(
        menuDepth: Int,
        rowIndex: Int,
        action: ContextAction,
    ) {
        val root = menu ?: return
        // The parent's rectangle comes from the last rebuild; if no panel exists at that depth,
        // nothing happens.
        val parentPlacement = panelPlacements.getOrNull(menuDepth) ?: return
        val child = ContextMenu(
            x = parentPlacement.rect.right - 4,
            y = parentPlacement.rect.y + rowIndex * MENU_ROW_H,
            actions = action.children,
        )
        // The new child has no child of its own, so any deeper submenus that were open are closed.
        menu = setChildAtDepth(root, menuDepth, child)
        rebuild()
    }

    private fun setChildAtDepth(
        menu: ContextMenu,
        depth: Int,
        child: ContextMenu,
    ): ContextMenu {
        return if (depth == 0) {
            menu.copy(child = child)
        } else {
            // If the chain is shorter than depth, rest is null and the new child is not attached.
            val rest = menu.child?.let { setChildAtDepth(it, depth - 1, child) }
            menu.copy(child = rest)
        }
    }

    private data class PanelPlacement(
        val rect: Rect,
        val depth: Int,
    )

    private companion object {
        /**
         * Panel width and row height in pixels, plus the row count at which panels begin to
         * scroll.
         */
        const val MENU_W = 184
        const val MENU_ROW_H = 15
        const val MENU_MAX_VISIBLE_ROWS = 16
    }
}
