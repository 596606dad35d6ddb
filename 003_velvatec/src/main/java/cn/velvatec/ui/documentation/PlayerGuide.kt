/*
 * Shows an in-game player guide built from a markdown outline and JSON layout resources, either as
 * a dialog inside the current ModularUI screen or as a screen of its own that returns to the
 * previous one. `open` looks up a ReadingPosition held per parent screen and per chapter/heading,
 * so reopening resumes the page, directory scroll, expanded menus, open details and article
 * offsets. GuideDialog turns the outline into a flat list of pages and two directory trees of nav
 * buttons. `showPage` rebuilds the reader for one page, and `applyScale` and `resizeReader` then
 * size it from the window's GUI scale. Keys reach the dialog through `handleKey`, the wheel turns
 * pages once the article cannot scroll further, and GuideScroller animates smoothed wheel
 * scrolling from its draw callback.
 */
package cn.velvatec.ui.documentation

import cn.velvatec.ui.EditorChildScreen
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture
import com.lowdragmc.lowdraglib2.gui.texture.SpriteTexture
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext
import dev.vfyjxf.taffy.style.AlignContent
import dev.vfyjxf.taffy.style.AlignItems
import dev.vfyjxf.taffy.style.FlexDirection
import dev.vfyjxf.taffy.style.TaffyPosition
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.min
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import org.lwjgl.glfw.GLFW

/**
 * 独立导航悬浮说明器。
 */
object PlayerGuide {
    /**
     * Mutable reading state kept between openings. `page` indexes the dialog's page list;
     * `directory` and `tutorials` are normalized 0..1 scroll values of the left and right
     * sidebars; `selected` is the highlighted outline number; `expanded` holds the numbers of open
     * submenus; `saved` stays false until `back()` first stores state; `details` holds
     * "entryNumber/detailsTitle" keys of opened detail sections; `articleOffsets` maps a page
     * index to its normalized article scroll.
     */
    internal data class ReadingPosition(var page: Int = 0, var directory: Float = 0f, var tutorials: Float = 0f, var selected: String? = null, var expanded: Set<String> = emptySet(), var saved: Boolean = false, val details: MutableSet<String> = linkedSetOf(), val articleOffsets: MutableMap<Int, Float> = linkedMapOf())

    /**
     * Snapshot returned by `readingTopic`. `topic` is the current page's outline number,
     * `itemTopics` the outline numbers of its items, `continues` is true when the next page
     * belongs to the same outline entry, and `steps` are the texts of items whose block has a
     * lead.
     */
    data class PageTopicInfo(val topic: String, val itemTopics: Set<String>, val continues: Boolean, val steps: List<String>)

    /**
     * Weak keys let an entry go once its parent screen is no longer referenced elsewhere, so saved
     * positions live only as long as that screen. The inner map is keyed "chapter/heading", so
     * opening the same chapter at different headings keeps separate positions.
     */
    private val readingPositions = WeakHashMap<Screen, MutableMap<String, ReadingPosition>>()

    /**
     * All guide assets, fonts and stylesheets resolve under the dbe_npc namespace.
     */
    private fun resource(path: String): ResourceLocation = ResourceLocation.fromNamespaceAndPath("dbe_npc", path)

    /** Reads a dbe_npc resource as UTF-8 text. */
    private fun read(path: String): String =
        Minecraft.getInstance().resourceManager.getResourceOrThrow(resource(path)).open().bufferedReader().use { it.readText() }

    /**
     * Builds a fixed 32×18 button that will not shrink in a flex row. `chapter` is a lambda
     * evaluated at click time, so the chapter can change after the button is built while `heading`
     * is fixed.
     */
    fun button(id: String, chapter: () -> String, heading: String = ""): Button =
        Button().apply {
            setId(id)
            setText(Component.translatableWithFallback("screen.dbe_npc.guide.open", "说明"))
            layout { w -> w.width(32f).height(18f).flexShrink(0f) }
            setOnClick { open(chapter(), heading) }
        }

    /**
     * With no current screen this returns without doing anything. Inside a ModularUIScreen at most
     * one guide dialog exists, so a second call while one is shown is ignored; any other screen is
     * replaced by a GuideScreen that returns to it on close.
     */
    @JvmStatic @JvmOverloads
    fun open(chapter: String, heading: String = "") {
        val parent = Minecraft.getInstance().screen ?: return
        // An empty heading still forms a key of the shape "chapter/", distinct from any keyed
        // heading of the same chapter.
        val position = readingPositions.getOrPut(parent) { linkedMapOf() }.getOrPut("$chapter/$heading") { ReadingPosition() }
        if (parent is ModularUIScreen) {
            if (dialog(parent) != null) return
            val focused = parent.modularUI.focusedElement
            GuideDialog(chapter, heading, position).apply {
                // Focus returns to the element that had it before the guide opened, but only while
                // that element still belongs to the same ModularUI.
                setOnClose { focused?.takeIf { it.modularUI === parent.modularUI }?.focus() }
                show(parent.modularUI)
            }
        } else {
            Minecraft.getInstance().setScreen(GuideScreen(parent, chapter, heading, position))
        }
    }

    @JvmStatic fun functionChapter(chapter: String): String = PlayerGuideDocument.functionChapter(chapter)
    /**
     * Only direct children of the root element are checked, so a GuideDialog nested deeper would
     * not be found.
     */
    private fun dialog(screen: ModularUIScreen): GuideDialog? = screen.modularUI.ui.rootElement.children.filterIsInstance<GuideDialog>().firstOrNull()

    fun isOpen(screen: ModularUIScreen): Boolean = dialog(screen) != null

    /** Test-only state reader; not part of gameplay or translated user-facing content. */
    internal fun readingPageForFixture(screen: ModularUIScreen): Pair<Int, Int> = dialog(screen)?.readingPage() ?: (0 to 0)

    /** Test-only topic reader for reading-progress fixtures. */
    internal fun readingTopicForFixture(screen: ModularUIScreen): PageTopicInfo = requireNotNull(dialog(screen)).readingTopic()

    /** Routes a key to the open guide dialog; false when no guide is open. */
    fun handleKey(screen: ModularUIScreen, key: Int): Boolean {
        // Every key goes to the dialog and is reported as handled, so the host screen sees no keys
        // while a guide is open.
        val guide = dialog(screen) ?: return false
        guide.readingKey(key)
        return true
    }

    /**
     * A full-screen host: its root element is an empty 100%×100% box styled with the ldlib2 modern
     * stylesheet, and the guide dialog is created and shown during construction.
     */
    private class GuideScreen(private val parent: Screen, chapter: String, heading: String, position: ReadingPosition) : ModularUIScreen(
        ModularUI.of(UI.of(UIElement().apply { layout { l -> l.widthPercent(100f).heightPercent(100f) } }, *arrayOf(ResourceLocation.fromNamespaceAndPath("ldlib2", "lss/modern.lss")))),
        Component.literal("编辑器说明")
    ), EditorChildScreen {
        // The editor parent is the screen the guide was opened from.
        override fun `dbe$getEditorParent`(): Screen = parent
        private val guide = GuideDialog(chapter, heading, position).also {
            // Closing the dialog by any path that calls close, including `back()`, restores the
            // parent screen.
            it.setOnClose { Minecraft.getInstance().setScreen(parent) }
            it.show(modularUI)
        }
        override fun isPauseScreen(): Boolean = false
        // All keys bypass the base screen's handling and go to the guide through `handleKey`.
        override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean = handleKey(this, keyCode)
        // Closing the screen goes through `back()`, so an expanded image is closed first and
        // otherwise the reading position is saved before the parent screen returns.
        override fun onClose() = guide.back()
    }

    /**
     * The dialog's properties are initialized in declaration order: the outline, JSON resources
     * and pages must exist before `init` builds the directory, and the properties declared after
     * `init` are only initialized once `init` has finished.
     */
    internal class GuideDialog(chapter: String, heading: String, private val position: ReadingPosition) : Dialog() {
        private val palette = listOf(0xFFFFD166.toInt(), 0xFF69D9ED.toInt(), 0xFFEF9DBB.toInt(), 0xFFA5DD90.toInt())

        /**
         * Parses the quick-start markdown into sections, then into outline entries that each carry
         * a dotted number and a parent number.
         */
        private val outline = PlayerGuideDocument.outline(PlayerGuideDocument.sections(
            PlayerGuideDocument.parse(read("guide/player-quick-start.md"))))

        /**
         * Every element of the interface-pages array must be a JSON object with at least "chapter"
         * and "topic"; lookups by those two fields happen in `readingPages` and `contextPanel`.
         */
        private val interfaces = JsonParser.parseString(read("guide/interface-pages.json"))
            .asJsonArray.map { it.asJsonObject }

        /**
         * The first interface entry's layout is the reference size: `articleScale` and the fitting
         * of reading-interface canvases both divide by its "width" and "height", so that entry
         * must have a layout.
         */
        private val template = interfaces.first().getAsJsonObject("layout")

        /**
         * Holds "scenes", keyed by image file name, and "plans", keyed "chapter/title" or
         * "chapter/总览" for anchored headings.
         */
        private val readingAssets = JsonParser.parseString(read("guide/reading-scenes.json")).asJsonObject

        /**
         * Built once per dialog; it has to follow outline, interfaces and readingAssets because
         * `readingPages` reads all three.
         */
        private val pages = readingPages()

        /**
         * Starts true only when a saved position exists; the first frame whose directory has a
         * laid-out size applies the saved scrolls and clears it.
         */
        private var restoreDirectory = position.saved

        /**
         * Stays -1 until the first `showPage`; a negative value means no page was shown, so no
         * article offset is saved when leaving it.
         */
        private var currentPage = -1

        /**
         * Outline number of the highlighted entry, which can be a parent entry rather than the
         * entry owning the current page.
         */
        private var selectedNumber: String? = null

        /**
         * Layout multiplier equal to 4 divided by the GUI scale, set by `resizeReader`; every size
         * in the guide is expressed in these units.
         */
        var unit = 1f

        /**
         * Wheel delta accumulated within the current gesture; a page turns once its magnitude
         * reaches 1.
         */
        private var wheelAmount = 0.0

        /**
         * `System.nanoTime` of the previous wheel event; a gap over 250 ms starts a new gesture.
         */
        private var lastWheel = 0L

        /**
         * Direction of the current gesture: 1 for wheel down (negative deltaY, next page) and -1
         * for wheel up.
         */
        private var wheelDirection = 0

        /**
         * Set once the gesture has turned a page; later events of the same gesture are swallowed,
         * so one gesture turns at most one page.
         */
        private var wheelTurned = false

        /**
         * Cleared when the gesture scrolled the article, so reaching the article's end within that
         * gesture does not also turn the page.
         */
        private var wheelCanTurn = true

        /**
         * True while the full-size image viewer is shown; `back()` and the key handler then act on
         * the viewer instead of the dialog.
         */
        private var expandedImage = false

        /**
         * Multiplier on the fitted image size; the zoom buttons keep it within 1..8 and
         * `openImage` resets it to 1.
         */
        private var zoomFactor = 1f

        /**
         * Full image width and height, used by `resizeImage` to fit and zoom the viewer content.
         */
        private var zoomSize = 1f to 1f

        /**
         * Keyed by outline number; `showPage` walks it to mark the selected entry and its root
         * row.
         */
        private val navButtons = LinkedHashMap<String, Button>()

        /**
         * Keyed by chapter; only left-side roots with children get an overview button.
         */
        private val overviewButtons = LinkedHashMap<String, Button>()

        /**
         * Submenu elements keyed by the outline number of each entry that has children; `back()`
         * stores the numbers of those displayed.
         */
        private val menus = LinkedHashMap<String, UIElement>()

        /**
         * Arrow toggle buttons keyed by outline number; `setExpanded` swaps their arrow glyph.
         */
        private val toggles = LinkedHashMap<String, Button>()

        /**
         * Maps each outline number to its parent number, null for roots, and then reparents four
         * state-tree function sections. `getValue` throws during construction if any of the six
         * titles is missing from that chapter, and the new parents must precede their children in
         * the outline because the directory loop looks their menus up by then.
         */
        private val parents = mutableMapOf<String, String?>().apply {
            outline.forEach { put(it.number, it.parent) }
            // Some state-tree function sections are shown beneath another section of the same chapter
            val functions = outline.filter { it.section.heading.chapter == "state-tree-functions" }
                .associateBy { it.section.heading.title }
            mapOf("事件与切换时机" to "状态的种类", "条件蓝图" to "常用节点功能",
                "事件入口" to "常用节点功能", "变量" to "常用节点功能").forEach { (child, parent) ->
                put(functions.getValue(child).number, functions.getValue(parent).number)
            }
        }

        /**
         * Left directory for interface chapters; its vertical scrollbar is always shown.
         */
        private val contents = GuideScroller().apply {
            setId("player-guide-contents")
            addClass("guide-contents")
            scrollerStyle {
                it.mode(ScrollerMode.VERTICAL)
                    .horizontalScrollDisplay(ScrollDisplay.NEVER)
                    .verticalScrollDisplay(ScrollDisplay.ALWAYS)
            }
        }

        /**
         * Right directory for the remaining chapters; the scrollbar appears only when needed, and
         * its content has no gap or padding.
         */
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

        /**
         * Pager text of the form "chapter / topic", set by `showPage`.
         */
        private val location = Label().apply {
            setId("player-guide-location")
            addClass("guide-location")
        }

        /**
         * Pager text "n / m" counting pages within the current chapter only.
         */
        private val pageLabel = Label().apply {
            setId("player-guide-page-number")
            addClass("guide-page-number")
        }

        /**
         * Cleared and rebuilt by every `showPage`; its classes (guide-article, guide-reading,
         * guide-interface, guide-reading-interface) tell `applyScale`, `resizeReader`, the wheel
         * handler and the key handler which kind of page is shown.
         */
        private val body = UIElement().apply {
            setId("player-guide-body")
            addClass("guide-body")
        }

        /**
         * Wrapper around the body; its wheel listener turns pages and its layout changes trigger
         * `resizeReader`.
         */
        private val reader = UIElement().apply {
            setId("player-guide-page")
            addClass("guide-reader")
            addChild(body)
        }

        /**
         * Scroll view holding a reading page's content; its normalized offset is saved per page in
         * `position.articleOffsets`.
         */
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

        /**
         * Full-size image viewer layered above the columns (zIndex 10) and scrollable on both
         * axes; it stays hidden until `openImage`.
         */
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
            // While an image is shown, any change to the viewport's layout refits the image.
            viewPort.addEventListener("layoutChanged") { if (expandedImage) resizeImage() }
        }

        /**
         * Holds the zoom buttons and is shown only together with the viewer.
         */
        private val zoomTools = UIElement().apply { addClass("guide-zoom-tools") }

        /**
         * Its caption switches between two texts as the image viewer opens and closes.
         */
        private val backButton = action("player-guide-back", "返回工作区") { back() }
            .apply { addClass("guide-header-button") }

        /**
         * Turning is clamped to the first and last page, so this does nothing on page 1.
         */
        private val previous = action("player-guide-previous", "‹") { turn(-1) }
            .apply { addClass("guide-page-turn") }

        private val next = action("player-guide-next", "›") { turn(1) }
            .apply { addClass("guide-page-turn") }

        /**
         * Holds the location text, the page-turn buttons, the page number and a top rule, all
         * positioned absolutely by `applyScale`.
         */
        private val pager = UIElement().apply {
            setId("player-guide-pager")
            addClass("guide-pager")
        }

        /**
         * Text at the bottom of the left sidebar, updated by `showPage` to the current chapter's
         * name.
         */
        private val directoryLocation = text("界面介绍 / 主界面", "guide-directory-location")

        /**
         * Adjusted copy of an interface layout shown inside a reading page; `resizeReader` needs
         * it to fit that canvas and it is null on other pages.
         */
        private var readingEditorial: JsonObject? = null

        /**
         * The details toggle of the current page, targeted by the Tab and Enter/Space keys; null
         * when the page has no details.
         */
        private var detailsButton: Button? = null

        /**
         * Shared by the toggle's click and the Enter/Space keys so both expand or collapse the
         * details the same way.
         */
        private var detailsAction: (() -> Unit)? = null

        /**
         * Builds the toolbar, the three columns and both directory trees, installs the wheel and
         * layout listeners, then shows either the saved page or the requested chapter.
         */
        init {
            setId("player-guide")
            setAutoClose(false)
            style { it.zIndex(500) }
            addLocalStylesheet(read("lss/player_guide.lss"))
            // Empties the dialog's overlay so it holds only the guide's own layout, which fills
            // the whole screen.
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
                // Shows page 0 and reveals its entry in the directory.
                addChild(action("player-guide-home", "DBE  /  使用说明") { showPage(0, true) }
                    .apply { addClass("guide-brand") })
                addChild(zoomTools)
                zoomTools.addChild(
                    action("player-guide-zoom-out", "−") {
                        // Each press divides by 1.5 with a floor of 1, e.g. 8 → 5.33 → 3.56 → 2.37
                        // → 1.58 → 1.05 → 1.
                        zoomFactor = (zoomFactor / 1.5f).coerceAtLeast(1f)
                        resizeImage()
                    }.apply { addClass("guide-header-button") })
                zoomTools.addChild(
                    action("player-guide-zoom-in", "+") {
                        // Each press multiplies by 1.5 up to 8, e.g. 1 → 1.5 → 2.25 → 3.38 → 5.06
                        // → 7.59 → 8.
                        zoomFactor = (zoomFactor * 1.5f).coerceAtMost(8f)
                        resizeImage()
                    }.apply { addClass("guide-header-button") })
                addChild(backButton)
                addChild(action("player-guide-close", "×") {
                    // With an image open, the first `back()` only closes the viewer and the second
                    // saves the position and closes the dialog, so × always leaves the guide in
                    // one click.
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
                // The rule is a child of the location text; `applyScale` pins horizontal rules
                // absolutely to its top edge.
                directoryLocation.addChild(rule())
                addChild(directoryLocation)
            })
            // Full width with a zero minimum width, so long labels shrink and roll instead of
            // widening the sidebars.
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

            // One branch per outline entry. Roots go into the directory chosen by `directoryFor`;
            // every other entry goes into its parent's submenu, so the outline must list each
            // parent, including the reparented ones, before its children.
            for (entry in outline) {
                val section = entry.section.heading
                // Function chapters are styled as the right-hand region.
                val region = section.chapter in PlayerGuideDocument.functionChapters
                // Root status comes from the parents map, so the four reparented sections are
                // nested even if the outline lists them elsewhere.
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
                // Arrow toggles appear on roots with children and on any left-side entry with
                // children; nested right-side entries with children have no arrow and open only
                // through selection.
                if (hasChildren && (root || !region)) {
                    // Anchored headings use the chapter alone in the id; others append the
                    // heading's number, e.g. chapter "main" with number 2 gives
                    // "player-guide-toggle-main-2".
                    val button = action(
                        "player-guide-toggle-${section.chapter}" +
                            (section.anchor?.let { "" } ?: "-${section.number}"),
                        "›"
                    ) { setExpanded(entry.number, menus[entry.number]?.isDisplayed != true) }
                        .apply { addClass("guide-toggle") }
                    toggles[entry.number] = button
                    row.addChild(button)
                }
                // Anchored headings show the chapter's name; a few long titles get shorter fixed
                // labels and titles starting with the tutorial prefix share one label, while the
                // tooltip always shows the full title.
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
                    // Computed before `showPage`, which expands the selected entry: clicking an
                    // already selected nested entry whose menu is open reselects it and then
                    // collapses it.
                    val close = hasChildren && selectedNumber == entry.number &&
                        menus[entry.number]?.isDisplayed == true
                    // `pageIndex` returns -1 when no page matches; `showPage` ignores out-of-range
                    // indices, so such a click does nothing.
                    showPage(pageIndex(entry), true, entry)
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

                // Submenus start hidden and begin with a vertical rule that `applyScale` pins to
                // their left edge.
                if (hasChildren) {
                    val menu = UIElement().apply {
                        addClass("guide-submenu")
                        if (region) addClass("guide-right-submenu")
                        addChild(rule(true))
                        setDisplay(false)
                    }
                    menus[entry.number] = menu
                    branch.addChild(menu)
                    // Left-side roots open to an overview row showing the same page as the root;
                    // `showPage` marks it when the current heading is anchored in that chapter.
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
                    // The `!!` holds because a non-root entry has a non-null parent, and
                    // `getValue` throws if that parent's menu was not created yet.
                    menus.getValue(parents.getValue(entry.number)!!).addChild(branch)
                }
            }

            // One wheel gesture turns at most one page; while the article can still scroll, the wheel scrolls it instead
            reader.addEventListener("mouseWheel", {
                // A purely horizontal wheel event is left to the scroll views.
                if (it.deltaY == 0f) return@addEventListener
                val clock = System.nanoTime()
                val direction = if (it.deltaY < 0f) 1 else -1
                // 250_000_000 ns is 250 ms: a longer pause, or reversing direction, starts a fresh
                // gesture that may turn a page again.
                if (clock - lastWheel > 250_000_000L || direction != wheelDirection) {
                    wheelAmount = 0.0
                    wheelTurned = false
                    wheelCanTurn = true
                }
                lastWheel = clock
                wheelDirection = direction
                // The rest of a gesture that already turned a page is swallowed, so the new page
                // is not scrolled by it.
                if (wheelTurned) {
                    it.stopPropagation()
                    return@addEventListener
                }
                // Only reading pages have a scrollable article; interface pages turn on every
                // gesture.
                if (body.hasClass("guide-reading")) {
                    // Scrollable pixels of the article; e.g. content 900 tall in a 600-tall
                    // viewport gives 300.
                    val range = (articleScroll.containerHeight - articleScroll.viewPort.contentHeight)
                        .coerceAtLeast(0f)
                    val offset = articleScroll.verticalScroller.getNormalizedValue() * range
                    // When there is over half a pixel of scroll and the article is more than a
                    // quarter pixel from the edge in the wheel direction, the event is not stopped
                    // so the article scrolls. With range 300 and offset 299.8, wheel down sees
                    // 299.8 ≥ 299.75 and may turn instead.
                    if (range > 0.5f && if (direction > 0) offset < range - 0.25f else offset > 0.25f) {
                        wheelCanTurn = false
                        wheelAmount = 0.0
                        return@addEventListener
                    }
                    // A gesture that began by scrolling never turns the page, even after hitting
                    // the edge; the user has to pause 250 ms or reverse.
                    if (!wheelCanTurn) {
                        it.stopPropagation()
                        return@addEventListener
                    }
                    // Stops any pending smooth scroll so the article does not keep moving while
                    // the page changes.
                    articleScroll.cancelScroll()
                }
                // A full notch of ±1 turns at once; smaller deltas add up, e.g. three events of
                // 0.4 turn on the third.
                wheelAmount += it.deltaY
                if (kotlin.math.abs(wheelAmount) >= 1.0) {
                    wheelTurned = true
                    wheelAmount = 0.0
                    turn(direction)
                }
                it.stopPropagation()
            }, true)
            // Either container's layout change resizes the reader; `resizeReader` returns early
            // unless the GUI scale or the reader size changed.
            overlay.addEventListener("layoutChanged") { resizeReader() }
            reader.addEventListener("layoutChanged") { resizeReader() }
            zoom.setDisplay(false)
            zoomTools.setDisplay(false)

            // Saved state: reopen the saved menus and show the saved page without revealing; the
            // directory scroll is restored later by `drawBackgroundAdditional` once it has a size.
            if (position.saved) {
                position.expanded.forEach { setExpanded(it, true) }
                showPage(position.page, selected = outline.firstOrNull { it.number == position.selected })
            } else {
                // First opening always expands the first state-tree-functions root; `first` throws
                // if that chapter has no root.
                val first = outline.first {
                    it.section.heading.chapter == "state-tree-functions" && it.parent == null
                }
                setExpanded(first.number, true)
                // With a heading, the chapter is first mapped through `functionChapter`; without
                // one, the chapter's anchored entry is requested, and with one the entry whose
                // title equals the heading.
                val switched = if (heading.isNotEmpty()) PlayerGuideDocument.functionChapter(chapter) else chapter
                val requested = outline.firstOrNull {
                    if (it.section.heading.chapter != switched) return@firstOrNull false
                    if (heading.isEmpty()) it.section.heading.anchor != null
                    else it.section.heading.title == heading
                }
                // An unmatched request, or one with no page (index -1), falls back to page 0.
                showPage(requested?.let(::pageIndex)?.coerceAtLeast(0) ?: 0, true, requested)
            }
        }

        /**
         * Outline number that `drawBackgroundAdditional` scrolls into view once laid out. It is
         * initialized after the init block, so the number set by the first `showPage` during
         * construction is replaced by null.
         */
        private var revealNumber: String? = null

        /**
         * Last measured reader content width; `showPage` sets it to 0 so the next `resizeReader`
         * re-lays the page. Initialized after the init block with unit still 1, giving 92.
         */
        private var readerWidth = 92F * unit

        /**
         * Last measured reader content height, compared with the new one in `resizeReader`.
         */
        private var readerHeight = 50F * unit

        /**
         * Normalized article offset to apply once the article has a size; set by `showPage`,
         * cleared by `drawBackgroundAdditional`.
         */
        private var restoreArticle: Float? = null

        /**
         * Article offset in pixels to apply once laid out; used when expanding details changes the
         * content height.
         */
        private var restoreArticlePixels: Float? = null

        /**
         * Looks the scene up by the last path segment of the image; a missing scene makes
         * `getAsJsonObject` return null and the following `get` fail. The scene's layout becomes
         * the panel's scene, so `addReadingFigure` draws it as an editorial canvas, and full-size
         * values fall back to the normal ones.
         */
        private fun scenePanel(image: String): Panel {
            val panel = readingAssets.getAsJsonObject("scenes").getAsJsonObject(image.substringAfterLast('/'))
            return Panel(
                panel.get("file").asString, panel.get("width").asFloat, panel.get("height").asFloat, emptyList(), emptyList(), false,
                "reading", panel.getAsJsonObject("layout"), panel.get("fullFile")?.asString ?: panel.get("file").asString,
                panel.get("fullWidth")?.asFloat ?: panel.get("width").asFloat,
                panel.get("fullHeight")?.asFloat ?: panel.get("height").asFloat
            )
        }

        /**
         * Context has the form "chapter/topic"; the first interface entry of that chapter with a
         * matching topic is used, and `first` throws when none matches.
         */
        private fun contextPanel(context: String): Panel {
            // "总览" matches every topic of the chapter
            val design = interfaces.first { it.get("chapter").asString == context.substringBefore('/') && (context.substringAfter('/') == "总览" || it.get("topic").asString == context.substringAfter('/')) }
            // Deep copy so the shared interface layout is not changed by the edits below.
            val layout = design.getAsJsonObject("layout").deepCopy()
            // keep only items and lines of level 2 and above
            val items = layout.getAsJsonArray("items")
            // Removing by index from the end keeps the remaining indices valid.
            for (i in items.size() - 1 downTo 0) {
                if (items[i].asJsonObject.get("level").asInt < 2) items.remove(i)
            }
            // shift the remaining content so it starts 16 units from the top
            val top = items.minOf { it.asJsonObject.get("y").asFloat }
            items.forEach { it.asJsonObject.addProperty("y", it.asJsonObject.get("y").asFloat - top + 16f) }
            val lines = layout.getAsJsonArray("lines")
            for (i in lines.size() - 1 downTo 0) {
                val line = lines[i].asJsonObject
                if (line.get("level").asInt < 2) {
                    lines.remove(i)
                } else {
                    line.getAsJsonArray("points").forEach { point ->
                        point.asJsonArray.set(1, JsonPrimitive(point.asJsonArray[1].asFloat - top + 16f))
                    }
                }
            }
            // Height is the lowest item's bottom plus 16, e.g. y 66 with height 30 gives 112.
            layout.addProperty("height", items.maxOf { it.asJsonObject.get("y").asFloat + it.asJsonObject.get("height").asFloat } + 16f)
            // Zero insets so `sizeEditorial` does not indent level 1 and 2 items in this cut-down
            // layout.
            layout.addProperty("subtitleInset", 0)
            layout.addProperty("bodyInset", 0)
            // The first remaining item with a file supplies the image; unlike `scenePanel`,
            // fullWidth and fullHeight must be present here.
            val panel = items.first { it.asJsonObject.has("file") }.asJsonObject
            return Panel(
                panel.get("file").asString, panel.get("sourceWidth").asFloat, panel.get("sourceHeight").asFloat, emptyList(), emptyList(), false,
                "interfaces", layout, panel.get("fullFile")?.asString ?: panel.get("file").asString,
                panel.get("fullWidth").asFloat, panel.get("fullHeight").asFloat
            )
        }

        /**
         * Produces one page per interface-chapter entry, one per combined plan, and otherwise one
         * per reading step; entries of other chapters with no content get no page, which
         * `pageIndex` handles by falling through to a descendant.
         */
        private fun readingPages(): List<Page> {
            val pages = mutableListOf<Page>()
            outline.forEach { entry ->
                val group = entry.section.heading
                // Plans are keyed like the location text: "chapter/总览" for anchored headings, else
                // "chapter/title"; the plan is null when absent.
                val plan = readingAssets
                    .getAsJsonObject("plans")
                    .getAsJsonObject("${group.chapter}/${if (group.anchor != null) "总览" else group.title}")
                // For function chapters with step plans, a copy of the section is rebuilt step by
                // step: a step with a planned image gets that image block first and loses its own
                // image blocks. This copy only feeds `readingCopy` for the details split.
                val displayed = if (
                    group.chapter in PlayerGuideDocument.functionChapters && plan != null && plan.has("steps")
                ) {
                    entry.section.copy(
                        content = PlayerGuideDocument.readingSteps(entry.section).flatMap { step ->
                            val stepAssets = plan.getAsJsonObject("steps").getAsJsonObject(step.heading.text)
                            val image = stepAssets?.get("image")?.asString
                            val content = if (image == null) {
                                step.content
                            } else {
                                listOf(
                                    PlayerGuideDocument.Block(
                                        "",
                                        group.chapter,
                                        false,
                                        null,
                                        image,
                                        "",
                                        null,
                                    ),
                                ) + step.content.filter { it.image == null }
                            }
                            listOf(step.heading) + content
                        },
                    )
                } else {
                    entry.section
                }
                // Only plans with "details" get a split; first is the primary copy and second the
                // collapsible detail blocks.
                val details = plan?.takeIf { it.has("details") }?.let { planData ->
                    PlayerGuideDocument.readingCopy(
                        displayed,
                        planData.getAsJsonArray("detailSteps")?.map { it.asString }?.toSet().orEmpty(),
                        planData.getAsJsonArray("detailStarts")?.map { it.asString }.orEmpty(),
                        planData.get("detailsAll")?.asBoolean == true,
                    )
                }
                // `single` throws unless exactly one interface entry matches the chapter and
                // title. The page shows as a full interface when it has no details, otherwise as a
                // reading page with the interface embedded.
                if (group.chapter in PlayerGuideDocument.interfaceChapters) {
                    pages += Page(
                        entry,
                        listOf(Item(entry, group)),
                        interfaces.single {
                            it.get("chapter").asString == group.chapter && it.get("topic").asString == group.title
                        },
                        details = details?.second.orEmpty(),
                        detailsTitle = plan?.get("details")?.asString.orEmpty(),
                    )
                } else if (entry.section.content.isNotEmpty()) {
                    if (plan?.get("combine")?.asBoolean == true) {
                        // A combined topic gets a single page: summary and primary copy up front, the rest as details.
                        val copy = checkNotNull(details)
                        // The lead block comes from the primary copy first, then from the
                        // section's own content.
                        val lead = copy.first.firstOrNull { it.lead != null }
                            ?: entry.section.content.firstOrNull { it.lead != null }
                        // An empty primary copy still shows the lead alone.
                        val copyDetails = if (copy.first.isEmpty() && lead != null) listOf(lead) else copy.first
                        val image = plan.get("image")?.asString
                            ?: entry.section.content.firstOrNull { it.image != null }?.image
                        // The hero is the plan image or first image in the section as a scene;
                        // failing that, the plan's context panel.
                        pages += Page(
                            entry,
                            entry.section.content.map { Item(entry, it) },
                            hero = image?.let(::scenePanel)
                                ?: plan.get("context")?.asString?.let(::contextPanel),
                            readingTitle = PlayerGuideDocument.Block(
                                plan.get("title")?.asString ?: checkNotNull(lead).text,
                                group.chapter,
                                false,
                                null,
                                null,
                                "",
                                plan.get("lead")?.asString ?: checkNotNull(lead).lead,
                            ),
                            prose = plan.getAsJsonArray("summary")
                                ?.map {
                                    PlayerGuideDocument.Block(
                                        it.asString,
                                        group.chapter,
                                        false,
                                        null,
                                        null,
                                        "",
                                        null,
                                    )
                                }.orEmpty() + copyDetails.filter { it !== lead && !repeatsHero(image, it) },
                            details = copy.second.filter { it !== lead && !repeatsHero(image, it) },
                            detailsTitle = plan.get("details").asString,
                        )
                    } else {
                        // One page per step; each item carries its step heading so `readingTopic`
                        // can report it.
                        PlayerGuideDocument.readingSteps(entry.section).forEachIndexed { index, step ->
                            val stepAssets = plan?.getAsJsonObject("steps")?.getAsJsonObject(step.heading.text)
                            // A step with its own context shows that context panel instead of any
                            // image.
                            val image = if (stepAssets?.has("context") == true) {
                                null
                            } else {
                                PlayerGuideDocument.readingImage(
                                    stepAssets?.get("image")?.asString,
                                    step.content.firstOrNull { it.image != null }?.image,
                                    plan?.get("image")?.asString,
                                    index == 0,
                                )
                            }
                            // The plan's context applies only to the first step when the step has
                            // none of its own.
                            val context = stepAssets?.get("context")?.asString
                                ?: if (index == 0) plan?.get("context")?.asString else null
                            pages += Page(
                                entry,
                                (listOf(step.heading) + step.content).map { Item(entry, it, step = step.heading) },
                                hero = image?.let(::scenePanel) ?: context?.let(::contextPanel),
                                readingTitle = step.heading,
                                prose = step.content.filter { it.image == null },
                            )
                        }
                    }
                }
            }
            return pages
        }

        /**
         * Scale from template units to layout units: the smaller of the width and height fits of
         * the template into the window's size divided by 4, minus fixed margins. E.g. a 1920×1080
         * window and a 1400×700 template give min(328.75/1400, 238/700) ≈ 0.235.
         */
        private fun articleScale(): Float {
            val window = Minecraft.getInstance().window
            val available = window.width / 4f - 135.25f
            return min((available - 16f) / template["width"].asFloat, (window.height / 4f - 32f) / template["height"].asFloat)
        }

        /**
         * The article column is 1308 template units wide, e.g. about 307 at scale 0.235.
         */
        private fun articleWidth() = IMAGE_WIDTH * articleScale()

        /**
         * Grows with the character count: 28 per character plus 12, e.g. 4 characters give 124
         * template units before scaling.
         */
        private fun stepTitleWidth(title: String) = (title.length * 28.0f + 12.0f) * articleScale()

        private fun articleItemGap() = GAP * articleScale()

        private fun stepBlockGap(first: Boolean) = if (first) 0f else BLOCK_GAP * articleScale()

        /**
         * Strips the bold and code markers, optionally formats the paragraph, then wraps to the
         * width minus BODY_TEXT_INSET using font widths multiplied by `articleScale`.
         */
        private fun readingText(value: String, width: Float, indent: Boolean = false): String {
            val plain = value.replace("**", "").replace("`", "")
            return PlayerGuideDocument.wrapReadingText(if (indent) PlayerGuideDocument.readingParagraph(plain) else plain, width - BODY_TEXT_INSET) { Minecraft.getInstance().font.width(it) * articleScale() }
        }

        private fun rule(vertical: Boolean = false): UIElement {
            val rule = UIElement()
            rule.addClass(if (vertical) "guide-vertical-rule" else "guide-horizontal-rule")
            rule.style { style -> style.backgroundTexture(ColorRectTexture(0xFF454950.toInt())) }
            return rule
        }

        /**
         * Interface chapters go in the left directory and every other chapter in the right one.
         */
        private fun directoryFor(entry: PlayerGuideDocument.OutlineEntry): GuideScroller = if (PlayerGuideDocument.interfaceChapters.containsKey(entry.section.heading.chapter)) contents else tutorialContents

        /**
         * Applies deferred scroll restoration on the first frame where the target scroll view has
         * a laid-out size; each pending value is cleared once applied.
         */
        override fun drawBackgroundAdditional(context: GUIContext) {
            super.drawBackgroundAdditional(context)
            restoreArticle?.let { value ->
                if (articleScroll.viewPort.contentHeight > 0f && articleScroll.containerHeight > 0f) {
                    articleScroll.verticalScroller.setNormalizedValue(value)
                    restoreArticle = null
                }
            }
            // Runs after the normalized restore, so a pending pixel offset wins; e.g. 120 px with
            // 400 scrollable gives 0.3, and nothing scrollable gives 0.
            restoreArticlePixels?.let { value ->
                if (articleScroll.viewPort.contentHeight > 0f) {
                    val scrollable = (articleScroll.containerHeight - articleScroll.viewPort.contentHeight).coerceAtLeast(0f)
                    articleScroll.verticalScroller.setNormalizedValue(if (scrollable > 0f) (value / scrollable).coerceIn(0f, 1f) else 0f)
                    restoreArticlePixels = null
                }
            }
            // Both directories are restored together, gated on the left one having a size.
            if (restoreDirectory && contents.viewPort.contentHeight > 0f && contents.containerHeight > 0f) {
                contents.verticalScroller.setNormalizedValue(position.directory)
                tutorialContents.verticalScroller.setNormalizedValue(position.tutorials)
                restoreDirectory = false
            }
            // Scroll the directory just far enough to bring the selected entry into view.
            val target = revealNumber
            if (target != null) {
                val button = navButtons[target]
                if (button != null) {
                    val entry = outline.first { it.number == target }
                    val scroller = directoryFor(entry)
                    val viewport = scroller.viewPort
                    // Returning here keeps `revealNumber` so the reveal is retried on a later
                    // frame.
                    if (viewport.contentHeight <= 0f || button.sizeHeight <= 0f) return
                    val scrollable = scroller.containerHeight - viewport.contentHeight
                    // Scrolls by the overshoot only; e.g. a button at y 30 with the viewport
                    // starting at 50 gives -20, and with 400 scrollable that moves the scroll by
                    // -0.05.
                    val delta = when {
                        button.positionY < viewport.contentY -> button.positionY - viewport.contentY
                        button.positionY + button.sizeHeight > viewport.contentY + viewport.contentHeight -> button.positionY + button.sizeHeight - viewport.contentY - viewport.contentHeight
                        else -> 0f
                    }
                    if (scrollable > 0f && delta != 0f) {
                        scroller.cancelScroll()
                        scroller.verticalScroller.setNormalizedValue((scroller.verticalScroller.normalizedValue + delta / scrollable).coerceIn(0f, 1f))
                    }
                    revealNumber = null
                }
            }
        }

        /**
         * The first space of the caption becomes a non-breaking space so wrapping cannot split
         * there. Nav and overview buttons get a hidden selection stripe that `showPage` shows on
         * the selected sub-entry.
         */
        private fun action(id: String, caption: String, click: () -> Unit): Button = Button().apply {
            setId(id)
            addClass("guide-button")
            noText()
            addChild(text(caption.replaceFirst(' ', '\u00a0'), "guide-button-text"))
            setOnClick { click() }
            if (id.startsWith("player-guide-nav-") || id.startsWith("player-guide-overview-")) {
                val stripe = UIElement()
                stripe.addClass("guide-selection-stripe")
                stripe.setDisplay(false)
                stripe.style { style -> style.backgroundTexture(ColorRectTexture(0xFF858E9B.toInt())) }
                addChild(stripe)
            }
        }

        /**
         * Bold and code spans are shown without their markers in the 0xF0F2F6 colour, e.g. "a
         * **b** c" yields "a ", a coloured "b", then " c". Elements of class guide-text instead
         * get plain wrapped and paragraph-formatted text at the article width.
         */
        private fun text(value: String, css: String) = TextElement().apply {
            addClass(css)
            val formatted = Component.empty()
            var previous = 0
            for (match in Regex("""\*\*([^*]+)\*\*|`([^`]+)`""").findAll(value)) {
                formatted.append(value.substring(previous, match.range.first))
                formatted.append(Component.literal(match.groupValues[1].ifEmpty { match.groupValues[2] }).withStyle { it.withColor(0xF0F2F6) })
                previous = match.range.last + 1
            }
            formatted.append(value.substring(previous))
            setText(if (css == "guide-text") Component.literal(readingText(value, articleWidth(), true)) else formatted)
            textStyle { it.font(resource("guide")).adaptiveHeight(true).textWrap(TextWrap.WRAP).textShadow(false) }
        }

        /**
         * Numbers without a menu or toggle are ignored through the safe calls. Bottom margins
         * match `applyScale`: 3 versus 4.75 units for left roots, 3.75 versus 7.5 for right roots.
         */
        private fun setExpanded(number: String, expanded: Boolean) {
            menus[number]?.setDisplay(expanded)
            menus[number]?.parent?.let { if (expanded) it.addClass("expanded") else it.removeClass("expanded") }
            menus[number]?.parent?.let { parent ->
                if (parent.hasClass("guide-left-root")) parent.layout { it.marginBottom(if (expanded) MENU_GAP_EXPANDED * unit else 4.75f * unit) }
                if (parent.hasClass("guide-right-root")) parent.layout { it.marginBottom(if (expanded) 45f / 12f * unit else 90f / 12f * unit) }
            }
            toggles[number]?.children?.let { children ->
                val label = children.filterIsInstance<TextElement>().find { it.hasClass("guide-button-text") }
                label?.setText(Component.literal(if (expanded) "⌄" else "›"))
            }
        }

        /**
         * One-based page number and the page count; (0, count) before any page is shown.
         */
        fun readingPage() = currentPage + 1 to pages.size

        /**
         * Throws while no page is shown, since currentPage is then -1.
         */
        fun readingTopic(): PageTopicInfo {
            val page = pages[currentPage]
            return PageTopicInfo(
                page.entry.number,
                page.items.map { it.entry.number }.toSet(),
                pages.getOrNull(currentPage + 1)?.entry?.number == page.entry.number,
                page.items.filter { it.block.lead != null }.map { it.block.text }
            )
        }

        /**
         * For an entry without content this falls through to the first page of a descendant; the
         * trailing dot keeps "3" from matching "31.1" while "3.1" matches.
         */
        private fun pageIndex(entry: PlayerGuideDocument.OutlineEntry) =
            pages.indexOfFirst { page ->
                page.entry.number == entry.number ||
                    (entry.section.content.isEmpty() && page.entry.number.startsWith("${entry.number}."))
            }

        /**
         * At either end the target equals the current page and nothing is rebuilt.
         */
        private fun turn(direction: Int) {
            val target = (currentPage + direction).coerceIn(0, pages.lastIndex)
            if (target != currentPage) showPage(target)
        }

        /**
         * Rebuilds the reader for page `index`, updates selection, location, pager and directory
         * state, then re-scales and marks the reader for resizing. Out-of-range indices are
         * ignored.
         */
        private fun showPage(index: Int, reveal: Boolean = false, selected: PlayerGuideDocument.OutlineEntry? = null) {
            if (index !in pages.indices) return
            // The offset of the page being left is saved before anything is rebuilt.
            if (currentPage >= 0 && body.hasClass("guide-reading")) {
                position.articleOffsets[currentPage] = articleScroll.verticalScroller.normalizedValue
            }
            // An open image viewer is closed first, so page changes never leave it on top.
            if (expandedImage) back()
            val page = pages[index]
            val pageChanged = currentPage >= 0 && currentPage != index
            currentPage = index
            val active = selected ?: page.entry
            val heading = active.section.heading
            selectedNumber = active.number
            // Expands the selected entry and every ancestor through the parents map, and asks the
            // next frame to scroll the entry into view.
            if (reveal || pageChanged) {
                revealNumber = active.number
                var number: String? = active.number
                while (number != null) {
                    setExpanded(number, true)
                    number = parents[number]
                }
            }
            navButtons.forEach { (number, button) ->
                if (number == active.number) button.addClass("selected") else button.removeClass("selected")
                button.children.firstOrNull { it.hasClass("guide-selection-stripe") }?.setDisplay(number == active.number && button.hasClass("guide-subnav"))
                // The row of the entry whose number is the active number's root prefix is marked
                // too, e.g. active "2.3" marks the row of "2".
                button.parent?.let { parent ->
                    if (number == active.number.substringBefore('.')) parent.addClass("selected")
                    else parent.removeClass("selected")
                }
            }
            overviewButtons.forEach { (chapter, button) ->
                val selected = heading.anchor != null && heading.chapter == chapter
                if (selected) button.addClass("selected") else button.removeClass("selected")
                // `first` relies on `action` having added a stripe to every overview button.
                button.children.first { it.hasClass("guide-selection-stripe") }.setDisplay(selected)
            }
            val activeHeading = page.entry.section.heading
            val locationText = if (activeHeading.anchor == null) activeHeading.title else "总览"
            location.setText(Component.literal("${PlayerGuideDocument.chapters[activeHeading.chapter]} / ${locationText.replace("预设的导入与导出", "预设导入与导出")}"))
            directoryLocation.setText(Component.literal("界面介绍 / ${PlayerGuideDocument.chapters[page.entry.section.heading.chapter]}"))
            // Page numbering counts only this chapter's pages, e.g. chapter pages at indices 4, 5
            // and 6 with index 5 show "2 / 3".
            val sectionPages = pages.indices.filter { pages[it].entry.section.heading.chapter == page.entry.section.heading.chapter }
            pageLabel.setText(Component.literal("${sectionPages.indexOf(index) + 1} / ${sectionPages.size}"))
            previous.setActive(index > 0)
            next.setActive(index < pages.lastIndex)
            body.clearAllChildren()
            body.removeClass("guide-article")
            body.removeClass("guide-reading")
            body.removeClass("guide-reading-interface")
            readingEditorial = null
            detailsButton = null
            detailsAction = null
            restoreArticle = null
            restoreArticlePixels = null
            reader.style { it.backgroundTexture(ColorRectTexture(0xFF15161A.toInt())) }

            // Interface pages without details show as a full interface and skip the article layout
            // entirely.
            val illustrated = page.illustrated
            if (illustrated != null && page.details.isEmpty()) {
                showInterface(page)
                applyScale(overlay)
                readerWidth = 0f
                resizeReader()
                return
            }
            // A guide-interface class left by a previous interface page is removed here.
            body.removeClass("guide-interface")
            body.addClass("guide-article")
            body.addClass("guide-reading")
            UIElement()
                .setId("player-guide-article-header")
                .addClass("guide-article-header")
                .addChild(text(PlayerGuideDocument.chapters.getValue(page.entry.section.heading.chapter), "guide-article-title"))
                .addChild(UIElement().addClass("guide-article-divider"))
                .addChild(text(if (page.entry.section.heading.anchor == null) page.entry.section.heading.title else "总览", "guide-article-topic"))
                .addChild(UIElement().addClass("guide-article-header-rule"))
                .let(body::addChild)
            articleScroll.clearAllScrollViewChildren()
            articleScroll.cancelScroll()
            body.addChild(articleScroll)
            val row = UIElement()
                .setId("player-guide-reading-content")
                .addClass("guide-article-content")
                .addClass("guide-reading-content")
                .also(articleScroll::addScrollViewChild)
            // An interface with details is embedded in the article: level-0 items are dropped,
            // everything moves up 58 units, and item texts are replaced by planned summaries whose
            // key prefixes the original text.
            if (illustrated != null) {
                body.addClass("guide-reading-interface")
                val design = illustrated.getAsJsonObject("layout").deepCopy()
                val items = design.getAsJsonArray("items")
                // The plan exists here because details are only non-empty when a plan with
                // "details" was found.
                val overviews = readingAssets.getAsJsonObject("plans")
                    .getAsJsonObject("${activeHeading.chapter}/${if (activeHeading.anchor != null) "总览" else activeHeading.title}")
                    .getAsJsonObject("interfaceSummaries")
                for (index in items.size() - 1 downTo 0) {
                    val item = items[index].asJsonObject
                    if (item["level"].asInt == 0) items.remove(index)
                    else {
                        item.addProperty("y", item["y"].asFloat - 58f)
                        if (item.has("text") && overviews != null) {
                            overviews.entrySet()
                                .firstOrNull { item["text"].asString.startsWith(it.key) }
                                ?.let { item.addProperty("text", it.value.asString) }
                        }
                    }
                }
                design.getAsJsonArray("lines").forEach { line ->
                    line.asJsonObject.getAsJsonArray("points").forEach { point ->
                        val coordinates = point.asJsonArray
                        coordinates[1] = JsonPrimitive(coordinates[1].asFloat - 58f)
                    }
                }
                // Height is the lowest item's bottom plus 12.
                design.addProperty("height", items.maxOf { it.asJsonObject["y"].asFloat + it.asJsonObject["height"].asFloat + 12f })
                readingEditorial = design
                showEditorial(design, row).addClass("guide-reading-interface-canvas")
            } else {
                // Non-interface reading pages must have a reading title carrying a lead, or
                // `checkNotNull` throws.
                val commentary = checkNotNull(page.readingTitle)
                row.addChild(UIElement()
                    .addClass("guide-article-section")
                    .addClass("guide-first-step")
                    .setId("player-guide-step-0")
                    .addChild(text(commentary.text, "guide-step-title"))
                    .addChild(text(checkNotNull(commentary.lead), "guide-step-lead")))
                page.hero?.let { addReadingFigure(row, it) }
                addReadingBlocks(row, page.prose, "-primary")
            }
            if (page.details.isNotEmpty()) addReadingDetails(row, page)
            // Pages not seen before start at the top; the offset is applied by
            // `drawBackgroundAdditional` once laid out.
            restoreArticle = position.articleOffsets[index] ?: 0f
            // Re-scaling covers the newly built elements; zeroing the width makes `resizeReader`
            // size them even if the reader did not change.
            applyScale(overlay)
            readerWidth = 0f
            resizeReader()
        }

        /**
         * A scene is drawn as an editorial canvas as wide as the article, keeping the scene's
         * aspect ratio. A plain image takes the smallest of the article width, 220, 120 times the
         * aspect ratio, and a quarter of its own width, e.g. 800×400 with a 700 article gives
         * 200×100 units; clicking opens the viewer.
         */
        private fun addReadingFigure(parent: UIElement, panel: Panel, suffix: String = "") {
            UIElement().addClass("guide-native-figure").addClass("guide-reading-figure").also(parent::addChild).let { figure ->
                panel.scene?.let { scene ->
                    val canvas = showEditorial(scene, figure, "player-guide-scene$suffix", suffix)
                    canvas.addClass("guide-reading-scene")
                    sizeEditorial(canvas, scene, articleWidth() * unit, articleWidth() * unit * scene["height"].asFloat / scene["width"].asFloat)
                } ?: run {
                    val displayed = minOf(articleWidth(), 220f, 120f * panel.width / panel.height, panel.width / 4f) * unit
                    UIElement()
                        .setId("player-guide-image-${panel.file.removeSuffix(".png")}$suffix")
                        .addClass("guide-image")
                        .layout { it.width(displayed).height(displayed * panel.height / panel.width).flexShrink(0f) }
                        .style { it.backgroundTexture(SpriteTexture.of(resource("guide/${panel.folder}/${panel.file}"))) }
                        .addEventListener("mouseClick") { openImage(panel) }
                        .also(figure::addChild)
                    panel.notes.forEach { figure.addChild(text(it, "guide-native-caption")) }
                }
            }
        }

        /**
         * The details' open state is stored under "entryNumber/detailsTitle" in the position, so
         * it survives page changes and reopening.
         */
        private fun addReadingDetails(parent: UIElement, page: Page) {
            val detailKey = "${page.entry.number}/${page.detailsTitle}"
            val details = UIElement().apply {
                setId("player-guide-details")
                addClass("guide-reading-details")
            }.also { parent.addChild(it) }
            val extra = UIElement().apply {
                setId("player-guide-details-content")
                addClass("guide-reading-extra")
                setDisplay(detailKey in position.details)
            }
            // Assigned below before the action can run; the lambda only reads it when invoked.
            lateinit var toggle: Button
            // Expands or collapses the details while remembering the article's scroll offset.
            detailsAction = {
                restoreArticlePixels = articleScroll.verticalScroller.normalizedValue *
                    (articleScroll.containerHeight - articleScroll.viewPort.contentHeight).coerceAtLeast(0f)
                val opening = detailKey !in position.details
                if (opening) position.details.add(detailKey) else position.details.remove(detailKey)
                extra.setDisplay(opening)
                updateCaption(toggle, this, detailKey, page)
                toggle.focus()
                articleScroll.cancelScroll()
            }
            // The caption starts with a minus when open and a plus when closed, via
            // `updateCaption`.
            toggle = action("player-guide-details-toggle", page.detailsTitle) { detailsAction?.invoke() }.apply {
                addClass("guide-details-toggle")
                detailsButton = this
                updateCaption(this, this@GuideDialog, detailKey, page)
            }
            details.addChild(toggle)
            details.addChild(extra)
            addReadingBlocks(extra, page.details, "-detail")
        }

        /**
         * Leads become a heading and lead pair, image blocks become figures with index-suffixed
         * ids, markdown separator rows such as "---" or ":-:" are skipped, table rows become
         * equal-width cells, and anything else becomes a wrapped paragraph.
         */
        private fun addReadingBlocks(parent: UIElement, blocks: List<PlayerGuideDocument.Block>, suffix: String) {
            blocks.forEachIndexed { index, block ->
                val heading = block.lead
                if (heading != null) {
                    parent.addChild(text(block.text, "guide-detail-heading"))
                    parent.addChild(text(heading, "guide-detail-lead"))
                } else if (block.image != null) {
                    addReadingFigure(parent, scenePanel(block.image), "$suffix-$index")
                } else {
                    // Markdown table rows become flex rows of equal cells; the separator row is skipped.
                    PlayerGuideDocument.tableCells(block.text)?.takeIf { cells ->
                        cells.all { it.matches(Regex(":?-+:?")) }
                    }?.let { return@forEachIndexed }
                    PlayerGuideDocument.tableCells(block.text)?.let { rowValues ->
                        UIElement().apply {
                            addClass("guide-table-row")
                            style { it.backgroundTexture(ColorRectTexture(0xFF202329.toInt())) }
                            rowValues.forEach { elementText ->
                                addChild(text(elementText, "guide-table-cell").apply {
                                    layout { it.flex(1.0f).minWidth(0.0f) }
                                })
                            }
                        }.also { parent.addChild(it) }
                    } ?: parent.addChild(text(block.text, "guide-text"))
                }
            }
        }

        /**
         * Only called for pages that have interface data. A layout object is drawn as one
         * editorial canvas; otherwise the page is assembled from a header, a subtitle and image
         * rows with coloured notes.
         */
        private fun showInterface(page: Page) {
            val illustrated = page.illustrated!!
            illustrated.takeIf { it.has("layout") }?.let {
                showEditorial(it.getAsJsonObject("layout"))
                return
            }
            val heading = page.entry.section.heading
            body.addClass("guide-interface")
            body.addChild(UIElement().apply {
                addClass("guide-interface-header")
                addChild(text(PlayerGuideDocument.chapters.getValue(heading.chapter), "guide-interface-title"))
                addChild(text(if (heading.anchor == null) heading.title else "总览", "guide-interface-topic"))
            })
            val content = UIElement().apply { addClass("guide-content-row") }.also { body.addChild(it) }
            // 副标题独占正文内容列首行——`content` 此刻还是空的，正好成为它
            // 的第一个子元素，排在所有图片行之前。
            content.addChild(text(illustrated.get("subtitle").asString, "guide-interface-subtitle"))

            // All image rows are scaled down by one common factor so that
            // together they fit the height left in the window.
            val imageStates = illustrated.getAsJsonArray("images").map { it.asJsonObject }
            // Natural height in layout units, e.g. displayWidth 800 for a 1600×900 image gives
            // 800·900/1600/4 = 112.5.
            val naturalTotalHeight = imageStates.sumOf {
                (it.get("displayWidth").asFloat * it.get("height").asFloat / it.get("width").asFloat / 4f).toDouble()
            }.toFloat()
            // Window height over 4 minus 104 and 12 per row, e.g. 1080 and two rows give 142; rows
            // totalling 225 are then scaled by about 0.63, and never above 1.
            val availableHeight = Minecraft.getInstance().window.height / 4f - 104f - imageStates.size * 12f
            val scale = minOf(1f, availableHeight / naturalTotalHeight)
            // Note titles cycle through these colors; each note declares its
            // vertical anchor (anchorY) for the row's leader lines.
            val markerColors = listOf(0xFF72BFC9.toInt(), 0xFFB2C68C.toInt(), 0xFFDEBC65.toInt())
            imageStates.forEachIndexed { index, state ->
                val leaders = mutableListOf<Pair<Float, UIElement>>()
                lateinit var picture: UIElement
                val row = object : UIElement() {
                    // Draws a leader line from the picture to each note at the note's anchor.
                    override fun drawBackgroundAdditional(guiContext: GUIContext) {
                        super.drawBackgroundAdditional(guiContext)
                        // Each leader is a one-pixel line from the picture's right edge to the
                        // note's left edge at anchorY units below the picture's top.
                        leaders.forEachIndexed { leaderIndex, (anchorY, note) ->
                            val y = (picture.positionY + anchorY * unit).toInt()
                            guiContext.graphics.fill(
                                (picture.positionX + picture.sizeWidth).toInt(), y,
                                note.positionX.toInt(), y + 1,
                                markerColors[leaderIndex % markerColors.size]
                            )
                        }
                    }
                }.also {
                    it.addClass("guide-interface-row")
                    content.addChild(it)
                }
                val displayWidth = state.get("displayWidth").asFloat / 4f * scale
                // The pictures column is at least 120 units wide even when the picture is
                // narrower.
                val imageWidth = maxOf(120f, displayWidth)
                val pictures = UIElement().apply {
                    addClass("guide-interface-pictures")
                    layout { it.width(imageWidth * unit).flexShrink(0f) }
                }.also { row.addChild(it) }
                val panel = Panel(
                    state.get("file").asString, state.get("width").asFloat, state.get("height").asFloat,
                    emptyList(), emptyList(), index == 0, "interfaces",
                    fullFile = state.get("fullFile")?.asString ?: state.get("file").asString,
                    fullWidth = state.get("fullWidth")?.asFloat ?: state.get("width").asFloat,
                    fullHeight = state.get("fullHeight")?.asFloat ?: state.get("height").asFloat
                )
                // Two overview pages keep fixed image ids instead of ids derived from the file name.
                val alias = when {
                    heading.chapter == "main" && heading.title == "资产目录" -> "main-assets"
                    heading.chapter == "main" && heading.title == "新建资产" -> "asset-create"
                    else -> panel.file.removeSuffix(".png")
                }
                val figure = UIElement().apply { addClass("guide-interface-figure") }
                picture = UIElement().apply {
                    // The first image keeps the bare alias and later ones add "-detail-index".
                    setId("player-guide-image-" + alias + (if (index == 0) "" else "-detail-$index"))
                    addClass("guide-image")
                    layout { it.width(displayWidth * unit).height(displayWidth * panel.height / panel.width * unit) }
                    style {
                        it.backgroundTexture(
                            SpriteTexture.of(PlayerGuide.resource("guide/interfaces/" + state.get("file").asString))
                        )
                    }
                    addEventListener("mouseClick") { openImage(panel) }
                }
                figure.addChild(picture)
                figure.addChild(text(state.get("caption").asString, "guide-interface-caption"))
                pictures.addChild(figure)

                val copyColumn = UIElement().apply {
                    addClass("guide-copy")
                    addClass("guide-interface-copy")
                    layout { it.minHeight(displayWidth * panel.height / panel.width * unit) }
                }.also { row.addChild(it) }
                // Width left for the note prose beside the pictures.
                val notesColumnWidth = Minecraft.getInstance().window.width / 4f - 78f - 66f -
                    12f - imageWidth - 20f - 1f
                state.getAsJsonArray("notes").forEachIndexed { noteIndex, noteElement ->
                    val note = noteElement.asJsonObject
                    val candidate = note.get("text").asString
                    val noteView = UIElement().apply { addClass("guide-interface-note") }
                    // A leading bold label with an optional colon, or one of three fixed words
                    // followed by a full-width colon, is stripped from the prose because the
                    // note's title is shown separately.
                    val prefix = Regex("^\\*\\*([^*]+)\\*\\*[：:]?|^(加载|打包|卸载)：").find(candidate)
                    val title = note.get("title").asString
                    noteView.addChild(text(title, "guide-interface-note-title").apply {
                        setText(
                            Component.literal(title).withStyle { it.withColor(markerColors[noteIndex % markerColors.size]) }
                        )
                    })
                    val prose = (prefix?.let { candidate.substring(it.value.length) } ?: candidate).replace("**", "").replace("`", "")
                    noteView.addChild(text(PlayerGuideDocument.wrapReadingText(prose, notesColumnWidth) {
                        Minecraft.getInstance().font.width(it).toFloat()
                    }, "guide-interface-prose"))
                    copyColumn.addChild(noteView)
                    leaders += note.get("anchorY").asFloat to noteView
                }
            }
        }

        /**
         * Items become canvas children in JSON order: texts, opaque fills, or clickable images,
         * each with a level class and an optional id. `sizeEditorial` pairs children with items by
         * position, so nothing else may be added to the canvas.
         */
        private fun showEditorial(
            design: JsonObject,
            parent: UIElement = body,
            canvasId: String = "player-guide-editorial",
            imageSuffix: String = "",
        ): UIElement {
            if (parent === body) body.addClass("guide-interface")
            // Canvas that re-applies the editorial layout whenever its own layout changes.
            val canvas = object : UIElement() {
                override fun onLayoutChanged() {
                    super.onLayoutChanged()
                    val container = this.parent ?: return
                    sizeEditorial(this, design, container.contentWidth, container.contentHeight)
                }
            }
            canvas.id = canvasId
            canvas.addClass("guide-editorial")
            parent.addChild(canvas)
            for ((index, value) in design.getAsJsonArray("items").withIndex()) {
                val item = value.asJsonObject
                val element = when {
                    item.has("text") -> text(item["text"].asString, "guide-editorial-text").also {
                        it.id = "$canvasId-text-$index"
                        it.text = Component.literal(item["text"].asString).withStyle { style ->
                            style.withColor(item["color"].asInt)
                        }
                        it.textStyle { text -> text.adaptiveHeight(true) }
                    }
                    // The alpha bits are forced on, e.g. 0x202329 becomes 0xFF202329.
                    item.has("fill") -> UIElement().also { it.style { style -> style.backgroundTexture(ColorRectTexture(item["fill"].asInt or 0xff000000.toInt())) } }
                    else -> UIElement().also {
                        it.id = "player-guide-image-${item["alias"].asString}$imageSuffix"
                        it.addClass("guide-image")
                        val folder = item["folder"]?.asString ?: "interfaces"
                        it.style { style -> style.backgroundTexture(SpriteTexture.of(resource("guide/$folder/${item["file"].asString}"))) }
                        val panel = Panel(
                            item["file"].asString,
                            item["sourceWidth"].asFloat,
                            item["sourceHeight"].asFloat,
                            emptyList(),
                            emptyList(),
                            index == 0,
                            folder = folder,
                            fullFile = item["fullFile"]?.asString ?: item["file"].asString,
                            fullWidth = item["fullWidth"]?.asFloat ?: item["sourceWidth"].asFloat,
                            fullHeight = item["fullHeight"]?.asFloat ?: item["sourceHeight"].asFloat,
                        )
                        it.addEventListener("mouseClick") {
                            openImage(panel)
                        }
                    }
                }
                element.addClass("guide-editorial-level-${item["level"].asInt}")
                item["id"]?.let { element.id = "$canvasId-${it.asString}" }
                canvas.addChild(element)
            }
            return canvas
        }

        /**
         * Insets are given in template units and divided by 4, e.g. bodyInset 40 at unit 2 gives
         * 20.
         */
        internal fun editorialInset(design: JsonObject, level: Int): Float = when (level) {
            1 -> design["subtitleInset"].asFloat * unit / 4f
            2 -> design["bodyInset"].asFloat * unit / 4f
            else -> 0f
        }

        /**
         * Positions each child absolutely from its item. Level-0 items use the scale that fits the
         * whole design in width×height; other levels use a scale small enough that the design
         * still fits after the body inset. E.g. width 400, height 300, design 800×400 and inset 20
         * give 0.5 and 0.475.
         */
        private fun sizeEditorial(
            canvas: UIElement,
            design: JsonObject,
            width: Float,
            height: Float,
        ) {
            val baseScale = min(width / design["width"].asFloat, height / design["height"].asFloat)
            val bodyScale = min((width - editorialInset(design, 2)) / design["width"].asFloat, baseScale)
            canvas.layout {
                it.width(width)
                it.height(design["height"].asFloat * baseScale)
                it.flexShrink(0f)
            }
            // `zip` stops at the shorter list, so extra children or items are left as they are.
            for ((child, value) in canvas.getChildren().zip(design.getAsJsonArray("items"))) {
                val item = value.asJsonObject
                val level = item["level"].asInt
                val scale = if (level == 0) baseScale else bodyScale
                val text = child as? TextElement
                // Text items are shifted down by a quarter of their font size plus one unit.
                val fontTopOffset = text?.let { kotlin.math.round(item["size"].asFloat / 4f) + 1f } ?: 0f
                child.layout {
                    it.positionType(TaffyPosition.ABSOLUTE)
                        .left(item["x"].asFloat * scale + editorialInset(design, level))
                        .top((item["y"].asFloat + fontTopOffset) * scale)
                        .width(if (item["fullWidth"]?.asBoolean == true) width else item["width"].asFloat * scale)
                        .height(item["height"].asFloat * scale)
                        .flexShrink(0f)
                }
                text?.textStyle {
                    it.fontSize(item["size"].asFloat * scale)
                        .lineSpacing(item["leading"].asFloat * scale)
                }
            }
        }

        /**
         * Applies the scaled layout and text style to the element and, recursively, to all
         * of its children.
         */
        private fun applyScale(element: UIElement) {
            if (element.hasClass("guide-editorial")) {
                return
            }
            val s = articleScale()
            if (element.hasClass("guide-article")) {
                element.layout { layout -> layout.gapAll(0f) }
            } else if (element.hasClass("guide-reading-scroll")) {
                element.layout { style ->
                    style
                        .flex(1f)
                        .widthPercent(100f)
                        .minHeight(0f)
                        .minWidth(0f)
                }
            } else if (element.hasClass("guide-reading-content")) {
                element.layout { layout ->
                    layout
                        .widthPercent(100f)
                        .gapAll(articleItemGap() * unit)
                        .paddingBottom(32f * s * unit)
                        .flexDirection(FlexDirection.COLUMN)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-reading-details")) {
                element.layout { layout ->
                    layout
                        .gapAll(24f * s * unit)
                        .flexDirection(FlexDirection.COLUMN)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-reading-extra")) {
                element.layout { layout ->
                    layout
                        .widthPercent(100f)
                        .gapAll(24f * s * unit)
                        .flexDirection(FlexDirection.COLUMN)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-table-row")) {
                element.layout { layout ->
                    layout
                        .widthPercent(100f)
                        .flexDirection(FlexDirection.ROW)
                        .gapAll(24f * s * unit)
                        .paddingAll(12f * s * unit)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-details-toggle")) {
                element.layout { layout ->
                    layout
                        .widthPercent(100f)
                        .minHeight(34f * s * unit)
                        .height(34f * s * unit)
                        .paddingAll(0f)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-detail-heading")) {
                element.layout { layout ->
                    layout
                        .widthPercent(100f)
                        .marginTop(16f * s * unit)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-detail-lead")) {
                element.layout { layout ->
                    layout
                        .widthPercent(100f)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-article-content")) {
                element.layout { layout ->
                    layout
                        .gapAll(articleItemGap() * unit)
                        .flexDirection(FlexDirection.COLUMN)
                }
            } else if (element.hasClass("guide-native-figure")) {
                element.layout { layout ->
                    layout
                        .gapAll(18f * s * unit)
                        .flexDirection(FlexDirection.COLUMN)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-native-cards")) {
                element.layout { layout ->
                    layout
                        .widthPercent(100f)
                        .gapAll(32f * s * unit)
                        .flexDirection(FlexDirection.ROW)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-native-card")) {
                element.layout { layout ->
                    val side = element.hasClass("guide-side-card")
                    layout
                        .gapAll(
                            (if (side) 48f else 14f) *
                                s * unit,
                        ).flexDirection(if (side) FlexDirection.ROW else FlexDirection.COLUMN)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-native-note")) {
                element.layout { layout ->
                    layout
                        .gapAll(12f * s * unit)
                        .flexDirection(FlexDirection.COLUMN)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-card-rule")) {
                element.layout { layout ->
                    layout
                        .widthPercent(100f)
                        .height(2f * s * unit)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-card-title")) {
                element.layout { layout ->
                    layout
                        .widthPercent(100f)
                        .marginBottom(12f * s * unit)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-card-prose") || element.hasClass("guide-native-caption")) {
                element.layout { layout ->
                    layout
                        .widthPercent(100f)
                        .flexShrink(0f)
                }
            } else if (body.hasClass("guide-article") && element.hasClass("guide-copy")) {
                element.layout { layout ->
                    layout
                        .gapAll(12f * s * unit)
                        .flexShrink(0f)
                }
            } else if (body.hasClass("guide-article") && element.hasClass("guide-copy-title")) {
                element.layout { layout ->
                    layout
                        .paddingAll(0f)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-article-header")) {
                element.layout { layout ->
                    layout
                        .widthPercent(100f)
                        .height(14.5f * unit)
                        .paddingHorizontal(6.25f * unit)
                        .gapAll(0f)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-article-title")) {
                element.layout { layout ->
                    layout
                        .width(27.5f * unit)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-article-divider")) {
                element.layout { style ->
                    style
                        .width(0.25f * unit)
                        .height(6f * unit)
                        .marginRight(4.5f * unit)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-article-header-rule")) {
                element.layout { style ->
                    style
                        .positionType(TaffyPosition.ABSOLUTE)
                        .left(0f)
                        .bottom(0f)
                        .widthPercent(100f)
                        .height(0.25f * unit)
                }
            } else if (element.hasClass("guide-article-rule")) {
                element.layout { layout ->
                    layout
                        .widthPercent(100f)
                        .height(0.25f * unit)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-article-section")) {
                element.layout { layout ->
                    val first = element.hasClass("guide-first-step")
                    layout
                        .flexDirection(FlexDirection.ROW)
                        .gapAll(28f * s * unit)
                        .paddingTop((if (first) 80f * s - 14.5f else 25f * s) * unit)
                        .paddingBottom((if (first) 27f else 10f) * s * unit)
                        .marginTop(stepBlockGap(first) * unit)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-step-rule")) {
                element.layout { layout ->
                    layout
                        .positionType(TaffyPosition.ABSOLUTE)
                        .left(0f)
                        .widthPercent(100f)
                        .height(s * unit)
                    // A step rule must have a parent; it sits at the bottom of the first step and
                    // at the top of later ones.
                    val stepParent = element.parent!!
                    if (stepParent.hasClass("guide-first-step")) {
                        layout.bottom(15f * s * unit)
                    } else {
                        layout.top(0f)
                    }
                }
            } else if (element.hasClass("guide-step-title")) {
                element.layout { layout ->
                    val step =
                        element as TextElement
                    val title = step.text.string
                    layout
                        .width(stepTitleWidth(title) * unit)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-step-lead")) {
                element.layout { layout ->
                    layout
                        .flex(1f)
                        .minWidth(0f)
                        .marginTop(3f * s * unit)
                }
            } else if (element.hasClass("guide-columns")) {
                element.layout { layout ->
                    layout
                        .paddingLeft(4f * unit)
                        .paddingRight(3.75f * unit)
                        .paddingTop(3.75f * unit)
                        .paddingBottom(4f * unit)
                        .gapAll(3.25f * unit)
                }
            } else if (element.hasClass("guide-sidebar")) {
                element.layout { layout ->
                    layout
                        .width(60.25f * unit)
                        .minWidth(60.25f * unit)
                        .maxWidth(60.25f * unit)
                        .paddingAll(0.25f * unit)
                }
            } else if (element.hasClass("guide-main")) {
                element.layout { layout ->
                    layout.paddingAll(0.25f * unit)
                }
            } else if (element.hasClass("guide-horizontal-rule")) {
                element.layout { layout ->
                    layout
                        .positionType(TaffyPosition.ABSOLUTE)
                        .left(0f)
                        .right(0f)
                        .top(0f)
                        .height(0.25f * unit)
                }
            } else if (element.hasClass("guide-vertical-rule")) {
                element.layout { layout ->
                    layout
                        .positionType(TaffyPosition.ABSOLUTE)
                        .left(0f)
                        .top(1.25f * unit)
                        .bottom(0f)
                        .width(0.25f * unit)
                }
            } else if (element.hasClass("guide-selection-stripe")) {
                element.layout { layout ->
                    layout
                        .positionType(TaffyPosition.ABSOLUTE)
                        .left(0f)
                        .top(0f)
                        .bottom(0f)
                        .width(0.5f * unit)
                }
            } else if (element.hasClass("guide-interface-header")) {
                element.layout { layout ->
                    layout
                        .paddingAll(3f * unit)
                        .gapAll(6f * unit)
                        .minHeight(15f * unit)
                }
            } else if (element.hasClass("guide-interface-title")) {
                element.layout { layout ->
                    val title =
                        element as TextElement
                    layout
                        .width(title.text.string.length * 7f * unit)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-interface-subtitle")) {
                element.layout { layout ->
                    layout
                        .paddingVertical(7f * unit)
                        .marginBottom(4f * unit)
                }
            } else if (element.hasClass("guide-interface-row")) {
                element.layout { layout ->
                    layout
                        .gapAll(20f * unit)
                        .marginBottom(3f * unit)
                }
            } else if (element.hasClass("guide-interface-pictures")) {
                element.layout { layout ->
                    layout.gapAll(6f * unit)
                }
            } else if (element.hasClass("guide-interface-figure")) {
                element.layout { layout ->
                    layout.gapAll(3f * unit)
                }
            } else if (element.hasClass("guide-interface-copy")) {
                element.layout { layout ->
                    layout.gapAll(5f * unit)
                }
            } else if (element.hasClass("guide-interface-note")) {
                element.layout { layout ->
                    layout.gapAll(2f * unit)
                }
            } else if (element.hasClass("guide-tutorial-sidebar")) {
                element.layout { layout ->
                    layout
                        .width(60.25f * unit)
                        .minWidth(60.25f * unit)
                        .maxWidth(60.25f * unit)
                        .paddingAll(0.25f * unit)
                }
            } else if (element.hasClass("guide-brand")) {
                element.layout { layout ->
                    layout
                        .flex(1f)
                        .heightPercent(100f)
                        .paddingAll(0f)
                }
            } else if (element.hasClass("guide-sidebar-title")) {
                element.layout { layout ->
                    layout
                        .height(13f * unit)
                        .paddingLeft(4.25f * unit)
                        .paddingTop(5f * unit)
                }
            } else if (element.hasClass("guide-sidebar-subtitle")) {
                element.layout { layout ->
                    layout
                        .height(14.5f * unit)
                        .paddingLeft(4.25f * unit)
                        .paddingTop(5.5f * unit)
                }
            } else if (element.hasClass("guide-directory-location")) {
                element.layout { layout ->
                    layout
                        .height(8.5f * unit)
                        .paddingLeft(4.25f * unit)
                        .paddingTop(3f * unit)
                }
            } else if (element.hasClass("guide-contents")) {
                element.layout { layout ->
                    layout
                        .paddingLeft(4f * unit)
                        .paddingRight(1.25f * unit)
                        .paddingTop(unit)
                        .paddingBottom(3f * unit)
                }
            } else if (element.hasClass("guide-toolbar")) {
                element.layout { layout ->
                    layout
                        .height(12.5f * unit)
                        .paddingHorizontal(5.5f * unit)
                        .gapAll(5f * unit)
                }
            } else if (element.hasClass("guide-zoom")) {
                element.layout { layout ->
                    layout
                        .positionType(TaffyPosition.ABSOLUTE)
                        .left(0f)
                        .right(0f)
                        .top(12.5f * unit)
                        .bottom(12.5f * unit)
                        .widthAuto()
                        .heightAuto()
                }
            } else if (element.hasClass("guide-reader")) {
                element.layout { layout ->
                    layout.paddingAll(0f)
                }
            } else if (element.hasClass("guide-body")) {
                element.layout { layout ->
                    layout.gapAll(5f * unit)
                }
            } else if (element.hasClass("guide-heading")) {
                element.layout { layout ->
                    layout
                        .minHeight(14.75f * unit)
                        .paddingHorizontal(0f)
                        .paddingTop(3f * unit)
                        .paddingBottom(1f * unit)
                }
            } else if (element.hasClass("guide-content-row")) {
                element.layout { layout ->
                    layout
                        .gapAll(3f * unit)
                        .flexDirection(FlexDirection.COLUMN)
                }
            } else if (element.hasClass("guide-copy")) {
                element.layout { layout ->
                    layout.gapAll(3f * unit)
                }
            } else if (element.hasClass("guide-copy-title")) {
                element.layout { layout ->
                    layout
                        .paddingAll(2f * unit)
                        .minHeight(10f * unit)
                }
            } else if (element.hasClass("guide-figure")) {
                element.layout { layout ->
                    layout
                        .paddingAll(3f * unit)
                        .gapAll(2.5f * unit)
                }
            } else if (element.hasClass("guide-note")) {
                element.layout { layout ->
                    layout.paddingAll(2f * unit)
                }
            } else if (element.hasClass("guide-left-root")) {
                element.layout { layout ->
                    layout.marginBottom((if (element.hasClass("expanded")) 3f else 4.75f) * unit)
                }
            } else if (element.hasClass("guide-right-root")) {
                element.layout { layout ->
                    layout.marginBottom((if (element.hasClass("expanded")) 3.75f else 7.5f) * unit)
                }
            } else if (element.hasClass("guide-nav-row")) {
                element.layout { layout ->
                    layout
                        .widthPercent(100f)
                        .minWidth(0f)
                        .height(
                            (
                                if (element.hasClass("guide-primary-row")) {
                                    10f
                                } else if (element.hasClass("guide-right-row")) {
                                    12.75f
                                } else {
                                    8.5f
                                }
                            ) * unit,
                        ).flexShrink(0f)
                }
            } else if (element.hasClass("guide-toggle")) {
                element.layout { layout ->
                    layout
                        .width(5f * unit)
                        .height(10f * unit)
                        .paddingAll(0f)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-nav")) {
                element.layout { layout ->
                    layout
                        .width(0f)
                        .minWidth(0f)
                        .heightPercent(100f)
                        .paddingAll(0f)
                        .flex(1f)
                        .flexShrink(1f)
                }
            } else if (element.hasClass("guide-header-button")) {
                element.layout { layout ->
                    layout
                        .width(
                            (
                                if (element.id.startsWith("player-guide-zoom")) {
                                    6f
                                } else {
                                    32f
                                }
                            ) * unit,
                        ).minWidth(0f)
                        .heightPercent(100f)
                        .paddingHorizontal(0.5f * unit)
                        .paddingVertical(0f)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-close")) {
                element.layout { layout ->
                    layout
                        .width(5f * unit)
                        .minWidth(0f)
                        .heightPercent(100f)
                        .paddingAll(0f)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-page-turn")) {
                element.layout { layout ->
                    layout
                        .positionType(TaffyPosition.ABSOLUTE)
                        .right((if (element === previous) 47.25f else 9.25f) * unit)
                        .top(0f)
                        .width(12f * unit)
                        .heightPercent(100f)
                        .paddingAll(0f)
                }
            } else if (element.hasClass("guide-page-number")) {
                element.layout { layout ->
                    layout
                        .positionType(TaffyPosition.ABSOLUTE)
                        .right(27f * unit)
                        .top(0f)
                        .width(20f * unit)
                        .heightPercent(100f)
                }
            } else if (element.hasClass("guide-location")) {
                element.layout { layout ->
                    layout
                        .positionType(TaffyPosition.ABSOLUTE)
                        .left(6.25f * unit)
                        .right(75f * unit)
                        .top(0f)
                        .heightPercent(100f)
                }
            } else if (element.hasClass("guide-button")) {
                element.layout { layout ->
                    val zoomButton = element.id.startsWith("player-guide-zoom-")
                    layout
                        .width((if (zoomButton) 14f else 36f) * unit)
                        .minHeight(10f * unit)
                        .paddingHorizontal((if (zoomButton) 1.5f else 4f) * unit)
                        .paddingVertical(2f * unit)
                        .flexShrink(0f)
                }
            } else if (element.hasClass("guide-submenu")) {
                element.layout { layout ->
                    val parent = element.parent
                    val root =
                        parent != null &&
                            (parent.hasClass("guide-left-root") || parent.hasClass("guide-right-root"))
                    if (root) {
                        layout
                            .width(51.25f * unit)
                            .marginLeft(2f * unit)
                    } else {
                        layout
                            .widthPercent(100f)
                            .marginLeft(0f)
                    }
                    layout
                        .minWidth(0f)
                        .paddingLeft(1.75f * unit)
                        .paddingRight(2.25f * unit)
                        .paddingTop(0f)
                        .paddingBottom(
                            (if (root && element.hasClass("guide-right-submenu")) 8.75f else 1.5f) *
                                unit,
                        ).gapAll(1.5f * unit)
                }
            } else if (element.hasClass("guide-pager")) {
                element.layout { layout ->
                    layout
                        .height(11.25f * unit)
                        .paddingAll(0f)
                }
            } else if (element.hasClass("guide-tip") || element.hasClass("guide-credit")) {
                element.layout { layout ->
                    layout.paddingAll(2f * unit)
                }
            }
            // Sizes are multiplied by unit; reading text also scales with s while chrome keeps
            // fixed sizes. The first matching class wins, otherwise 5.
            if (element is TextElement) {
                val size =
                    when {
                        element.hasClass("guide-article-title") -> 7f
                        element.hasClass("guide-article-topic") -> 4.5f
                        element.hasClass("guide-detail-heading") -> 22f * s
                        element.hasClass("guide-detail-lead") -> 18f * s
                        element.parent?.hasClass("guide-details-toggle") == true -> 18f * s
                        element.hasClass("guide-step-title") -> 23f * s
                        element.hasClass("guide-step-lead") -> 18f * s
                        element.hasClass("guide-card-title") ||
                            (body.hasClass("guide-article") && element.hasClass("guide-copy-title")) -> 22f * s
                        element.hasClass("guide-card-prose") -> 20f * s
                        element.hasClass("guide-native-caption") -> 18f * s
                        element.hasClass("guide-table-cell") -> 20f * s
                        body.hasClass("guide-article") && element.hasClass("guide-text") -> 20f * s
                        element.hasClass("guide-heading") -> 6.5f
                        element.hasClass("guide-interface-title") -> 7f
                        element.hasClass("guide-interface-caption") -> 4f
                        element.hasClass("guide-brand") -> 5.75f
                        element.hasClass("guide-sidebar-title") -> 5.75f
                        element.hasClass("guide-sidebar-subtitle") -> 4f
                        element.hasClass("guide-directory-location") -> 3.75f
                        element.hasClass("guide-location") || element.hasClass("guide-page-number") -> 4f
                        element.parent?.hasClass("guide-brand") == true -> 5.75f
                        element.parent?.hasClass("guide-header-button") == true -> 4.5f
                        element.parent?.hasClass("guide-close") == true -> 6f
                        element.parent?.hasClass("guide-page-turn") == true -> 4.75f
                        element.hasClass("guide-tip") || element.hasClass("guide-credit") -> 4f
                        element.parent?.hasClass("guide-toggle") == true -> 5.5f
                        element.hasClass("guide-button-text") && element.parent?.hasClass("guide-subnav") == true -> {
                            if (element.parent?.hasClass("guide-right-nav") == true) 5f else 4.25f
                        }

                        element.hasClass("guide-button-text") && element.parent?.hasClass("guide-nav") == true -> 5.5f
                        else -> 5f
                    }
                element.textStyle { style ->
                    style
                        .font(resource("guide"))
                        .fontSize(size * unit)
                        .lineSpacing(2f * unit)
                        .textShadow(false)
                }
                if (element.hasClass("guide-step-title") ||
                    element.hasClass("guide-step-lead") ||
                    element.hasClass("guide-detail-heading") ||
                    element.hasClass("guide-detail-lead") ||
                    element.hasClass("guide-card-title") ||
                    element.hasClass("guide-card-prose") ||
                    element.hasClass("guide-native-caption") ||
                    (body.hasClass("guide-article") && (element.hasClass("guide-text") || element.hasClass("guide-copy-title")))
                ) {
                    // Reading text uses 12·s line spacing instead of the 2 units set above.
                    element.textStyle { style -> style.lineSpacing(12f * s * unit) }
                }
                if (element.hasClass("guide-button-text")) {
                    element.textStyle { style -> style.textAlignVertical(Vertical.CENTER) }
                }
                // Button labels stay inside the button at full height and roll on hover instead of
                // wrapping.
                if (element.hasClass("guide-button-text")) {
                    element.layout { layout ->
                        layout
                            .heightPercent(100f)
                            .minWidth(0f)
                            .flexShrink(1f)
                    }
                    element.setOverflowVisible(false)
                    element.textStyle { style ->
                        style
                            .adaptiveWidth(false)
                            .adaptiveHeight(false)
                            .textWrap(TextWrap.HOVER_ROLL)
                    }
                }
                if (element.parent?.hasClass("guide-toggle") == true) {
                    element.textStyle { style -> style.adaptiveHeight(false) }
                }
                if (element.hasClass("guide-sidebar-title") ||
                    element.hasClass("guide-sidebar-subtitle") ||
                    element.hasClass("guide-directory-location")
                ) {
                    element.textStyle { style ->
                        style
                            .adaptiveHeight(false)
                            .textWrap(TextWrap.HOVER_ROLL)
                            .lineSpacing(0f)
                    }
                }
                if (element.hasClass("guide-location") || element.hasClass("guide-page-number")) {
                    element.textStyle { style ->
                        style
                            .adaptiveHeight(false)
                            .textWrap(TextWrap.HOVER_ROLL)
                            .textAlignVertical(Vertical.CENTER)
                            .lineSpacing(0f)
                    }
                }
                // Top-level nav labels align to the top with 2.25 units of padding; the other
                // button kinds get smaller fixed paddings.
                if (element.hasClass("guide-button-text")) {
                    element.textStyle { style -> style.lineSpacing(0f) }
                    val parent = element.parent!!
                    if (parent.hasClass("guide-nav") && !parent.hasClass("guide-subnav")) {
                        element.textStyle { style ->
                            style.textAlignVertical(
                                Vertical.TOP,
                            )
                        }
                        element.layout { style -> style.paddingTop(2.25f * unit) }
                    } else if (parent.hasClass("guide-subnav") && !parent.hasClass("guide-right-nav")) {
                        element.layout { style -> style.paddingTop(1.25f * unit) }
                    } else if (parent.hasClass("guide-brand")) {
                        element.layout { style -> style.paddingTop(1f * unit) }
                    } else if (parent.hasClass("guide-header-button")) {
                        element.layout { style -> style.paddingTop(1.5f * unit) }
                    }
                    if (parent.hasClass("guide-nav")) {
                        element.layout { style ->
                            style.paddingLeft(
                                (
                                    if (parent.hasClass("guide-subnav")) {
                                        if (parent.hasClass("guide-right-nav")) 3.75f else 3.25f
                                    } else {
                                        1f
                                    }
                                ) * unit,
                            )
                        }
                    }
                }
            }
            for (child in element.children) {
                applyScale(child)
            }
        }

        /**
         * Does nothing until the overlay and reader are laid out. A new GUI scale rebuilds the
         * page; otherwise only a changed reader size re-lays it.
         */
        private fun resizeReader() {
            if (overlay.sizeWidth <= 0 || reader.sizeHeight <= 0) return
            // A new GUI scale rebuilds the page; a new reader size only re-lays it out.
            val factor = 4f / Minecraft.getInstance().window.guiScale.toFloat()
            if (unit != factor) {
                unit =
                    factor
                applyScale(overlay)
                // `showPage` zeroes readerWidth and calls this again, now with unit matching,
                // which then sizes the rebuilt page.
                showPage(currentPage)
                return
            }
            val outerWidth = reader.contentWidth
            val outerHeight = reader.contentHeight
            if (outerWidth == readerWidth && outerHeight == readerHeight) return
            readerWidth = outerWidth
            readerHeight = outerHeight
            // Scrollbars and wheel steps follow unit: 32 units per wheel step and scrollbars 1.25
            // units wide.
            listOf(contents, tutorialContents, zoom, articleScroll).forEach {
                it.setWheelStep(32f * unit)
                it.verticalScroller.layout {
                    it.width(1.25f * unit).minWidth(0f).marginLeft(0f)
                }
                it.verticalScroller.scrollContainer.layout { it.paddingAll(0f).minWidth(0f) }
                it.verticalScroller.scrollBar.layout {
                    it.minWidth(0f).paddingAll(0f).minHeight(12f * unit)
                }
            }
            // A full-page editorial fills the reader and is fitted to its exact size.
            body.children.firstOrNull()?.takeIf { it.id == "player-guide-editorial" }?.let { canvas ->
                body.layout { it.width(outerWidth).height(outerHeight).marginAll(0f) }
                sizeEditorial(
                    canvas,
                    pages[currentPage].illustrated!!.getAsJsonObject("layout"),
                    outerWidth,
                    outerHeight,
                )
                return
            }
            if (body.hasClass("guide-article")) {
                body.layout { it.width(outerWidth).height(outerHeight).marginAll(0f) }
                val header = body.children.first()
                header.children.last().layout { it.width(outerWidth) }
                val article = articleScroll.viewContainer.children.firstOrNull() ?: return
                article.layout { it.width(outerWidth) }
                article.children.forEach {
                    if (it.hasClass("guide-reading-interface-canvas")) {
                        val design = checkNotNull(readingEditorial)
                        // Fitted like the template, e.g. a 600×300 reader with a 1200×600 template
                        // and an 800-tall design gives 400.
                        val fittedHeight =
                            minOf(
                                outerWidth / template["width"].asFloat,
                                outerHeight / template["height"].asFloat,
                            ) * design["height"].asFloat
                        sizeEditorial(it, design, outerWidth, fittedHeight)
                        it.layout { it.marginLeft(0f) }
                    } else {
                        val isSection =
                            it.hasClass("guide-article-section")
                        val scale = articleScale()
                        // E.g. at s = 0.5 a step section is 664 template units wide with a 20.5
                        // margin and other blocks are 654 wide with a 38.5 margin, before unit.
                        val offset =
                            if (isSection) {
                                8f + 25f * scale
                            } else {
                                16f + 45f * scale
                            }
                        it.layout {
                            it.width((if (isSection) 1328f * scale else articleWidth()) * unit)
                                .marginLeft(offset * unit)
                        }
                    }
                }
                return
            }
            // Limited by the reader and by the window width over 4 minus 156, e.g. a 1920 window
            // at unit 2 allows 648.
            val contentWidth =
                min(
                    outerWidth - 12f * unit,
                    (Minecraft.getInstance().window.width / 4f - 78f - 66f - 12f) * unit,
                )
            body.layout { it.width(contentWidth).marginAll(6f * unit) }
            // The content row is the body's second child, after the interface header.
            val row = body.children.getOrNull(1) ?: return
            row.children.forEach { it.layout { it.width(contentWidth) } }
        }

        private fun readingText(text: String) = Minecraft.getInstance().font.width(Component.literal(text).withStyle { it.withFont(resource(ASSET_DIRECTORY)) }) * 20f * articleScale() / 9f

        /**
         * Shows the full-size file from the guide folder at zoom 1 with both scrolls at the start.
         * If the viewport has no size yet, `resizeImage` returns early and the viewport's layout
         * listener fits the image later.
         */
        private fun openImage(panel: Panel) {
            val fullImage = panel.fullFile
            expandedImage = true
            zoom.setDisplay(true)
            zoomTools.setDisplay(true)
            backButton.children.filterIsInstance<TextElement>().first {
                it.hasClass(
                    "guide-button-text",
                )
            }.setText(Component.literal("返回说明"))
            zoom.clearAllScrollViewChildren()
            zoomSize = panel.fullWidth to panel.fullHeight
            zoomFactor = 1f
            zoom.addScrollViewChild(
                UIElement().apply {
                    id = "player-guide-full-image"
                    layout { it.flexShrink(0f) }
                    style {
                        it.backgroundTexture(
                            SpriteTexture.of(
                                resource("$ASSET_DIRECTORY/${panel.folder}/$fullImage"),
                            ),
                        )
                    }
                },
            )
            zoom.verticalScroller.normalizedValue = 0f
            zoom.horizontalScroller.normalizedValue = 0f
            applyScale(zoomTools)
            resizeImage()
        }

        /**
         * Fits the image inside the viewport less an 8-unit margin, never larger than 1/guiScale,
         * i.e. one image pixel per window pixel. The container is at least the viewport's size so
         * smaller images stay centred. E.g. 2000×1000 in 400×300 at unit 1 and GUI scale 2 gives
         * 392×196.
         */
        private fun resizeImage() {
            zoom.cancelScroll()
            val view = zoom.viewPort
            if (view.contentWidth <= 0 ||
                view.contentHeight <= 0
            ) {
                return
            }
            val baseScale =
                min(
                    (view.contentWidth - 8f * unit) / zoomSize.first,
                    min(
                        (view.contentHeight - 8f * unit) / zoomSize.second,
                        1f / Minecraft.getInstance().window.guiScale.toFloat(),
                    ),
                )
            val width = zoomSize.first * baseScale * zoomFactor
            val height = zoomSize.second * baseScale * zoomFactor
            zoom.viewContainer.layout {
                it.width(maxOf(view.contentWidth, width)).height(maxOf(view.contentHeight, height))
            }
            zoom.viewContainer.children.firstOrNull()?.layout { it.width(width).height(height) }
        }

        /**
         * Escape always goes back. With no image open, Tab, Enter/Space, Up/Down and page keys act
         * on the page; with an image open, only the arrow keys pan it and other keys are ignored.
         */
        fun readingKey(key: Int) {
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                back()
                return
            }
            if (!expandedImage) {
                val details = detailsButton
                // Tab focuses the details toggle and scrolls just far enough to bring it into
                // view, as the directory reveal does.
                if (key == GLFW.GLFW_KEY_TAB && details != null) {
                    details.focus()
                    articleScroll.cancelScroll()
                    val view = articleScroll.viewPort
                    val range = articleScroll.containerHeight - view.contentHeight
                    val delta =
                        when {
                            details.positionY < view.contentY -> details.positionY - view.contentY
                            details.positionY + details.sizeHeight >
                                view.contentY + view.contentHeight -> {
                                details.positionY + details.sizeHeight - view.contentY -
                                    view.contentHeight
                            }

                            else -> {
                                0f
                            }
                        }
                    if (range > 0f) {
                        articleScroll.verticalScroller.normalizedValue =
                            (articleScroll.verticalScroller.normalizedValue + delta / range).coerceIn(0f, 1f)
                    }
                    return
                }
                // Enter or Space only toggles when the focus is the details button or an element
                // inside it.
                if (key in listOf(GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE) &&
                    details != null
                ) {
                    var focused = modularUI?.focusedElement
                    while (focused != null) {
                        if (focused === details) {
                            detailsAction?.invoke()
                            return
                        }
                        focused = focused.parent
                    }
                }
                // While the article can scroll, Up and Down move it by 32 units, e.g. 64 of 640
                // scrollable pixels is 0.1; otherwise they turn the page below.
                if (body.hasClass("guide-reading") && key in listOf(GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN)) {
                    val range = articleScroll.containerHeight - articleScroll.viewPort.contentHeight
                    if (range > 0f) {
                        articleScroll.cancelScroll()
                        val direction = if (key == GLFW.GLFW_KEY_UP) -1 else 1
                        articleScroll.verticalScroller.normalizedValue =
                            (
                                articleScroll.verticalScroller.normalizedValue +
                                    direction * 32f *
                                    unit / range
                                ).coerceIn(0f, 1f)
                        return
                    }
                }
                when (key) {
                    GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_PAGE_DOWN -> {
                        turn(1)
                    }

                    GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_PAGE_UP -> {
                        turn(-1)
                    }

                    GLFW.GLFW_KEY_HOME -> {
                        showPage(0, true)
                    }

                    GLFW.GLFW_KEY_END -> {
                        showPage(pages.lastIndex, true)
                    }
                }
                return
            }
            val horizontal = key in listOf(GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT)
            val direction =
                when (key) {
                    GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_UP -> {
                        -1
                    }

                    GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_DOWN -> {
                        1
                    }

                    else -> {
                        return
                    }
                }
            // Each press pans 12% of the scroll range on that axis.
            zoom.cancelScroll()
            (if (horizontal) zoom.horizontalScroller else zoom.verticalScroller).normalizedValue =
                (
                    (
                        if (horizontal) {
                            zoom.horizontalScroller
                        } else {
                            zoom.verticalScroller
                        }.normalizedValue + direction * 0.12f
                    ).coerceIn(0f, 1f)
                )
        }

        /**
         * With an image open only the viewer closes. Otherwise the current page, selection,
         * scrolls, open menus and article offset are saved before the dialog closes.
         */
        fun back() {
            if (expandedImage) {
                zoom.cancelScroll()
                expandedImage = false
                zoom.setDisplay(false)
                zoomTools.setDisplay(false)
                backButton.children.filterIsInstance<TextElement>().first {
                    it.hasClass(
                        "guide-button-text",
                    )
                }.setText(Component.literal("返回工作区"))
                return
            }
            if (body.hasClass("guide-reading")) {
                position.articleOffsets[currentPage] = articleScroll.verticalScroller.normalizedValue
            }
            position.page = currentPage
            position.directory = contents.verticalScroller.normalizedValue
            position.selected = selectedNumber
            position.tutorials = tutorialContents.verticalScroller.normalizedValue
            position.expanded =
                menus.filterValues { it.isDisplayed }
                    .keys
                    .toSet()
            position.saved = true
            close()
        }

        private companion object {
            fun repeatsHero(heroImage: String?, block: PlayerGuideDocument.Block): Boolean =
                block.image?.let {
                    PlayerGuideDocument.imageKey(it) == heroImage?.let(PlayerGuideDocument::imageKey)
                } ?: false

            /**
             * `single` requires exactly one button-text child; the caption prefix shows whether
             * the details are open.
             */
            fun updateCaption(toggle: Button, dialog: GuideDialog, key: String, page: Page) {
                toggle.children.filterIsInstance<TextElement>().single { it.hasClass("guide-button-text") }
                    .setText(
                        Component.literal(
                            (if (key in dialog.position.details) "−  " else "＋  ") + page.detailsTitle,
                        ),
                    )
            }

            private fun measureWidth(text: String): Float =
                Minecraft.getInstance().font.width(Component.literal(text).withStyle { it.withFont(resource("guide")) }) * 5f / 9f
        }

        /**
         * A content block tied to its outline entry and, on step pages, to its step heading.
         */
        private data class Item(
            val entry: PlayerGuideDocument.OutlineEntry,
            val block: PlayerGuideDocument.Block,
            val panel: Panel? = null,
            val step: PlayerGuideDocument.Block? = null,
        )

        /**
         * `illustrated` is the interface data for interface chapters, `hero` the figure above the
         * prose, `readingTitle` the step heading or combined title, and `details` the collapsible
         * blocks captioned by `detailsTitle`.
         */
        private data class Page(
            val entry: PlayerGuideDocument.OutlineEntry,
            val items: List<Item>,
            val illustrated: JsonObject? = null,
            val hero: Panel? = null,
            val readingTitle: PlayerGuideDocument.Block? = null,
            val prose: List<PlayerGuideDocument.Block> = emptyList(),
            val details: List<PlayerGuideDocument.Block> = emptyList(),
            val detailsTitle: String = "",
        )

        /**
         * `file` is loaded from guide/folder; `width` and `height` give the aspect ratio; `scene`,
         * when set, is drawn as an editorial canvas instead of the image; the full-size values are
         * what the zoom viewer shows.
         */
        private data class Panel(
            val file: String,
            val width: Float,
            val height: Float,
            val notes: List<String>,
            val colors: List<Int>,
            val overview: Boolean,
            val folder: String = "panels",
            val scene: JsonObject? = null,
            val fullFile: String = file,
            val fullWidth: Float = width,
            val fullHeight: Float = height,
        )

    }

    /**
     * Vertical wheel input is turned into a smoothed target animated in the draw callback;
     * horizontal input is applied at once, and all wheel events stop here.
     */
    private class GuideScroller : ScrollerView() {
        /**
         * Pixels per unit of wheel delta; `resizeReader` sets it to 32 units.
         */
        var wheelStep = 32F
        /**
         * Normalized scroll target of the running animation; null when idle.
         */
        private var destination: Float? = null
        /**
         * Time of the last animation step in nanoseconds; 0 when idle.
         */
        private var lastFrame = 0L

        init {
            // A click stops any smooth scroll still in progress.
            addEventListener("mouseDown", { cancelScroll() }, true)
            addEventListener("mouseWheel", { event ->
                // Vertical wheel steps accumulate into a smoothed destination;
                // a step in the opposite direction restarts from the current
                // position. Horizontal steps are applied immediately.
                val verticalRange = containerHeight - viewPort.contentHeight
                if (event.deltaY != 0F && verticalRange > 0F) {
                    val current = verticalScroller.normalizedValue
                    // E.g. deltaY -1 with a step of 32 and 640 scrollable pixels gives +0.05.
                    val delta = (-event.deltaY * wheelStep) / verticalRange
                    // Continuing from the pending target makes quick notches add up, e.g. two
                    // notches give current + 0.1; a reversed notch starts from the current
                    // position.
                    val pending = destination
                        ?.takeIf { (it - current) * delta >= 0F }
                        ?: current
                    destination = (pending + delta).coerceIn(0F, 1F)
                    if (lastFrame == 0L) {
                        lastFrame = System.nanoTime()
                    }
                }
                val horizontalRange = containerWidth - viewPort.contentWidth
                if (event.deltaX != 0F && horizontalRange > 0F) {
                    horizontalScroller.setNormalizedValue(
                        (horizontalScroller.normalizedValue -
                            (event.deltaX * wheelStep) / horizontalRange).coerceIn(0F, 1F),
                    )
                }
                event.stopPropagation()
            }, true)
        }

        fun cancelScroll() {
            destination = null
            lastFrame = 0L
        }

        override fun drawBackgroundAdditional(context: GUIContext) {
            destination?.let { target ->
                val now = System.nanoTime()
                // Exponential approach with a 35 ms time constant, e.g. a 16.7 ms frame covers
                // about 38% of the remaining distance.
                val blend = (1.0 - exp(-(now - lastFrame).toDouble() / 35_000_000.0)).toFloat()
                lastFrame = now
                val position = verticalScroller.normalizedValue +
                    (target - verticalScroller.normalizedValue) * blend
                val remainingPixels = abs(target - position) *
                    (containerHeight - viewPort.contentHeight)
                // Within a quarter pixel the target is set exactly and the animation stops.
                if (remainingPixels < 0.25F) {
                    verticalScroller.setNormalizedValue(target)
                    cancelScroll()
                } else {
                    verticalScroller.setNormalizedValue(position)
                }
            }
            super.drawBackgroundAdditional(context)
        }
    }

    /**
     * Subtracted from the wrap width of article paragraphs.
     */
    private const val BODY_TEXT_INSET = 1f

    /**
     * Width of the article column in template units, scaled by `articleScale`.
     */
    private const val IMAGE_WIDTH = 1308f

    /**
     * Gap between article items in template units.
     */
    private const val GAP = 24f

    /**
     * Top margin of every step section after the first, in template units.
     */
    private const val BLOCK_GAP = 32f

    /**
     * Bottom margin in units of an expanded left-side root branch.
     */
    private const val MENU_GAP_EXPANDED = 3f

    /**
     * Folder under the dbe_npc namespace holding the full-size images shown in the zoom viewer.
     */
    private const val ASSET_DIRECTORY = "guide"

}
