/*
 * Holds the one open choice popup for a blueprint node input. open stores the target state, node
 * and port in shared singleton fields, builds a view inside a ModularUI attached to the current
 * screen, and fills it. close wipes those fields. The host screen must call rememberMouse before
 * open, because the anchor comes from the last remembered cursor. It then forwards render, mouse,
 * scroll, key and character events, and each one is ignored unless the blueprint name matches.
 * Typing filters through visibleChoices, and rebuildView pushes the rows to the view. accept
 * writes the value and any linked values into the node after recording history.
 */
package cn.velvatec.ui.blueprint.mgmc

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW

private const val MGMC_CHOICE_ROW_HEIGHT = 28

/**
 * Builds the full key under the popup's translation prefix, fills in args, and resolves it to text
 * at the moment of the call.
 */
fun mgmcChoiceText(key: String, vararg args: Any?): String =
    Component.translatable("screen.dbe_npc.animation_graph.choice.$key", *args).string

object MgmcInputChoicePopup {
    /**
     * With more rows than this the popup stays twelve rows tall and the scroller takes over.
     */
    private const val MAX_VISIBLE_ROWS = 12
    /**
     * Width bounds, which popupLayout clamps further to the screen width minus 8.
     */
    private const val MIN_WIDTH = 150
    private const val MAX_WIDTH = 360
    /**
     * Enforced by both updateSearch and appendSearchText, so pasted or field-entered text cannot
     * exceed it.
     */
    private const val MAX_SEARCH_LENGTH = 256

    /**
     * isOpenFor treats the popup as open only while activeState and activeNode are set and this
     * name matches.
     */
    private var activeBlueprintName = ""
    private var activeState: BlueprintState? = null
    private var activeNode: GuiNode? = null
    private var activePortId = ""
    private var activeChoices: List<Choice> = emptyList()
    private var activeEmptyMessage = ""
    private var activeSearchable = false
    private var activeSearchHint = mgmcChoiceText("search")
    private var activeCustomChoice: ((String) -> Choice?)? = null
    private var searchQuery = ""
    private var anchorX = 0
    private var anchorY = 0
    private var lastMouseX = 0
    private var lastMouseY = 0
    private var selectedIndex = 0
    /**
     * The port's value when the popup was opened; its row stays highlighted even when keyboard
     * selection moves elsewhere.
     */
    private var activeCurrentValue = ""
    private var activeView: MgmcInputChoicePopupView? = null
    private var activeUi: ModularUI? = null

    /**
     * This is the only input to the anchor; if it is never called, the popup anchors at (-6, 13).
     */
    @JvmStatic fun rememberMouse(mouseX: Double, mouseY: Double) {
        lastMouseX = mouseX.toInt()
        lastMouseY = mouseY.toInt()
    }

    @JvmStatic fun open(
        blueprintName: String,
        state: BlueprintState,
        node: GuiNode,
        portId: String,
        choices: List<Choice>,
        emptyText: String,
        searchable: Boolean = false,
        customChoice: ((String) -> Choice?)? = null,
        searchHint: String = mgmcChoiceText("search"),
    ): Boolean {
        val minecraft = Minecraft.getInstance()
        // Without a showing screen it returns false and leaves any open popup alone; otherwise
        // close clears the previous popup before its fields are overwritten.
        val screen = minecraft.screen ?: return false
        close()
        activeBlueprintName = blueprintName
        activeState = state
        activeNode = node
        activePortId = portId
        activeChoices = choices
        activeEmptyMessage = emptyText
        activeSearchable = searchable
        activeSearchHint = searchHint
        activeCustomChoice = customChoice
        searchQuery = ""
        // Anchor the popup just below and slightly left of the last remembered cursor position
        anchorX = lastMouseX - 6
        anchorY = lastMouseY + 13
        activeCurrentValue = currentValue()
        // Starts on the row holding the current value, e.g. "movement" in [view, movement] gives
        // 1; no match gives 0.
        selectedIndex = choices.indexOfFirst { it.value == activeCurrentValue }.takeIf { it >= 0 } ?: 0
        val nextView = MgmcInputChoicePopupView(searchable, searchHint, ::onSearchChanged)
        // The UI is initialised on the screen before rebuildView runs, and rebuildView needs
        // activeView already set to fill the rows.
        val modularUi = ModularUI.of(nextView.createUi())
        modularUi.setScreenAndInit(screen)
        activeView = nextView
        activeUi = modularUi
        rebuildView()
        return true
    }

    /**
     * Only drops references; the anchor and the remembered mouse position survive, and nothing
     * else is told the popup closed.
     */
    @JvmStatic fun close() {
        activeState = null
        activeNode = null
        activeBlueprintName = ""
        activePortId = ""
        activeChoices = emptyList()
        activeEmptyMessage = ""
        activeSearchable = false
        activeSearchHint = mgmcChoiceText("search")
        activeCustomChoice = null
        searchQuery = ""
        selectedIndex = 0
        activeCurrentValue = ""
        activeView = null
        activeUi = null
    }

    @JvmStatic fun render(guiGraphics: GuiGraphics, blueprintName: String, screenWidth: Int, screenHeight: Int, mouseX: Int, mouseY: Int) {
        if (!isOpenFor(blueprintName)) return
        // Layout is recomputed every frame from the current visible count, so the height follows
        // filtering.
        activeView?.place(popupLayout(screenWidth, screenHeight, visibleChoices().size))
        activeUi?.widget?.render(guiGraphics, mouseX, mouseY, 0f)
    }

    @JvmStatic fun mouseClicked(blueprintName: String, mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (!isOpenFor(blueprintName)) return false
        // Any other button closes the popup and returns false, so the screen still handles that
        // click.
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) { close(); return false }
        val currentView = activeView ?: return false
        // A click outside the panel closes the popup without consuming the click.
        if (!currentView.contains(mouseX, mouseY)) { close(); return false }
        activeUi?.widget?.mouseClicked(mouseX, mouseY, button)
        return true
    }

    @JvmStatic fun mouseScrolled(blueprintName: String, mouseX: Double, mouseY: Double, scrollY: Double): Boolean {
        if (!isOpenFor(blueprintName)) return false
        val currentView = activeView ?: return false
        // Scrolls outside the panel are not consumed and leave the popup open.
        if (!currentView.contains(mouseX, mouseY)) return false
        activeUi?.widget?.mouseScrolled(mouseX, mouseY, 0.0, scrollY)
        return true
    }

    @JvmStatic fun keyPressed(blueprintName: String, keyCode: Int, modifiers: Int): Boolean {
        if (!isOpenFor(blueprintName)) return false
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) { close(); return true }
        // While searching, every Ctrl chord is swallowed, and only Ctrl+V does anything, by
        // pasting the clipboard.
        if (activeSearchable && (modifiers and GLFW.GLFW_MOD_CONTROL) != 0) {
            if (keyCode == GLFW.GLFW_KEY_V) appendSearchText(Minecraft.getInstance().keyboardHandler.clipboard)
            return true
        }
        if (activeSearchable && keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            // dropLast on an empty query gives "", so Backspace on nothing is harmless.
            updateSearch(searchQuery.dropLast(1), syncField = true)
            return true
        }
        if (activeSearchable && keyCode == GLFW.GLFW_KEY_DELETE) {
            updateSearch("", syncField = true)
            return true
        }
        val rows = visibleChoices()
        // With no rows, a searchable popup still consumes the key so typing can go on; a plain
        // popup lets it pass.
        if (rows.isEmpty()) return activeSearchable
        when (keyCode) {
            // Up and Down clamp at the ends rather than wrapping.
            GLFW.GLFW_KEY_UP -> selectedIndex = (selectedIndex - 1).coerceAtLeast(0)
            GLFW.GLFW_KEY_DOWN -> selectedIndex = (selectedIndex + 1).coerceAtMost(rows.lastIndex)
            // accept ignores the null from getOrNull.
            GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { accept(rows.getOrNull(selectedIndex)); return true }
            else -> return activeUi?.widget?.keyPressed(keyCode, 0, modifiers) ?: false
        }
        // The rebuild moves the "selected" class, and the scroll brings the chosen row into view.
        rebuildView()
        activeView?.scrollTo(selectedIndex)
        return true
    }

    @JvmStatic fun charTyped(blueprintName: String, codePoint: Char): Boolean {
        // Control characters and DEL are refused with false, leaving them to the screen.
        if (!isOpenFor(blueprintName) || !activeSearchable || codePoint < ' ' || codePoint == '\u007f') return false
        appendSearchText(codePoint.toString())
        return true
    }

    /**
     * Called from the view's text field, which already shows the text, so nothing is written back.
     */
    private fun onSearchChanged(value: String) = updateSearch(value, syncField = false)

    private fun updateSearch(value: String, syncField: Boolean) {
        // Every change returns the selection to the first row.
        searchQuery = value.take(MAX_SEARCH_LENGTH)
        selectedIndex = 0
        if (syncField) activeView?.setSearchText(searchQuery)
        rebuildView()
    }

    private fun appendSearchText(text: String) {
        // For example, with 250 characters already typed, a 10-character paste keeps only its
        // first 6.
        val maxAppend = (MAX_SEARCH_LENGTH - searchQuery.length).coerceAtLeast(0)
        if (maxAppend == 0) return
        // Strips control characters such as pasted newlines before the length cut.
        val filtered = text.filter { it >= ' ' && it != '\u007f' }.take(maxAppend)
        if (filtered.isEmpty()) return
        updateSearch(searchQuery + filtered, syncField = true)
    }

    private fun rebuildView() {
        val rows = visibleChoices()
        // Filtering can shrink the list below the old selection, so the index is clamped back into
        // range.
        selectedIndex = if (rows.isEmpty()) 0 else selectedIndex.coerceIn(0, rows.lastIndex)
        // A blank query shows the caller's empty text; a query that matches nothing shows the
        // no-matches text.
        val message = if (searchQuery.isBlank()) activeEmptyMessage else mgmcChoiceText("no_matches")
        activeView?.replaceRows(rows, activeCurrentValue, selectedIndex, message) { accept(it) }
    }

    /**
     * Returns quietly if the choice, state, node or port is missing. History is pushed before any
     * write, so undo restores the earlier value.
     */
    private fun accept(choice: Choice?) {
        val selected = choice ?: return
        val state = activeState ?: return
        val node = activeNode ?: return
        val activePort = activePortId.takeIf { it.isNotBlank() } ?: return
        state.pushHistory()
        node.inputValues.addProperty(activePort, selected.value)
        // Linked values are written after the main value, so a linked entry for the same port
        // would overwrite it.
        selected.linkedValues.forEach { (linkedPort, linkedValue) ->
            node.inputValues.addProperty(linkedPort, linkedValue)
        }
        // The node's size and the blueprint are marked dirty before the popup closes.
        node.markSizeDirty()
        state.markDirty()
        close()
    }

    private fun currentValue(): String {
        // A missing or non-primitive value, such as an object or array, counts as "".
        val element = activeNode?.inputValues?.get(activePortId) ?: return ""
        return if (element.isJsonPrimitive) element.asString else ""
    }

    private fun isOpenFor(blueprintName: String): Boolean =
        activeState != null && activeNode != null && activeBlueprintName == blueprintName

    private fun visibleChoices(): List<Choice> {
        // Without search, the query is ignored and every choice is shown.
        if (!activeSearchable) return activeChoices
        val normalizedQuery = searchQuery.trim().lowercase()
        if (normalizedQuery.isEmpty()) return activeChoices
        val tokens = normalizedQuery.split(Regex("\\s+")).filter { it.isNotBlank() }
        // Every search token must appear in the choice's value, label or extra search terms
        val filtered = if (tokens.isEmpty()) activeChoices else activeChoices.filter { choice ->
            val haystack = "${choice.value} ${choice.label} ${choice.searchTerms}".lowercase()
            // For example, "Walk Sp" gives ["walk", "sp"], and a choice labelled "Walking Speed"
            // contains both, so it is kept.
            tokens.all { it in haystack }
        }
        // The custom row gets the trimmed query in its typed case, is dropped when its value
        // exactly equals any choice value, and always comes last.
        val custom = activeCustomChoice?.invoke(searchQuery.trim())?.takeIf { candidate -> activeChoices.none { it.value == candidate.value } }
        return if (custom == null) filtered else filtered + custom
    }

    /**
     * For example, with screen 400x300, search on, 5 rows and anchorY 200: desiredHeight =
     * 42+140+20 = 202 and spaceBelow = 96. spaceAbove = 152, so the popup flips above. Then height
     * = 152, and y = 200-152-18 = 30, which stays 30 after the final clamp.
     */
    private fun popupLayout(screenWidth: Int, screenHeight: Int, rows: Int): PopupLayout {
        val safeWidthLimit = (screenWidth - 8).coerceAtLeast(1)
        val maxWidth = minOf(MAX_WIDTH, safeWidthLimit)
        val minWidth = minOf(MIN_WIDTH, maxWidth)
        val minecraft = Minecraft.getInstance()
        // The width comes from the labels of all choices, not just the visible ones, so the popup
        // keeps its width while filtering. With no choices, the empty message sets it.
        val longestText = activeChoices.maxOfOrNull { minecraft.font.width(it.label) } ?: minecraft.font.width(activeEmptyMessage)
        val width = (longestText + 34).coerceIn(minWidth, maxWidth)
        val searchHeight = if (activeSearchable) 38 + 4 else 0
        // The row count is held to at least 1, so the empty message still gets one row of space.
        val desiredHeight = searchHeight + rows.coerceIn(1, MAX_VISIBLE_ROWS) * 28 + 18 + 2
        val minY = 22 + 8
        val maxY = (screenHeight - 4).coerceAtLeast(minY + 1)
        val spaceBelow = (maxY - anchorY).coerceAtLeast(1)
        val spaceAbove = (anchorY - 18 - minY).coerceAtLeast(1)
        // Flip above the anchor only when it does not fit below and there is more room above
        val openAbove = spaceBelow < desiredHeight && spaceAbove > spaceBelow
        val availableHeight = if (openAbove) spaceAbove else spaceBelow
        val height = desiredHeight.coerceAtMost(availableHeight)
        // Keeps 4 pixels from each side, and pins x to 4 when the popup is wider than the screen
        // allows.
        val x = anchorX.coerceIn(4, (screenWidth - width - 4).coerceAtLeast(4))
        val y = if (openAbove) anchorY - height - 18 else anchorY
        // The final clamp keeps the popup below y = 30 and above the bottom margin, even when the
        // flip math overshoots.
        return PopupLayout(x.toFloat(), y.coerceIn(minY, (maxY - height).coerceAtLeast(minY)).toFloat(), width.toFloat(), height.toFloat())
    }

    /**
     * value is written to the port on accept, linkedValues adds further port and value pairs, and
     * searchTerms only widens matching.
     */
    data class Choice(
        val value: String,
        val label: String = value,
        val linkedValues: Map<String, String> = emptyMap(),
        val searchTerms: String = "",
    )
}
