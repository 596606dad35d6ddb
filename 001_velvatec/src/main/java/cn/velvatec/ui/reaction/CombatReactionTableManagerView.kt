/*
 * Builds an editor screen for managing combat reaction tables, with a header, an id input with a
 * create button, a status line, an empty-state label, a scrollable list and a footer of actions.
 * The widgets are public properties, so code holding the view can fill them and attach handlers.
 * It also provides a suggestion dropdown drawn in an overlay that fills the view.
 * showInputSuggestions builds and places the panel, handleInputSuggestionKey moves the selection
 * or accepts it, and hideInputSuggestions resets every suggestion field. createUi wraps the view
 * with its stylesheets.
 */
package cn.velvatec.ui.reaction

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import dev.vfyjxf.taffy.style.FlexDirection
import dev.vfyjxf.taffy.style.TaffyPosition
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW

class CombatReactionTableManagerView : View() {
    val brand = label("combat-manager-brand", "combat-brand")
    val title = label("combat-manager-title", "combat-title")
    val context = label("combat-manager-context", "combat-context")
    val pack = label("combat-manager-pack", "combat-pack")
    val count = label("combat-manager-count", "combat-count")
    val idInput = textField("combat-manager-id", "combat-id-field")
    val create = button("combat-manager-create", "combat-action-primary")
    /**
     * Column container placed inside the vertical scroller below, so rows added here scroll while
     * the input row and status stay fixed.
     */
    val tableList = UIElement().named("combat-manager-list", "combat-list")
    val empty = label("combat-manager-empty", "combat-empty")
    val status = label("combat-manager-status", "combat-status")
    val back = button("combat-manager-back", "combat-action-secondary")
    val refresh = button("combat-manager-refresh", "combat-action-secondary")
    val open = button("combat-manager-open", "combat-action-primary")
    val delete = button("combat-manager-delete", "combat-action-danger")
    /**
     * Full-size layer that holds the suggestion panel, and the only element that reads
     * suggestionPanelX/Y/Width/Height.
     */
    private val suggestionOverlay = UIElement().named("combat-manager-suggestion-layer", "combat-suggestion-layer")

    private var suggestionVisible = false
    /**
     * One action per shown entry, kept in the same order as suggestionButtons so a shared index
     * links a row to its action.
     */
    private var suggestionActions: List<() -> Unit> = emptyList()
    private var suggestionButtons: List<Button> = emptyList()
    /**
     * Index into suggestionActions of the highlighted row; the arrow keys wrap it within 0 until
     * size.
     */
    private var suggestionSelectedIndex = 0
    private var suggestionScroller: ScrollerView? = null
    /**
     * Panel rectangle in the same coordinates as getContentX/getContentY, which the overlay's
     * mouseDown test compares against event.x/event.y; all four are zero while hidden.
     */
    private var suggestionPanelX = 0.0f
    private var suggestionPanelY = 0.0f
    private var suggestionPanelWidth = 0.0f
    private var suggestionPanelHeight = 0.0f

    init {
        named("combat-manager-root", "combat-reaction-shell", "__editor__")
        layout { it.widthPercent(100.0f).heightPercent(100.0f).flexDirection(FlexDirection.COLUMN) }

        val topbar = UIElement().named(classes = arrayOf("combat-topbar")).apply {
            layout { it.widthPercent(100.0f).flexDirection(FlexDirection.COLUMN) }
            addChild(
                UIElement().named(classes = arrayOf("combat-brand-row")).apply {
                    layout { it.widthPercent(100.0f).flexDirection(FlexDirection.ROW) }
                    addChild(brand)
                    addChild(title)
                    addChild(context)
                }
            )
            addChild(
                UIElement().named(classes = arrayOf("combat-meta-row")).apply {
                    layout { it.widthPercent(100.0f).flexDirection(FlexDirection.ROW) }
                    addChild(pack)
                    addChild(count)
                }
            )
        }

        tableList.layout { it.widthPercent(100.0f).flexDirection(FlexDirection.COLUMN) }
        val scroller = ScrollerView().named("combat-manager-scroller", "combat-scroller").apply {
            layout { it.widthPercent(100.0f).flex(1.0f) }
            scrollerStyle { it.mode(ScrollerMode.VERTICAL) }
            addScrollViewChild(tableList)
        }

        val content = UIElement().named(classes = arrayOf("combat-content", "combat-manager-content")).apply {
            layout { it.widthPercent(100.0f).flex(1.0f).flexDirection(FlexDirection.COLUMN) }
            addChild(
                UIElement().named(classes = arrayOf("combat-input-row")).apply {
                    layout { it.widthPercent(100.0f).flexDirection(FlexDirection.ROW) }
                    addChild(idInput)
                    addChild(create)
                }
            )
            addChild(status)
            addChild(empty)
            addChild(scroller)
        }

        val footer = UIElement().named(classes = arrayOf("combat-footer", "combat-manager-footer")).apply {
            layout { it.widthPercent(100.0f).flexDirection(FlexDirection.ROW) }
            addChild(back)
            addChild(refresh)
            addChild(open)
            addChild(delete)
        }

        addChild(topbar)
        addChild(content)
        addChild(footer)

        // Hidden until showInputSuggestions runs.
        suggestionOverlay.setDisplay(false)
        suggestionOverlay.setOverflowVisible(true)
        // Insets of 0 on all four sides stretch the overlay over the whole root, so it receives
        // clicks anywhere in the view while shown.
        suggestionOverlay.layout {
            it.positionType(TaffyPosition.ABSOLUTE)
                .left(0.0f)
                .right(0.0f)
                .top(0.0f)
                .bottom(0.0f)
        }
        // A click outside the suggestion panel closes it and is swallowed.
        suggestionOverlay.addEventListener("mouseDown") { event ->
            val inside = event.x >= suggestionPanelX &&
                event.x <= suggestionPanelX + suggestionPanelWidth &&
                event.y >= suggestionPanelY &&
                event.y <= suggestionPanelY + suggestionPanelHeight
            // Clicks inside the rectangle are not stopped, so the panel's buttons still get them.
            if (!inside) {
                hideInputSuggestions()
                event.stopPropagation()
            }
        }
        // Added after topbar, content and footer, making it the root's last child.
        addChild(suggestionOverlay)
    }

    fun showInputSuggestions(
        anchor: UIElement,
        entries: List<Pair<String, String>>,
        accept: (String) -> Unit,
    ) {
        // An empty list closes any open panel instead of showing an empty one.
        if (entries.isEmpty()) {
            hideInputSuggestions()
            return
        }

        // At most 12 entries are shown and the rest are dropped; actions and buttons are both
        // built from this list, so their indices match.
        val visibleEntries = entries.take(12)
        suggestionSelectedIndex = 0
        // Each action passes the entry's id to accept and then closes the panel, so a click and
        // Enter both end the suggestion session.
        suggestionActions = visibleEntries.map { (id, _) -> { accept(id); hideInputSuggestions() } }
        // Removes the panel left by an earlier call before the new one is built.
        suggestionOverlay.clearAllChildren()

        val rootX = getContentX()
        val rootY = getContentY()
        // The floor of 1 keeps the later clamps valid when the root has no size yet.
        val rootWidth = getContentWidth().coerceAtLeast(1.0f)
        val rootHeight = getContentHeight().coerceAtLeast(1.0f)
        val margin = 8.0f
        val gap = 3.0f
        val rowHeight = 28.0f
        // Follows the anchor's width within 180..360, then caps it at the root width minus both
        // margins, and that cap wins: an anchor 120 wide gives 180, but in a root 150 wide the
        // result is 134.
        val panelWidth = anchor.getContentWidth()
            .coerceAtLeast(180.0f)
            .coerceAtMost(360.0f)
            .coerceAtMost((rootWidth - margin * 2.0f).coerceAtLeast(1.0f))
        // 28 per row plus 4, so 5 entries give 144; with entries never empty here, the floor
        // equals the one-row height of 32.
        val panelHeight = (visibleEntries.size * rowHeight + 4.0f).coerceAtLeast(rowHeight + 4.0f)
        // The upper bound is raised to at least margin so coerceIn never gets a maximum below its
        // minimum; with root 400, panel 200 and anchor at 250, x becomes 192.
        val localX = (anchor.getContentX() - rootX)
            .coerceIn(margin, (rootWidth - panelWidth - margin).coerceAtLeast(margin))
        val belowY = anchor.getContentY() - rootY + anchor.getContentHeight() + gap
        val aboveY = anchor.getContentY() - rootY - panelHeight - gap
        // Below the anchor is preferred; with root height 300, anchor at 250 and 20 high, and a
        // 144 panel, belowY 273 plus 144 passes 292, so aboveY 103 is used, floored at margin.
        val localY = when {
            belowY + panelHeight <= rootHeight - margin -> belowY
            else -> aboveY.coerceAtLeast(margin)
        }
        // Stored as absolute values so the overlay's hit test can compare them with event
        // coordinates.
        suggestionPanelX = rootX + localX
        suggestionPanelY = rootY + localY
        suggestionPanelWidth = panelWidth
        suggestionPanelHeight = panelHeight

        val list = UIElement().named(classes = arrayOf("combat-suggestion-list")).apply {
            layout { it.widthPercent(100.0f).flexDirection(FlexDirection.COLUMN) }
        }
        suggestionButtons = visibleEntries.mapIndexed { index, (_, label) ->
            Button().named("combat-suggestion-$index", "combat-suggestion-row").apply {
                setText(Component.literal(label))
                layout { it.widthPercent(100.0f).height(rowHeight) }
                // The action is looked up when the click happens, and getOrNull makes a click
                // after hideInputSuggestions do nothing.
                setOnClick { suggestionActions.getOrNull(index)?.invoke() }
                list.addChild(this)
            }
        }

        val panel = ScrollerView().named("combat-suggestion-panel", "combat-suggestion-panel").apply {
            scrollerStyle {
                it.mode(ScrollerMode.VERTICAL)
                    .verticalScrollDisplay(ScrollDisplay.AUTO)
                    .horizontalScrollDisplay(ScrollDisplay.NEVER)
            }
            // localX/localY are offsets from the root's content origin, which the overlay shares
            // because it is inset 0 inside the root.
            layout {
                it.positionType(TaffyPosition.ABSOLUTE)
                    .left(localX)
                    .top(localY)
                    .width(panelWidth)
                    .height(panelHeight)
            }
            addScrollViewChild(list)
        }
        suggestionScroller = panel
        suggestionOverlay.addChild(panel)
        suggestionOverlay.setDisplay(true)
        suggestionVisible = true
        // Highlights row 0, the row Enter would accept.
        updateSuggestionSelection()
    }

    /**
     * Clearing every field makes handleInputSuggestionKey return false until the next show.
     */
    fun hideInputSuggestions() {
        suggestionOverlay.clearAllChildren()
        suggestionOverlay.setDisplay(false)
        suggestionVisible = false
        suggestionActions = emptyList()
        suggestionButtons = emptyList()
        suggestionSelectedIndex = 0
        suggestionScroller = null
        suggestionPanelX = 0.0f
        suggestionPanelY = 0.0f
        suggestionPanelWidth = 0.0f
        suggestionPanelHeight = 0.0f
    }

    fun handleInputSuggestionKey(keyCode: Int): Boolean {
        // false tells the caller the key was not consumed, so it can handle it in its own way.
        if (!suggestionVisible || suggestionActions.isEmpty()) {
            return false
        }
        when (keyCode) {
            GLFW.GLFW_KEY_ESCAPE -> {
                hideInputSuggestions()
                return true
            }
            GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // The action calls hideInputSuggestions itself, so the panel closes after accept
                // runs.
                suggestionActions.getOrNull(suggestionSelectedIndex)?.invoke()
                return true
            }
            // Down wraps from the last row to 0; with 5 rows, Up from 0 gives (0 - 1 + 5) % 5 = 4.
            GLFW.GLFW_KEY_DOWN -> suggestionSelectedIndex = (suggestionSelectedIndex + 1) % suggestionActions.size
            GLFW.GLFW_KEY_UP -> {
                suggestionSelectedIndex = (suggestionSelectedIndex - 1 + suggestionActions.size) % suggestionActions.size
            }
            else -> return false
        }
        updateSuggestionSelection()
        suggestionScroller?.verticalScroller?.let { scroller ->
            val rowHeight = 28.0f
            // Rows up to index 8 keep the scroll at 0; selecting index 10 scrolls to (10 - 8) * 28
            // = 56.
            scroller.setValue((suggestionSelectedIndex - 8).coerceAtLeast(0) * rowHeight, true)
        }
        return true
    }

    private fun updateSuggestionSelection() {
        // Strips "selected" from every button before adding it to one, so at most one row carries
        // the class.
        suggestionButtons.forEachIndexed { index, button ->
            button.removeClass("selected")
            if (index == suggestionSelectedIndex) {
                button.addClass("selected")
            }
        }
    }

    /**
     * Creates the UI from this view and the three stylesheets, passed in this order.
     */
    fun createUi(): com.lowdragmc.lowdraglib2.gui.ui.UI = UI.of(
        this,
        MODERN_LSS,
        SPARK_LSS,
        COMBAT_REACTION_LSS,
    )
}
