/*
 * Draws a context menu as a full-size absolute overlay that stays hidden until opened. open stores
 * the menu, shows the layer and rebuilds it. The rebuild clamps the panel inside the given bounds
 * and fills a vertical scroller with one fixed-height button per action, showing at most ten rows.
 * The panel rectangle is cached so that containsPanel can hit-test without reading layout, and the
 * wheel listener uses that test. A row click runs invokeAction only for enabled actions, then
 * always closes the menu through clear.
 */
package cn.velvatec.ui.blueprint.state_tree

import cn.velvatec.tools.blueprint.client.state_tree.model.StateTreeScreenRect

import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView

import dev.vfyjxf.taffy.style.FlexDirection
import dev.vfyjxf.taffy.style.TaffyPosition

import net.minecraft.network.chat.Component

/**
 * invokeAction receives the clicked action id; its Boolean result is ignored here.
 */
internal class StateTreeCanvasContextMenuElement(
    private val invokeAction: (String) -> Boolean,
) : UIElement() {

    /**
     * Non-null exactly while the menu is open; isOpen and containsPanel depend on it.
     */
    private var menu: StateTreeCanvasContextMenu? = null
    /**
     * The cached panel rectangle uses the same coordinate space as bounds and event positions;
     * rebuild writes it and clear zeroes the size.
     */
    private var panelX = 0.0
    private var panelY = 0.0
    private var panelWidth = 0.0
    private var panelHeight = 0.0

    init {
        id = "state-tree-canvas-context-layer"
        addClass("state-tree-context-layer")
        // Hidden until open, so the overlay takes no input while no menu is shown.
        setDisplay(false)
        setOverflowVisible(true)
        layout { layout ->
            layout.positionType(TaffyPosition.ABSOLUTE)
                .left(0f)
                .right(0f)
                .top(0f)
                .bottom(0f)
        }
        // Stops wheel events over the open panel from propagating further, leaving them to the
        // scroller.
        addEventListener("mouseWheel") { event ->
            if (isOpen() && containsPanel(event.x.toDouble(), event.y.toDouble())) {
                event.stopPropagation()
            }
        }
    }

    fun isOpen(): Boolean = menu != null

    fun open(next: StateTreeCanvasContextMenu, bounds: StateTreeScreenRect) {
        menu = next
        setDisplay(true)
        rebuild(bounds)
    }

    fun clear() {
        menu = null
        clearAllChildren()
        setDisplay(false)
        panelWidth = 0.0
        panelHeight = 0.0
    }

    fun containsPanel(x: Double, y: Double): Boolean {
        if (!isOpen()) return false
        // Edges are inclusive, so a point exactly on the right or bottom border counts as inside.
        return x >= panelX && x <= panelX + panelWidth && y >= panelY && y <= panelY + panelHeight
    }

    private fun rebuild(bounds: StateTreeScreenRect) {
        // Children are cleared before the null check, so a rebuild without a menu leaves no stale
        // rows.
        clearAllChildren()
        val current = menu ?: return
        val rootX = bounds.x.toInt()
        val rootY = bounds.y.toInt()
        // Bounds narrower than MENU_WIDTH or shorter than one row are widened, so the panel may
        // extend past them.
        val rootWidth = bounds.w.toInt().coerceAtLeast(MENU_WIDTH)
        val rootHeight = bounds.h.toInt().coerceAtLeast(MENU_ROW_HEIGHT)
        // An empty action list still reserves one row (18 high); 15 actions give 10 rows (180
        // high), and the rest scroll.
        val visibleRows = current.actions.size.coerceAtLeast(1).coerceAtMost(MAX_VISIBLE_ROWS)
        val height = visibleRows * MENU_ROW_HEIGHT
        // The menu is clamped to fit: with bounds x=0, w=400 and a menu at x=300, localX becomes
        // 400-172=228.
        val localX = (current.x - rootX).coerceIn(0, (rootWidth - MENU_WIDTH).coerceAtLeast(0))
        val localY = (current.y - rootY).coerceIn(0, (rootHeight - height).coerceAtLeast(0))
        panelX = (rootX + localX).toDouble()
        panelY = (rootY + localY).toDouble()
        panelWidth = MENU_WIDTH.toDouble()
        panelHeight = height.toDouble()

        val content = UIElement()
        content.addClass("state-tree-context-list")
        content.layout { layout ->
            layout.widthPercent(100f)
                .flexDirection(FlexDirection.COLUMN)
        }
        current.actions.forEachIndexed { index, action ->
            content.addChild(Button().apply {
                // The id is sanitized, and the index keeps ids unique even when actions share an
                // id.
                id = "state-tree-context-${safeId(action.id)}-$index"
                addClass("state-tree-context-row")
                // Disabled rows are shown inactive, and the click handler also checks enabled.
                setActive(action.enabled)
                setText(Component.literal(action.label))
                layout { layout -> layout.widthPercent(100f).height(MENU_ROW_HEIGHT.toFloat()) }
                setOnClick {
                    if (action.enabled) invokeAction(action.id)
                    // Any row click closes the menu, including clicks on disabled rows.
                    clear()
                }
            })
        }
        val scroller = ScrollerView().apply {
            id = "state-tree-context-panel"
            addClass("state-tree-context-panel")
            scrollerStyle { style ->
                style.mode(ScrollerMode.VERTICAL)
                    .verticalScrollDisplay(ScrollDisplay.AUTO)
                    .horizontalScrollDisplay(ScrollDisplay.NEVER)
            }
            layout { layout ->
                layout.positionType(TaffyPosition.ABSOLUTE)
                    .left(localX.toFloat())
                    .top(localY.toFloat())
                    .width(MENU_WIDTH.toFloat())
                    .height(height.toFloat())
            }
        }
        scroller.addScrollViewChild(content)
        addChild(scroller)
    }

    /**
     * Replaces every character that is not a letter, digit, '-' or '_' with '-', so "a.b c"
     * becomes "a-b-c".
     */
    private fun safeId(value: String): String = value.map { char ->
        if (char.isLetterOrDigit() || char == '-' || char == '_') char else '-'
    }.joinToString("")

    private companion object {
        const val MENU_WIDTH = 172
        const val MENU_ROW_HEIGHT = 18
        const val MAX_VISIBLE_ROWS = 10
    }
}
