/*
 * Builds a full-size editor layout: a top bar of three labels, a name row with a text field, a
 * two-axis scroller that hosts an empty table container, and a footer with back and save buttons
 * and a status label. On top of that layout sits an overlay layer, hidden by default, that hosts a
 * popup list of input suggestions placed near a caller-supplied anchor element.
 * showInputSuggestions fills the suggestion fields (actions, buttons, scroller, panel bounds), and
 * handleInputSuggestionKey and the overlay's mouse listener read them. hideInputSuggestions clears
 * every one of those fields together, so the key handler and click test see an empty state after
 * any close. createUi wraps the view with three stylesheets.
 */
package cn.velvatec.ui.reaction

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent

import dev.vfyjxf.taffy.style.FlexDirection
import dev.vfyjxf.taffy.style.TaffyPosition

import net.minecraft.network.chat.Component

import org.lwjgl.glfw.GLFW

import kotlin.math.max

class CombatReactionTableEditorView : View() {
    val brand: Label = label("combat-editor-brand", "combat-brand")
    val title: Label = label("combat-editor-title", "combat-title")
    val context: Label = label("combat-editor-context", "combat-context")
    val tableName: TextField = textField("combat-editor-name", "combat-name-field")
    /**
     * Empty container placed inside the two-axis scroller below; this view adds no children to it
     * itself.
     */
    val tableMount = named(UIElement(), "combat-editor-table", "combat-table")
    val back = button("combat-editor-back", "combat-action-secondary")
    val save = button("combat-editor-save", "combat-action-primary")
    val status: Label = label("combat-editor-status", "combat-status")
    private val suggestionOverlay = named(UIElement(), "combat-editor-suggestion-layer", "combat-suggestion-layer")
    private var suggestionVisible = false
    /**
     * One closure per visible entry, in list order; each passes its entry's value to the accept
     * callback and then hides the panel.
     */
    private var suggestionActions: List<() -> Unit> = emptyList()
    private var suggestionButtons: List<Button> = emptyList()
    private var suggestionSelectedIndex = 0
    private var suggestionScroller: ScrollerView? = null
    /**
     * Panel bounds are stored as the root content origin plus the panel offset, and the
     * outside-click test compares event coordinates against them directly.
     */
    private var suggestionPanelX = 0f
    private var suggestionPanelY = 0f
    private var suggestionPanelWidth = 0f
    private var suggestionPanelHeight = 0f

    init {
        named(this, "combat-editor-root", "combat-reaction-shell", "__editor__")
        layout { it.widthPercent(100.0f).heightPercent(100.0f).flexDirection(FlexDirection.COLUMN) }

        val topbar = named(UIElement(), null, "combat-topbar")
        topbar.layout { it.widthPercent(100.0f).flexDirection(FlexDirection.COLUMN) }
        topbar.addChild(
            named(UIElement(), null, "combat-brand-row").apply {
                layout { it.widthPercent(100.0f).flexDirection(FlexDirection.ROW) }
                addChild(brand)
                addChild(title)
                addChild(context)
            }
        )

        val content = named(UIElement(), null, "combat-content")
        content.layout { it.widthPercent(100.0f).flex(1.0f).flexDirection(FlexDirection.COLUMN) }
        content.addChild(
            named(UIElement(), null, "combat-name-row").apply {
                layout { it.widthPercent(100.0f).flexDirection(FlexDirection.ROW) }
                addChild(label("combat-editor-name-label", "combat-field-label"))
                addChild(tableName)
            }
        )
        val scroller = named(ScrollerView(), "combat-editor-scroller", "combat-scroller")
        scroller.layout { it.widthPercent(100.0f).flex(1.0f) }
        // Both axes scroll, so a table wider or taller than the content area stays reachable.
        scroller.scrollerStyle { it.mode(ScrollerMode.BOTH) }
        scroller.addScrollViewChild(tableMount)
        content.addChild(scroller)

        val footer = named(UIElement(), null, "combat-footer")
        footer.layout { it.widthPercent(100.0f).flexDirection(FlexDirection.ROW) }
        footer.addChild(back)
        footer.addChild(save)
        footer.addChild(status)

        addChild(topbar)
        addChild(content)
        addChild(footer)
        // The overlay stays hidden until showInputSuggestions turns it on.
        suggestionOverlay.setDisplay(false)
        suggestionOverlay.setOverflowVisible(true)
        suggestionOverlay.layout {
            // Zero insets on all four sides make the overlay cover the whole root, so it can catch
            // clicks anywhere.
            it.positionType(TaffyPosition.ABSOLUTE)
                .left(0.0f)
                .right(0.0f)
                .top(0.0f)
                .bottom(0.0f)
        }
        // A click outside the suggestion panel closes it and swallows the click
        suggestionOverlay.addEventListener("mouseDown") { event: UIEvent ->
            val inside = event.x >= suggestionPanelX &&
                event.x <= suggestionPanelX + suggestionPanelWidth &&
                event.y >= suggestionPanelY &&
                event.y <= suggestionPanelY + suggestionPanelHeight
            // Clicks inside the panel bounds are left to propagate to the suggestion buttons.
            if (!inside) {
                hideInputSuggestions()
                event.stopPropagation()
            }
        }
        // The overlay is added after the top bar, content and footer, making it the last child of
        // the root.
        addChild(suggestionOverlay)
    }

    fun showInputSuggestions(anchor: UIElement, entries: List<Pair<String, String>>, accept: (String) -> Unit) {
        // An empty entry list closes any open panel instead of showing an empty one.
        if (entries.isEmpty()) {
            hideInputSuggestions()
            return
        }
        // At most 12 entries are shown; the rest are dropped.
        val visibleEntries = entries.take(12)
        suggestionActions = visibleEntries.map { (value, _) -> { accept(value); hideInputSuggestions() } }
        suggestionSelectedIndex = 0
        suggestionOverlay.clearAllChildren()
        val rootX = contentX
        val rootY = contentY
        // Clamping to at least 1 keeps the width and height bounds below positive when the root
        // has not been laid out yet.
        val rootWidth = contentWidth.coerceAtLeast(1.0f)
        val rootHeight = contentHeight.coerceAtLeast(1.0f)
        val rowHeight = 28.0f
        // Example: anchor width 120 in a 300-wide root gives 180, then min(360, 284) leaves 180;
        // in a 150-wide root the last cap lowers it to 134.
        val panelWidth = anchor.contentWidth.coerceAtLeast(180.0f).coerceAtMost(360.0f).coerceAtMost((rootWidth - 16.0f).coerceAtLeast(1.0f))
        val panelHeight = (visibleEntries.size * rowHeight + 4.0f).coerceAtLeast(rowHeight + 4.0f)
        // The upper bound is lifted to at least 8 so coerceIn never gets a maximum below its
        // minimum, which would throw; with root 300 and panel 180 the range is 8 to 112.
        val panelX = (anchor.contentX - rootX).coerceIn(8.0f, (rootWidth - panelWidth - 8.0f).coerceAtLeast(8.0f))
        // Prefer placing the panel below the anchor, otherwise above it
        val belowY = anchor.contentY - rootY + anchor.contentHeight + 3.0f
        val aboveY = anchor.contentY - rootY - panelHeight - 3.0f
        // Example: root height 400, anchor top 350 and height 20, five entries (height 144):
        // belowY 373 plus 144 exceeds 392, so the panel goes to aboveY 203.
        val panelY = if (belowY + panelHeight <= rootHeight - 8.0f) belowY else aboveY.coerceAtLeast(8.0f)
        suggestionPanelX = rootX + panelX
        suggestionPanelY = rootY + panelY
        suggestionPanelWidth = panelWidth
        suggestionPanelHeight = panelHeight

        val list = named(UIElement(), null, "combat-suggestion-list")
        list.layout { it.widthPercent(100.0f).flexDirection(FlexDirection.COLUMN) }
        suggestionButtons = visibleEntries.mapIndexed { index, (_, display) ->
            named(Button(), "combat-suggestion-$index", "combat-suggestion-row").also { button ->
                button.setText(Component.literal(display))
                button.layout { it.widthPercent(100.0f).height(rowHeight) }
                button.setOnClick {
                    // getOrNull turns a click into a no-op if the action list has already been
                    // cleared or replaced by a shorter one.
                    suggestionActions.getOrNull(index)?.invoke()
                }
                list.addChild(button)
            }
        }
        val scroller = named(ScrollerView(), "combat-suggestion-panel", "combat-suggestion-panel")
        scroller.scrollerStyle {
            it.mode(ScrollerMode.VERTICAL)
                .verticalScrollDisplay(ScrollDisplay.AUTO)
                .horizontalScrollDisplay(ScrollDisplay.NEVER)
        }
        scroller.layout {
            it.positionType(TaffyPosition.ABSOLUTE)
                .left(panelX)
                .top(panelY)
                .width(panelWidth)
                .height(panelHeight)
        }
        scroller.addScrollViewChild(list)
        // The scroller is kept so the key handler can scroll the selected row into view.
        suggestionScroller = scroller
        suggestionOverlay.addChild(scroller)
        suggestionOverlay.setDisplay(true)
        suggestionVisible = true
        // Marks row 0 as selected, since the index was reset above.
        updateSuggestionSelection()
    }

    fun hideInputSuggestions() {
        suggestionOverlay.clearAllChildren()
        suggestionOverlay.setDisplay(false)
        suggestionVisible = false
        suggestionActions = emptyList()
        suggestionButtons = emptyList()
        suggestionSelectedIndex = 0
        suggestionScroller = null
        suggestionPanelX = 0f
        suggestionPanelY = 0f
        suggestionPanelWidth = 0f
        suggestionPanelHeight = 0f
    }

    fun handleInputSuggestionKey(keyCode: Int): Boolean {
        // Returning false when no panel is open lets the caller handle the key normally.
        if (!suggestionVisible || suggestionActions.isEmpty()) return false
        when (keyCode) {
            GLFW.GLFW_KEY_DOWN -> {
                // Wraps from the last row to row 0.
                suggestionSelectedIndex = (suggestionSelectedIndex + 1) % suggestionActions.size
            }
            GLFW.GLFW_KEY_UP -> {
                // Adding the size before the modulo keeps the result non-negative, so moving up
                // from row 0 goes to the last row.
                suggestionSelectedIndex = (suggestionSelectedIndex - 1 + suggestionActions.size) % suggestionActions.size
            }
            GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // The invoked action also hides the panel, so the state is already cleared when
                // this returns.
                suggestionActions.getOrNull(suggestionSelectedIndex)?.invoke()
                return true
            }
            GLFW.GLFW_KEY_ESCAPE -> {
                hideInputSuggestions()
                return true
            }
            else -> return false
        }
        // Only the arrow keys reach here. The scroll offset then becomes max(0, index − 8) × 28,
        // matching the 28-unit row height; for example, index 11 scrolls to 84.
        updateSuggestionSelection()
        // Keep the selected row in view
        suggestionScroller?.verticalScroller?.setValue(
            max(0, suggestionSelectedIndex - 8) * 28.0f,
            true
        )
        // True tells the caller the key was consumed.
        return true
    }

    private fun updateSuggestionSelection() {
        // Every button loses the class first, so at most one row carries "selected" afterwards.
        suggestionButtons.forEachIndexed { index, button ->
            button.removeClass("selected")
            if (index == suggestionSelectedIndex) {
                button.addClass("selected")
            }
        }
    }

    /**
     * Builds the UI from this view and the three stylesheets, passed in this order.
     */
    fun createUi(): UI = UI.of(this, MODERN_LSS, SPARK_LSS, COMBAT_REACTION_LSS)
}
