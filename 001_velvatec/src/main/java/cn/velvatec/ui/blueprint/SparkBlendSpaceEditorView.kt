/*
 * Hosts the three blend-space editor panes and a popup suggestion menu drawn over the inspector
 * pane. The popup shows typed suggestions either as a flat list or as a folder browser, where
 * entries are grouped by slash-separated group paths. In folder mode the current folder is held in
 * suggestionPath, and each folder row or back row calls showAnimationSuggestions again with the
 * same entries. Each row becomes a Button whose click runs the same closure kept in
 * suggestionActions, so keyboard navigation and clicks share one action list indexed by
 * suggestionSelectedIndex. The panel's bounds are stored for the overlay's outside-click test, and
 * hideAnimationSuggestions resets all of this state.
 */
package cn.velvatec.ui.blueprint

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView

import dev.vfyjxf.taffy.style.FlexDirection
import dev.vfyjxf.taffy.style.TaffyPosition

import net.minecraft.network.chat.Component

class SparkBlendSpaceEditorView {
    /**
     * The overlay starts hidden and is stretched over its parent with absolute zero insets, so a
     * mouse-down anywhere over it reaches the handler below.
     */
    private val suggestionOverlay: UIElement = sparkPanel("spark-bs-suggestion-layer", "spark-blend-space-suggestion-layer").apply {
        setDisplay(false)
        setOverflowVisible(true)
        layout {
            it.positionType(TaffyPosition.ABSOLUTE)
            it.left(0f)
            it.right(0f)
            it.top(0f)
            it.bottom(0f)
        }
        // Clicking outside the popup panel closes it
        addEventListener("mouseDown") { event ->
            val inside = event.x >= suggestionPanelX && event.x <= suggestionPanelX + suggestionPanelWidth &&
                event.y >= suggestionPanelY && event.y <= suggestionPanelY + suggestionPanelHeight
            // The bounds come from the last showAnimationSuggestions call, and the edges count as
            // inside; a click outside closes the popup and stops the event from propagating
            // further.
            if (!inside) {
                hideAnimationSuggestions()
                event.stopPropagation()
            }
        }
    }

    val listView: SparkBlendSpaceListView = SparkBlendSpaceListView()
    val canvasView: SparkBlendSpaceCanvasView = SparkBlendSpaceCanvasView()
    /**
     * The inspector view adds this overlay as its own child, which is why the popup position below
     * is measured from inspectorView's content box.
     */
    val inspectorView: SparkBlendSpaceInspectorView = SparkBlendSpaceInspectorView(suggestionOverlay)
    val all: List<View> = listOf(listView, canvasView, inspectorView)

    /**
     * These aliases re-expose widgets owned by the panes, so callers can reach them through this
     * one object.
     */
    val addBlendSpace: Button = listView.addBlendSpace
    val deleteBlendSpace: Button = listView.deleteBlendSpace
    val apply: Button = canvasView.apply
    val applyReturn: Button = canvasView.applyReturn
    val title: Label = canvasView.title
    val context: Label = canvasView.context

    val blendSpaces: UIElement = listView.blendSpaces
    val inspector: UIElement = inspectorView.inspector
    val status: Label = canvasView.status
    val canvas: SparkAuthoringCanvasElement = canvasView.canvas

    /**
     * These are the panel's bounds in the same space as inspectorView.contentX/contentY, read by
     * the outside-click test; they are all zero while hidden.
     */
    private var suggestionPanelX = 0f
    private var suggestionPanelY = 0f
    private var suggestionPanelWidth = 0f
    private var suggestionPanelHeight = 0f
    /**
     * This is the current folder in grouped mode, and blank means the root; back and folder rows
     * change it before re-rendering.
     */
    private var suggestionPath: String = ""
    private var suggestionVisible: Boolean = false
    /**
     * This indexes both suggestionActions and suggestionButtons, which are built from the same
     * rows list and so have equal length.
     */
    private var suggestionSelectedIndex: Int = 0
    private var suggestionActions: List<() -> Unit> = emptyList()
    private var suggestionButtons: List<Button> = emptyList()
    private var suggestionScroller: ScrollerView? = null

    fun <T> showAnimationSuggestions(
        anchor: UIElement,
        entries: List<SparkTypedSuggestion<T>>,
        flat: Boolean,
        accept: (T) -> Unit,
    ) {
        // With no entries the popup closes instead of showing an empty panel.
        if (entries.isEmpty()) {
            hideAnimationSuggestions()
            return
        }
        // Flat mode drops any folder path, so a later grouped call starts at the root.
        if (flat) {
            suggestionPath = ""
        }

        val normalizedPath = suggestionPath.trim('/').trim()
        val rows = mutableListOf<Pair<String, () -> Unit>>()
        // The back row appears only below the root; it drops the last segment, e.g. "walk/fast"
        // becomes "walk" and "walk" becomes "" because there is no '/'.
        if (!flat && normalizedPath.isNotBlank()) {
            rows += Component.translatable("screen.dbe_npc.animation_graph.suggestion_directory.back").string to {
                suggestionPath = normalizedPath.substringBeforeLast('/', "")
                showAnimationSuggestions(anchor, entries, false, accept)
            }
        }
        // In flat mode each entry is one row, and choosing it passes the payload to accept and
        // closes the popup.
        if (flat) {
            entries.forEach { entry ->
                val label = if (entry.description.isBlank()) entry.title else "${entry.title} · ${entry.description}"
                rows += label to {
                    accept(entry.payload)
                    hideAnimationSuggestions()
                }
            }
        } else {
            // The LinkedHashMap keeps folders in first-seen order and counts how many entries lie
            // anywhere beneath each.
            val categories = LinkedHashMap<String, Int>()
            val directItems = mutableListOf<SparkTypedSuggestion<T>>()
            for (entry in entries) {
                // A group like "\\walk\\fast\\" is normalized to "walk/fast".
                val group = entry.group.replace('\\', '/').trim('/').trim()
                // Each entry is classified against the current folder. With path "walk", group
                // "walk" gives suffix "" (a direct item), "walk/fast/slow" gives "fast/slow", and
                // "walker" is skipped because the prefix check includes the trailing slash.
                val suffix = when {
                    normalizedPath.isBlank() -> group
                    group == normalizedPath -> ""
                    group.startsWith("$normalizedPath/") -> group.removePrefix("$normalizedPath/")
                    else -> continue
                }
                if (suffix.isBlank()) {
                    directItems += entry
                } else {
                    // Only the first segment forms a folder. Under "walk", groups "walk/fast" and
                    // "walk/fast/slow" both count toward "walk/fast", so its row reads "fast (2)
                    // >".
                    val part = suffix.substringBefore('/').trim()
                    if (part.isNotBlank()) {
                        val next = if (normalizedPath.isBlank()) part else "$normalizedPath/$part"
                        categories[next] = (categories[next] ?: 0) + 1
                    }
                }
            }
            // Folder rows come before direct items and show only the last path segment.
            categories.forEach { (path, count) ->
                rows += "${path.substringAfterLast('/')} ($count) >" to {
                    suggestionPath = path
                    showAnimationSuggestions(anchor, entries, false, accept)
                }
            }
            directItems.forEach { entry ->
                val label = if (entry.description.isBlank()) entry.title else "${entry.title} · ${entry.description}"
                rows += label to {
                    accept(entry.payload)
                    hideAnimationSuggestions()
                }
            }
        }
        // If nothing survived the filtering, the popup closes rather than showing an empty panel.
        if (rows.isEmpty()) {
            hideAnimationSuggestions()
            return
        }

        // The selection resets to the first row on every render, including after moving between
        // folders.
        suggestionSelectedIndex = 0
        suggestionActions = rows.map { it.second }
        suggestionOverlay.clearAllChildren()

        val rootX = inspectorView.contentX
        val rootY = inspectorView.contentY
        // These values are clamped to at least 1 so the size arithmetic below never works from
        // zero or negative sizes.
        val rootWidth = inspectorView.contentWidth.coerceAtLeast(1f)
        val rootHeight = inspectorView.contentHeight.coerceAtLeast(1f)
        // The anchor width is clamped to 300..430 and then capped at the root width minus 16. For
        // example, anchor 250 with root 400 gives 300, and with root 200 gives 184.
        val width = anchor.contentWidth.coerceAtLeast(300f).coerceAtMost(430f)
            .coerceAtMost((rootWidth - 16f).coerceAtLeast(1f))
        val rowHeight = 32f
        // The panel shows at most 12 rows of 32 plus 4 px; 20 rows give 388 and the rest scroll,
        // while 1 row gives 36.
        val height = (rows.size.coerceAtMost(12) * rowHeight + 4f).coerceAtLeast(rowHeight + 4f)
        // The panel is kept 8 px from both sides; when it cannot fit, the upper bound is raised to
        // 8 so that coerceIn never gets a minimum above its maximum.
        val localX = (anchor.contentX - rootX).coerceIn(8f, (rootWidth - width - 8f).coerceAtLeast(8f))
        // Prefer placing the popup below the anchor, otherwise above it
        val belowY = anchor.contentY - rootY + anchor.contentHeight + 3f
        val aboveY = anchor.contentY - rootY - height - 3f
        // The panel goes below the anchor if its bottom stays 8 px inside the root, else above it
        // but never higher than 34. For example, root height 300 with the anchor bottom at 200
        // gives belowY 203, and 335 > 292 chooses above.
        val localY = if (belowY + height <= rootHeight - 8f) belowY else aboveY.coerceAtLeast(34f)
        suggestionPanelX = rootX + localX
        suggestionPanelY = rootY + localY
        suggestionPanelWidth = width
        suggestionPanelHeight = height

        val content = UIElement().addClass("spark-blend-space-suggestion-list")
            .layout {
                it.widthPercent(100f)
                it.flexDirection(FlexDirection.COLUMN)
            }
        val buttons = mutableListOf<Button>()
        // Each button's click runs the closure stored at the same index in suggestionActions.
        rows.forEachIndexed { index, (label, action) ->
            val button = Button()
            button.setId("spark-bs-animation-suggestion-$index")
            button.addClass("spark-blend-space-suggestion-row")
            button.setText(Component.literal(label))
            button.layout {
                it.widthPercent(100f)
                it.height(rowHeight)
            }
            button.setOnClick { action() }
            content.addChild(button)
            buttons += button
        }
        suggestionButtons = buttons
        // The scroller is placed absolutely inside the overlay at the local offsets computed
        // above.
        val scroller = ScrollerView().apply {
            addClass("spark-blend-space-suggestion-panel")
            scrollerStyle {
                it.mode(ScrollerMode.VERTICAL)
                it.verticalScrollDisplay(ScrollDisplay.AUTO)
                it.horizontalScrollDisplay(ScrollDisplay.NEVER)
            }
            layout {
                it.positionType(TaffyPosition.ABSOLUTE)
                it.left(localX)
                it.top(localY)
                it.width(width)
                it.height(height)
            }
        }
        scroller.addScrollViewChild(content)
        suggestionScroller = scroller
        suggestionOverlay.addChild(scroller)
        suggestionOverlay.setDisplay(true)
        suggestionVisible = true
        updateAnimationSuggestionSelection()
    }

    fun isAnimationSuggestionsVisible(): Boolean = suggestionVisible

    /**
     * It returns true only when the key was consumed; false leaves the key to the caller, for
     * example when the popup is hidden.
     */
    fun handleAnimationSuggestionKey(keyCode: Int): Boolean {
        if (!suggestionVisible || suggestionActions.isEmpty()) return false
        // GLFW key codes: escape, enter / keypad enter, down, up
        when (keyCode) {
            256 -> {
                hideAnimationSuggestions()
                return true
            }
            257, 335 -> {
                // Enter runs the selected row's action, which either accepts and hides the popup
                // or re-renders a folder.
                suggestionActions.getOrNull(suggestionSelectedIndex)?.invoke()
                return true
            }
            // Selection wraps: down from the last row goes to 0, and adding size in the up case
            // keeps the modulo non-negative when moving up from 0.
            264 -> suggestionSelectedIndex = (suggestionSelectedIndex + 1) % suggestionActions.size
            265 -> suggestionSelectedIndex = (suggestionSelectedIndex - 1 + suggestionActions.size) % suggestionActions.size
            else -> return false
        }
        updateAnimationSuggestionSelection()
        // This scrolls so the selected row is the bottom one of 12 visible rows; 32f matches
        // rowHeight. For example, index 15 gives first visible row 4 and offset 128.
        val firstVisible = (suggestionSelectedIndex - 11).coerceAtLeast(0)
        suggestionScroller?.verticalScroller?.setValue(firstVisible * 32f, true)
        return true
    }

    /**
     * This leaves the "selected" class on exactly the button at suggestionSelectedIndex.
     */
    private fun updateAnimationSuggestionSelection() {
        suggestionButtons.forEachIndexed { index, button ->
            button.removeClass("selected")
            if (index == suggestionSelectedIndex) {
                button.addClass("selected")
            }
        }
    }

    /** Gives keyboard focus to the inspector field with this id, as the last rebuild created it. */
    fun focusTypedField(id: String) {
        // Nothing happens if no element with this id exists.
        inspector.selectId(id).findFirst().ifPresent { it.focus() }
    }

    /**
     * All popup state is reset, including the folder path and hit-test bounds, so the next grouped
     * show starts at the root.
     */
    fun hideAnimationSuggestions() {
        suggestionOverlay.clearAllChildren()
        suggestionOverlay.setDisplay(false)
        suggestionVisible = false
        suggestionSelectedIndex = 0
        suggestionActions = emptyList()
        suggestionButtons = emptyList()
        suggestionScroller = null
        suggestionPanelX = 0f
        suggestionPanelY = 0f
        suggestionPanelWidth = 0f
        suggestionPanelHeight = 0f
        suggestionPath = ""
    }
}
