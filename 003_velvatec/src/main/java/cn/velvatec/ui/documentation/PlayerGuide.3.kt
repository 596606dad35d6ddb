package cn.velvatec.ui.documentation

import com.google.gson.JsonParser
import com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import dev.vfyjxf.taffy.style.AlignContent
import dev.vfyjxf.taffy.style.AlignItems
import net.minecraft.network.chat.Component

object PlayerGuide {
    private class GuideDialog(chapter: String, heading: String, private val position: ReadingPosition) : Dialog() {
        private val palette = listOf(0xFFFFD166.toInt(), 0xFF69D9ED.toInt(), 0xFFEF9DBB.toInt(), 0xFFA5DD90.toInt())
        private val outline = PlayerGuideDocument.outline(PlayerGuideDocument.sections(
            PlayerGuideDocument.parse(read("guide/player-quick-start.md"))))
        private val interfaces = JsonParser.parseString(read("guide/interface-pages.json"))
            .asJsonArray.map { it.asJsonObject }
        /**
         * The first interface page's layout is used as the template. first() throws if the file
         * holds an empty array.
         */
        private val template = interfaces.first().getAsJsonObject("layout")
        private val readingAssets = JsonParser.parseString(read("guide/reading-scenes.json")).asJsonObject
        private val pages = readingPages()
        private var restoreDirectory = position.saved
        /**
         * -1 means no page has been shown yet.
         */
        private var currentPage = -1
        private var selectedNumber: String? = null
        private var unit = 1f
        private var wheelAmount = 0.0
        private var lastWheel = 0L
        private var wheelDirection = 0
        private var wheelTurned = false
        private var wheelCanTurn = true
        private var expandedImage = false
        private var zoomFactor = 1f
        private var zoomSize = 1f to 1f

        private val navButtons = LinkedHashMap<String, Button>()
        private val overviewButtons = LinkedHashMap<String, Button>()
        private val menus = LinkedHashMap<String, UIElement>()
        private val toggles = LinkedHashMap<String, Button>()
        private val parents = mutableMapOf<String, String?>().apply {
            outline.forEach { put(it.number, it.parent) }
            // Some state-tree function sections are shown beneath another section of the same chapter
            val functions = outline.filter { it.section.heading.chapter == "state-tree-functions" }
                .associateBy { it.section.heading.title }
            // These titles must exist in the state-tree-functions chapter, because getValue throws
            // if one is absent. These entries override the parent from the outline, so they also
            // decide root status and menu placement below.
            mapOf("事件与切换时机" to "状态的种类", "条件蓝图" to "常用节点功能",
                "事件入口" to "常用节点功能", "变量" to "常用节点功能").forEach { (child, parent) ->
                put(functions.getValue(child).number, functions.getValue(parent).number)
            }
        }

        private val contents = GuideScroller().apply {
            setId("player-guide-contents")
            addClass("guide-contents")
            scrollerStyle {
                it.mode(ScrollerMode.VERTICAL)
                    .horizontalScrollDisplay(ScrollDisplay.NEVER)
                    .verticalScrollDisplay(ScrollDisplay.ALWAYS)
            }
        }

        private val tutorialContents = GuideScroller().apply {
            setId("player-guide-tutorials")
            addClass("guide-contents")
            scrollerStyle {
                it.mode(ScrollerMode.VERTICAL)
                    .horizontalScrollDisplay(ScrollDisplay.NEVER)
                    .verticalScrollDisplay(ScrollDisplay.AUTO)
            }
            viewContainer.layout { it.gapAll(0f).paddingAll(0f) }
        }
        private val location = Label().apply {
            setId("player-guide-location")
            addClass("guide-location")
        }
        private val pageLabel = Label().apply {
            setId("player-guide-page-number")
            addClass("guide-page-number")
        }
        private val body = UIElement().apply {
            setId("player-guide-body")
            addClass("guide-body")
        }
        private val reader = UIElement().apply {
            setId("player-guide-page")
            addClass("guide-reader")
            addChild(body)
        }
        private val articleScroll = GuideScroller().apply {
            setId("player-guide-reading-scroll")
            addClass("guide-reading-scroll")
            scrollerStyle {
                it.mode(ScrollerMode.VERTICAL)
                    .horizontalScrollDisplay(ScrollDisplay.NEVER)
                    .verticalScrollDisplay(ScrollDisplay.AUTO)
            }
            viewContainer.layout {
                it.widthPercent(100f).minWidth(0f).gapAll(0f).paddingAll(0f)
            }
        }
        private val zoom = GuideScroller().apply {
            setId("player-guide-zoom")
            addClass("guide-zoom")
            scrollerStyle { it.mode(ScrollerMode.BOTH) }
            style {
                it.backgroundTexture(ColorRectTexture(0xFF111215.toInt()) as IGuiTexture)
                    .zIndex(10)
            }
            viewContainer.layout {
                it.paddingAll(0f).gapAll(0f).alignItems(AlignItems.CENTER)
                    .justifyContent(AlignContent.CENTER)
            }
            // Refits the zoomed image whenever the viewport's size changes, for as long as it is
            // open.
            viewPort.addEventListener("layoutChanged") { if (expandedImage) resizeImage() }
        }
        private val zoomTools = UIElement().apply { addClass("guide-zoom-tools") }
        private val backButton = action("player-guide-back", "返回工作区") { back() }
            .apply { addClass("guide-header-button") }
        private val previous = action("player-guide-previous", "‹") { turn(-1) }
            .apply { addClass("guide-page-turn") }
        private val next = action("player-guide-next", "›") { turn(1) }
            .apply { addClass("guide-page-turn") }
        private val pager = UIElement().apply {
            setId("player-guide-pager")
            addClass("guide-pager")
        }
        private val directoryLocation = text("界面介绍 / 主界面", "guide-directory-location")

        init {
            setId("player-guide")
            setAutoClose(false)
            style { it.zIndex(500) }
            addLocalStylesheet(read("lss/player_guide.lss"))
            // Clears the dialog's default overlay content so that only the guide's own layout is
            // shown.
            overlay.clearAllChildren()
            overlay.addClass("guide-overlay")
            overlay.style { it.backgroundTexture(ColorRectTexture(0xFF111215.toInt()) as IGuiTexture) }
            overlay.layout {
                it.widthPercent(100f).maxWidthPercent(100f)
                    .heightPercent(100f).maxHeightPercent(100f)
                    .paddingAll(0f)
            }

            overlay.addChild(UIElement().apply {
                setId("player-guide-toolbar")
                addClass("guide-toolbar")
                addChild(action("player-guide-home", "DBE  /  使用说明") { showPage(0, true) }
                    .apply { addClass("guide-brand") })
                addChild(zoomTools)
                zoomTools.addChild(
                    action("player-guide-zoom-out", "−") {
                        // Each step divides by 1.5, floored at 1, the fitted size.
                        zoomFactor = (zoomFactor / 1.5f).coerceAtLeast(1f)
                        resizeImage()
                    }.apply { addClass("guide-header-button") })
                zoomTools.addChild(
                    action("player-guide-zoom-in", "+") {
                        // Each step multiplies by 1.5 and is capped at 8, so from 1 the sequence
                        // is 1.5, 2.25, 3.375, 5.0625, 7.59, then 8.
                        zoomFactor = (zoomFactor * 1.5f).coerceAtMost(8f)
                        resizeImage()
                    }.apply { addClass("guide-header-button") })
                addChild(backButton)
                addChild(action("player-guide-close", "×") {
                    // With an expanded image open, the first back() leaves the zoom view and the
                    // second closes the guide. Without the first call, × would only leave the
                    // zoom.
                    if (expandedImage) back()
                    back()
                }.apply { addClass("guide-close") })
            })

            val columns = UIElement().apply {
                setId("player-guide-columns")
                addClass("guide-columns")
            }
            overlay.addChild(columns)
            columns.addChild(UIElement().apply {
                setId("player-guide-sidebar")
                addClass("guide-sidebar")
                addClass("guide-interface-directory")
                addChild(text("界面介绍", "guide-sidebar-title"))
                addChild(text("面板、入口与操作位置", "guide-sidebar-subtitle"))
                addChild(contents)
                directoryLocation.addChild(rule())
                addChild(directoryLocation)
            })
            // Full width with a minimum width of 0 lets the directory columns shrink with the
            // sidebar instead of overflowing it.
            contents.viewContainer.layout { it.widthPercent(100f).minWidth(0f) }
            tutorialContents.viewContainer.layout { it.widthPercent(100f).minWidth(0f) }
            val main = UIElement().apply {
                setId("player-guide-main")
                addClass("guide-main")
            }
            columns.addChild(main)
            main.addChild(reader)
            pager.addChild(location)
            pager.addChild(previous)
            pager.addChild(pageLabel)
            pager.addChild(next)
            pager.addChild(rule())
            main.addChild(pager)
            columns.addChild(UIElement().apply {
                setId("player-guide-tutorial-sidebar")
                addClass("guide-tutorial-sidebar")
                addChild(text("功能与教程", "guide-sidebar-title"))
                addChild(text("运行原理、配置与示例", "guide-sidebar-subtitle"))
                addChild(tutorialContents)
                addChild(text("选择主题查看功能与教程", "guide-directory-location")
                    .apply { addChild(rule()) })
            })
            overlay.addChild(zoom)

            for (entry in outline) {
                val section = entry.section.heading
                val region = section.chapter in PlayerGuideDocument.functionChapters
                // An entry is a root only if its parent is null after the overrides above are
                // applied.
                val root = parents[entry.number] == null
                val hasChildren = outline.any { parents[it.number] == entry.number }
                val branch = UIElement().apply {
                    addClass("guide-branch")
                    if (root) addClass(if (region) "guide-right-root" else "guide-left-root")
                }
                val row = UIElement().apply {
                    addClass("guide-nav-row")
                    if (root) addClass("guide-primary-row")
                    if (region) addClass("guide-right-row")
                }
                // A toggle is added for any root with children, but only for left-side children.
                // Right-region sub-entries expand only through their nav button.
                if (hasChildren && (root || !region)) {
                    val button = action(
                        "player-guide-toggle-${section.chapter}" +
                            (section.anchor?.let { "" } ?: "-${section.number}"),
                        "›"
                    ) { setExpanded(entry.number, menus[entry.number]?.isDisplayed != true) }
                        .apply { addClass("guide-toggle") }
                    toggles[entry.number] = button
                    row.addChild(button)
                }
                val label = if (section.anchor != null) {
                    PlayerGuideDocument.chapters.getValue(section.chapter)
                } else when (section.title) {
                    "常用节点功能" -> "节点功能"
                    "蓝图连接规则" -> "节点连接"
                    "右键菜单 · NPC、状态树与动画图" -> "右键 · NPC / 树 / 图"
                    "右键菜单 · 模型与技能" -> "右键 · 模型 / 技能"
                    "创建子图" -> "制作子图"
                    "连接状态与连接路线" -> "连接状态"
                    "保存、撤回与打包" -> "保存与打包"
                    "预设的导入与导出" -> "预设导入与导出"
                    "状态的种类" -> "状态与事件"
                    else -> if (section.title.startsWith("简单教程")) "简单教程" else section.title
                }
                val button = action(
                    "player-guide-nav-${section.chapter}" +
                        (section.anchor?.let { "" } ?: "-${section.number}"),
                    label
                ) {
                    // The close decision is captured before showPage runs, because showPage may
                    // change the selection and which menus are displayed.
                    val close = hasChildren && selectedNumber == entry.number &&
                        menus[entry.number]?.isDisplayed == true
                    showPage(pageIndex(entry), true, entry)
                    // A second click on the selected entry collapses its submenu, except for
                    // roots, which stay open.
                    if (close && !root) setExpanded(entry.number, false)
                }.apply {
                    addClass("guide-nav")
                    if (!root) addClass("guide-subnav")
                    if (region) addClass("guide-right-nav")
                    style { it.tooltips(Component.literal(section.title)) }
                }
                navButtons[entry.number] = button
                row.addChild(button)
                branch.addChild(row)

                if (hasChildren) {
                    val menu = UIElement().apply {
                        addClass("guide-submenu")
                        if (region) addClass("guide-right-submenu")
                        addChild(rule(true))
                        setDisplay(false)
                    }
                    menus[entry.number] = menu
                    branch.addChild(menu)
                    // The "总览" overview row is added only under left-side roots that have
                    // children, and it is registered per chapter.
                    if (root && !region) {
                        val overviewRow = UIElement().apply { addClass("guide-nav-row") }
                        val overview = action("player-guide-overview-${section.chapter}", "总览") {
                            showPage(pageIndex(entry), true, entry)
                        }.apply {
                            addClass("guide-nav")
                            addClass("guide-subnav")
                        }
                        overviewButtons[section.chapter] = overview
                        overviewRow.addChild(overview)
                        menu.addChild(overviewRow)
                    }
                }

                if (root) {
                    directoryFor(entry).addScrollViewChild(branch)
                } else {
                    // This relies on a parent appearing before its children in the outline.
                    // Otherwise the parent's menu does not exist yet and getValue throws.
                    menus.getValue(parents.getValue(entry.number)!!).addChild(branch)
                }
            }

            // One wheel gesture turns at most one page; while the article can still scroll, the wheel scrolls it instead
            reader.addEventListener("mouseWheel", {
                // A zero delta returns before the timestamp is touched, so it neither resets nor
                // extends the current gesture.
                if (it.deltaY == 0f) return@addEventListener
                val clock = System.nanoTime()
                // Wheel up (negative deltaY) maps to direction +1, the next page, and wheel down
                // maps to the previous page.
                val direction = if (it.deltaY < 0f) 1 else -1
                // A pause longer than 250 ms (250,000,000 ns) or a reversal of direction starts a
                // new gesture, so the page-turn lock and the accumulated amount are cleared.
                if (clock - lastWheel > 250_000_000L || direction != wheelDirection) {
                    wheelAmount = 0.0
                    wheelTurned = false
                    wheelCanTurn = true
                }
                lastWheel = clock
                wheelDirection = direction
                // After one turn, the rest of the same gesture is swallowed, so a long spin still
                // turns only one page.
                if (wheelTurned) {
                    it.stopPropagation()
                    return@addEventListener
                }
                if (body.hasClass("guide-reading")) {
                    // The scroll range is the content height minus the viewport height, floored at
                    // 0. For example, with 900 of content and 600 of viewport the range is 300,
                    // and a normalized value of 0.5 gives an offset of 150.
                    val range = (articleScroll.containerHeight - articleScroll.viewPort.contentHeight)
                        .coerceAtLeast(0f)
                    val offset = articleScroll.verticalScroller.getNormalizedValue() * range
                    // The article scrolls instead of turning while there is more than half a pixel
                    // of overflow and the offset is over a quarter pixel away from the edge in the
                    // wheel's direction. The tolerance absorbs rounding in the normalized scroller
                    // value.
                    if (range > 0.5f && if (direction > 0) offset < range - 0.25f else offset > 0.25f) {
                        // This gesture spent its motion scrolling the article, so once it reaches
                        // the edge it must not also turn the page. Only a fresh gesture can turn.
                        wheelCanTurn = false
                        wheelAmount = 0.0
                        return@addEventListener
                    }
                    if (!wheelCanTurn) {
                        it.stopPropagation()
                        return@addEventListener
                    }
                    // Stops any in-flight smooth scroll so the article does not keep moving under
                    // the newly shown page.
                    articleScroll.cancelScroll()
                }
                wheelAmount += it.deltaY
                // Deltas accumulate until they reach a magnitude of 1, so several small trackpad
                // deltas add up to a single turn.
                if (kotlin.math.abs(wheelAmount) >= 1.0) {
                    wheelTurned = true
                    wheelAmount = 0.0
                    turn(direction)
                }
                it.stopPropagation()
            }, true)
            overlay.addEventListener("layoutChanged") { resizeReader() }
            reader.addEventListener("layoutChanged") { resizeReader() }
            zoom.setDisplay(false)
            zoomTools.setDisplay(false)

            // A saved position restores the expanded menus, the page and the selection exactly.
            // Otherwise the first root of the state-tree functions chapter is expanded and the
            // requested page is opened.
            if (position.saved) {
                position.expanded.forEach { setExpanded(it, true) }
                showPage(position.page, selected = outline.firstOrNull { it.number == position.selected })
            } else {
                val first = outline.first {
                    it.section.heading.chapter == "state-tree-functions" && it.parent == null
                }
                setExpanded(first.number, true)
                // When a specific heading is requested, the lookup moves to the chapter's function
                // counterpart. With no heading, the chapter's anchored entry is chosen.
                val switched = if (heading.isNotEmpty()) PlayerGuideDocument.functionChapter(chapter) else chapter
                val requested = outline.firstOrNull {
                    if (it.section.heading.chapter != switched) return@firstOrNull false
                    if (heading.isEmpty()) it.section.heading.anchor != null
                    else it.section.heading.title == heading
                }
                // A missing match, or a negative index from pageIndex, falls back to page 0.
                showPage(requested?.let(::pageIndex)?.coerceAtLeast(0) ?: 0, true, requested)
            }
        }
    }
}
