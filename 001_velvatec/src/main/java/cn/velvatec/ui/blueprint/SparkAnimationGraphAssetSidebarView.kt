/*
 * Builds a sidebar of LDLib UI elements that shows either an asset browser (a section selector and
 * a list) or a node-details heading, above a details panel, all inside a vertical scroller. It
 * also hosts two overlays that cover the whole view. One is a suggestion dropdown that browses
 * entries by slash-separated group paths and reacts to the arrow keys, Enter and Escape. The other
 * is an unsaved-changes dialog with save, discard and continue buttons. An owner is attached
 * through bind, refreshed at once, and told of measured width changes through resize; the mode
 * flag takes effect only at the next layoutAsSidebar call. Suggestion state is shared by
 * showSuggestions, handleSuggestionKey and hideSuggestions, and hideSuggestions resets all of it.
 */
package cn.velvatec.ui.blueprint

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector

import dev.vfyjxf.taffy.style.AlignContent
import dev.vfyjxf.taffy.style.AlignItems
import dev.vfyjxf.taffy.style.FlexDirection
import dev.vfyjxf.taffy.style.TaffyPosition

import net.minecraft.network.chat.Component

import org.lwjgl.glfw.GLFW

class SparkAnimationGraphAssetSidebarView : View() {
    // 左侧区域节点只持有真实 LDLib UIElement。
    val sectionTabs = roleCPanel("spark-asset-sections", "role-c-tabs")
    /**
     * Value changes are forwarded to whatever callback configureSections last stored; the listener
     * asserts the value is non-null, so a null selection would throw.
     */
    val sectionSelector = roleCNamed(Selector<String>(), "spark-asset-section-selector", "role-c-section-selector")
    private val nodeDetailsHeading = roleCLabel("spark-node-details-heading", "role-c-section-heading")
    val list = roleCPanel("spark-asset-list", "role-c-list")

    val details = roleCPanel("spark-asset-details", "role-c-fields")

    private val content = roleCPanel("spark-asset-content", "role-c-content", "animation-editor-list")
    private val contentScroller =
        roleCNamed(
            roleCScroller("spark-asset-content-scroller", content),
            null,
            "animation-editor-scroller",
        )
    private val sidebar =
        roleCPanel("spark-asset-sidebar", "role-c-surface", "role-c-sidebar", "animation-editor-panel", "animation-editor-navigator-panel")

    private val suggestionOverlay = roleCPanel("spark-asset-suggestion-layer", "role-c-suggestion-layer")
    /**
     * Covers its parent and swallows every mouseDown, so while it is shown clicks cannot reach the
     * content behind it; capturesWholeScreenPointer reports its display state.
     */
    val unsavedOverlay = roleCPanel("spark-animation-unsaved-overlay", "role-c-unsaved-overlay")
    private val unsavedMessage = roleCLabel("spark-animation-unsaved-message", "role-c-unsaved-message")
    private val unsavedSave = roleCButton("spark-animation-unsaved-save", "role-c-button", "primary")
    private val unsavedDiscard = roleCButton("spark-animation-unsaved-discard", "role-c-button", "danger")
    private val unsavedContinue = roleCButton("spark-animation-unsaved-continue", "role-c-button")

    private var owner: SparkAnimationGraphAssetSidebarOwner? = null
    private var nodeDetailsMode = false
    /**
     * Starts at 320, which is at or above the 140 threshold, so the sidebar is not compact until a
     * narrower width arrives; syncPaneWidth compares against it to skip repeats.
     */
    private var sidebarWidth = 320f
    /**
     * Current directory in tree-mode suggestions, stored with slashes and spaces trimmed on read;
     * it is cleared by flat shows and by hideSuggestions.
     */
    private var suggestionPath = ""
    private var suggestionVisible = false
    private var suggestionSelectedIndex = 0
    /**
     * suggestionActions and suggestionButtons are parallel lists indexed by
     * suggestionSelectedIndex, so row i's button and keyboard action do the same thing.
     */
    private var suggestionActions: List<() -> Unit> = emptyList()
    private var suggestionButtons: List<Button> = emptyList()
    private var suggestionScroller: ScrollerView? = null
    /**
     * Panel bounds in absolute coordinates (view origin plus local offset), used only by the
     * overlay's outside-click test.
     */
    private var suggestionPanelX = 0f
    private var suggestionPanelY = 0f
    private var suggestionPanelWidth = 0f
    private var suggestionPanelHeight = 0f
    private var onSectionSelected: (String) -> Unit = {}

    init {
        roleCNamed(this, "spark-animation-graph-asset-sidebar", "role-c-sidebar-host")
        layout { it.widthPercent(100f).heightPercent(100f) }
        sidebar.layout { it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
        sectionTabs.addClass("animation-editor-tabs")
        // These values match asset-browser mode; layoutAsSidebar rewrites height and top padding
        // whenever the mode changes.
        sectionTabs.layout { it.widthPercent(100f).height(54f).paddingTop(24f).flexDirection(FlexDirection.ROW) }
        sectionSelector.setCandidateUIProvider { value ->
            roleCNamed(Label(), null, "role-c-section-option").apply {
                setText(Component.literal(value.orEmpty()))
                layout { it.widthPercent(100f).height(20f).minWidth(0f).minHeight(20f) }
                setOverflowVisible(false)
            }
        }
        sectionSelector.selectorStyle { it.maxItemCount(6).scrollerViewHeight(120f).showOverlay(false).closeAfterSelect(true) }
        sectionSelector.setOnValueChanged { onSectionSelected(it!!) }
        sectionSelector.layout { it.widthPercent(100f).height(20f).minWidth(0f) }
        sectionTabs.addChild(sectionSelector)
        nodeDetailsHeading.setText(Component.translatable("screen.dbe_npc.animation_graph.sidebar.node_details"))
        nodeDetailsHeading.setDisplay(false)
        nodeDetailsHeading.layout { it.widthPercent(100f).height(20f).minWidth(0f) }
        sectionTabs.addChild(nodeDetailsHeading)
        content.layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }
        // Tabs, list and details stack vertically in this order inside the scrolled content.
        content.addChild(sectionTabs)
        content.addChild(list)
        content.addChild(details)
        sidebar.addChild(contentScroller)
        sidebar.setOverflowVisible(true)
        suggestionOverlay.setDisplay(false)
        suggestionOverlay.setOverflowVisible(true)
        // The overlay stretches over the whole view so that every click lands on it while the
        // dropdown is open.
        suggestionOverlay.layout { it.positionType(TaffyPosition.ABSOLUTE).left(0f).right(0f).top(0f).bottom(0f) }
        suggestionOverlay.addEventListener("mouseDown") {
            // Inclusive bounds check against the stored panel rectangle; a click outside closes
            // the dropdown and stops propagation, so it does not also hit the element underneath,
            // while clicks inside reach the row buttons.
            val inside = it.x >= suggestionPanelX && it.x <= suggestionPanelX + suggestionPanelWidth &&
                it.y >= suggestionPanelY && it.y <= suggestionPanelY + suggestionPanelHeight
            if (!inside) {
                hideSuggestions()
                it.stopPropagation()
            }
        }
        unsavedOverlay.setDisplay(false)
        unsavedOverlay.layout {
            it.positionType(TaffyPosition.ABSOLUTE)
                .left(0f).right(0f).top(0f).bottom(0f)
                .alignItems(AlignItems.CENTER)
                .justifyContent(AlignContent.CENTER)
        }
        // Blocks clicks from passing through the dim area around the dialog panel.
        unsavedOverlay.addEventListener("mouseDown") { it.stopPropagation() }
        unsavedOverlay.addChild(
            roleCPanel("spark-animation-unsaved-panel", "role-c-unsaved-panel").apply {
                layout { it.widthPercent(86f).maxWidth(392f).minWidth(0f).flexDirection(FlexDirection.COLUMN) }
                addChild(roleCLabel("spark-animation-unsaved-title", "role-c-unsaved-title").apply {
                    setText(Component.translatable("screen.dbe_npc.animation_graph.unsaved.title"))
                })
                addChild(unsavedMessage)
                addChild(
                    roleCPanel("spark-animation-unsaved-actions", "role-c-unsaved-actions").apply {
                        layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }
                        listOf(unsavedSave, unsavedDiscard, unsavedContinue).forEach { button ->
                            button.layout { it.widthPercent(100f).height(20f) }
                            addChild(button)
                        }
                    },
                )
            },
        )
        addChild(sidebar)
        // Added after the sidebar, so it comes later in child order than all sidebar content.
        addChild(suggestionOverlay)
    }

    fun bind(owner: SparkAnimationGraphAssetSidebarOwner) {
        // The owner is stored before refresh, so a syncPaneWidth call made during refresh already
        // reaches owner.resize.
        this.owner = owner
        owner.refresh(this)
    }

    fun setNodeDetailsMode(enabled: Boolean) {
        // Only records the flag; nothing is shown or hidden until layoutAsSidebar runs.
        nodeDetailsMode = enabled
    }

    fun configureSections(options: List<String>, selected: String, onSelected: (String) -> Unit) {
        // The selector listener reads this field at call time, so only the latest callback
        // receives changes.
        onSectionSelected = onSelected
        // 只在分类列表变化时才重建候选项。
        if (sectionSelector.candidates != options) sectionSelector.setCandidates(options)
        // If selected is not one of the options, the selector keeps its previous value.
        options.firstOrNull { it == selected }?.let { sectionSelector.setValue(it, false) }
    }

    fun capturesWholeScreenPointer(): Boolean = unsavedOverlay.isDisplayed

    fun showUnsavedLeaveOverlay(
        saving: Boolean,
        save: Runnable,
        discard: Runnable,
        continueEditing: Runnable,
    ) {
        // 打开离开确认前先关闭建议浮层。
        hideSuggestions()
        // Texts and click handlers are rebound on every show, so Runnables from an earlier show
        // are replaced.
        unsavedSave.setText(Component.translatable("screen.dbe_npc.animation_graph.unsaved.save_exit"))
        unsavedDiscard.setText(Component.translatable("screen.dbe_npc.animation_graph.unsaved.discard_exit"))
        unsavedContinue.setText(Component.translatable("screen.dbe_npc.animation_graph.unsaved.continue"))
        unsavedSave.setOnClick { save.run() }
        unsavedDiscard.setOnClick { discard.run() }
        unsavedContinue.setOnClick { continueEditing.run() }
        unsavedOverlay.setDisplay(true)
        // Runs after the overlay is displayed, so the message and button visibility match the
        // current saving state.
        setUnsavedLeaveSaving(saving)
    }

    fun setUnsavedLeaveSaving(saving: Boolean) {
        // 保存进行中时只显示保存提示，隐藏所有按钮。
        unsavedMessage.setText(
            Component.translatable(
                if (saving) "screen.dbe_npc.animation_graph.unsaved.saving"
                else "screen.dbe_npc.animation_graph.unsaved.message",
            ),
        )
        // While saving, no button is visible, so the dialog changes only when this method is
        // called again with false or when the overlay is hidden.
        unsavedSave.setDisplay(!saving)
        unsavedDiscard.setDisplay(!saving)
        unsavedContinue.setDisplay(!saving)
    }

    fun hideUnsavedLeaveOverlay() {
        unsavedOverlay.setDisplay(false)
    }

    /** 资产浏览器模式显示分类下拉和资产列表；节点详情模式显示“节点信息”标题。 */
    fun layoutAsSidebar(width: Int) {
        // Unlike syncPaneWidth, this updates the width and compact class without notifying the
        // owner.
        sidebarWidth = width.toFloat()
        updateCompactLayout()
        val showAssetBrowser = !nodeDetailsMode
        contentScroller.setDisplay(true)
        sectionTabs.setDisplay(true)
        sectionSelector.setDisplay(showAssetBrowser)
        nodeDetailsHeading.setDisplay(!showAssetBrowser)
        // 节点详情模式下分类区更矮，且去掉顶部内边距。
        sectionTabs.layout {
            it.height(if (showAssetBrowser) 54f else 28f)
                .minHeight(if (showAssetBrowser) 54f else 28f)
                .paddingTop(if (showAssetBrowser) 24f else 0f)
        }
        list.setDisplay(showAssetBrowser)
        details.setDisplay(true)
    }

    /** 按左侧 pane 的实测宽度更新紧凑布局并通知 owner。 */
    fun syncPaneWidth(width: Float) {
        // Ignores zero or negative widths and repeats; for example, a first measurement of 320
        // equals the initial value, so the owner gets no resize.
        if (width <= 0f || sidebarWidth == width) return
        sidebarWidth = width
        updateCompactLayout()
        owner?.resize(width.toInt())
    }

    private fun updateCompactLayout() {
        sidebar.removeClass("compact")
        // The class is removed first, so a width crossing back over the threshold clears it; 139.9
        // is compact and 140 is not.
        if (sidebarWidth < 140f) sidebar.addClass("compact")
    }

    fun <T> showSuggestions(anchor: UIElement, entries: List<SparkTypedSuggestion<T>>, flat: Boolean, accept: (T) -> Unit) {
        // An empty list closes any open dropdown instead of showing an empty panel.
        if (entries.isEmpty()) {
            hideSuggestions()
            return
        }
        if (flat) suggestionPath = ""
        val path = suggestionPath.trim('/').trim()
        val rows = mutableListOf<Pair<String, () -> Unit>>()
        // The back row moves to the parent path: "fx/fire" becomes "fx", and "fx" becomes ""
        // because it has no slash; it then re-renders with the same entries.
        if (!flat && path.isNotBlank()) rows.add(
            Component.translatable("screen.dbe_npc.animation_graph.suggestion_directory.back").string to {
                suggestionPath = path.substringBeforeLast('/', "")
                showSuggestions(anchor, entries, false, accept)
            },
        )
        if (flat) {
            // 扁平列表保持传入顺序。
            entries.forEach { entry ->
                val title = if (entry.description.isBlank()) entry.title else "${entry.title} · ${entry.description}"
                rows.add(title to {
                    accept(entry.payload)
                    hideSuggestions()
                })
            }
        } else {
            val groups = mutableMapOf<String, Int>()
            val direct = mutableListOf<SparkTypedSuggestion<T>>()
            entries.forEach { entry ->
                val group = entry.group.replace('\\', '/').trim('/').trim()
                // With path "fx", group "fx/fire/big" gives remainder "fire/big", group "fx" gives
                // "" (a direct entry), and "fxs" is skipped because it lacks the "fx/" prefix.
                val remainder = when {
                    path.isBlank() -> group
                    group == path -> ""
                    group.startsWith("$path/") -> group.removePrefix("$path/")
                    else -> return@forEach
                }
                if (remainder.isBlank()) direct.add(entry) else {
                    val component = remainder.substringBefore('/').trim()
                    if (component.isNotBlank()) {
                        val branch = if (path.isBlank()) component else "$path/$component"
                        // Counts every entry at any depth under the branch, so "fx/fire/big" and
                        // "fx/fire/small" make "fire (2) >".
                        groups[branch] = (groups[branch] ?: 0) + 1
                    }
                }
            }
            // mutableMapOf keeps insertion order, so folders appear in first-seen order and always
            // above the direct entries.
            groups.forEach { (branch, count) ->
                rows.add("${branch.substringAfterLast('/')} ($count) >" to {
                    suggestionPath = branch
                    showSuggestions(anchor, entries, false, accept)
                })
            }
            direct.forEach { entry ->
                val title = if (entry.description.isBlank()) entry.title else "${entry.title} · ${entry.description}"
                rows.add(title to { accept(entry.payload); hideSuggestions() })
            }
        }
        // Covers the case where filtering left neither a back row, a folder nor a direct entry.
        if (rows.isEmpty()) {
            hideSuggestions()
            return
        }
        suggestionSelectedIndex = 0
        suggestionActions = rows.map { it.second }
        suggestionOverlay.clearAllChildren()
        val rootX = contentX
        val rootY = contentY
        // Clamping to 1 keeps the later width and height limits positive when the view has not
        // been laid out yet.
        val rootWidth = contentWidth.coerceAtLeast(1f)
        val rootHeight = contentHeight.coerceAtLeast(1f)
        // 下拉菜单作为绝对定位的覆盖层渲染，不挂在锚点控件下。
        val itemHeight = 32f
        // Width is the anchor's width limited to between 300 and 430, then capped to 16 less than
        // the view: anchor 250 in a 280-wide view gives min(300, 264) = 264.
        val panelWidth = anchor.contentWidth.coerceAtLeast(300f).coerceAtMost(430f)
            .coerceAtMost((rootWidth - 16f).coerceAtLeast(1f))
        // At most 12 rows are visible before scrolling: 20 rows give 12*32+4 = 388, and one row
        // gives 36.
        val panelHeight = (itemHeight * minOf(rows.size, 12) + 4f).coerceAtLeast(itemHeight + 4f)
        // Keeps an 8-pixel margin on both sides; if the panel is wider than the view allows, the
        // left margin of 8 wins.
        val panelLocalX = (anchor.contentX - rootX).coerceIn(8f, (rootWidth - panelWidth - 8f).coerceAtLeast(8f))
        val belowY = anchor.contentY - rootY + anchor.contentHeight + 3f
        val aboveY = anchor.contentY - rootY - panelHeight - 3f
        // Below the anchor is preferred when it fits 8 pixels above the bottom; for example, with
        // view height 600, anchor bottom at 500 and panel height 388, 891 > 592, so the panel
        // opens above, no higher than 34.
        val panelLocalY = when {
            belowY + panelHeight <= rootHeight - 8f -> belowY
            else -> aboveY.coerceAtLeast(34f)
        }
        suggestionPanelX = rootX + panelLocalX
        suggestionPanelY = rootY + panelLocalY
        suggestionPanelWidth = panelWidth
        suggestionPanelHeight = panelHeight
        val panelContent = roleCPanel("spark-asset-suggestion-list", "role-c-suggestion-list").apply {
            layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }
        }
        val buttons = rows.mapIndexed { index, (title, action) ->
            roleCButton("spark-asset-suggestion-$index", "role-c-suggestion-row").apply {
                setText(Component.literal(title))
                layout { it.widthPercent(100f).height(itemHeight) }
                setOnClick { action() }
                panelContent.addChild(this)
            }
        }
        suggestionButtons = buttons
        suggestionScroller = roleCNamed(ScrollerView(), null, "role-c-suggestion-panel").apply {
            scrollerStyle { it.mode(ScrollerMode.VERTICAL).verticalScrollDisplay(ScrollDisplay.AUTO).horizontalScrollDisplay(ScrollDisplay.NEVER) }
            // Local offsets are relative to the overlay, which covers the view, so they match the
            // absolute bounds stored above.
            layout { it.positionType(TaffyPosition.ABSOLUTE).left(panelLocalX).top(panelLocalY).width(panelWidth).height(panelHeight) }
            addScrollViewChild(panelContent)
        }
        suggestionOverlay.addChild(suggestionScroller)
        suggestionOverlay.setDisplay(true)
        suggestionVisible = true
        // The first row starts highlighted, matching the reset index.
        updateSuggestionSelection()
    }

    fun handleSuggestionKey(keyCode: Int): Boolean {
        // Returns false when no dropdown is open, so the caller can handle the key elsewhere.
        if (!suggestionVisible || suggestionActions.isEmpty()) return false
        when (keyCode) {
            // Wraps around: with 5 rows, Down from 4 goes to 0 and Up from 0 goes to 4.
            GLFW.GLFW_KEY_DOWN -> suggestionSelectedIndex = (suggestionSelectedIndex + 1) % suggestionActions.size
            GLFW.GLFW_KEY_UP -> suggestionSelectedIndex = (suggestionSelectedIndex - 1 + suggestionActions.size) % suggestionActions.size
            GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // Folder and back rows re-render the dropdown, while entry rows call accept and
                // then close it.
                suggestionActions.getOrNull(suggestionSelectedIndex)?.invoke()
                return true
            }
            GLFW.GLFW_KEY_ESCAPE -> {
                hideSuggestions()
                return true
            }
            else -> return false
        }
        updateSuggestionSelection()
        // 键盘移动后滚动列表，使选中行保持可见。
        suggestionScroller?.verticalScroller?.setValue((suggestionSelectedIndex - 11).coerceAtLeast(0) * 32f, true)
        return true
    }

    private fun updateSuggestionSelection() {
        suggestionButtons.forEachIndexed { index, button ->
            button.removeClass("selected")
            // Exactly one button carries "selected" after each update.
            if (index == suggestionSelectedIndex) button.addClass("selected")
        }
    }

    fun hideSuggestions() {
        // Called on Escape, on outside clicks, after an entry is accepted and before the unsaved
        // dialog opens; it resets the path so the next tree-mode show starts at the root.
        suggestionOverlay.clearAllChildren()
        suggestionOverlay.setDisplay(false)
        suggestionVisible = false
        suggestionSelectedIndex = 0
        suggestionActions = emptyList()
        suggestionButtons = emptyList()
        suggestionScroller = null
        suggestionPath = ""
    }

    fun createUi(): UI = SparkAnimationGraphAssetSidebarPane(this).createUi()
}
