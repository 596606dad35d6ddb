/*
 * Shows state tree event hints in a dropdown under whichever edit box is active, by wrapping a
 * DirectorySuggestionPopup and feeding it ranked entries. Each time the popup asks for entries,
 * visibleSuggestions reads the field text and either returns the whole catalog or filters and
 * orders it by match quality. Accepting a hint passes it to the caller and records its name in
 * dismissedValue. The list then stays hidden while the field text still equals that name, and
 * resetSelection clears both that record and the popup's own state.
 */
package cn.velvatec.ui.blueprint.state_tree

import cn.velvatec.state_tree.authoring.StateTreeEventCatalog
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorDisplayScale
import cn.velvatec.ui.blueprint.DirectorySuggestionPopup
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import org.lwjgl.glfw.GLFW
import java.util.Locale

internal class StateTreeEventSuggestionPopup(
    private val font: () -> Font,
    private val viewportRight: () -> Int,
    private val viewportBottom: () -> Int,
    private val displayScale: () -> Double,
    private val activeField: () -> EditBox?,
    private val suggestions: () -> List<StateTreeEventCatalog.EventHint>,
    private val fitText: (String, Int) -> String,
    private val border: (GuiGraphics, Int, Int, Int, Int, Int) -> Unit,
    private val accept: (StateTreeEventCatalog.EventHint) -> Unit
) {
    /**
     * Name of the last accepted hint. The list stays empty while the field text matches it
     * exactly, and it is cleared once the text differs.
     */
    private var dismissedValue: String? = null

    private val directoryPopup = DirectorySuggestionPopup(
        font = font,
        viewportRight = viewportRight,
        viewportBottom = viewportBottom,
        topBarBottom = { TOP_BAR + 2 },
        anchor = {
            activeField()?.let { field ->
                DirectorySuggestionPopup.Anchor(
                    left = field.x,
                    top = field.y,
                    width = field.width,
                    height = FIELD_HEIGHT
                )
            }
        },
        entries = {
            visibleSuggestions().map { hint ->
                DirectorySuggestionPopup.Entry(
                    group = hint.groupLabel(),
                    title = hint.displayLabel(),
                    description = hint.descriptionText(),
                    value = hint
                )
            }
        },
        fitText = fitText,
        border = border,
        accept = { hint ->
            accept(hint)
            dismissedValue = hint.name
        },
        showDetails = { activeQuery().isNotBlank() },
        scissorStart = { left -> StateTreeEditorDisplayScale.scissorStart(left, displayScale()) },
        scissorEnd = { right -> StateTreeEditorDisplayScale.scissorEnd(right, displayScale()) }
    )

    fun resetSelection() {
        dismissedValue = null
        directoryPopup.reset()
    }

    fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        directoryPopup.render(guiGraphics, mouseX, mouseY)
    }

    fun scroll(mouseX: Double, mouseY: Double, scrollY: Double): Boolean =
        directoryPopup.scroll(mouseX, mouseY, scrollY)

    fun acceptAt(mouseX: Double, mouseY: Double): Boolean = directoryPopup.acceptAt(mouseX, mouseY)

    fun handleKey(keyCode: Int): Boolean =
        when (keyCode) {
            // Tab accepts the highlighted suggestion just like Enter.
            GLFW.GLFW_KEY_TAB -> directoryPopup.handleKey(GLFW.GLFW_KEY_ENTER)
            else -> directoryPopup.handleKey(keyCode)
        }

    private fun visibleSuggestions(): List<StateTreeEventCatalog.EventHint> {
        val fieldValue = activeField()?.value.orEmpty()
        // This compares the untrimmed field value, while ranking below uses the trimmed query.
        if (dismissedValue != null && fieldValue == dismissedValue) {
            return emptyList()
        }
        if (dismissedValue != null && fieldValue != dismissedValue) {
            dismissedValue = null
        }

        val query = activeQuery().lowercase(Locale.ROOT)
        // With a blank query the catalog is returned unfiltered, in its own order.
        if (query.isBlank()) {
            return suggestions()
        }
        // Sorts by rank, then by catalog position, so hints of equal rank keep their catalog
        // order. For example, query "open" against "open" (rank 0) and "reopen" (rank 3) puts
        // "open" first.
        return suggestions()
            .asSequence()
            .mapIndexed { index, hint -> IndexedEventHint(hint, index, eventMatchRank(hint, query)) }
            .filter { it.rank != Int.MAX_VALUE }
            .sortedWith(compareBy<IndexedEventHint> { it.rank }.thenBy { it.index }.thenBy { it.hint.name })
            .map { it.hint }
            .toList()
    }

    private fun activeQuery(): String = activeField()?.value.orEmpty().trim()

    /**
     * Lower ranks are better matches: name match beats label match, which beats group and
     * description matches. The query arrives already lowercased, and Int.MAX_VALUE marks a
     * non-match that the caller filters out.
     */
    private fun eventMatchRank(hint: StateTreeEventCatalog.EventHint, query: String): Int {
        val name = hint.name.lowercase(Locale.ROOT)
        val label = hint.displayLabel().lowercase(Locale.ROOT)
        val group = hint.groupLabel().lowercase(Locale.ROOT)
        val description = hint.descriptionText().lowercase(Locale.ROOT)

        return when {
            name == query -> 0
            name.startsWith(query) -> 1
            label.startsWith(query) -> 2
            name.contains(query) || label.contains(query) -> 3
            group.contains(query) -> 4
            description.contains(query) -> 5
            else -> Int.MAX_VALUE
        }
    }

    /**
     * Pairs each hint with its original list index so the sort can break rank ties by catalog
     * order.
     */
    private data class IndexedEventHint(
        val hint: StateTreeEventCatalog.EventHint,
        val index: Int,
        val rank: Int
    )

    companion object {
        /**
         * TOP_BAR + 2 is handed to the popup as the top bar bottom. FIELD_HEIGHT is used as the
         * anchor height in place of the field's own height.
         */
        private const val TOP_BAR = 26
        private const val FIELD_HEIGHT = 18
    }
}
