/*
 * Drives the player guide through real mouse, keyboard and wheel input in a fullscreen 1920 by
 * 1080 client, checks its layout and content, and writes screenshots and JSON evidence files.
 * define only builds an ordered script on the ScenarioBuilder; its lambdas run later, one after
 * another, and pass values between steps through the Ref holders and local variables declared at
 * its top. The constructor flags choose a route: pagesOnly branches off right after the guide
 * opens, interfacesOnly after the shared directory checks, and blueprintsOnly skips straight to
 * the blueprint checks. Helpers that take the builder add steps, while the rest check the running
 * guide inside a step, with defineFits as the shared layout and content audit.
 */
package cn.velvatec.ui.documentation

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.animation_graph.serialization.ForMcAnimationGraphAuthoringCodec
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.state_tree.authoring.StateTreeAuthoringCodec
import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.tools.blueprint.client.AnimationGraphBlueprintEditorSession
import cn.velvatec.tools.blueprint.client.AnimationStateMachineAuthoring
import cn.velvatec.tools.blueprint.client.BlueprintEditorClient
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen
import cn.velvatec.ui.blueprint.AnimationBlendSpaceEditorScreen
import cn.velvatec.ui.blueprint.AnimationStateMachineEditorScreen
import cn.velvatec.ui.blueprint.mgmc.MgmcBlueprintToolbar
import cn.velvatec.ui.blueprint.state_tree.StateTreeEditorScreen
import cn.velvatec.ui.blueprint.state_tree.StateTreeEditorShellScreen
import cn.velvatec.ui.skill_editor.SkillEditorSelection
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.ElementHandle
import com.lowdragmc.lowdraglib2.uitest.TestContext
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import java.io.BufferedReader
import java.nio.file.Files
import java.nio.file.Path
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import org.lwjgl.glfw.GLFW

/**
 * Registers the scenario as player_guide in the ldlib2:ui_scenario registry under the spark group,
 * for development environments only.
 */
@LDLRegisterClient(
    name = "player_guide",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)

/**
 * With no flag set the full walk runs through workspace, guide pages, directories, zoom, GUI
 * scale, editor entry points and blueprints. pagesOnly and interfacesOnly end define with return
 * inside their own branch, and blueprintsOnly leaves out everything before the blueprint checks.
 */
open class PlayerGuideScenario(
    private val blueprintsOnly: Boolean = false,
    private val interfacesOnly: Boolean = false,
    private val pagesOnly: Boolean = false,
) : UIScenario {
    /**
     * GUI scale 4 is the scale the layout checks and defineCapturePage expect. A world is
     * required, and the animation blueprint step reads the player id through requirePlayer. The
     * page run gets 960 000 ms instead of 240 000 ms, which leaves room for the 900 000 ms limit
     * its capture loop sets.
     */
    override fun configure(options: ScenarioOptions) {
        options.guiScale(4)
            .requiresWorld(true)
            .scenarioTimeoutMs(if (pagesOnly) 960_000L else 240_000L)
    }

    /**
     * Only builds the script: every lambda handed to s runs later, in order, so the locals below
     * outlive this call and carry values from one step to the next.
     */
    override fun define(s: ScenarioBuilder) {
        // Bare parent screen passed to every editor and blueprint this script opens.
        val parent = object : Screen(Component.literal("guide-test")) {}
        val pack = "uitest_player_guide"
        // Becomes true only after createPack succeeded, so teardown deletes the pack only when
        // this run created it.
        var ownsPack = false
        // x and y carry the click point between a press step and its release step, and defineClick
        // leaves its target's centre in them.
        val x = Ref.FloatRef()
        val y = Ref.FloatRef()
        // NaN compares unequal to every float, so the first poll after a reset can never count as
        // a still frame.
        val previousY = Ref.FloatRef().apply { element = Float.NaN }
        val stable = Ref.IntRef()
        // Page, steady-poll count and body height of the previous poll for the inventory loops; -1
        // marks that no page was seen yet, so the first poll starts the count at 0.
        val inventoryPage = Ref.IntRef().apply { element = -1 }
        val inventoryFrames = Ref.IntRef()
        val inventoryHeight = Ref.FloatRef().apply { element = -1f }
        // rememberedPage and rememberedScroll are reused by many steps; each use stores a value in
        // one step and compares it in a later one.
        var rememberedPage = 0
        val rememberedScroll = Ref.FloatRef()
        // Holds a width in GUI units in most steps, but findSecondPanel writes an aspect ratio
        // into it, which the second-panel zoom check then compares.
        val imageWidth = Ref.FloatRef()
        val firstPanelAspect = Ref.FloatRef()
        val secondPanelId = Ref.ObjectRef<String>().apply { element = "" }
        // Heading and body font sizes in window pixels measured at GUI scale 4; the scale 2 step
        // compares its own measures with these.
        var scaleMetrics: List<Float> = emptyList()
        // Last left-directory sample from defineDirectory, compared by the next repeat or
        // from_zoom sample; directoryEvidence collects every sample and is written to
        // guide-directory-coordinates.json.
        val directoryBefore = Ref.ObjectRef<List<*>>().apply { element = emptyList<Any>() }
        val directoryEvidence = JsonObject()
        // Parsed guide outline and reading plans; they start empty and defineFits loads each once,
        // then reuses it for every later check.
        val readingOutline = Ref.ObjectRef<List<PlayerGuideDocument.OutlineEntry>>()
        val readingPlans = Ref.ObjectRef<JsonObject>()
        // Screen that closing a guide or a help page must leave in place, compared by identity
        // rather than by class.
        val current = Ref.ObjectRef<Screen>()
        // Set inside the skill editor's openScreen factory; a step that read them before that
        // factory ran would get the lateinit failure.
        lateinit var actionOwner: AnimationEditorScreen
        lateinit var actionScreen: AnimationEditorShellScreen
        // Session close count of the skill editor before the guide opens; an unchanged count after
        // Escape shows the guide did not close the editor session.
        var closeCount = 0

        // Reads current with the same failure a lateinit property gives when nothing was stored
        // yet.
        fun currentScreen(): Screen = current.element
            ?: throw UninitializedPropertyAccessException("lateinit property current has not been initialized")

        // Closes any screen, then deletes the pack only when this run created it; a failed
        // deletion throws through getOrThrow.
        s.teardown("close guide fixtures") { c ->
            c.mc().setScreen(null)
            if (ownsPack) LocalPackAccess.deletePack(pack).getOrThrow()
        }

        // Everything up to the blueprint checks; blueprintsOnly skips the whole block.
        if (!blueprintsOnly) {
            // GLFW reports a monitor for a window only in fullscreen mode, so both tests together
            // require real fullscreen, and the framebuffer must be exactly 1920 by 1080.
            s.waitUntil("fullscreen framebuffer is ready") { c ->
                c.mc().getWindow().isFullscreen
                    && GLFW.glfwGetWindowMonitor(c.mc().getWindow().getWindow()) != 0L
                    && c.mc().getWindow().getWidth() == 1920
                    && c.mc().getWindow().getHeight() == 1080
            }

            // Repeats the fullscreen checks and adds that the working directory path contains
            // doc-images and that the client language is zh_cn, since the texts compared later are
            // Chinese.
            s.step("prepare isolated skill in actual fullscreen Chinese client") { c ->
                check(c.mc().getWindow().isFullscreen
                    && GLFW.glfwGetWindowMonitor(c.mc().getWindow().getWindow()) != 0L)
                check(c.mc().getWindow().getWidth() == 1920 && c.mc().getWindow().getHeight() == 1080)
                check(Path.of("").toAbsolutePath().toString().contains("doc-images"))
                check(c.mc().options.languageCode == "zh_cn")
                // The pack must not exist yet; if it does the step fails before ownsPack is set,
                // so teardown leaves that pack alone.
                check(LocalPackAccess.discover(pack) == null)
                LocalPackAccess.createPack(pack, "说明验收").getOrThrow()
                ownsPack = true
                // The action is written as a draft and committed, so its official copy has
                // duration 1.5; the skill editor steps later change the draft to 2.5 and expect
                // the official copy to change only after an explicit save.
                val storage = ActionAssetStorage(pack)
                check(
                    storage.writeDraft(
                        "sample",
                        ActionAsset(
                            id = "sample",
                            displayName = "测试挥击",
                            model = ActionModelBinding("dbe:vanilla_player", "entity"),
                            duration = 1.5,
                        ),
                    ).getOrThrow().ok
                )
                check(storage.commit("sample").ok)
            }

            // The owner is kept so the wait below can poll whether the pack catalog is still
            // loading.
            val workspaceOwner = DbeWorkspaceTypedShellScreen.Owner()
            s.openScreen("workspace") {
                // defineScale sets GUI scale 4 and returns the screen unchanged, so it can wrap
                // the constructor call.
                defineScale(DbeWorkspaceTypedShellScreen(parent, workspaceOwner))
            }.awaitModularUI()
                .waitUntil("workspace catalog") {
                    !workspaceOwner.isPackLoading
                }
            // The guide entry must sit below the skill editor tab, at the same x within one GUI
            // unit.
            s.step("guide follows skill editor in navigation") { c ->
                val skill = c.el("#dbe-workspace-tab-animation_editor").bounds()
                val guide = c.el("#workspace-guide").bounds()
                check(guide.y() >= skill.y() + skill.height())
                check(abs(guide.x() - skill.x()) < 1f)
            }.screenshot("guide_main_entry")
            // Opens the guide from the workspace; defineOpened then waits until the location line
            // shows the main page title.
            defineClick(s, previousY, stable, x, y, "workspace-guide")
            defineOpened(s, "主界面")

            // The system properties dbe.guide.pages.from, dbe.guide.pages.to and
            // dbe.guide.pages.only choose the pages, with a to of 0 meaning the last page. For
            // example from 5, to 0 and only 5,7 resolve to equal the page total in the first step,
            // walk from page 5 to the end, and capture and audit only pages 5 and 7.
            if (pagesOnly) {
                val from = System.getProperty("dbe.guide.pages.from", "1").toInt()
                val to = Ref.IntRef()
                to.element = System.getProperty("dbe.guide.pages.to", "10").toInt()
                val requestedPages = System.getProperty("dbe.guide.pages.only", "")
                    .split(',')
                    .filter(String::isNotBlank)
                    .map { it.trim().toInt() }
                    .toSet()
                // Checked while the script is built, before any step runs; the bound against the
                // real page total is checked in the first step.
                require(from > 0 && (to.element == 0 || to.element >= from)) {
                    "Invalid guide page range: $from..${to.element}"
                }
                // Filled by the first step; later steps and the evidence file read it.
                var total = 0
                // Starts at from because the first selected page is captured by its own step;
                // captureSelectedPage skips the capture for a page equal to capturedPage and goes
                // straight to its image audit.
                val capturedPage = Ref.IntRef().apply { element = from }
                // State of the details walk in captureSelectedPage, 0 to 4, where 0 means no walk
                // is running.
                val disclosurePhase = Ref.IntRef()
                // Keys such as 12-default and 12-expanded of page variants whose images were all
                // opened; defineInspectPage returns true at once for these.
                val audited = LinkedHashSet<String>()
                val imageCaptures = JsonArray()
                // auditKey through auditY, together with seenImages and auditImage, are the
                // working state of defineInspectPage for the page variant under audit; a new key
                // resets phase, frame wait, slice counter, offset and the seen set.
                val auditKey = Ref.ObjectRef<String>().apply { element = "" }
                val auditPhase = Ref.IntRef()
                val auditFrames = Ref.IntRef()
                val auditSlice = Ref.IntRef()
                val auditOffset = Ref.FloatRef().apply { element = -1f }
                val auditImage = Ref.ObjectRef<String>().apply { element = "" }
                val auditX = Ref.FloatRef()
                val auditY = Ref.FloatRef()
                val seenImages = LinkedHashSet<String>()
                // Pages whose details control was opened, audited and closed; the full run expects
                // 18 of them.
                val verifiedDisclosures = LinkedHashSet<Int>()
                // One record per captured page, appended by defineCapturePage, written to
                // guide-pages-selection.json and compared with the Markdown outline.
                val selected = JsonArray()
                // Shared chrome of the guide. templateParts keeps the element objects found on the
                // first page, and every later capture requires the very same objects, which fails
                // if a page turn rebuilt them.
                val templateIds = listOf(
                    "player-guide-toolbar",
                    "player-guide-sidebar",
                    "player-guide-tutorial-sidebar",
                    "player-guide-pager",
                )
                val templateParts = Ref.ObjectRef<List<UIElement>>().apply { element = emptyList() }

                s.step("validate selected guide range") { c ->
                    total = definePageTotal(c)
                    // A to of 0 becomes the page total; afterwards the range must lie in 1 to
                    // total, every named page must lie in the range, and the first page must be
                    // among the named ones.
                    if (to.element == 0) {
                        to.element = total
                    }
                    check(from <= to.element && to.element <= total) {
                        "Requested pages $from..${to.element} exceed $total"
                    }
                    check(requestedPages.all { it in from..to.element }) {
                        "Selected pages exceed $from..${to.element}"
                    }
                    check(requestedPages.isEmpty() || requestedPages.contains(from)) {
                        "First page must belong to the selection"
                    }
                    // The guide is shown inside the workspace's own screen, so closing it must
                    // leave this same screen object in place, as the last step of this branch
                    // checks.
                    current.element = c.mc().screen!!
                    templateParts.element = templateIds.map { c.el("#$it").element() }
                }
                // Home jumps to the first page before the forward seek.
                defineKey(s, GLFW.GLFW_KEY_HOME)
                // Presses Page Down one poll at a time until page from shows; landing past it
                // fails at once.
                s.waitUntil("seek first selected page $from through keyboard input") { c ->
                    if (definePage(c) == from) {
                        true
                    } else {
                        check(definePage(c) < from) { "Skipped selected page $from" }
                        c.input().keyDown(GLFW.GLFW_KEY_PAGE_DOWN, 0)
                        c.input().keyUp(GLFW.GLFW_KEY_PAGE_DOWN, 0)
                        false
                    }
                }.frames(4)
                // Captures page from, which capturedPage already names, into selected and the
                // guide_pages_first screenshot.
                s.step("first selected page fits fixed template") { c ->
                    defineCapturePage(templateIds, templateParts, selected, readingOutline, readingPlans, c,
                        "guide_pages_first")
                }.screenshot("guide_pages_first")
                // captureSelectedPage does one small action per poll and returns false until the
                // last selected page is finished.
                s.timeoutMs(900_000L)
                    .waitUntil("capture every remaining selected page through keyboard input") { c ->
                        captureSelectedPage(
                            from, to, requestedPages, inventoryFrames, inventoryPage, inventoryHeight,
                            capturedPage, disclosurePhase, verifiedDisclosures, selected, templateIds,
                            templateParts, readingOutline, readingPlans, audited, auditKey, auditPhase,
                            auditFrames, auditSlice, auditOffset, seenImages, auditX, auditY, imageCaptures,
                            auditImage, c,
                        )
                    }
                s.step("persist page inventory before interaction regressions") {
                    // The set of captured pages must equal the named pages, or the whole range
                    // when none were named.
                    val expected = if (requestedPages.isEmpty()) (from..to.element).toSet() else requestedPages
                    check(selected.map { it.asJsonObject.get("page").asInt }.toSet() == expected) {
                        "Selected page audit is incomplete"
                    }
                    // Written relative to the working directory that was checked to contain
                    // doc-images, with the range, the page total, a timestamp, the page records
                    // and the full-image captures.
                    val audit = Path.of("guide-pages-selection.json")
                    Files.writeString(audit, JsonObject().apply {
                        addProperty("from", from)
                        addProperty("to", to.element)
                        addProperty("totalPages", total)
                        addProperty("recordedAt", System.currentTimeMillis())
                        add("pages", selected)
                        add("fullImages", imageCaptures)
                    }.toString())
                }

                // Interaction checks on function pages; they run only when the range may reach
                // page 34 or later, with a to of 0 standing for the last page.
                if (from >= 34 || to.element == 0 || to.element > 33) {
                    var nativeAspect = 0f
                    val nativePage = Ref.IntRef()
                    val savedPixels = Ref.FloatRef()
                    val disclosureY = Ref.FloatRef()
                    // Time in nanoseconds of the last wheel pulse sent through defineWheel; the
                    // release waits compare System.nanoTime against it.
                    val wheelAt = Ref.LongRef()
                    defineClick(s, previousY, stable, x, y, "player-guide-nav-state-tree-functions")
                    // This page's content is no taller than its viewport, within half a unit, so
                    // it cannot scroll. Three downward pulses sent in one step form one gesture
                    // and must turn exactly one page, not three.
                    s.step("short function page turns once for one wheel gesture") { c ->
                        val scroll = c.el("#player-guide-reading-scroll").`as`(ScrollerView::class.java)
                        check(scroll.containerHeight <= scroll.viewPort.contentHeight + 0.5f)
                        nativePage.element = definePage(c)
                        defineWheel(wheelAt, c, -1.0)
                        defineWheel(wheelAt, c, -1.0)
                        defineWheel(wheelAt, c, -1.0)
                    }.frames(4).step("short function page did not skip several pages") { c ->
                        check(definePage(c) == nativePage.element + 1)
                        defineFits(readingOutline, readingPlans, c)
                    }

                    // One upward pulse on the next page goes back to nativePage.
                    s.step("reverse wheel turns the short function page back") { c ->
                        defineWheel(wheelAt, c, 1.0)
                    }.frames(4).step("short page reverse wheel restored its topic") { c ->
                        check(definePage(c) == nativePage.element)
                    }

                    // A wheel over the right tutorial directory scrolls that pane only; twelve
                    // frames later the page must still be nativePage.
                    s.step("directory wheel stays inside its own pane") { c ->
                        val viewport = c.el("#player-guide-tutorials")
                            .`as`(ScrollerView::class.java).viewPort
                        c.input().scroll(
                            viewport.contentX + viewport.contentWidth / 2,
                            viewport.contentY + viewport.contentHeight / 2,
                            -3.0,
                        )
                    }.frames(12).step("scrolling directory never turns the article") { c ->
                        check(definePage(c) == nativePage.element)
                    }

                    // Opens the state tree functions directory, then its entries by button text;
                    // the part after the bar picks the button whose label matches.
                    defineClick(s, previousY, stable, x, y, "player-guide-nav-state-tree-functions|常用节点功能")
                    defineClick(s, previousY, stable, x, y, "player-guide-nav-state-tree-functions|条件蓝图")
                    defineSeekImage(s, "state-condition")
                    // Records the thumbnail's width to height ratio and its page, so the zoom and
                    // the return to the article can be compared with them.
                    s.step("remember native tutorial control before zoom") { c ->
                        val image = c.el("#player-guide-image-state-condition").bounds()
                        nativeAspect = image.width() / image.height()
                        nativePage.element = definePage(c)
                        defineFits(readingOutline, readingPlans, c)
                    }
                    defineClick(s, previousY, stable, x, y, "player-guide-image-state-condition")
                    // The zoomed image keeps the thumbnail ratio within 0.01, so the zoom shows
                    // the clicked image, and it opens centred.
                    s.step("native tutorial crop opens the clicked control") { c ->
                        val image = c.el("#player-guide-full-image").bounds()
                        check(abs(image.width() / image.height() - nativeAspect) < 0.01f)
                        check(c.el("#player-guide-zoom").element().isDisplayed)
                        defineCenteredImage(c)
                        imageWidth.element = image.width()
                    }
                    // Five zoom-in clicks, then Right and Down to pan; the check wants more than
                    // twice the fit width and both scroll bars moved off 0.
                    repeat(5) {
                        defineClick(s, previousY, stable, x, y, "player-guide-zoom-in")
                    }
                    defineKey(s, GLFW.GLFW_KEY_RIGHT)
                    defineKey(s, GLFW.GLFW_KEY_DOWN)
                    s.step("enlarged image grows and both axes pan") { c ->
                        val zoom = c.el("#player-guide-zoom").`as`(ScrollerView::class.java)
                        check(c.el("#player-guide-full-image").bounds().width() > imageWidth.element * 2)
                        check(zoom.horizontalScroller.normalizedValue > 0f
                            && zoom.verticalScroller.normalizedValue > 0f)
                    }.screenshot("guide_zoom_panned")
                    // Escape closes the zoom; clicking the thumbnail again must open it centred,
                    // both scroll bars at 0 and the fit width within half a unit.
                    defineKey(s, GLFW.GLFW_KEY_ESCAPE)
                    defineClick(s, previousY, stable, x, y, "player-guide-image-state-condition")
                    s.step("reopen restores centered fit without old pan") { c ->
                        defineCenteredImage(c)
                        val zoom = c.el("#player-guide-zoom").`as`(ScrollerView::class.java)
                        check(zoom.horizontalScroller.normalizedValue == 0f
                            && zoom.verticalScroller.normalizedValue == 0f)
                        check(abs(c.el("#player-guide-full-image").bounds().width() - imageWidth.element) < 0.5f)
                    }
                    // A second Escape closes the zoom; the guide stays on nativePage and the
                    // article still passes defineFits.
                    defineKey(s, GLFW.GLFW_KEY_ESCAPE)
                    s.step("native tutorial crop returns to its original reading page") { c ->
                        check(definePage(c) == nativePage.element
                            && !c.el("#player-guide-zoom").element().isDisplayed)
                        defineFits(readingOutline, readingPlans, c)
                    }

                    // Opens the tag rules topic of the skill functions directory; Tab moves focus
                    // to the details control without opening it.
                    defineClick(s, previousY, stable, x, y, "player-guide-nav-skill-functions")
                    defineClick(s, previousY, stable, x, y, "player-guide-nav-skill-functions|标签规则")
                    defineKey(s, GLFW.GLFW_KEY_TAB)
                    s.step("supplementary details start collapsed without replacing the image") { c ->
                        checkDetailsCollapsed(nativePage, disclosureY, readingOutline, readingPlans, c)
                    }.screenshot("guide_reading_tags_collapsed")
                    // A real mouse click on the toggle expands the details; checkDetailsExpanded
                    // ends with a wheel pulse that the next step checks scrolled the body rather
                    // than the page.
                    defineClick(s, previousY, stable, x, y, "player-guide-details-toggle")
                    s.step("real click expands complete native supplementary rules") { c ->
                        checkDetailsExpanded(nativePage, disclosureY, rememberedScroll, readingOutline, readingPlans, c)
                    }.frames(12).step("body wheel scrolls details instead of changing page") { c ->
                        check(definePage(c) == nativePage.element)
                        check(c.el("#player-guide-reading-scroll").`as`(ScrollerView::class.java)
                            .verticalScroller.normalizedValue > rememberedScroll.element)
                    }.screenshot("guide_reading_tags_expanded")
                    // A downward wheel pulse followed at once by an Up arrow; the offset read
                    // right after the key must still hold twelve frames later, so the key stopped
                    // the pending wheel movement.
                    s.step("arrow input cancels pending mouse wheel movement") { c ->
                        val viewport = c.el("#player-guide-reading-scroll")
                            .`as`(ScrollerView::class.java).viewPort
                        c.input().scroll(
                            viewport.contentX + viewport.contentWidth / 2,
                            viewport.contentY + viewport.contentHeight / 2,
                            -5.0,
                        )
                        c.input().keyDown(GLFW.GLFW_KEY_UP, 0)
                        c.input().keyUp(GLFW.GLFW_KEY_UP, 0)
                        savedPixels.element = defineArticlePixels(c)
                    }.frames(12).step("wheel inertia cannot undo keyboard scrolling") { c ->
                        defineSameArticlePixels(c, savedPixels.element)
                    }

                    // Opens the event topic with its long table; Tab focuses the details control
                    // and Enter expands it.
                    defineClick(s, previousY, stable, x, y, "player-guide-nav-state-tree-functions|事件与切换时机")
                    defineKey(s, GLFW.GLFW_KEY_TAB)
                    defineKey(s, GLFW.GLFW_KEY_ENTER)
                    s.step("long event table supplies an offscreen disclosure target") { c ->
                        nativePage.element = definePage(c)
                        check(c.el("#player-guide-details-content").element().isDisplayed)
                    }
                    // Forty wheel steps carry the control above the viewport, which the next step
                    // checks by its bottom edge against the viewport top.
                    s.step("scroll supplementary rules beyond the disclosure control") { c ->
                        val viewport = c.el("#player-guide-reading-scroll")
                            .`as`(ScrollerView::class.java).viewPort
                        c.input().scroll(
                            viewport.contentX + viewport.contentWidth / 2,
                            viewport.contentY + viewport.contentHeight / 2,
                            -40.0,
                        )
                    }.frames(12).step("disclosure is outside the viewport before keyboard focus") { c ->
                        val viewport = c.el("#player-guide-reading-scroll")
                            .`as`(ScrollerView::class.java).viewPort
                        val button = c.el("#player-guide-details-toggle").element()
                        check(button.positionY + button.sizeHeight < viewport.contentY)
                    }
                    // Tab focuses the details control again; focusing must bring it fully into the
                    // viewport, within half a unit at both edges.
                    defineKey(s, GLFW.GLFW_KEY_TAB)
                    s.step("keyboard focus reveals an offscreen disclosure control") { c ->
                        val button = c.el("#player-guide-details-toggle").element()
                        val viewport = c.el("#player-guide-reading-scroll")
                            .`as`(ScrollerView::class.java).viewPort
                        check(button.isFocused)
                        check(button.positionY >= viewport.contentY - 0.5f
                            && button.positionY + button.sizeHeight
                                <= viewport.contentY + viewport.contentHeight + 0.5f)
                    }
                    // Enter on the focused control collapses it without changing the page.
                    defineKey(s, GLFW.GLFW_KEY_ENTER)
                    s.step("keyboard collapses the focused supplementary control") { c ->
                        check(!c.el("#player-guide-details-content").element().isDisplayed)
                        check(definePage(c) == nativePage.element)
                    }

                    // Space must expand the focused control as Enter does; the wheel pulse that
                    // follows leaves an offset above 1 to remember.
                    defineKey(s, GLFW.GLFW_KEY_SPACE)
                    s.step("space reopens focused details before navigating") { c ->
                        check(c.el("#player-guide-details-content").element().isDisplayed) {
                            "Space did not expand the focused details control"
                        }
                        val viewport = c.el("#player-guide-reading-scroll")
                            .`as`(ScrollerView::class.java).viewPort
                        c.input().scroll(
                            viewport.contentX + viewport.contentWidth / 2,
                            viewport.contentY + viewport.contentHeight / 2,
                            -4.0,
                        )
                    }.frames(12).step("remember nonzero reading position before page roundtrip") { c ->
                        savedPixels.element = defineArticlePixels(c)
                        check(savedPixels.element > 1f)
                    }
                    // Page Down then Page Up; the page must come back with its details open, the
                    // template intact and the same offset within half a unit.
                    defineKey(s, GLFW.GLFW_KEY_PAGE_DOWN)
                    defineKey(s, GLFW.GLFW_KEY_PAGE_UP)
                    s.step("page roundtrip restores disclosure state without changing directories") { c ->
                        check(definePage(c) == nativePage.element) {
                            "Reading page changed: ${definePage(c)} != ${nativePage.element}"
                        }
                        check(c.el("#player-guide-details-content").element().isDisplayed) {
                            "Saved details state was not restored"
                        }
                        defineFixedTemplate(c)
                        defineSameArticlePixels(c, savedPixels.element)
                    }

                    // Each poll reads whether the body already sits at the bottom, then sends
                    // another strong pulse and returns that earlier reading. The last pulse
                    // therefore lands at the bottom inside the same gesture and must not turn the
                    // page, and any page change during the descent fails.
                    s.waitUntil("scroll to the bottom without turning during the same gesture") { c ->
                        check(definePage(c) == nativePage.element) {
                            "Body scrolling unexpectedly turned the page"
                        }
                        val scroll = c.el("#player-guide-reading-scroll").`as`(ScrollerView::class.java)
                        val bottom = scroll.verticalScroller.normalizedValue >= 0.9999f
                        defineWheel(wheelAt, c, -8.0)
                        bottom
                    }.step("additional pulses in the same bottom gesture do not skip pages") { c ->
                        checkBottomPulses(nativePage, wheelAt, c)
                    }.waitUntil("release bottom wheel gesture") {
                        // The gesture ends once no wheel pulse arrived for 300 ms.
                        System.nanoTime() - wheelAt.element >= 300_000_000L
                    }
                    // Once the gesture has ended, one downward pulse from the bottom edge turns
                    // exactly one page.
                    s.step("fresh downward gesture turns from the bottom edge") { c ->
                        defineWheel(wheelAt, c, -1.0)
                    }.frames(4).step("bottom edge advances exactly one page") { c ->
                        check(definePage(c) == nativePage.element + 1)
                        defineFits(readingOutline, readingPlans, c)
                    }

                    // One upward pulse at the top of the new page returns to nativePage, whose
                    // details are still expanded.
                    s.step("upward gesture returns from the new page top edge") { c ->
                        defineWheel(wheelAt, c, 1.0)
                    }.frames(4).step("wheel return preserves the expanded topic") { c ->
                        check(definePage(c) == nativePage.element
                            && c.el("#player-guide-details-content").element().isDisplayed)
                    }.waitUntil("release page-turn gesture before scrolling the restored page") {
                        System.nanoTime() - wheelAt.element >= 300_000_000L
                    }
                    // Same pattern upward: the top reading taken before each pulse decides, so
                    // extra pulses arrive while the body is at the top and must keep the page.
                    s.waitUntil("scroll to the top without leaving the expanded topic") { c ->
                        check(definePage(c) == nativePage.element)
                        val top = defineArticlePixels(c) < 0.01f
                        defineWheel(wheelAt, c, 8.0)
                        top
                    }.step("additional pulses in the same top gesture do not skip pages") { c ->
                        checkTopPulses(nativePage, wheelAt, c)
                    }.waitUntil("release top wheel gesture") {
                        System.nanoTime() - wheelAt.element >= 300_000_000L
                    }
                    // A fresh upward gesture from the top turns back exactly one page, to
                    // nativePage minus 1.
                    s.step("fresh upward gesture turns from the top edge") { c ->
                        defineWheel(wheelAt, c, 1.0)
                    }.frames(4).step("top edge returns exactly one page") { c ->
                        check(definePage(c) == nativePage.element - 1)
                        defineFits(readingOutline, readingPlans, c)
                    }
                    // Turns one page forward before the next topic is opened.
                    defineKey(s, GLFW.GLFW_KEY_PAGE_DOWN)

                    // Opens the attribute display topic; its details start collapsed although the
                    // earlier topic's were expanded, and its overhead image appears exactly once.
                    defineClick(s, previousY, stable, x, y, "player-guide-nav-attributes-functions")
                    defineClick(s, previousY, stable, x, y, "player-guide-nav-attributes-functions|属性的显示")
                    s.step("second topic owns independent details and keeps save instructions visible") { c ->
                        check(!c.el("#player-guide-details-content").element().isDisplayed)
                        defineFits(readingOutline, readingPlans, c)
                        check(c.query().withId("player-guide-image-attribute-overhead").count() == 1)
                    }.screenshot("guide_reading_attributes_collapsed")
                    // Clicks the toggle; checkAttributeDetails scrolls the expanded body by three
                    // steps and the next step keeps the offset, which must exceed 1.
                    defineClick(s, previousY, stable, x, y, "player-guide-details-toggle")
                    s.step("attribute details retain original screenshots and rules") { c ->
                        checkAttributeDetails(nativePage, readingOutline, readingPlans, c)
                    }.frames(12).step("remember scrolled attribute details before closing") { c ->
                        savedPixels.element = defineArticlePixels(c)
                        check(savedPixels.element > 1f)
                    }.screenshot("guide_reading_attributes_expanded")
                    // Closes and reopens the guide from the workspace; the same page, its expanded
                    // details and the remembered offset must come back.
                    defineClick(s, previousY, stable, x, y, "player-guide-back")
                    defineClick(s, previousY, stable, x, y, "workspace-guide")
                    defineOpened(s, "属性")
                    s.step("closing and reopening restores this topic and its details") { c ->
                        checkReopenedAttributeDetails(nativePage, savedPixels, readingOutline, readingPlans, c)
                    }
                }

                // Closes the guide with its back button.
                defineClick(s, previousY, stable, x, y, "player-guide-back")
                s.step("selected pages return to the same workspace") { c ->
                    check(c.mc().screen === currentScreen()
                        && !PlayerGuide.isOpen(c.mc().screen as ModularUIScreen))
                    // Full run only, pages 1 to the last: the disclosure count and the order of
                    // topics and steps are compared with the guide's Markdown source.
                    if (from == 1 && to.element == total) {
                        check(verifiedDisclosures.size == 18) {
                            "Expected 18 exercised disclosures, got ${verifiedDisclosures.size}"
                        }
                        val raw = c.mc().resourceManager
                            .getResourceOrThrow(ResourceLocation.fromNamespaceAndPath(
                                "dbe_npc",
                                "guide/player-quick-start.md",
                            ))
                            .open()
                            .bufferedReader(Charsets.UTF_8)
                            .use(BufferedReader::readText)
                        // Expected topic numbers: each outline entry whose section has content, in
                        // outline order.
                        val expected = PlayerGuideDocument.outline(
                            PlayerGuideDocument.sections(PlayerGuideDocument.parse(raw)),
                        )
                            .filter { it.section.content.isNotEmpty() }
                            .map { it.number }
                        // Adjacent repeats are dropped, so a topic spread over several pages
                        // counts once: pages with sections 1.1, 1.1, 1.2 give 1.1, 1.2. A topic
                        // seen, left and seen again stays twice and fails the equality.
                        val visited = ArrayList<String>()
                        selected.forEach { item ->
                            val section = item.asJsonObject.get("section").asString
                            if (visited.lastOrNull() != section) visited.add(section)
                        }
                        check(visited == expected) {
                            "Missing, reordered or repeated topics: $visited != $expected"
                        }
                        // Expected steps: each content block with a lead, paired with its entry
                        // number, in outline order.
                        val expectedSteps = PlayerGuideDocument.outline(
                            PlayerGuideDocument.sections(PlayerGuideDocument.parse(raw)),
                        ).flatMap { entry ->
                            entry.section.content
                                .filter { it.lead != null }
                                .map { entry.number to it.text }
                        }
                        // Each page's step names are paired with its section, again dropping
                        // adjacent repeats, so a step continued on the next page counts once.
                        val visitedSteps = ArrayList<Pair<String, String>>()
                        selected.forEach { item ->
                            val entry = item.asJsonObject
                            entry.getAsJsonArray("steps").forEach { step ->
                                val key = entry.get("section").asString to step.asString
                                if (visitedSteps.lastOrNull() != key) visitedSteps.add(key)
                            }
                        }
                        check(visitedSteps == expectedSteps) {
                            "Missing, reordered or detached reading steps"
                        }
                    }
                }
                // return ends define here, so none of the following steps, blueprints included,
                // are added for the page run.
                s.closeScreen()
                return
            }

            // Samples the left directory rows before any leaf is chosen; later repeat samples
            // compare with the sample taken just before them.
            s.step("directory before leaf selection") { c ->
                defineDirectory(directoryEvidence, directoryBefore, c, "before")
            }.screenshot("guide_directory_before")
            defineClick(s, previousY, stable, x, y, "player-guide-nav-main-1")
            s.step("directory after first leaf selection") { c ->
                defineDirectory(directoryEvidence, directoryBefore, c, "after_1_1")
            }.screenshot("guide_directory_after_1_1")
            // Clicking the already selected leaf again must leave every directory row where the
            // previous sample had it.
            defineClick(s, previousY, stable, x, y, "player-guide-nav-main-1")
            s.step("directory after repeated leaf selection") { c ->
                defineDirectory(directoryEvidence, directoryBefore, c, "repeat_1_1")
            }

            s.step("three panes and legible text") { c ->
                val left = c.el("#player-guide-sidebar").bounds()
                val right = c.el("#player-guide-tutorial-sidebar").bounds()
                val reader = c.el("#player-guide-page").bounds()
                defineFixedTemplate(c)
                // Left directory, reader and tutorial directory must stand in that order, each
                // starting right of the previous one's right edge.
                check(reader.x() > left.x() + left.width() && right.x() > reader.x() + reader.width())
                // At GUI scale 4 the heading must measure at least 16.9 and the body text at least
                // 15.9 window pixels; index 0 is the heading and 1 the body, as defineMetrics
                // orders them.
                scaleMetrics = defineMetrics(c)
                check(scaleMetrics[0] >= 16.9 && scaleMetrics[1] >= 15.9)
                val selectedButton = c.query().withId("player-guide-nav-main-1").one().element()
                val label = selectedButton.children.filterIsInstance<TextElement>().first {
                    it.hasClass("guide-button-text")
                }
                // The selected leaf must be at least 8.5 units tall and hold its label vertically.
                check(selectedButton.sizeHeight >= 8.5f
                    && label.positionY >= selectedButton.positionY
                    && label.positionY + label.sizeHeight <= selectedButton.positionY + selectedButton.sizeHeight)
                check(selectedButton.hasClass("selected"))
                defineFits(readingOutline, readingPlans, c)
                // Each chapter button must sit under its own directory: walking up the parent
                // chain must reach that container, and reaching null fails. Its label must equal
                // the chapter title exactly, so no number prefix shows.
                for ((chapters, containerId) in listOf(
                    PlayerGuideDocument.interfaceChapters to "player-guide-contents",
                    PlayerGuideDocument.functionChapters to "player-guide-tutorials",
                )) {
                    val container = c.el("#$containerId").element()
                    for ((id, title) in chapters) {
                        val button = c.query().withId("player-guide-nav-$id").one().element()
                        var owner: UIElement? = button
                        while (owner != null && owner !== container) owner = owner.parent
                        check(owner === container) { "$title belongs to wrong directory" }
                        val text = button.children.filterIsInstance<TextElement>().first {
                            it.hasClass("guide-button-text")
                        }
                        check(text.text.string == title) {
                            "Number leaked into directory: ${text.text.string}"
                        }
                    }
                }
            }.screenshot("guide_main")
            defineSeekImage(s, "main-assets")

            // Either the page has an editorial element, or the element at children[1].children[1]
            // of the body holds a guide-copy child beside the image.
            s.step("prose and illustration share available page height") { c ->
                check(c.query().withId("player-guide-image-main-assets").count() == 1)
                check(c.query().withId("player-guide-editorial").count() == 1
                    || c.el("#player-guide-body").element().children[1].children[1].children
                        .any { it.hasClass("guide-copy") })
                defineFits(readingOutline, readingPlans, c)
            }.screenshot("guide_image_preview")

            // Stores the page and the first main-assets image's ratio; findSecondPanel later looks
            // for an image whose ratio differs.
            s.step("remember page") { c ->
                rememberedPage = definePage(c)
                val image = c.el("#player-guide-image-main-assets").bounds()
                firstPanelAspect.element = image.width() / image.height()
            }
            defineKey(s, GLFW.GLFW_KEY_PAGE_DOWN)
            s.step("page down turns one page") { c -> check(definePage(c) == rememberedPage + 1) }
            defineKey(s, GLFW.GLFW_KEY_PAGE_UP)
            s.step("page up restores page") { c -> check(definePage(c) == rememberedPage) }

            // One downward pulse over the image turns the page instead of being taken by the
            // image.
            s.step("wheel over image turns page") { c ->
                val image = c.el("#player-guide-image-main-assets").bounds()
                c.input().scroll(image.centerX(), image.centerY(), -1.0)
            }.frames(4)
            s.step("wheel produced one reading page") { c ->
                check(definePage(c) == rememberedPage + 1)
                defineFits(readingOutline, readingPlans, c)
            }

            // Returns to the first leaf, then pages forward until an image differs in ratio from
            // the first; its id and ratio go to secondPanelId and imageWidth.
            defineClick(s, previousY, stable, x, y, "player-guide-nav-main-1")
            s.waitUntil("find the second panel independently of pagination") { c ->
                findSecondPanel(secondPanelId, imageWidth, firstPanelAspect, c)
            }.frames(4)
            // Press and release are separate steps on the panel's centre; the pointer then moves
            // to the corner at (1, 1).
            s.step("click second panel") { c ->
                val second = c.query().withId(secondPanelId.element).one().bounds()
                x.element = second.centerX()
                y.element = second.centerY()
                c.input().moveTo(x.element, y.element)
                c.input().mouseDown(x.element, y.element, 0)
            }.step("release second panel") { c ->
                c.input().mouseUp(x.element, y.element, 0)
                c.input().moveTo(1f, 1f)
            }.frames(4)
            // imageWidth holds the second panel's ratio here; the zoomed image must match it
            // within 0.01.
            s.step("zoom opens the clicked second panel") { c ->
                val full = c.el("#player-guide-full-image").bounds()
                check(abs(full.width() / full.height() - imageWidth.element) < 0.01f)
            }.screenshot("guide_image_second_panel_zoom")
            // Escape closes the zoom and Page Down turns a page; the previous button must then go
            // back exactly one page.
            defineKey(s, GLFW.GLFW_KEY_ESCAPE)
            defineKey(s, GLFW.GLFW_KEY_PAGE_DOWN)
            s.step("remember before previous button") { c -> rememberedPage = definePage(c) - 1 }
            defineClick(s, previousY, stable, x, y, "player-guide-previous")
            s.step("previous button returns") { c -> check(definePage(c) == rememberedPage) }

            defineClick(s, previousY, stable, x, y, "player-guide-nav-main-1")
            defineSeekImage(s, "main-assets")
            s.step("remember first image page") { c -> rememberedPage = definePage(c) }
            defineClick(s, previousY, stable, x, y, "player-guide-image-main-assets")
            // Initial fit: centred, both zoom buttons at least 6 units wide with 5 units of
            // content, the back label text as given, and the image inside the zoom viewport. Its
            // width becomes the baseline for the zoom checks.
            s.step("image initially fits fully") { c ->
                defineCenteredImage(c)
                for (id in listOf("player-guide-zoom-in", "player-guide-zoom-out")) {
                    val button = c.el("#$id").element()
                    check(button.sizeWidth >= 6f && button.contentWidth >= 5f)
                }
                check(c.el("#player-guide-back").element().children.filterIsInstance<TextElement>()
                    .first { it.hasClass("guide-button-text") }.text.string == "返回说明")
                val full = c.el("#player-guide-full-image").bounds()
                val viewport = c.el("#player-guide-zoom").`as`(ScrollerView::class.java).viewPort
                check(full.width() <= viewport.contentWidth && full.height() <= viewport.contentHeight)
                imageWidth.element = full.width()
            }.screenshot("guide_image_zoom")

            // Six zoom-in clicks must more than double the fit width.
            repeat(6) { defineClick(s, previousY, stable, x, y, "player-guide-zoom-in") }
            s.step("zoom increases dimensions") { c ->
                check(c.el("#player-guide-full-image").bounds().width() > imageWidth.element * 2)
            }
            defineKey(s, GLFW.GLFW_KEY_RIGHT)
            defineKey(s, GLFW.GLFW_KEY_DOWN)
            s.step("arrow keys pan zoom") { c ->
                val zoom = c.el("#player-guide-zoom").`as`(ScrollerView::class.java)
                check(zoom.horizontalScroller.normalizedValue > 0f && zoom.verticalScroller.normalizedValue > 0f)
            }
            // The same wheel and arrow race as on the article, inside the zoom viewport; the
            // vertical scroll value must stay within 0.001 of the value read after the key.
            s.step("zoom arrow input interrupts pending wheel movement") { c ->
                val zoom = c.el("#player-guide-zoom").`as`(ScrollerView::class.java)
                val viewport = zoom.viewPort
                c.input().scroll(
                    viewport.contentX + viewport.contentWidth / 2,
                    viewport.contentY + viewport.contentHeight / 2,
                    -5.0,
                )
                c.input().keyDown(GLFW.GLFW_KEY_UP, 0)
                c.input().keyUp(GLFW.GLFW_KEY_UP, 0)
                rememberedScroll.element = zoom.verticalScroller.normalizedValue
            }.frames(12).step("zoom does not resume canceled wheel movement") { c ->
                val zoom = c.el("#player-guide-zoom").`as`(ScrollerView::class.java)
                check(abs(zoom.verticalScroller.normalizedValue - rememberedScroll.element) < 0.001f)
            }
            // Escape closes only the zoom; the guide stays open on the page of the image.
            defineKey(s, GLFW.GLFW_KEY_ESCAPE)
            s.step("escape preserves page and editor") { c ->
                check(PlayerGuide.isOpen(c.mc().screen as ModularUIScreen))
                check(definePage(c) == rememberedPage)
            }

            // Reopening the image resets pan to 0 on both axes and width to the fit width within
            // one unit.
            defineClick(s, previousY, stable, x, y, "player-guide-image-main-assets")
            s.step("reopen resets image fit and pan") { c ->
                defineCenteredImage(c)
                val zoom = c.el("#player-guide-zoom").`as`(ScrollerView::class.java)
                check(zoom.horizontalScroller.normalizedValue == 0f
                    && zoom.verticalScroller.normalizedValue == 0f)
                check(abs(c.el("#player-guide-full-image").bounds().width() - imageWidth.element) < 1f)
            }
            defineKey(s, GLFW.GLFW_KEY_ESCAPE)

            // Selects the second leaf and samples the directory; a label ending in from_zoom
            // compares every row with the previous sample.
            defineClick(s, previousY, stable, x, y, "player-guide-nav-main-2")
            s.step("directory exits zoom without moving leaf rows") { c ->
                check(!c.el("#player-guide-zoom").element().isDisplayed)
                defineDirectory(directoryEvidence, directoryBefore, c, "after_1_2_from_zoom")
            }.screenshot("guide_directory_layout")
            // The creation form image and its explanation must share the topic page.
            s.step("creation form and its explanation stay on the same topic page") { c ->
                val body = c.el("#player-guide-body").element()
                check(c.query().withId("player-guide-editorial").count() == 1
                    || body.children[1].children[1].children.any { it.hasClass("guide-copy") })
                check(c.query().withId("player-guide-image-asset-create").count() == 1)
                defineFits(readingOutline, readingPlans, c)
            }
            defineClick(s, previousY, stable, x, y, "player-guide-nav-main-2")
            s.step("directory after repeated second leaf") { c ->
                defineDirectory(directoryEvidence, directoryBefore, c, "repeat_1_2")
            }.screenshot("guide_directory_after_1_2")

            // Opens the state tree group and selects its first child twice; each time the label
            // must use hover roll wrapping and fit inside its button within half a unit.
            defineClick(s, previousY, stable, x, y, "player-guide-nav-state-tree")
            repeat(2) {
                defineClick(s, previousY, stable, x, y, "player-guide-nav-state-tree-1")
                s.step("state settings selection keeps directory width and single-line labels $it") { c ->
                    defineFixedTemplate(c)
                    val button = c.query().withId("player-guide-nav-state-tree-1").one().element()
                    val label = button.children.filterIsInstance<TextElement>().first {
                        it.hasClass("guide-button-text")
                    }
                    check(label.textStyle.textWrap() == TextWrap.HOVER_ROLL)
                    check(label.positionX >= button.positionX
                        && label.positionX + label.sizeWidth <= button.positionX + button.sizeWidth + 0.5f)
                    check(label.positionY >= button.positionY
                        && label.positionY + label.sizeHeight <= button.positionY + button.sizeHeight + 0.5f)
                }
            }
            s.screenshot("guide_directory_stable_width")

            // Interface run: compares the first ten pages with their designs, then checks a few
            // right directory topics and the restore after closing, and ends define.
            if (interfacesOnly) {
                // Toggles the state tree group, jumps Home and opens the main overview; the next
                // step requires the page counter to read 1 / 7.
                defineClick(s, previousY, stable, x, y, "player-guide-toggle-state-tree")
                defineKey(s, GLFW.GLFW_KEY_HOME)
                defineClick(s, previousY, stable, x, y, "player-guide-overview-main")
                val templateParts = Ref.ObjectRef<List<UIElement>>().apply { element = emptyList() }
                val templateDesigns = Ref.ObjectRef<List<JsonObject>>().apply { element = emptyList() }
                val templateGeometry = JsonArray()
                val templateIds = listOf(
                    "player-guide-toolbar",
                    "player-guide-sidebar",
                    "player-guide-tutorial-sidebar",
                    "player-guide-pager",
                )
                // Records the chrome instances and the first ten page layouts from
                // interface-pages.json, one layout object per page in file order.
                s.step("remember shared template instances") { c ->
                    templateParts.element = templateIds.map { c.el("#$it").element() }
                    templateDesigns.element = c.mc().resourceManager
                        .getResourceOrThrow(ResourceLocation.fromNamespaceAndPath(
                            "dbe_npc",
                            "guide/interface-pages.json",
                        ))
                        .open()
                        .bufferedReader(Charsets.UTF_8)
                        .use { reader ->
                            JsonParser.parseReader(reader).asJsonArray.take(10).map { page ->
                                page.asJsonObject.getAsJsonObject("layout")
                            }
                        }
                    check(c.el("#player-guide-page-number").`as`(Label::class.java).text.string == "1 / 7")
                }

                // Pages 1 to 10: page 8 is reached through the state tree entry, the others by
                // Page Down. Each waits for an editorial taller than 100 units before
                // checkBatchPage compares it with its design; screenshots get three digits, as in
                // guide_batch1_008.
                for (expected in 1..10) {
                    if (expected == 8) {
                        defineClick(s, previousY, stable, x, y, "player-guide-nav-state-tree")
                    } else if (expected > 1) {
                        defineKey(s, GLFW.GLFW_KEY_PAGE_DOWN)
                    }
                    s.waitUntil("batch one page $expected native layout ready") { c ->
                        definePage(c) == expected
                            && c.query().withId("player-guide-editorial").count() == 1
                            && c.el("#player-guide-editorial").bounds().height() > 100f
                    }.step("batch one page $expected layout and GUI4") { c ->
                        checkBatchPage(templateIds, templateParts, expected, templateDesigns, templateGeometry,
                            readingOutline, readingPlans, c)
                    }.screenshot("guide_batch1_" + expected.toString().padStart(3, '0'))
                }
                // Page 11 must still use the editorial layout and fit.
                defineKey(s, GLFW.GLFW_KEY_PAGE_DOWN)
                s.step("next interface page shares approved rendering") { c ->
                    check(definePage(c) == 11 && c.query().withId("player-guide-editorial").count() == 1)
                    defineFits(readingOutline, readingPlans, c)
                }.screenshot("guide_batch1_unchanged_next")
                // The right directory's article uses the reading layout, so it has no editorial
                // element.
                defineClick(s, previousY, stable, x, y, "player-guide-nav-state-tree-functions")
                s.step("right article shares approved header and hierarchy") { c ->
                    check(c.query().withId("player-guide-editorial").count() == 0)
                    defineFixedTemplate(c)
                    defineFits(readingOutline, readingPlans, c)
                }.screenshot("guide_batch1_unchanged_right")

                // Each state tree function topic must keep the fixed template; the location line
                // must contain the topic name, except for the first topic, whose location shows
                // the other name given in the check.
                val rightTopics = listOf(
                    "状态的种类",
                    "事件与切换时机",
                    "常用节点功能",
                    "条件蓝图",
                    "事件入口",
                    "变量",
                )
                for (topic in rightTopics) {
                    defineClick(s, previousY, stable, x, y, "player-guide-nav-state-tree-functions|$topic")
                    s.step("fixed template retains topic $topic") { c ->
                        val expected = if (topic == "状态的种类") "普通状态" else topic
                        check(c.el("#player-guide-location").`as`(Label::class.java).text.string.contains(expected))
                        defineFixedTemplate(c)
                        defineFits(readingOutline, readingPlans, c)
                    }
                }

                // Selecting the input group, which has no content of its own, must open the
                // animation node topic.
                defineClick(s, previousY, stable, x, y, "player-guide-nav-animation-graph-functions")
                defineClick(s, previousY, stable, x, y, "player-guide-nav-animation-graph-functions|输入源")
                s.step("directory-only input group opens first content topic") { c ->
                    val title = c.el("#player-guide-location").`as`(Label::class.java).text.string
                    check(title.contains("动画节点"))
                    defineFits(readingOutline, readingPlans, c)
                }
                // Remembers page and left directory scroll; after closing and reopening the page
                // must be 10 and the scroll within 0.01.
                defineClick(s, previousY, stable, x, y, "player-guide-nav-state-tree-2")
                s.step("remember last batch page and directories") { c ->
                    rememberedPage = definePage(c)
                    rememberedScroll.element = c.el("#player-guide-contents")
                        .`as`(ScrollerView::class.java)
                        .verticalScroller.normalizedValue
                }
                defineClick(s, previousY, stable, x, y, "player-guide-back")
                s.step("batch closes back to same workspace") { c ->
                    check(!PlayerGuide.isOpen(c.mc().screen as ModularUIScreen))
                }
                defineClick(s, previousY, stable, x, y, "workspace-guide")
                s.frames(8)
                s.step("batch reopens same page and scroll") { c ->
                    check(definePage(c) == rememberedPage && definePage(c) == 10)
                    check(abs(c.el("#player-guide-contents")
                        .`as`(ScrollerView::class.java)
                        .verticalScroller.normalizedValue - rememberedScroll.element) < 0.01f)
                    defineFits(readingOutline, readingPlans, c)
                }.screenshot("guide_batch1_reopened")
                defineKey(s, GLFW.GLFW_KEY_ESCAPE)
                s.step("batch escape closes guide") { c ->
                    check(!PlayerGuide.isOpen(c.mc().screen as ModularUIScreen))
                }
                s.closeScreen()
                return
            }

            // Home shows page 1, where the previous button is inactive.
            defineKey(s, GLFW.GLFW_KEY_HOME)
            s.step("first page disables previous") { c ->
                check(definePage(c) == 1)
                check(!c.el("#player-guide-previous").element().isActive)
            }
            s.step("start page inventory") { rememberedPage = 1 }
            // Each page is fitted and captured once its body height held still for three frames.
            s.timeoutMs(60_000L).waitUntil("all pages fit their viewport") { c ->
                val page = definePage(c)
                val height = c.el("#player-guide-body").bounds().height()
                // Counts consecutive polls on one page with a body height within 0.05: the first
                // poll after a turn gives 0, then 1, 2, 3.
                inventoryFrames.element = if (page == inventoryPage.element
                    && abs(height - inventoryHeight.element) < 0.05f
                ) {
                    inventoryFrames.element + 1
                } else {
                    0
                }
                inventoryPage.element = page
                inventoryHeight.element = height
                // defineFits runs from count 3 on; the screenshot is taken at count 3 only, and
                // the next poll either ends at the last page or presses Page Down, whose page
                // change resets the count.
                if (inventoryFrames.element < 3) {
                    false
                } else {
                    defineFits(readingOutline, readingPlans, c)
                    if (inventoryFrames.element == 3) {
                        c.screenshot("guide_page_" + page.toString().padStart(3, '0'))
                        false
                    } else if (page == definePageTotal(c)) {
                        true
                    } else {
                        c.input().keyDown(GLFW.GLFW_KEY_PAGE_DOWN, 0)
                        c.input().keyUp(GLFW.GLFW_KEY_PAGE_DOWN, 0)
                        false
                    }
                }
            }
            // The last page has an inactive next button, and End keeps it there.
            s.step("final page disables next") { c ->
                check(!c.el("#player-guide-next").element().isActive)
            }
            defineKey(s, GLFW.GLFW_KEY_END)
            s.step("end stays on final page") { c -> check(definePage(c) == definePageTotal(c)) }

            // From the home page, opens each chapter, waits for its title and selects its first
            // child, which must take the selected class.
            defineClick(s, previousY, stable, x, y, "player-guide-home")
            for ((id, title) in PlayerGuideDocument.chapters) {
                defineClick(s, previousY, stable, x, y, "player-guide-nav-$id")
                defineOpened(s, title)
                defineClick(s, previousY, stable, x, y, "player-guide-nav-$id-1")
                s.step("selected child $id") { c ->
                    check(c.query().withId("player-guide-nav-$id-1").one().element().hasClass("selected"))
                }
            }
            s.screenshot("guide_directory_attributes")

            defineClick(s, previousY, stable, x, y, "player-guide-nav-main")
            s.step("remember before directory scroll") { c -> rememberedPage = definePage(c) }
            defineClick(s, previousY, stable, x, y, "player-guide-toggle-main")
            // The third ancestor of the first child must not be displayed while the group is
            // collapsed; the second toggle opens it again.
            s.step("collapsed children hidden") { c ->
                check(!c.query().withId("player-guide-nav-main-1").one().element()
                    .parent!!.parent!!.parent!!.isDisplayed)
            }
            defineClick(s, previousY, stable, x, y, "player-guide-toggle-main")

            // A wheel over the left directory must scroll it while the reading page stays.
            s.step("directory wheel") { c ->
                val viewport = c.el("#player-guide-contents").`as`(ScrollerView::class.java).viewPort
                c.input().scroll(
                    viewport.contentX + viewport.contentWidth / 2,
                    viewport.contentY + viewport.contentHeight / 2,
                    -2.0,
                )
            }.waitUntil("directory moves independently") { c ->
                c.el("#player-guide-contents").`as`(ScrollerView::class.java).verticalScroller.normalizedValue > 0f
                    && definePage(c) == rememberedPage
            }.screenshot("guide_tree_navigation")
            // Drags the left directory's thumb 15 units down from its centre in three steps,
            // press, drag and release; the scroll value must grow while the page stays.
            s.step("press directory thumb") { c ->
                val directory = c.el("#player-guide-contents").`as`(ScrollerView::class.java)
                val thumb = directory.verticalScroller.scrollBar
                rememberedScroll.element = directory.verticalScroller.normalizedValue
                x.element = thumb.positionX + thumb.sizeWidth / 2
                y.element = thumb.positionY + thumb.sizeHeight / 2
                c.input().mouseDown(x.element, y.element, 0)
            }.step("drag directory thumb") { c -> c.input().dragTo(x.element, y.element + 15f, 0) }
                .step("release directory thumb") { c -> c.input().mouseUp(x.element, y.element + 15f, 0) }
                .frames(3).step("drag moves only directory") { c ->
                    check(c.el("#player-guide-contents").`as`(ScrollerView::class.java)
                        .verticalScroller.normalizedValue > rememberedScroll.element)
                    check(definePage(c) == rememberedPage)
                }

            // First tutorial of each function directory; each must pass defineFits.
            val tutorialTitles = mapOf(
                "state-tree-functions" to "简单教程：受伤后返回待机",
                "animation-graph-functions" to "简单教程：循环待机",
                "attributes-functions" to "简单教程：技能消耗体力",
                "tags-functions" to "简单教程：按键发动技能",
                "skill-functions" to "简单教程：播放基础技能",
            )
            for ((id, title) in tutorialTitles) {
                defineClick(s, previousY, stable, x, y, "player-guide-nav-$id")
                defineClick(s, previousY, stable, x, y, "player-guide-nav-$id|$title")
                s.step("tutorial $id is readable") { c -> defineFits(readingOutline, readingPlans, c) }
            }
            s.screenshot("guide_tutorial_steps")

            // Selects the same leaf twice; right directory entries 1, 2 and 4 must keep position
            // and size within 0.1, and all samples go to guide-directory-coordinates.json.
            defineClick(s, previousY, stable, x, y, "player-guide-nav-state-tree-functions")
            defineClick(s, previousY, stable, x, y, "player-guide-nav-state-tree-functions|运行逻辑")
            var rightBefore: List<List<Float>> = emptyList()
            s.step("right directory before leaf click") { c ->
                rightBefore = defineRightCoordinates(c)
                directoryEvidence.add("right_before", Gson().toJsonTree(rightBefore))
            }.screenshot("guide_functions_before")
            defineClick(s, previousY, stable, x, y, "player-guide-nav-state-tree-functions|运行逻辑")
            s.step("right directory leaf positions unchanged") { c ->
                val after = defineRightCoordinates(c)
                for ((coordinate, expectedCoordinate) in after.flatten() zip rightBefore.flatten()) {
                    check(abs(coordinate - expectedCoordinate) < 0.1f)
                }
                directoryEvidence.add("right_after", Gson().toJsonTree(after))
                Files.writeString(Path.of("guide-directory-coordinates.json"), directoryEvidence.toString())
            }.screenshot("guide_functions_after")
            s.step("remember before right scroll") { c ->
                rememberedPage = definePage(c)
                rememberedScroll.element = c.el("#player-guide-contents").`as`(ScrollerView::class.java)
                    .verticalScroller.normalizedValue
            }
            // A wheel over the right directory scrolls it while the page and the left directory's
            // scroll value stay exactly as remembered.
            s.step("right directory wheel") { c ->
                val viewport = c.el("#player-guide-tutorials").`as`(ScrollerView::class.java).viewPort
                c.input().scroll(
                    viewport.contentX + viewport.contentWidth / 2,
                    viewport.contentY + viewport.contentHeight / 2,
                    -2.0,
                )
            }.waitUntil("right directory scroll is independent") { c ->
                c.el("#player-guide-tutorials").`as`(ScrollerView::class.java).verticalScroller.normalizedValue > 0f
                    && definePage(c) == rememberedPage
                    && c.el("#player-guide-contents").`as`(ScrollerView::class.java)
                        .verticalScroller.normalizedValue == rememberedScroll.element
            }

            // Pages forward until the creation illustration appears.
            defineClick(s, previousY, stable, x, y, "player-guide-nav-main-2")
            s.waitUntil("reach creation illustration by paging") { c ->
                if (c.query().withId("player-guide-image-asset-create").count() > 0) {
                    true
                } else {
                    c.input().keyDown(GLFW.GLFW_KEY_PAGE_DOWN, 0)
                    c.input().keyUp(GLFW.GLFW_KEY_PAGE_DOWN, 0)
                    false
                }
            }.frames(4).screenshot("guide_asset_create_layout")

            defineClick(s, previousY, stable, x, y, "player-guide-nav-state-tree-functions")
            defineClick(s, previousY, stable, x, y, "player-guide-nav-state-tree-functions|简单教程：受伤后返回待机")
            // Pages forward from the tutorial until the player image appears, which must then fit
            // the reader.
            s.waitUntil("complete player screenshot") { c ->
                if (c.query().withId("player-guide-image-main-player").count() > 0) {
                    true
                } else {
                    c.input().keyDown(GLFW.GLFW_KEY_PAGE_DOWN, 0)
                    c.input().keyUp(GLFW.GLFW_KEY_PAGE_DOWN, 0)
                    false
                }
            }.frames(4).step("player screenshot is fully contained") { c ->
                defineFits(readingOutline, readingPlans, c)
            }.screenshot("guide_player_complete")

            // Opens the animation node topic through the input group and turns one page for a
            // screenshot.
            defineClick(s, previousY, stable, x, y, "player-guide-nav-animation-graph-functions")
            defineClick(s, previousY, stable, x, y, "player-guide-nav-animation-graph-functions|输入源")
            defineClick(s, previousY, stable, x, y, "player-guide-nav-animation-graph-functions|动画节点")
            defineOpened(s, "动画节点")
            defineKey(s, GLFW.GLFW_KEY_PAGE_DOWN)
            s.screenshot("guide_animation_input_layout")

            // Opens the input tag topic and pages forward until its image appears.
            defineClick(s, previousY, stable, x, y, "player-guide-nav-tags-functions")
            defineClick(s, previousY, stable, x, y, "player-guide-nav-tags-functions|六大板块")
            defineClick(s, previousY, stable, x, y, "player-guide-nav-tags-functions|输入标签")
            s.waitUntil("reach input tag by paging") { c ->
                if (c.query().withId("player-guide-image-tag-input").count() > 0) {
                    true
                } else {
                    c.input().keyDown(GLFW.GLFW_KEY_PAGE_DOWN, 0)
                    c.input().keyUp(GLFW.GLFW_KEY_PAGE_DOWN, 0)
                    false
                }
            }.frames(4).screenshot("guide_tag_input_layout")

            // Remembers page and both directory scrolls; after closing and reopening each must
            // return, the scrolls within 0.01.
            var leftScrollBeforeClose = 0f
            var rightScrollBeforeClose = 0f
            s.step("remember page before close") { c ->
                rememberedPage = definePage(c)
                leftScrollBeforeClose = c.el("#player-guide-contents").`as`(ScrollerView::class.java)
                    .verticalScroller.normalizedValue
                rightScrollBeforeClose = c.el("#player-guide-tutorials").`as`(ScrollerView::class.java)
                    .verticalScroller.normalizedValue
            }
            defineClick(s, previousY, stable, x, y, "player-guide-back")
            s.step("return workspace") { c ->
                check(!PlayerGuide.isOpen(c.mc().screen as ModularUIScreen))
            }
            defineClick(s, previousY, stable, x, y, "workspace-guide")
            s.frames(8).step("reopen preserves reading page") { c ->
                check(definePage(c) == rememberedPage)
                check(abs(c.el("#player-guide-contents").`as`(ScrollerView::class.java)
                    .verticalScroller.normalizedValue - leftScrollBeforeClose) < 0.01f)
                check(abs(c.el("#player-guide-tutorials").`as`(ScrollerView::class.java)
                    .verticalScroller.normalizedValue - rightScrollBeforeClose) < 0.01f)
            }

            // Closes the guide and sets GUI scale 2 while the workspace is shown; the guide is
            // then reopened at that scale.
            defineClick(s, previousY, stable, x, y, "player-guide-back")
            s.step("default scale") { c ->
                defineScale(c.mc().screen!!, 2)
            }.frames(8)
            defineClick(s, previousY, stable, x, y, "workspace-guide")
            defineClick(s, previousY, stable, x, y, "player-guide-nav-main-1")
            // Each size times scale must stay within one pixel of its scale 4 value, so a 4 unit
            // font at scale 4 must become about 8 units at scale 2, both 16 pixels.
            s.step("physical type size independent of GUI scale") { c ->
                check(c.mc().window.isFullscreen && c.mc().options.guiScale().get() == 2)
                for ((value, baseline) in defineMetrics(c) zip scaleMetrics) {
                    check(abs(value - baseline) < 1f)
                }
                defineFits(readingOutline, readingPlans, c)
            }.screenshot("guide_fullscreen_default_scale")
            // One wheel pulse at scale 2 must also turn exactly one page.
            s.step("remember GUI2 page") { c -> rememberedPage = definePage(c) }
            s.step("GUI2 wheel") { c ->
                val page = c.el("#player-guide-page").bounds()
                c.input().scroll(page.centerX(), page.centerY(), -1.0)
            }.frames(4)
            s.step("GUI2 turns same single page") { c ->
                check(definePage(c) == rememberedPage + 1)
            }
            defineClick(s, previousY, stable, x, y, "player-guide-nav-main-2")
            s.screenshot("guide_fullscreen_default_directory")
            defineClick(s, previousY, stable, x, y, "player-guide-nav-animation-graph-functions")
            defineClick(s, previousY, stable, x, y, "player-guide-nav-animation-graph-functions|输入源")
            defineClick(s, previousY, stable, x, y, "player-guide-nav-animation-graph-functions|动画节点")
            s.screenshot("guide_fullscreen_default_animation")
            // Escape closes the guide; GUI scale must still be 2, then it goes back to 4 for the
            // editors below.
            defineKey(s, GLFW.GLFW_KEY_ESCAPE)
            s.step("guide leaves editor scale unchanged") { c ->
                check(c.mc().options.guiScale().get() == 2)
                defineScale(c.mc().screen!!, 4)
            }.frames(4)

            s.openScreen("state tree") {
                // A one-state document with idle as its initial state; the editor screen serves as
                // owner of the shell that is shown.
                val state = StateTreeEditorNode(
                    id = "idle",
                    title = "待机",
                    x = 120.0,
                    y = 100.0,
                )
                val document = StateTreeAuthoringDocument(
                    treeId = "dbe_npc:state_trees/guide",
                    displayName = "待机",
                    initialStateId = "idle",
                    nodes = mutableListOf(state),
                )
                val owner = StateTreeEditorScreen(
                    document.treeId,
                    document,
                    "<scxml initial=\"idle\"><state id=\"idle\"/></scxml>",
                    emptyList(),
                    parent,
                )
                defineScale(StateTreeEditorShellScreen(
                    document.treeId,
                    StateTreeAuthoringCodec.encode(document),
                    "<scxml/>",
                    emptyList(),
                    parent,
                    owner = owner,
                ))
            }.awaitModularUI()
            // Opens the guide from the state tree editor and requires Escape to return to that
            // same editor.
            defineRoundtrip(s, current, previousY, stable, x, y, "state-tree-guide", "状态树", "guide_state_tree")

            s.openScreen("skill editor") {
                // Selects the scenario's pack and the animated player model, then opens the
                // committed sample action in a timeline shell.
                SkillEditorSelection.select(pack, ModelDefaultHumanoid.animatedPlayerIndex)
                actionOwner = AnimationEditorScreen(
                    parent,
                    ModelDefaultHumanoid.animatedPlayerIndex,
                    packId = pack,
                    actionId = "sample",
                )
                actionScreen = actionOwner.createTypedTimelineShell() as AnimationEditorShellScreen
                defineScale(actionScreen)
            }.awaitModularUI().step("unsaved action") {
                // The duration change must be accepted; it stays an unsaved draft until the save
                // button below.
                check(actionOwner.document.setActionDuration(2.5))
                closeCount = actionScreen.ownedSessionCloseCountForFixture()
            }
            // Opens the guide from the skill editor on the skill editing title.
            defineClick(s, previousY, stable, x, y, "animation-editor-guide")
            defineOpened(s, "技能编辑")
            // Ctrl+Z while the guide is open; the later check that the duration is still 2.5
            // requires that the undo did not reach the editor.
            s.step("undo blocked while reading") { c ->
                c.input().keyDown(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL)
                c.input().keyUp(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL)
            }.screenshot("guide_skill_editing")
            // The tag rules topic of the skill functions directory must fit; two screenshots are
            // taken of the same state.
            defineClick(s, previousY, stable, x, y, "player-guide-nav-skill-functions")
            defineClick(s, previousY, stable, x, y, "player-guide-nav-skill-functions|标签规则")
            s.step("complete timeline page fits") { c -> defineFits(readingOutline, readingPlans, c) }
                .screenshot("guide_skill_wide")
                .screenshot("guide_color_detail")

            // After Escape the draft must still hold 2.5, the editor session must not have closed,
            // and the official copy must still read 1.5.
            defineKey(s, GLFW.GLFW_KEY_ESCAPE)
            s.step("unsaved action and session preserved") {
                check(actionOwner.document.getActionDuration() == 2.5)
                check(actionScreen.ownedSessionCloseCountForFixture() == closeCount)
                check(ActionAssetStorage(pack).readOfficial("sample").getOrThrow()!!.duration == 1.5)
            }
            // The save button writes the draft, so the official copy must reach 2.5.
            defineClick(s, previousY, stable, x, y, "animation-editor-save")
            s.waitUntil("explicit save writes preserved draft") {
                ActionAssetStorage(pack).readOfficial("sample").getOrThrow()!!.duration == 2.5
            }

            // Each editor tab opens its own guide title and returns to the same editor.
            for ((tab, title) in listOf("skills" to "技能管理", "tags" to "标签", "attributes" to "属性")) {
                defineClick(s, previousY, stable, x, y, "skill-tab-$tab")
                defineRoundtrip(s, current, previousY, stable, x, y, "animation-editor-guide", title, "guide_$tab")
            }

            s.openScreen("state machine") {
                // A minimal machine with one idle state at (120, 120) and no transitions; the save
                // and update callbacks do nothing.
                val machine = JsonObject().apply {
                    addProperty("id", "guide")
                    addProperty("entry_state_id", "idle")
                    add("states", JsonArray().apply {
                        add(AnimationStateMachineAuthoring.newState("idle", "待机", 120, 120))
                    })
                    add("transitions", JsonArray())
                }
                defineScale(AnimationStateMachineEditorScreen(
                    parent,
                    "guide.json",
                    "guide",
                    machine,
                    "dbe_npc:animation_graphs/guide",
                    { first, second -> stateMachineSave(first, second) },
                    { graph -> stateMachineUpdate(graph) },
                ).createTypedShell())
            }.awaitModularUI()
            defineRoundtrip(s, current, previousY, stable, x, y, "spark-sm-guide", "状态机", "guide_state_machine")

            s.openScreen("blend space") {
                // An empty blend space list, opened at index 0.
                val document = JsonObject().apply { add("blend_spaces", JsonArray()) }
                defineScale(AnimationBlendSpaceEditorScreen(
                    parent,
                    "guide.json",
                    document,
                    0,
                ) { spaces, flag, first, second -> blendSpaceSave(spaces, flag, first, second) }.createTypedShell())
            }.awaitModularUI()
            defineRoundtrip(s, current, previousY, stable, x, y, "spark-bs-guide", "混合空间", "guide_blend_space")
        }

        // Every route that did not return earlier reaches these blueprint checks; the MGMC editor
        // must prewarm at 1920 by 1080 in fullscreen.
        s.step("MGMC blueprint runtime is available") { c ->
            check(c.mc().window.isFullscreen && c.mc().window.width == 1920 && c.mc().window.height == 1080)
            check(BlueprintEditorClient.prewarmMgmcBlueprintEditor())
        }
        // Three guided blueprint kinds with the heading each must open on.
        for ((kind, heading) in listOf("animation" to "动画图", "condition" to "条件蓝图", "subgraph" to "创建子图")) {
            // Declared inside the loop, so each kind's steps capture their own screen and state.
            lateinit var blueprint: Screen
            lateinit var state: BlueprintState
            s.step("open $kind blueprint") { c ->
                val initial = if (kind == "animation") {
                    val graphId = "dbe_npc:animation_graphs/uitest_guide"
                    AnimationGraphBlueprintEditorSession.remember(
                        c.requirePlayer().id, "uitest_guide_$kind", "{}", "animation", graphId,
                    )
                    ForMcAnimationGraphAuthoringCodec.createTemplate(ResourceLocation.parse(graphId)).toString()
                } else {
                    "{\"format_version\":5,\"_version\":0,\"nodes\":[],\"connections\":[]}"
                }
                // Metadata decides which guide the blueprint offers: transition conditions, state
                // tree subgraphs or animation graphs.
                val metadata = when (kind) {
                    "condition" -> mapOf("state_tree_owner_kind" to "TRANSITION")
                    "subgraph" -> mapOf("state_tree_subgraph_id" to "guide")
                    else -> mapOf("asset_kind" to "spark_animation_graph", "graph_role" to "animation")
                }
                check(BlueprintEditorClient.openMgmcBlueprint(
                    parent,
                    "uitest_guide_$kind",
                    if (kind == "animation") "default" else "state_tree",
                    initial,
                    metadata,
                ))
            }.frames(4).screenshot("guide_blueprint_${kind}_entry").step("blueprint draft and viewport") { c ->
                blueprint = c.mc().screen!!
                // The blueprint state is not exposed by the screen.
                val field = blueprint.javaClass.getDeclaredField("state")
                field.isAccessible = true
                state = field.get(blueprint) as BlueprintState
                // Marks the draft dirty and moves the viewport to (123, 87) at zoom 0.8, so the
                // check after the guide closes can tell the blueprint was neither replaced nor
                // reset.
                state.isDirty = true
                state.viewport.set(123f, 87f, 0.8f)
                // A click at (63, 13) must leave the blueprint screen in place.
                c.input().mouseDown(63f, 13f, 0)
                c.input().mouseUp(63f, 13f, 0)
                check(c.mc().screen === blueprint) { "Invisible legacy guide hotspot is still active" }
                // The help button: for subgraphs 10 units right of the toolbar's help x, otherwise
                // 15 units left of the right edge, 13 units down; pressed here and released in the
                // next step.
                x.element = if (kind == "subgraph") {
                    MgmcBlueprintToolbar.buttonX(c.mc().screen!!.width, "help") + 10f
                } else {
                    c.mc().screen!!.width - 15f
                }
                y.element = 13f
                c.input().moveTo(x.element, y.element)
                c.input().mouseDown(x.element, y.element, 0)
            }.step("release visible blueprint help button") { c ->
                c.input().mouseUp(x.element, y.element, 0)
                c.input().moveTo(1f, 1f)
            }
            defineOpened(s, heading)
            s.screenshot("guide_blueprint_$kind")
            defineKey(s, GLFW.GLFW_KEY_ESCAPE)
            // After Escape the same blueprint must still be dirty with its viewport x offset at
            // 123 within one unit; the dirty flag is then cleared.
            s.step("same blueprint and unsaved state") { c ->
                check(c.mc().screen === blueprint)
                check(state.isDirty)
                check(abs(state.viewport.toScreenX(0f) - 123f) < 1f)
                state.isDirty = false
            }
        }
        // A blueprint without guide metadata must keep its own help screen rather than opening the
        // guide.
        s.step("ordinary blueprint has no unrelated guide") {
            check(BlueprintEditorClient.openMgmcBlueprint(
                parent,
                "uitest_guide_unrelated",
                initialJson = "{\"format_version\":5,\"_version\":0,\"nodes\":[],\"connections\":[]}",
            ))
        }.frames(3).step("unused toolbar does not open guide") { c ->
            current.element = c.mc().screen!!
            // Requires the plain blueprint screen class and that a click at (63, 13) changes
            // nothing.
            check(currentScreen().javaClass.name == "ltd.opens.mg.mc.client.gui.screens.BlueprintScreen")
            c.input().mouseDown(63f, 13f, 0)
            c.input().mouseUp(63f, 13f, 0)
            check(c.mc().screen === currentScreen())
        }.screenshot("guide_blueprint_ordinary_entry").step("press ordinary blueprint help") { c ->
            x.element = currentScreen().width - 15f
            // Its help button, 15 units left of the right edge, must open BlueprintHelpScreen, and
            // Escape must return to the same blueprint.
            c.input().moveTo(x.element, 13f)
            c.input().mouseDown(x.element, 13f, 0)
        }.step("release ordinary blueprint help") { c ->
            c.input().mouseUp(x.element, 13f, 0)
            c.input().moveTo(1f, 1f)
        }.waitUntil("ordinary blueprint retains original help") { c ->
            c.mc().screen?.javaClass?.simpleName == "BlueprintHelpScreen"
        }.screenshot("guide_blueprint_ordinary_help")
        defineKey(s, GLFW.GLFW_KEY_ESCAPE)
        s.step("ordinary help returns to same blueprint") { c ->
            check(c.mc().screen === currentScreen())
        }
        // Closes the last screen; teardown then removes the pack.
        s.closeScreen()
    }

    // Checks that the shown guide page fits its reader, and checks its editorial, reading and
    // article content against the page topic and its planned images.
    private fun defineFits(
        readingOutline: Ref.ObjectRef<List<PlayerGuideDocument.OutlineEntry>>,
        readingPlans: Ref.ObjectRef<JsonObject>,
        c: TestContext
    ) {
        // The body's bottom edge must not pass the reader's bottom by more than half a unit.
        val pageHolder = c.el("#player-guide-page").element()
        val guideBody = c.el("#player-guide-body").element()
        check(guideBody.positionY + guideBody.sizeHeight <= pageHolder.positionY + pageHolder.sizeHeight + 0.5f) {
            "Page ${definePage(c)} overflows: ${guideBody.positionY + guideBody.sizeHeight} > ${pageHolder.positionY + pageHolder.sizeHeight}"
        }
        // Every item on the page must belong to the page's one directory topic.
        val topic = PlayerGuide.readingTopicForFixture(c.mc().screen as ModularUIScreen)
        check(topic.itemTopics == setOf(topic.topic)) {
            "Page ${definePage(c)} mixes directory topics: ${topic.itemTopics}"
        }
        if (guideBody.hasClass("guide-article")) {
            check(
                guideBody.children.getOrNull(1)?.children?.isNotEmpty() == true
            ) { "Page ${definePage(c)} has a heading but no body content" }
        }
        // Walks the displayed tree for horizontal clipping and minimum text size before the layout
        // type decides the remaining checks.
        defineFitsVerify(pageHolder, c, guideBody)
        // Editorial pages: at least 8 texts on pages 1 to 10 and 6 later, a header as wide as the
        // reader's content within 0.6, and title and lead side by side, the lead starting at the
        // title's right edge or later.
        guideBody.children.firstOrNull { it.id == "player-guide-editorial" }?.let { editorial ->
            val texts = editorial.children.filterIsInstance<TextElement>()
            check(texts.size >= if (definePage(c) <= 10) 8 else 6) { "Approved page lost its native explanations" }
            val header = editorial.children.first { it.id == "player-guide-editorial-header" }
            check(
                abs(header.positionX - pageHolder.positionX) < 0.6f &&
                    abs(header.sizeWidth - pageHolder.contentWidth) < 0.6f
            ) { "Header does not span reader" }
            // The location line ends with the section name given here exactly when the editorial
            // has no image child, so that section is the one editorial page without images.
            check(c.el("#player-guide-location").`as`(Label::class.java).text.string.endsWith("RigPass与元数据") ==
                !editorial.children.any { it.id.startsWith("player-guide-image-") })
            val title = editorial.children.single { it.id == "player-guide-editorial-content-title" }
            val lead = editorial.children.single { it.id == "player-guide-editorial-content-lead" }
            check((title as TextElement).text.string.isNotBlank() && (lead as TextElement).text.string.isNotBlank())
            check(lead.positionX >= title.positionX + title.sizeWidth)
            // Level 2 blocks must start at or below the lower bottom edge of title and lead.
            val contentBottom = maxOf(title.positionY + title.sizeHeight, lead.positionY + lead.sizeHeight)
            editorial.children.filter { it.hasClass("guide-editorial-level-2") }.forEach {
                check(it.positionY >= contentBottom) {
                    "Page ${definePage(c)} detaches a title/lead from its image or prose"
                }
            }
            texts.forEach {
                check(it.positionY + it.sizeHeight <= editorial.positionY + editorial.sizeHeight + 0.5f) {
                    "Native text overflows: ${it.text.string}"
                }
                check(
                    it.positionY >= editorial.positionY &&
                        it.positionX >= editorial.positionX
                )
            }
            // Overlap per axis is the smaller right edge minus the larger left edge, negative when
            // apart. Two texts fail only when both axes overlap by more than 0.5: boxes spanning x
            // 0 to 10 and 9.7 to 20 overlap by 0.3 and pass.
            texts.forEachIndexed { index, first ->
                texts.drop(index + 1).forEach { second ->
                    val horizontal = minOf(first.positionX + first.sizeWidth, second.positionX + second.sizeWidth) -
                        maxOf(first.positionX, second.positionX)
                    val vertical = minOf(first.positionY + first.sizeHeight, second.positionY + second.sizeHeight) -
                        maxOf(first.positionY, second.positionY)
                    check(horizontal <= 0.5f || vertical <= 0.5f) {
                        "Native text overlaps: ${first.text.string} / ${second.text.string}"
                    }
                }
            }
            return
        }
        // Reading pages: the scroller holds one content column, checked for layout here and then
        // against the Markdown source and the reading plans.
        if (guideBody.hasClass("guide-reading")) {
            val scroller = c.el("#player-guide-reading-scroll").`as`(ScrollerView::class.java)
            val readingContent = scroller.viewContainer.children.single()
            val readingTitle = c.el("#player-guide-article-header").element()
            check(
                abs(readingTitle.positionX - pageHolder.positionX) < 0.6f &&
                    abs(readingTitle.sizeWidth - pageHolder.contentWidth) < 0.6f
            )
            // Supplement pages start with an interface canvas and have no article section; the
            // others start with their single article section.
            val supplement = guideBody.hasClass("guide-reading-interface")
            check(
                readingContent.children.first()
                    .hasClass(
                        if (supplement) "guide-reading-interface-canvas"
                        else "guide-article-section"
                    )
            )
            check(readingContent.children.count { it.hasClass("guide-article-section") } ==
                if (supplement) 0 else 1)
            // At most one figure per listed step plus one, at least one allowed even with no
            // steps, and at most one details block.
            check(readingContent.children.count { it.hasClass("guide-reading-figure") } <=
                max(1, topic.steps.size + 1))
            check(readingContent.children.count { it.hasClass("guide-reading-details") } <= 1)
            // Children must stack downward without overlapping by more than 0.1.
            readingContent.children.zipWithNext().forEach { (first, second) ->
                check(second.positionY >= first.positionY + first.sizeHeight - 0.1f)
            }
            defineFitsCheckReading(readingContent)
            // The outline and the reading plans are loaded once and kept in the shared refs.
            val outline = readingOutline.element ?: c.mc().resourceManager
                .getResourceOrThrow(
                    ResourceLocation.fromNamespaceAndPath("dbe_npc", "guide/player-quick-start.md")
                )
                .open()
                .bufferedReader()
                .use { it.readText() }
                .let { PlayerGuideDocument.outline(PlayerGuideDocument.sections(PlayerGuideDocument.parse(it))) }
                .also { readingOutline.element = it }
            // single fails unless exactly one outline entry carries the topic's number.
            val source = outline.single { it.number == topic.topic }.section
            val reviewedPlans = readingPlans.element ?: c.mc().resourceManager
                .getResourceOrThrow(
                    ResourceLocation.fromNamespaceAndPath("dbe_npc", "guide/reading-scenes.json")
                )
                .open()
                .bufferedReader()
                .use { JsonParser.parseReader(it).asJsonObject.getAsJsonObject("plans") }
                .also { readingPlans.element = it }
            // Plans are keyed chapter, slash, title; a heading with an anchor uses the fixed
            // overview key instead of its title.
            val planNode = reviewedPlans.getAsJsonObject(
                "${source.heading.chapter}/${source.heading.anchor?.let { "总览" } ?: source.heading.title}"
            )
            // Supplement pages expect the primary part of readingCopy split at the plan's
            // detailStarts; other pages expect the content of the steps listed for this page.
            val expectedPrimary = if (supplement) {
                PlayerGuideDocument.readingCopy(
                    source,
                    emptySet(),
                    planNode.getAsJsonArray("detailStarts").map { it.asString },
                    false
                ).second
            } else {
                PlayerGuideDocument.readingSteps(source).filter {
                    it.heading.text in topic.steps
                }.flatMap { it.content }
            }
            // All descendants, hidden ones included; texts are compared after dropping whitespace,
            // asterisks and backticks.
            val rendered = defineFitsDescendants(readingContent)
            val readingTexts = rendered
                .filterIsInstance<TextElement>()
                .map { defineFitsNormalized(it.text.string) }
            // Each expected block must be rendered: an image through its planned element, a table
            // row through its cells, prose through its whole text.
            expectedPrimary.forEach { block ->
                if (block.image != null) {
                    val steps = PlayerGuideDocument.readingSteps(source)
                    val stepIndex = steps.indexOfFirst {
                        it.content.contains(block)
                    }
                    val step = steps.getOrNull(stepIndex)
                    val stepPlan = step?.let { planNode?.getAsJsonObject("steps")?.getAsJsonObject(it.heading.text) }
                    // readingImage picks the image from the step plan, the block, the page plan
                    // and whether the block's step is the first; a null result fails here.
                    val expectedImage = checkNotNull(
                        PlayerGuideDocument.readingImage(
                            stepPlan?.get("image")?.asString, block.image,
                            planNode?.get("image")?.asString, stepIndex == 0
                        )
                    )
                    val imageId = "player-guide-image-${PlayerGuideDocument.imageKey(expectedImage)}"
                    // A step plan with a context only needs some guide image; otherwise the
                    // element id must be the image id or start with it plus a dash.
                    if (stepPlan?.has("context") == true) {
                        check(rendered.any { it.hasClass("guide-image") })
                    } else {
                        check(rendered.any { it.id == imageId || it.id.startsWith("$imageId-") }) {
                            "Page ${definePage(c)} lost planned image: $expectedImage"
                        }
                    }
                } else {
                    // tableCells returns null for plain prose; for a table row the let block
                    // yields Unit, so the elvis check runs only for prose. A separator row of
                    // cells like --- or :-: is skipped, and every other cell must equal some
                    // rendered text.
                    PlayerGuideDocument.tableCells(block.text)?.let { cells ->
                        if (cells.all { it.matches(Regex(":?-+:?")) }) return@let
                        cells.forEach { cell ->
                            check(readingTexts.any { it == defineFitsNormalized(cell) }) {
                                "Missing table cell: $cell"
                            }
                        }
                    } ?: check(readingTexts.any { it == defineFitsNormalized(block.text) }) {
                        "Page ${definePage(c)} lost original prose: ${block.text}"
                    }
                }
            }
            // The scroller must start below the reading title and end within half a unit of the
            // reader's bottom.
            check(scroller.positionY >= readingTitle.positionY + readingTitle.sizeHeight - 0.1f)
            check(scroller.positionY + scroller.sizeHeight <= pageHolder.positionY + pageHolder.sizeHeight + 0.5f)
            return
        }
        // Article pages: section positions, gaps and font sizes are derived from the reader's size
        // and checked against fixed design values.
        if (guideBody.hasClass("guide-article")) {
            val readingHeader = c.el("#player-guide-article-header").element()
            check(
                abs(readingHeader.positionX - pageHolder.positionX) < 0.6f &&
                    abs(readingHeader.sizeWidth - pageHolder.contentWidth) < 0.6f
            )
            val readingContent = guideBody.children[1].children
            check(readingContent.first().hasClass("guide-article-section")) {
                "Page ${definePage(c)} lost its step context"
            }
            // unit is 1 at GUI scale 4 and 2 at scale 2. With content 705 by 476 at scale 4, scale
            // is min((705 - 16) / 1378, 476 / 952) = 0.5.
            val unit = 4.0 / c.mc().window.guiScale
            val scale = minOf(
                (pageHolder.contentWidth / unit - 16f) / 1378f,
                (pageHolder.contentHeight / unit) / 952f
            )
            // With scale 0.5 a step section is inset 8 + 25 × 0.5 = 20.5 units from the body and
            // any other block 16 + 45 × 0.5 = 38.5, within 0.6.
            readingContent.forEachIndexed { index, section ->
                val inset = if (section.hasClass("guide-article-section")) (8.0 + 25.0 * scale)
                else (16.0 + 45.0 * scale)
                check(abs(section.positionX - guideBody.positionX - inset * unit) < 0.6f)
                if (index > 0) check(
                    section.positionY >= readingContent[index - 1].positionY +
                        readingContent[index - 1].sizeHeight - 0.1f
                )
                // Two adjacent copy blocks need a gap of 24 × scale × unit, 12 units at scale 0.5,
                // less 0.2.
                if (index > 0 && section.hasClass("guide-copy") &&
                    readingContent[index - 1].hasClass("guide-copy")
                ) {
                    val previous = readingContent[index - 1]
                    check(section.positionY - previous.positionY - previous.sizeHeight >= 24f * scale * unit - 0.2f) {
                        "Body paragraphs lost their reading gap"
                    }
                }
                // A step section after other content needs 56 × scale × unit, 28 units at scale
                // 0.5.
                if (section.hasClass("guide-article-section")) {
                    if (index > 0) {
                        val previous = readingContent[index - 1]
                        check(
                            section.positionY - previous.positionY - previous.sizeHeight >=
                                56f * scale * unit - 0.2f
                        ) { "Page ${definePage(c)} crowds a new content block against the preceding text or figure" }
                    }
                    val stepTitle = section.children.single {
                        it.hasClass("guide-step-title")
                    } as TextElement
                    val stepLead = section.children.single {
                        it.hasClass("guide-step-lead")
                    } as TextElement
                    check(stepTitle.text.string.isNotBlank() && stepLead.text.string.isNotBlank())
                    // A four character title must be (12 + 4 × 28) × 0.5 = 62 units wide at scale
                    // 0.5, and the lead starts 28 × scale units after it.
                    check(
                        abs(stepTitle.sizeWidth - (12f + stepTitle.text.string.length * 28f) * scale * unit) <
                            0.2f
                    )
                    check(abs(stepLead.positionX - stepTitle.positionX - stepTitle.sizeWidth - 28f * scale * unit) < 0.2f)
                    check(abs(stepTitle.textStyle.fontSize() - 23f * scale * unit) < 0.05f)
                    check(abs(stepLead.textStyle.fontSize() - 18f * scale * unit) < 0.05f)
                    val divider = section.children.single { it.hasClass("guide-step-rule") }
                    // The first step title sits 80 × scale units below the body top with the
                    // divider under title and lead; later steps draw the divider above the title.
                    if (index == 0) {
                        check(abs(stepTitle.positionY - guideBody.positionY - 80f * scale * unit) < 0.3f) {
                            "First step no longer aligns with interface-page title baseline"
                        }
                        check(
                            divider.positionY >= maxOf(
                                stepTitle.positionY + stepTitle.sizeHeight,
                                stepLead.positionY + stepLead.sizeHeight
                            )
                        )
                    } else {
                        check(divider.positionY < stepTitle.positionY)
                    }
                    check(
                        listOf(stepTitle, stepLead).all {
                            it.positionY >= section.positionY &&
                                it.positionY + it.sizeHeight <= section.positionY + section.sizeHeight + 0.1f
                        }
                    )
                    // A step section must be followed by a block that is not another step section.
                    check(
                        index + 1 < readingContent.size &&
                            !readingContent[index + 1].hasClass("guide-article-section")
                    ) { "Page ${definePage(c)} leaves an orphan step heading" }
                    val titleBottom = maxOf(
                        stepTitle.positionY + stepTitle.sizeHeight,
                        stepLead.positionY + stepLead.sizeHeight
                    )
                    // Content after the title needs 51 scaled units below the first step title and
                    // 34 below later ones.
                    val minimumGap = if (index == 0) 51f else 34f
                    check(
                        readingContent[index + 1].positionY - titleBottom >=
                            minimumGap * scale * unit - 0.3f
                    ) { "Page ${definePage(c)} crowds body content against its step title" }
                }
            }
            // Recursive font size, indent and overflow checks on every element of the article.
            defineFitsCheckArticleText(scale, unit, pageHolder, guideBody)
            return
        }
        // Interface pages: subtitle then rows, each row an illustration with a non-empty
        // explanation beside it.
        guideBody.takeIf { it.hasClass("guide-interface") }?.let { recipeRoot ->
            val stack = recipeRoot.children[1]
            val controllerIntro = stack.children.first()
            val controllerSplit = stack.children[1]
            check(controllerIntro.hasClass("guide-interface-subtitle"))
            check(controllerSplit.positionY >= controllerIntro.positionY + controllerIntro.sizeHeight)
            // At GUI scale 4 the subtitle gap may be at most 7.5 units and the title at most 10
            // units tall, so a wrapped title fails.
            check(
                controllerSplit.positionY - controllerIntro.positionY - controllerIntro.sizeHeight <=
                    30f / c.mc().window.guiScale
            ) { "Subtitle gap exceeds declared margin and row spacing" }
            check(recipeRoot.children[0].children[0].sizeHeight <= 40f / c.mc().window.guiScale) {
                "Interface title wrapped vertically"
            }
            // Each row holds exactly two children, the second a guide-copy wider than 320 divided
            // by the GUI scale, 80 units at scale 4.
            stack.children.drop(1).forEach { row ->
                check(row.children.size == 2 && row.children[1].hasClass("guide-copy"))
                check(row.children[1].sizeWidth > 320f / c.mc().window.guiScale)
                check(row.children[1].children.isNotEmpty()) { "Illustration has no related explanation" }
            }
        }
    }

    /**
     * Recursive over displayed elements only, since a hidden element hides its subtree. Each must
     * end within half a unit of the reader's right edge, and each text must measure at least 15.9
     * window pixels: a 4 unit font at GUI scale 4 gives 16 and passes, 3.9 gives 15.6 and fails.
     */
    private fun defineFitsVerify(reader: UIElement, c: TestContext, e: UIElement) {
        if (!e.isDisplayed()) return
        check(e.positionX + e.sizeWidth <= reader.positionX + reader.sizeWidth + 0.5f) {
            "Page ${definePage(c)} clips horizontally: ${e.id}"
        }
        if (e is TextElement) check(e.textStyle.fontSize() * c.mc().window.guiScale >= 15.9)
        e.children.forEach { defineFitsVerify(reader, c, it) }
    }

    /**
     * Recursive over displayed elements: paragraph indents, and for scenes and interface canvases
     * at least one image and labels that neither clip nor overlap.
     */
    private fun defineFitsCheckReading(e: UIElement) {
        if (!e.isDisplayed()) return
        if (e is TextElement && e.hasClass("guide-text")) {
            // A guide-text paragraph may open with one ideographic space but not two; unless its
            // text without those spaces starts with a dash, asterisk, plus or digit, it must open
            // with one.
            check(!e.text.string.startsWith("\u3000\u3000"))
            val plain = e.text.string.replace("\u3000", "")
            // list items and numbered lines are not indented
            if (!Regex("^[-*+0-9]").containsMatchIn(plain)) check(e.text.string.startsWith("\u3000"))
        }
        // Labels must end within half a unit of the scene's bottom and may overlap another label
        // on at most one axis by more than 0.3.
        if (e.hasClass("guide-reading-scene") || e.hasClass("guide-reading-interface-canvas")) {
            val labels = e.children.filterIsInstance<TextElement>()
            check(e.children.count { it.hasClass("guide-image") } >= 1)
            for (label in labels) {
                check(label.positionY + label.sizeHeight <= e.positionY + e.sizeHeight + 0.5f) {
                    "Reading scene clips ${label.text.string}"
                }
            }
            for ((index, a) in labels.withIndex()) {
                for (b in labels.drop(index + 1)) {
                    val dx = min(a.positionX + a.sizeWidth, b.positionX + b.sizeWidth) - max(a.positionX, b.positionX)
                    val dy = min(a.positionY + a.sizeHeight, b.positionY + b.sizeHeight) - max(a.positionY, b.positionY)
                    check(dx <= 0.3f || dy <= 0.3f) {
                        "Reading annotations overlap: ${a.text.string} / ${b.text.string}"
                    }
                }
            }
        }
        e.children.forEach { defineFitsCheckReading(it) }
    }

    /**
     * Pre-order list of the element and all its descendants, hidden ones included.
     */
    private fun defineFitsDescendants(e: UIElement): List<UIElement> =
        listOf(e) + e.children.flatMap { defineFitsDescendants(it) }

    /**
     * Drops whitespace and the asterisk and backtick marks, so rendered text and Markdown source
     * compare equal.
     */
    private fun defineFitsNormalized(value: String): String =
        value.filterNot { it.isWhitespace() || it == '*' || it == '`' }

    /**
     * Text classes carry fixed design sizes, scaled as the layout: at scale 0.5 and unit 1, prose
     * must be 10, card titles 11 and captions 9, within 0.05.
     */
    private fun defineFitsCheckArticleText(scale: Double, unit: Double, reader: UIElement, element: UIElement) {
        if (element is TextElement) {
            val expected = when {
                element.hasClass("guide-text") || element.hasClass("guide-card-prose") -> 20f
                element.hasClass("guide-card-title") -> 22f
                element.hasClass("guide-native-caption") -> 18f
                else -> null
            }
            check(expected == null || abs(element.textStyle.fontSize() - expected * scale * unit) < 0.05f)
            if (element.hasClass("guide-text")) {
                check(!element.text.string.startsWith("\u3000\u3000")) { "Article adds an extra first-line indent" }
            }
            check(element.positionY + element.sizeHeight <= reader.positionY + reader.sizeHeight + 0.5f)
        }
        // A native note needs a non-blank title and prose with at least 24 × scale × unit between
        // them.
        if (element.hasClass("guide-native-note")) {
            val title = element.children.single { it.hasClass("guide-card-title") } as TextElement
            val prose = element.children.single { it.hasClass("guide-card-prose") } as TextElement
            check(title.text.string.isNotBlank() && prose.text.string.isNotBlank())
            check(prose.positionY - title.positionY - title.sizeHeight >= 24f * scale * unit - 0.2f) {
                "Callout title and prose need a distinct gap"
            }
        }
        element.children.forEach { defineFitsCheckArticleText(scale, unit, reader, it) }
    }

    /**
     * Audits one page variant across many polls and returns true once every displayed image of the
     * body was opened in the zoom and captured. Phases: 0 scrolls to the top, 1 finds the next
     * unseen visible image or scrolls on, 2 releases the press, 3 checks and captures the zoom, 4
     * closes it and returns to 1. auditFrames counts polls to wait after each action.
     */
    private fun defineInspectPage(
        audited: MutableSet<String>,
        auditKey: Ref.ObjectRef<String>,
        auditPhase: Ref.IntRef,
        auditFrames: Ref.IntRef,
        auditSlice: Ref.IntRef,
        auditOffset: Ref.FloatRef,
        seenImages: MutableSet<String>,
        auditX: Ref.FloatRef,
        auditY: Ref.FloatRef,
        imageCaptures: JsonArray,
        auditImage: Ref.ObjectRef<String>,
        c: TestContext,
        expanded: Boolean
    ): Boolean {
        // The same page is audited once collapsed and once expanded, under keys such as 12-default
        // and 12-expanded.
        val key = "${definePage(c)}-${if (expanded) "expanded" else "default"}"
        if (key in audited) return true
        val body = c.el("#player-guide-body").element()
        val scroll = if (body.hasClass("guide-reading")) {
            c.el("#player-guide-reading-scroll").`as`(ScrollerView::class.java)
        } else null
        // A new variant resets the phase, frame wait, slice counter, offset and seen set, so its
        // first offset always differs and gets a slice screenshot.
        if (auditKey.element != key) {
            auditKey.element = key
            auditPhase.element = 0
            auditFrames.element = 0
            auditSlice.element = 0
            auditOffset.element = -1f
            seenImages.clear()
        }
        if (auditFrames.element > 0) {
            auditFrames.element--
            return false
        }
        // Phase 0 presses Up five times per round until the article offset is at most 0.25 units.
        if (auditPhase.element == 0) {
            if (scroll != null && defineArticlePixels(c) > 0.25f) {
                // arrow up
                repeat(5) { defineInspectPagePress(c, 265) }
                auditFrames.element = 3
                return false
            }
            auditPhase.element = 1
        }
        if (auditPhase.element == 2) {
            c.input().mouseUp(auditX.element, auditY.element, 0)
            c.input().moveTo(1f, 1f)
            auditPhase.element = 3
            auditFrames.element = 3
            return false
        }
        // seenImages already holds the image, so the first capture of page 12 collapsed is
        // guide_full_12-default_01.
        if (auditPhase.element == 3) {
            check(c.el("#player-guide-zoom").element().isDisplayed()) { "Image click failed: ${auditImage.element}" }
            defineCenteredImage(c)
            val label = "guide_full_${key}_${seenImages.size.toString().padStart(2, '0')}"
            c.screenshot(label)
            imageCaptures.add(JsonObject().apply {
                addProperty("page", definePage(c))
                addProperty("expanded", expanded)
                addProperty("image", auditImage.element)
                addProperty("capture", label)
            })
            auditPhase.element = 4
            auditFrames.element = 2
            return false
        }
        if (auditPhase.element == 4) {
            // escape closes the zoomed image
            defineInspectPagePress(c, 256)
            auditPhase.element = 1
            auditFrames.element = 3
            return false
        }
        // An image counts as visible when it overlaps the viewport, or the body for pages without
        // a scroller, by more than 2 units.
        val top = scroll?.viewPort?.contentY ?: body.positionY
        val bottom = top + (scroll?.viewPort?.contentHeight ?: body.sizeHeight)
        val visible = defineInspectPageImages(body).firstOrNull {
            it.id !in seenImages && it.positionY + it.sizeHeight > top + 2 && it.positionY < bottom - 2
        }
        if (visible != null) {
            check(visible.isVisible && visible.isActive && visible.sizeWidth > 0f && visible.sizeHeight > 0f)
            auditImage.element = visible.id
            seenImages.add(auditImage.element)
            auditX.element = visible.positionX + visible.sizeWidth / 2
            // Clicks the middle of the visible part: an image spanning y 90 to 150 in a viewport
            // from 100 to 200 is clicked at (102 + 150) / 2 = 126.
            auditY.element = (max(top + 2, visible.positionY) +
                    min(bottom - 2, visible.positionY + visible.sizeHeight)) / 2
            c.input().moveTo(auditX.element, auditY.element)
            c.input().mouseDown(auditX.element, auditY.element, 0)
            auditPhase.element = 2
            return false
        }
        // A screenshot slice is taken for each new offset once no unseen image is visible there.
        val offset = if (scroll == null) 0f else defineArticlePixels(c)
        if (auditOffset.element != offset) {
            c.screenshot("guide_scroll_${key}_${auditSlice.element++}")
            auditOffset.element = offset
            auditFrames.element = 2
            return false
        }
        // Scrolls on while more than 0.25 units remain below: a 160 unit viewport gets 160 × 0.7 /
        // 32 = 3.5, so 3 Down presses, and at least one for small viewports.
        if (scroll != null && offset < scroll.containerHeight - scroll.viewPort.contentHeight - 0.25f) {
            // arrow down, roughly 70% of the visible height
            repeat(max(1, (scroll.viewPort.contentHeight * 0.7f / 32f).toInt())) { defineInspectPagePress(c, 264) }
            auditFrames.element = 3
            return false
        }
        // At the bottom, every displayed image of the body must have been opened.
        check(defineInspectPageImages(body).all { it.id in seenImages }) { "Missed page images on $key" }
        audited.add(key)
        return true
    }

    private fun defineInspectPagePress(c: TestContext, keyCode: Int) {
        c.input().keyDown(keyCode, 0)
        c.input().keyUp(keyCode, 0)
    }

    // One press and release of the key as its own step.
    private fun defineKey(s: ScenarioBuilder, keyCode: Int) {
        s.step("press key $keyCode") { c -> defineInspectPagePress(c, keyCode) }
    }

    /**
     * Clicks a control once its position has held still for two frames, so a layout that is
     * still moving is never clicked. A target "id|label" names, among the displayed elements with
     * that id, the one whose button text is label. The click point is left in x and y.
     */
    private fun defineClick(
        s: ScenarioBuilder,
        previousY: Ref.FloatRef,
        stable: Ref.IntRef,
        x: Ref.FloatRef,
        y: Ref.FloatRef,
        target: String,
    ) {
        // Clears the stillness state, since it is shared by every defineClick in the script.
        s.step("settle $target") {
            previousY.element = Float.NaN
            stable.element = 0
        }.waitUntil("$target holds still") { c ->
            val element = defineTarget(c, target) ?: return@waitUntil false
            val bounds = ElementHandle(element).bounds()
            // Only y is compared; readings 50, 50, 50 give counts 0, 1, 2, so the click happens on
            // the third poll.
            stable.element = if (bounds.y() == previousY.element) stable.element + 1 else 0
            previousY.element = bounds.y()
            x.element = bounds.centerX()
            y.element = bounds.centerY()
            stable.element >= 2
        }.step("click $target") { c ->
            c.input().mouseDown(x.element, y.element, 0)
            c.input().mouseUp(x.element, y.element, 0)
        }
    }

    /**
     * A target without a bar has an empty label and matches the first displayed element with that
     * id; with a label the button text must equal it after trimming.
     */
    private fun defineTarget(c: TestContext, target: String): UIElement? {
        if (c.modularUI() == null) return null
        val id = target.substringBefore('|')
        val label = target.substringAfter('|', "")
        return c.query().withId(id).all().firstOrNull { element ->
            element.isDisplayed && (label.isEmpty() || element.children.filterIsInstance<TextElement>()
                .any { it.hasClass("guide-button-text") && it.text.string.trim() == label })
        }
    }

    // Waits until the guide shows the given title in its location line.
    private fun defineOpened(s: ScenarioBuilder, title: String) {
        s.waitUntil("guide opened on $title") { c ->
            c.mc().screen is ModularUIScreen && c.modularUI() != null &&
                c.select("#player-guide-location").findFirst()
                    .map { (it as Label).getText().string.contains(title) }
                    .orElse(false)
        }
    }

    // Sets the GUI scale (4 unless given) and lays the window out again; returns the screen.
    private fun defineScale(screen: Screen, scale: Int = 4): Screen {
        // Uses the global Minecraft instance rather than a TestContext, so it can run inside
        // openScreen factories as well as steps.
        val minecraft = net.minecraft.client.Minecraft.getInstance()
        minecraft.options.guiScale().set(scale)
        minecraft.resizeDisplay()
        return screen
    }

    // The directory, the reader and the tutorial directory stand side by side inside the window.
    private fun defineFixedTemplate(c: TestContext) {
        val left = c.el("#player-guide-sidebar").bounds()
        val page = c.el("#player-guide-page").bounds()
        val right = c.el("#player-guide-tutorial-sidebar").bounds()
        // Each edge may exceed its neighbour by half a unit; the right pane must end within the
        // GUI-scaled window width.
        check(left.x() >= 0f &&
            left.x() + left.width() <= page.x() + 0.5f &&
            page.x() + page.width() <= right.x() + 0.5f &&
            right.x() + right.width() <= c.mc().window.guiScaledWidth + 0.5f) {
            "Guide template panes overlap or leave the window"
        }
    }

    // How far the article is scrolled down, in GUI units; 0 at the top.
    private fun defineArticlePixels(c: TestContext): Float {
        val scroll = c.el("#player-guide-reading-scroll").`as`(ScrollerView::class.java)
        // Normalized scroll times the scrollable range: 0.25 with content 600 and viewport 200
        // gives 100; content shorter than the viewport gives 0.
        return scroll.verticalScroller.normalizedValue *
            max(0f, scroll.containerHeight - scroll.viewPort.contentHeight)
    }

    // The article is still scrolled to the remembered offset (within half a unit).
    private fun defineSameArticlePixels(c: TestContext, pixels: Float) {
        val now = defineArticlePixels(c)
        check(abs(now - pixels) < 0.5f) { "Article moved from $pixels to $now" }
    }

    /**
     * Records the left directory rows as [x, y, width, height] under label. A repeated selection
     * or a selection that closes the zoom must leave every row where the previous sample had it.
     */
    private fun defineDirectory(evidence: JsonObject, before: Ref.ObjectRef<List<*>>, c: TestContext, label: String) {
        // Rows are the displayed descendants whose id begins with the nav prefix, in tree order,
        // each as [x, y, width, height].
        val rows = c.el("#player-guide-contents").element().select("*")
            .filter { it.isDisplayed && (it.id ?: "").startsWith("player-guide-nav-") }
            .map { element ->
                val bounds = ElementHandle(element).bounds()
                listOf(bounds.x(), bounds.y(), bounds.width(), bounds.height())
            }
            .toList()
        // Only repeat and from_zoom samples compare; every call replaces before, so the comparison
        // is always with the sample just before it.
        if (label.startsWith("repeat") || label.endsWith("from_zoom")) {
            check(rows.size == before.element.size) { "Directory rows changed on $label" }
            for ((row, previous) in rows zip before.element) {
                for ((value, old) in row zip (previous as List<*>)) {
                    check(abs(value - (old as Float)) < 0.1f) { "Directory row moved on $label" }
                }
            }
        }
        evidence.add(label, Gson().toJsonTree(rows))
        before.element = rows
    }

    // The zoomed image sits in the middle of the zoom viewport (within one unit on each axis).
    private fun defineCenteredImage(c: TestContext) {
        val image = c.el("#player-guide-full-image").bounds()
        val viewport = c.el("#player-guide-zoom").`as`(ScrollerView::class.java).viewPort
        // The image centre must lie within one unit of the viewport content centre on both axes.
        check(abs(image.centerX() - (viewport.contentX + viewport.contentWidth / 2)) < 1f &&
            abs(image.centerY() - (viewport.contentY + viewport.contentHeight / 2)) < 1f) {
            "Zoomed image is not centred"
        }
    }

    // Turns pages forward until the image with this alias is displayed; fails on the last page.
    private fun defineSeekImage(s: ScenarioBuilder, alias: String) {
        s.waitUntil("seek image $alias") { c ->
            if (c.query().withId("player-guide-image-$alias").all().any { it.isDisplayed }) return@waitUntil true
            check(definePage(c) < definePageTotal(c)) { "Image $alias is on no later page" }
            defineInspectPagePress(c, GLFW.GLFW_KEY_PAGE_DOWN)
            false
        }
    }

    // Heading and body text size in window pixels: the font size times the GUI scale.
    private fun defineMetrics(c: TestContext): List<Float> {
        val scale = c.mc().window.guiScale.toFloat()
        val texts = c.el("#player-guide-page").element().select("*")
            .filter { it.isDisplayed && it is TextElement }
            .map { it as TextElement }
            .toList()
        // Returns the first displayed heading then the first displayed body text, each as font
        // size times GUI scale; a missing class fails.
        return listOf("guide-heading", "guide-text").map { name ->
            val text = texts.firstOrNull { it.hasClass(name) } ?: error("No displayed $name in the guide page")
            text.textStyle.fontSize() * scale
        }
    }

    /**
     * Opens the guide from an editor's guide button, checks its title, captures it and closes it
     * with Escape, which must return to the very same editor screen.
     */
    private fun defineRoundtrip(
        s: ScenarioBuilder,
        current: Ref.ObjectRef<Screen>,
        previousY: Ref.FloatRef,
        stable: Ref.IntRef,
        x: Ref.FloatRef,
        y: Ref.FloatRef,
        guideId: String,
        title: String,
        screenshot: String,
    ) {
        // Stores the editor screen first, so the final check compares by identity after Escape.
        s.step("remember editor before $guideId") { c -> current.element = c.mc().screen!! }
        defineClick(s, previousY, stable, x, y, guideId)
        defineOpened(s, title)
        s.screenshot(screenshot)
        defineKey(s, GLFW.GLFW_KEY_ESCAPE)
        s.step("$guideId returns to the same editor") { c -> check(c.mc().screen === current.element) }
    }

    // The reading page shown, counted from 1 (0 when no guide is open).
    private fun definePage(c: TestContext): Int =
        PlayerGuide.readingPageForFixture(c.mc().screen as ModularUIScreen).first

    // The number of reading pages of the open guide.
    private fun definePageTotal(c: TestContext): Int =
        PlayerGuide.readingPageForFixture(c.mc().screen as ModularUIScreen).second

    /**
     * Pre-order list of displayed guide images; a hidden element drops its whole subtree.
     */
    private fun defineInspectPageImages(e: UIElement): List<UIElement> =
        if (!e.isDisplayed()) {
            emptyList()
        } else {
            (if (e.hasClass("guide-image")) listOf(e) else emptyList()) +
                    e.children.flatMap { defineInspectPageImages(it) }
        }

    /**
     * Requires GUI scale 4, the fixed template, a passing defineFits and the first page's chrome
     * objects, then appends the page record to selected.
     */
    private fun defineCapturePage(
        templateIds: List<String>,
        templateParts: Ref.ObjectRef<List<UIElement>>,
        selected: JsonArray,
        readingOutline: Ref.ObjectRef<List<PlayerGuideDocument.OutlineEntry>>,
        readingPlans: Ref.ObjectRef<JsonObject>,
        c: TestContext,
        capture: String,
    ) {
        check(c.mc().options.guiScale().get() == 4)
        defineFixedTemplate(c)
        defineFits(readingOutline, readingPlans, c)
        for ((id, part) in templateIds.zip(templateParts.element)) {
            check(c.el("#$id").element() === part)
        }
        // The record stores page, capture name, topic, continuation flag, item topics, step names,
        // location title, count of displayed images and whether a details toggle exists.
        selected.add(JsonObject().apply {
            addProperty("page", definePage(c))
            addProperty("capture", capture)
            val activeScreen = c.mc().screen
            val topic = PlayerGuide.readingTopicForFixture(activeScreen as ModularUIScreen)
            addProperty("section", topic.topic)
            addProperty("continuesSection", topic.continues)
            add("contentSections", JsonArray().also { sections ->
                topic.itemTopics.forEach { sections.add(it) }
            })
            add("steps", JsonArray().also { steps ->
                topic.steps.forEach { steps.add(it) }
            })
            addProperty("title", c.el("#player-guide-location").`as`(Label::class.java).getText().string)
            addProperty("visibleImages", countVisibleImages(c.el("#player-guide-body").element()))
            addProperty("optionalDetails", c.query().withId("player-guide-details-toggle").count() > 0)
        })
    }

    /**
     * Counts displayed guide images; a hidden element hides its whole subtree from the count.
     */
    private fun countVisibleImages(element: UIElement): Int {
        if (!element.isDisplayed) return 0
        return (if (element.hasClass("guide-image")) 1 else 0) +
            element.children.sumOf(::countVisibleImages)
    }

    /**
     * One poll of the page walk; returns true once the last page is done. Unnamed pages are passed
     * with Page Down. A named page is captured after three steady polls, then its collapsed images
     * are audited, then a page with a details control runs the five-state walk, and finally Page
     * Down moves on.
     */
    private fun captureSelectedPage(
        firstPage: Int,
        lastPage: Ref.IntRef,
        requestedPages: Set<Int>,
        inventoryStableFrames: Ref.IntRef,
        inventoryPage: Ref.IntRef,
        inventoryHeight: Ref.FloatRef,
        capturedPage: Ref.IntRef,
        disclosureState: Ref.IntRef,
        verifiedDetailPages: MutableSet<Int>,
        selected: JsonArray,
        templateIds: List<String>,
        templateParts: Ref.ObjectRef<List<UIElement>>,
        readingOutline: Ref.ObjectRef<List<PlayerGuideDocument.OutlineEntry>>,
        readingPlans: Ref.ObjectRef<JsonObject>,
        auditedImageSignatures: MutableSet<String>,
        auditImageSignature: Ref.ObjectRef<String>,
        auditImageState: Ref.IntRef,
        auditImageStableFrames: Ref.IntRef,
        auditDetailsVerifiedSlices: Ref.IntRef,
        auditPlacementHeight: Ref.FloatRef,
        auditDetailsSeenImages: MutableSet<String>,
        auditDetailsX: Ref.FloatRef,
        auditDetailsY: Ref.FloatRef,
        auditDetailsCaptures: JsonArray,
        auditDetailsSignature: Ref.ObjectRef<String>,
        c: TestContext,
    ): Boolean {
        val page = definePage(c)
        check(firstPage <= page && page <= lastPage.element)
        // When pages were named, any other page is passed over; reaching the last page ends the
        // walk even if it was not named.
        if (requestedPages.isNotEmpty() && page !in requestedPages) {
            if (page == lastPage.element) return true
            c.input().keyDown(GLFW.GLFW_KEY_PAGE_DOWN, 0)
            c.input().keyUp(GLFW.GLFW_KEY_PAGE_DOWN, 0)
            return false
        }
        val height = c.el("#player-guide-body").bounds().height()
        // Same steadiness count as the inventory loop, also reset after each details action so
        // every state waits for three steady polls.
        inventoryStableFrames.element = if (
            page == inventoryPage.element && abs(height - inventoryHeight.element) < 0.05f
        ) inventoryStableFrames.element + 1 else 0
        inventoryPage.element = page
        inventoryHeight.element = height
        // A new page is captured once, at count 3; afterwards capturedPage equals the page and the
        // later phases run.
        if (page != capturedPage.element && inventoryStableFrames.element < 3) return false
        if (page != capturedPage.element && inventoryStableFrames.element == 3) {
            val capture = "guide_pages_${page.toString().padStart(3, '0')}"
            defineCapturePage(
                templateIds,
                templateParts,
                selected,
                readingOutline,
                readingPlans,
                c,
                capture,
            )
            c.screenshot(capture)
            capturedPage.element = page
            return false
        }
        // The collapsed audit runs only outside the details walk, and until it finishes the poll
        // returns false.
        if (disclosureState.element == 0 && !defineInspectPage(
                auditedImageSignatures,
                auditImageSignature,
                auditImageState,
                auditImageStableFrames,
                auditDetailsVerifiedSlices,
                auditPlacementHeight,
                auditDetailsSeenImages,
                auditDetailsX,
                auditDetailsY,
                auditDetailsCaptures,
                auditDetailsSignature,
                c,
                false,
            )
        ) return false
        if (c.query().withId("player-guide-details-toggle").count() > 0 &&
            page !in verifiedDetailPages) {
            val toggle = c.el("#player-guide-details-toggle").element()
            val details = c.el("#player-guide-details-content").element()
            val scroller = c.el("#player-guide-reading-scroll").`as`(ScrollerView::class.java)
            // Disclosure walk: focus the toggle, open it, capture the details, audit and close, then scroll back up.
            when (disclosureState.element) {
                // State 0 expects the details hidden and presses Tab to focus the toggle.
                0 -> {
                    check(!details.isDisplayed)
                    c.input().keyDown(GLFW.GLFW_KEY_TAB, 0)
                    c.input().keyUp(GLFW.GLFW_KEY_TAB, 0)
                    disclosureState.element = 1
                    inventoryStableFrames.element = 0
                    return false
                }
                // State 1 requires the focused toggle to lie inside the viewport within half a
                // unit, then presses Enter to expand.
                1 -> {
                    if (inventoryStableFrames.element < 3) return false
                    val viewport = scroller.viewPort
                    check(
                        toggle.isFocused &&
                            toggle.getPositionY() >= viewport.contentY - 0.5f &&
                            toggle.getPositionY() + toggle.getSizeHeight() <=
                            viewport.contentY + viewport.contentHeight + 0.5f
                    )
                    c.input().keyDown(GLFW.GLFW_KEY_ENTER, 0)
                    c.input().keyUp(GLFW.GLFW_KEY_ENTER, 0)
                    disclosureState.element = 2
                    inventoryStableFrames.element = 0
                    return false
                }
                // State 2 waits for the expanded content, checks the page and takes the details
                // screenshot.
                2 -> {
                    if (inventoryStableFrames.element < 3 || !details.isDisplayed) return false
                    defineFits(readingOutline, readingPlans, c)
                    check(details.children.isNotEmpty())
                    c.screenshot("guide_details_${page.toString().padStart(3, '0')}")
                    disclosureState.element = 3
                    inventoryStableFrames.element = 0
                    return false
                }
                // State 3 audits the images of the expanded variant, then presses Tab and Enter to
                // collapse.
                3 -> {
                    if (inventoryStableFrames.element < 3) return false
                    check(details.isDisplayed)
                    if (!defineInspectPage(
                            auditedImageSignatures,
                            auditImageSignature,
                            auditImageState,
                            auditImageStableFrames,
                            auditDetailsVerifiedSlices,
                            auditPlacementHeight,
                            auditDetailsSeenImages,
                            auditDetailsX,
                            auditDetailsY,
                            auditDetailsCaptures,
                            auditDetailsSignature,
                            c,
                            true,
                        )
                    ) return false
                    c.input().keyDown(GLFW.GLFW_KEY_TAB, 0)
                    c.input().keyUp(GLFW.GLFW_KEY_TAB, 0)
                    c.input().keyDown(GLFW.GLFW_KEY_ENTER, 0)
                    c.input().keyUp(GLFW.GLFW_KEY_ENTER, 0)
                    disclosureState.element = 4
                    inventoryStableFrames.element = 0
                    return false
                }
                // State 4 waits for the details to hide, presses Up until the offset is at most
                // 0.25, then records the page as verified and marks its record with
                // detailsVerified.
                4 -> {
                    if (inventoryStableFrames.element < 3 || details.isDisplayed) return false
                    if (defineArticlePixels(c) > 0.25f) {
                        c.input().keyDown(GLFW.GLFW_KEY_UP, 0)
                        c.input().keyUp(GLFW.GLFW_KEY_UP, 0)
                        return false
                    }
                    verifiedDetailPages.add(page)
                    disclosureState.element = 0
                    selected.first { it.asJsonObject.get("page").asInt == page }
                        .asJsonObject.addProperty("detailsVerified", true)
                    return false
                }
                else -> return false
            }
        }
        // Reaching the last page ends the walk; otherwise one Page Down moves on.
        if (page == lastPage.element) return true
        c.input().keyDown(GLFW.GLFW_KEY_PAGE_DOWN, 0)
        c.input().keyUp(GLFW.GLFW_KEY_PAGE_DOWN, 0)
        return false
    }

    /**
     * Scrolls at the centre of the reading viewport, negative values downward, and records the
     * time for the gesture release waits.
     */
    private fun defineWheel(wheelAt: Ref.LongRef, c: TestContext, y: Double) {
        val viewport = c.el("#player-guide-reading-scroll").`as`(ScrollerView::class.java).viewPort
        c.input().scroll(viewport.contentX + viewport.contentWidth / 2,
            viewport.contentY + viewport.contentHeight / 2, y)
        wheelAt.element = System.nanoTime()
    }

    /**
     * Records the page, requires hidden details, a toggle label starting with a full-width plus
     * sign and exactly one tag rules image, then keeps the toggle's y for the expanded check.
     */
    private fun checkDetailsCollapsed(
        nativePage: Ref.IntRef,
        disclosureY: Ref.FloatRef,
        readingOutline: Ref.ObjectRef<List<PlayerGuideDocument.OutlineEntry>>,
        readingPlans: Ref.ObjectRef<JsonObject>,
        c: TestContext,
    ) {
        nativePage.element = definePage(c)
        check(!c.el("#player-guide-details-content").element().isDisplayed)
        val label = c.el("#player-guide-details-toggle").element().children
            .filterIsInstance<TextElement>()
            .single { it.hasClass("guide-button-text") }
            .text.string
        check(label.startsWith("\uff0b"))
        check(c.query().withId("player-guide-image-skill-tag-rules").count() == 1)
        defineFits(readingOutline, readingPlans, c)
        disclosureY.element = c.el("#player-guide-details-toggle").bounds().y()
    }

    /**
     * Requires the expanded content, a toggle label starting with a minus sign, an unchanged page,
     * the toggle within half a unit of its collapsed y and content taller than the viewport.
     * Stores the scroll value, then sends one pulse for the next step to check.
     */
    private fun checkDetailsExpanded(
        nativePage: Ref.IntRef,
        disclosureY: Ref.FloatRef,
        rememberedScroll: Ref.FloatRef,
        readingOutline: Ref.ObjectRef<List<PlayerGuideDocument.OutlineEntry>>,
        readingPlans: Ref.ObjectRef<JsonObject>,
        c: TestContext,
    ) {
        check(c.el("#player-guide-details-content").element().isDisplayed)
        defineFits(readingOutline, readingPlans, c)
        val label = c.el("#player-guide-details-toggle").element().children
            .filterIsInstance<TextElement>()
            .single { it.hasClass("guide-button-text") }
            .text.string
        check(label.startsWith("\u2212"))
        check(definePage(c) == nativePage.element)
        check(abs(c.el("#player-guide-details-toggle").bounds().y() - disclosureY.element) < 0.5f) {
            "Expanding moved the disclosure button"
        }
        val scroller = c.el("#player-guide-reading-scroll").`as`(ScrollerView::class.java)
        check(scroller.getContainerHeight() > scroller.viewPort.contentHeight)
        rememberedScroll.element = scroller.verticalScroller.normalizedValue
        val viewport = scroller.viewPort
        c.input().scroll(viewport.contentX + viewport.contentWidth / 2,
            viewport.contentY + viewport.contentHeight / 2, -5.0)
    }

    /**
     * Three more downward pulses inside the bottom gesture must leave the page unchanged.
     */
    private fun checkBottomPulses(nativePage: Ref.IntRef, wheelAt: Ref.LongRef, c: TestContext) {
        repeat(3) { defineWheel(wheelAt, c, -1.0) }
        check(definePage(c) == nativePage.element)
    }

    /**
     * Three more upward pulses inside the top gesture must leave the page unchanged.
     */
    private fun checkTopPulses(nativePage: Ref.IntRef, wheelAt: Ref.LongRef, c: TestContext) {
        repeat(3) { defineWheel(wheelAt, c, 1.0) }
        check(definePage(c) == nativePage.element)
    }

    /**
     * Requires expanded details that fit, records the page, then sends three downward steps for
     * the following step to measure.
     */
    private fun checkAttributeDetails(
        nativePage: Ref.IntRef,
        readingOutline: Ref.ObjectRef<List<PlayerGuideDocument.OutlineEntry>>,
        readingPlans: Ref.ObjectRef<JsonObject>,
        c: TestContext,
    ) {
        check(c.el("#player-guide-details-content").element().isDisplayed)
        defineFits(readingOutline, readingPlans, c)
        nativePage.element = definePage(c)
        val viewport = c.el("#player-guide-reading-scroll").`as`(ScrollerView::class.java).viewPort
        c.input().scroll(viewport.contentX + viewport.contentWidth / 2,
            viewport.contentY + viewport.contentHeight / 2, -3.0)
    }

    /**
     * After reopening, page, expanded state, fit and article offset within half a unit must all
     * match.
     */
    private fun checkReopenedAttributeDetails(
        nativePage: Ref.IntRef,
        savedPixels: Ref.FloatRef,
        readingOutline: Ref.ObjectRef<List<PlayerGuideDocument.OutlineEntry>>,
        readingPlans: Ref.ObjectRef<JsonObject>,
        c: TestContext,
    ) {
        check(definePage(c) == nativePage.element &&
            c.el("#player-guide-details-content").element().isDisplayed)
        defineFits(readingOutline, readingPlans, c)
        defineSameArticlePixels(c, savedPixels.element)
    }

    /**
     * Looks at main-assets images of the current page and takes the first whose ratio differs from
     * the first image's by more than 0.001; none found turns a page, failing on the last one. The
     * chosen id and its ratio go into the two holders.
     */
    private fun findSecondPanel(
        secondId: Ref.ObjectRef<String>,
        secondAspect: Ref.FloatRef,
        firstAspect: Ref.FloatRef,
        c: TestContext
    ): Boolean {
        val body = c.el("#player-guide-body").element()
        val secondImage = collectPlayerGuideImages(body)
            .firstOrNull { image ->
                val aspect = image.sizeWidth / image.sizeHeight
                abs(aspect - firstAspect.element) > 0.001f
            }
        if (secondImage == null) {
            check(definePage(c) < definePageTotal(c))
            c.input().keyDown(GLFW.GLFW_KEY_PAGE_DOWN, 0)
            c.input().keyUp(GLFW.GLFW_KEY_PAGE_DOWN, 0)
            return false
        }
        secondId.element = secondImage.id
        secondAspect.element = secondImage.sizeWidth / secondImage.sizeHeight
        return true
    }

    /**
     * Pre-order list of elements whose id begins with the main-assets image id, hidden ones
     * included.
     */
    private fun collectPlayerGuideImages(element: UIElement): List<UIElement> =
        listOfNotNull(element.takeIf { it.id.startsWith("player-guide-image-main-assets") }) +
            element.children.flatMap(::collectPlayerGuideImages)

    /**
     * Compares one editorial page with its design: same chrome objects, page counter n / 7 on
     * pages 1 to 7, host as wide as the reader's content, one child per design item and each
     * child's x offset within 0.1.
     */
    private fun checkBatchPage(
        pageItems: List<String>,
        templatePages: Ref.ObjectRef<List<UIElement>>,
        page: Int,
        designs: Ref.ObjectRef<List<JsonObject>>,
        templateMetrics: JsonArray,
        outline: Ref.ObjectRef<List<PlayerGuideDocument.OutlineEntry>>,
        fits: Ref.ObjectRef<JsonObject>,
        c: TestContext
    ) {
        check(c.mc().options.guiScale().get() == 4)
        defineFixedTemplate(c)
        defineFits(outline, fits, c)
        pageItems.zip(templatePages.element).forEach { (id, item) ->
            check(c.el("#$id").element() === item)
        }
        if (page <= 7) {
            check(
                c.el("#player-guide-page-number").`as`(Label::class.java).text.string ==
                    "$page / 7"
            )
        }
        val host = c.el("#player-guide-editorial").element()
        val design = designs.element[page - 1]
        val scenario = c.el("#player-guide-body").element()
            .hasClass("guide-reading-interface")
        // Worked example: host 700 by 400 with a 1400 by 800 design gives rootScale 400 / 800 =
        // 0.5 and contentScale min((700 - 16) / 1400, 0.5) ≈ 0.4886, so a level 1 item at x 100
        // must start about 48.86 + 8 units from the host.
        val rootScale = if (scenario) {
            minOf(
                host.sizeWidth / design["width"].asFloat,
                c.el("#player-guide-page").bounds().height() / design["height"].asFloat
            )
        } else {
            host.sizeHeight / design["height"].asFloat
        }
        val contentScale = minOf((host.sizeWidth - 16f) / design["width"].asFloat, rootScale)
        check(
            abs(host.sizeWidth - c.el("#player-guide-page").element().contentWidth) < 0.1f
        )
        // On scenario pages the level 0 items are left out of the comparison.
        val items = design.getAsJsonArray("items").filter {
            !(scenario && it.asJsonObject["level"].asInt == 0)
        }
        check(host.children.size == items.size)
        host.children.zip(items).forEach { (child, value) ->
            val item = value.asJsonObject
            val level = item["level"].asInt
            val scale = if (level == 0) rootScale else contentScale
            val inset = when (level) {
                1 -> 8f
                2 -> 16f
                else -> 0f
            }
            check(
                abs(child.positionX - host.positionX - item["x"].asFloat * scale - inset) < 0.1f
            ) { "Page $page template offset mismatch: ${child.id}" }
            if (item["fullWidth"]?.asBoolean == true) {
                check(
                    abs(child.sizeWidth - host.sizeWidth) < 0.1f
                ) { "Header does not reach right edge" }
            }
        }
        // Sizes are recorded in screen pixels at GUI scale 4.
        templateMetrics.add(JsonObject().apply {
            addProperty("page", page)
            addProperty("width", host.sizeWidth * 4)
            addProperty("height", host.sizeHeight * 4)
            addProperty("subtitleInset", 32)
            addProperty("bodyInset", 64)
            addProperty("fullWidthHeader", true)
        })
        // Page 10 is the last batch page, so the file then holds all ten geometry records.
        if (page == 10) {
            Files.writeString(Path.of("guide-template-geometry.json"), templateMetrics.toString())
        }
    }

    // The guide only shows the state machine and blend space editors: opening a state graph and
    // saving a machine keep nothing, and a blend space apply is confirmed at once, as in the
    // authoring gallery scenario.
    private fun stateMachineSave(first: String, second: String) = Unit

    /**
     * Accepts the state graph and does nothing.
     */
    private fun stateMachineUpdate(graph: JsonObject) = Unit

    /**
     * Runs only the first callback and reports success.
     */
    private fun blendSpaceSave(spaces: JsonObject, flag: Boolean, first: () -> Unit, second: () -> Unit): Boolean {
        first()
        return true
    }

    /**
     * Position and size of right directory entries 1, 2 and 4 of the state tree functions group,
     * each as [x, y, width, height].
     */
    private fun defineRightCoordinates(c: TestContext) =
        arrayOf("state-tree-functions-1", "state-tree-functions-2", "state-tree-functions-4").map {
            val bounds = c.query().withId("player-guide-nav-$it").one().bounds()
            listOf(bounds.x(), bounds.y(), bounds.width(), bounds.height())
        }
}
