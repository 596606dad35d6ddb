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
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import org.lwjgl.glfw.GLFW
import java.io.BufferedReader
import java.nio.file.Files
import java.nio.file.Path
import kotlin.jvm.internal.Ref
import kotlin.math.abs

@LDLRegisterClient(
    name = "player_guide",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class PlayerGuideScenario(
    private val blueprintsOnly: Boolean = false,
    private val interfacesOnly: Boolean = false,
    private val pagesOnly: Boolean = false,
) : UIScenario {

    override fun configure(options: ScenarioOptions) {
        options.guiScale(4)
            .requiresWorld(true)
            .scenarioTimeoutMs(if (pagesOnly) 960_000L else 240_000L)
    }

    override fun define(s: ScenarioBuilder) {
        val parent = object : Screen(Component.literal("guide-test")) {}
        val pack = "uitest_player_guide"
        var ownsPack = false
        val x = Ref.FloatRef()
        val y = Ref.FloatRef()
        val previousY = Ref.FloatRef().apply { element = Float.NaN }
        val stable = Ref.IntRef()
        val inventoryPage = Ref.IntRef().apply { element = -1 }
        val inventoryFrames = Ref.IntRef()
        val inventoryHeight = Ref.FloatRef().apply { element = -1f }
        var rememberedPage = 0
        val rememberedScroll = Ref.FloatRef()
        val imageWidth = Ref.FloatRef()
        val firstPanelAspect = Ref.FloatRef()
        val secondPanelId = Ref.ObjectRef<String>().apply { element = "" }
        var scaleMetrics: List<Float> = emptyList()
        val directoryBefore = Ref.ObjectRef<List<*>>().apply { element = emptyList<Any>() }
        val directoryEvidence = JsonObject()
        val readingOutline = Ref.ObjectRef<List<PlayerGuideDocument.OutlineEntry>>()
        val readingPlans = Ref.ObjectRef<List<Any>>()
        val current = Ref.ObjectRef<Screen>()
        lateinit var actionOwner: AnimationEditorScreen
        lateinit var actionScreen: AnimationEditorShellScreen
        var closeCount = 0

        // Throws the same exception a lateinit property would, so reading the screen before a step
        // has stored it fails loudly instead of returning null.
        fun currentScreen(): Screen = current.element
            ?: throw UninitializedPropertyAccessException("lateinit property current has not been initialized")

        // Registered before any step runs so the screen is closed and the pack removed even when a
        // later step fails. The pack is deleted only if this run created it, never one that
        // already existed.
        s.teardown("close guide fixtures") { c ->
            c.mc().setScreen(null)
            // ownsPack turns true only after createPack succeeds, so a failed creation never
            // deletes a pack of the same name.
            if (ownsPack) LocalPackAccess.deletePack(pack).getOrThrow()
        }

        if (!blueprintsOnly) {
            // The guide screenshots are only comparable at a true fullscreen 1920x1080
            // framebuffer. A nonzero monitor handle separates real fullscreen from a maximised
            // window of the same size.
            s.waitUntil("fullscreen framebuffer is ready") { c ->
                c.mc().getWindow().isFullscreen
                    && GLFW.glfwGetWindowMonitor(c.mc().getWindow().getWindow()) != 0L
                    && c.mc().getWindow().getWidth() == 1920
                    && c.mc().getWindow().getHeight() == 1080
            }

            s.step("prepare isolated skill in actual fullscreen Chinese client") { c ->
                check(c.mc().getWindow().isFullscreen
                    && GLFW.glfwGetWindowMonitor(c.mc().getWindow().getWindow()) != 0L)
                check(c.mc().getWindow().getWidth() == 1920 && c.mc().getWindow().getHeight() == 1080)
                // The run must start from a working directory whose path contains "doc-images", so
                // the JSON evidence files written with relative paths land there.
                check(Path.of("").toAbsolutePath().toString().contains("doc-images"))
                check(c.mc().options.languageCode == "zh_cn")
                // The fixture pack must not exist yet. Otherwise this run would overwrite a real
                // pack and the teardown would delete it.
                check(LocalPackAccess.discover(pack) == null)
                LocalPackAccess.createPack(pack, "说明验收").getOrThrow()
                ownsPack = true
                val storage = ActionAssetStorage(pack)
                // The draft is saved with duration 1.5 and committed, so later steps can tell the
                // official copy (1.5) from an unsaved edit (2.5).
                check(
                    storage.writeDraft(
                        "sample",
                        ActionAsset(
                            id = "sample",
                            displayName = "测试挥击",
                            modelBinding = ActionModelBinding("dbe:vanilla_player", "entity"),
                            duration = 1.5,
                        ),
                    ).getOrThrow().ok
                )
                check(storage.commit("sample").ok)
            }

            val workspaceOwner = DbeWorkspaceTypedShellScreen.Owner()
            s.openScreen("workspace") {
                defineScale(DbeWorkspaceTypedShellScreen(parent, workspaceOwner))
            }.awaitModularUI()
                .waitUntil("workspace catalog") {
                    // Clicking the guide entry before the pack catalog finishes loading would
                    // measure a layout that is still changing.
                    !workspaceOwner.isPackLoading
                }
            s.step("guide follows skill editor in navigation") { c ->
                val skill = c.el("#dbe-workspace-tab-animation_editor").bounds()
                val guide = c.el("#workspace-guide").bounds()
                // The guide entry must sit directly below the skill editor tab, starting at or
                // after its bottom edge and aligned within 1 px horizontally.
                check(guide.y() >= skill.y() + skill.height())
                check(abs(guide.x() - skill.x()) < 1f)
            }.screenshot("guide_main_entry")
            defineClick(s, previousY, stable, x, y, "workspace-guide")
            defineOpened(s, "主界面")

            // Pages-only mode walks a page range taken from system properties, writes an inventory
            // and returns early. It never reaches the interface and editor sections.
            if (pagesOnly) {
                // dbe.guide.pages.from defaults to 1. dbe.guide.pages.to defaults to 10, and 0
                // means "through the last page", which is resolved once the guide is open.
                val from = System.getProperty("dbe.guide.pages.from", "1").toInt()
                val to = Ref.IntRef()
                to.element = System.getProperty("dbe.guide.pages.to", "10").toInt()
                // Optional comma-separated page list, for example "3, 5,7". Blank entries are
                // dropped and a non-numeric entry throws NumberFormatException here, before any
                // step runs.
                val requestedPages = System.getProperty("dbe.guide.pages.only", "")
                    .split(',')
                    .filter(String::isNotBlank)
                    .map { it.trim().toInt() }
                    .toSet()
                // Runs while the scenario is being defined, so a bad range is rejected before any
                // screen opens. The upper bound cannot be checked against the real page count
                // until the guide is shown.
                require(from > 0 && (to.element == 0 || to.element >= from)) {
                    "Invalid guide page range: $from..${to.element}"
                }
                var total = 0
                val capturedPage = Ref.IntRef().apply { element = from }
                val disclosurePhase = Ref.IntRef()
                val audited = LinkedHashSet<Any>()
                val imageCaptures = JsonArray()
                val auditKey = Ref.ObjectRef<String>().apply { element = "" }
                val auditPhase = Ref.IntRef()
                val auditFrames = Ref.IntRef()
                val auditSlice = Ref.IntRef()
                val auditOffset = Ref.FloatRef().apply { element = -1f }
                val auditImage = Ref.ObjectRef<String>().apply { element = "" }
                val auditX = Ref.FloatRef()
                val auditY = Ref.FloatRef()
                val seenImages = LinkedHashSet<Any>()
                val verifiedDisclosures = LinkedHashSet<Any>()
                val selected = JsonArray()
                val templateIds = listOf(
                    "player-guide-toolbar",
                    "player-guide-sidebar",
                    "player-guide-tutorial-sidebar",
                    "player-guide-pager",
                )
                val templateParts = Ref.ObjectRef<List<UIElement>>().apply { element = emptyList() }

                s.step("validate selected guide range") { c ->
                    total = definePageTotal(c)
                    // A "to" of 0 is replaced with the real total here, so every later check and
                    // the JSON record see a concrete last page.
                    if (to.element == 0) {
                        to.element = total
                    }
                    check(from <= to.element && to.element <= total) {
                        "Requested pages $from..${to.element} exceed $total"
                    }
                    check(requestedPages.all { it in from..to.element }) {
                        "Selected pages exceed $from..${to.element}"
                    }
                    // Seeking stops at "from" and captures it as the first page, so a selection
                    // that leaves out "from" would record an extra page.
                    check(requestedPages.isEmpty() || requestedPages.contains(from)) {
                        "First page must belong to the selection"
                    }
                    current.element = c.mc().screen!!
                    // The shared toolbar, sidebars and pager are stored as instances. Later pages
                    // are compared against these same objects to prove the template is reused
                    // rather than rebuilt.
                    templateParts.element = templateIds.map { c.el("#$it").element() }
                }
                defineKey(s, GLFW.GLFW_KEY_HOME)
                // Home goes to page 1, then Page Down is pressed one frame at a time until "from"
                // is reached. Landing past "from" means one key press skipped a page, and that
                // fails the run.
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
                s.step("first selected page fits fixed template") { c ->
                    defineCapturePage(templateIds, templateParts, selected, readingOutline, readingPlans, c,
                        "guide_pages_first")
                }.screenshot("guide_pages_first")
                // Capturing many pages with audits takes far longer than the default step timeout,
                // so this wait alone gets 900 s.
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
                    // With no explicit selection every page in from..to must have been recorded.
                    // For example from=3, to=5 expects {3, 4, 5}.
                    val expected = if (requestedPages.isEmpty()) (from..to.element).toSet() else requestedPages
                    check(selected.map { it.asJsonObject.get("page").asInt }.toSet() == expected) {
                        "Selected page audit is incomplete"
                    }
                    // Relative path, so the file lands in the working directory that was checked
                    // for "doc-images".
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

                // The interaction checks below use topics from the function chapters. They run
                // only when the captured range reaches beyond page 33, or when it is open-ended.
                if (from >= 34 || to.element == 0 || to.element > 33) {
                    var nativeAspect = 0f
                    val nativePage = Ref.IntRef()
                    val savedPixels = Ref.FloatRef()
                    val disclosureY = Ref.FloatRef()
                    val wheelAt = Ref.LongRef()
                    defineClick(s, previousY, stable, x, y, "player-guide-nav-state-tree-functions")
                    // Three wheel pulses in quick succession form one gesture. On a page that
                    // needs no scrolling that gesture must turn exactly one page, not three.
                    s.step("short function page turns once for one wheel gesture") { c ->
                        val scroll = c.el("#player-guide-reading-scroll").`as`(ScrollerView::class.java)
                        // The short page must fit its viewport (0.5 px tolerance). If it had to
                        // scroll, the wheel would scroll the body instead of turning the page.
                        check(scroll.containerHeight <= scroll.viewPort.contentHeight + 0.5f)
                        nativePage.element = definePage(c)
                        defineWheel(wheelAt, c, -1.0)
                        defineWheel(wheelAt, c, -1.0)
                        defineWheel(wheelAt, c, -1.0)
                    }.frames(4).step("short function page did not skip several pages") { c ->
                        check(definePage(c) == nativePage.element + 1)
                        defineFits(readingOutline, readingPlans, c)
                    }

                    s.step("reverse wheel turns the short function page back") { c ->
                        defineWheel(wheelAt, c, 1.0)
                    }.frames(4).step("short page reverse wheel restored its topic") { c ->
                        check(definePage(c) == nativePage.element)
                    }

                    // The wheel is aimed at the centre of the right directory pane. It must scroll
                    // only that pane and leave the article page unchanged.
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

                    defineClick(s, previousY, stable, x, y, "player-guide-nav-state-tree-functions|常用节点功能")
                    defineClick(s, previousY, stable, x, y, "player-guide-nav-state-tree-functions|条件蓝图")
                    defineSeekImage(s, "state-condition")
                    s.step("remember native tutorial control before zoom") { c ->
                        val image = c.el("#player-guide-image-state-condition").bounds()
                        // The thumbnail's width/height ratio is kept so the zoom view can be
                        // checked to show the same crop, within 0.01.
                        nativeAspect = image.width() / image.height()
                        nativePage.element = definePage(c)
                        defineFits(readingOutline, readingPlans, c)
                    }
                    defineClick(s, previousY, stable, x, y, "player-guide-image-state-condition")
                    s.step("native tutorial crop opens the clicked control") { c ->
                        val image = c.el("#player-guide-full-image").bounds()
                        check(abs(image.width() / image.height() - nativeAspect) < 0.01f)
                        check(c.el("#player-guide-zoom").element().isDisplayed)
                        defineCenteredImage(c)
                        imageWidth.element = image.width()
                    }
                    // Five zoom-in clicks are expected to more than double the fitted width, as
                    // the next check requires.
                    repeat(5) {
                        defineClick(s, previousY, stable, x, y, "player-guide-zoom-in")
                    }
                    // Right and Down pan the enlarged image. Both scroll positions must then be
                    // above 0.
                    defineKey(s, GLFW.GLFW_KEY_RIGHT)
                    defineKey(s, GLFW.GLFW_KEY_DOWN)
                    s.step("enlarged image grows and both axes pan") { c ->
                        val zoom = c.el("#player-guide-zoom").`as`(ScrollerView::class.java)
                        check(c.el("#player-guide-full-image").bounds().width() > imageWidth.element * 2)
                        check(zoom.horizontalScroller.normalizedValue > 0f
                            && zoom.verticalScroller.normalizedValue > 0f)
                    }.screenshot("guide_zoom_panned")
                    defineKey(s, GLFW.GLFW_KEY_ESCAPE)
                    defineClick(s, previousY, stable, x, y, "player-guide-image-state-condition")
                    // Reopening must reset to the centred fit with both scroll positions exactly
                    // 0. Leftover pan or zoom from the previous view would fail this step.
                    s.step("reopen restores centered fit without old pan") { c ->
                        defineCenteredImage(c)
                        val zoom = c.el("#player-guide-zoom").`as`(ScrollerView::class.java)
                        check(zoom.horizontalScroller.normalizedValue == 0f
                            && zoom.verticalScroller.normalizedValue == 0f)
                        check(abs(c.el("#player-guide-full-image").bounds().width() - imageWidth.element) < 0.5f)
                    }
                    defineKey(s, GLFW.GLFW_KEY_ESCAPE)
                    s.step("native tutorial crop returns to its original reading page") { c ->
                        check(definePage(c) == nativePage.element
                            && !c.el("#player-guide-zoom").element().isDisplayed)
                        defineFits(readingOutline, readingPlans, c)
                    }

                    defineClick(s, previousY, stable, x, y, "player-guide-nav-skill-functions")
                    defineClick(s, previousY, stable, x, y, "player-guide-nav-skill-functions|标签规则")
                    defineKey(s, GLFW.GLFW_KEY_TAB)
                    s.step("supplementary details start collapsed without replacing the image") { c ->
                        checkDetailsCollapsed(nativePage, disclosureY, readingOutline, readingPlans, c)
                    }.screenshot("guide_reading_tags_collapsed")
                    defineClick(s, previousY, stable, x, y, "player-guide-details-toggle")
                    s.step("real click expands complete native supplementary rules") { c ->
                        checkDetailsExpanded(nativePage, disclosureY, rememberedScroll, readingOutline, readingPlans, c)
                    }.frames(12).step("body wheel scrolls details instead of changing page") { c ->
                        check(definePage(c) == nativePage.element)
                        check(c.el("#player-guide-reading-scroll").`as`(ScrollerView::class.java)
                            .verticalScroller.normalizedValue > rememberedScroll.element)
                    }.screenshot("guide_reading_tags_expanded")
                    // A large wheel flick is sent and then Up at once. The key must cancel the
                    // pending wheel movement so that it does not move the article over the
                    // following 12 frames.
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

                    defineClick(s, previousY, stable, x, y, "player-guide-nav-state-tree-functions|事件与切换时机")
                    defineKey(s, GLFW.GLFW_KEY_TAB)
                    defineKey(s, GLFW.GLFW_KEY_ENTER)
                    // This topic's expanded details are taller than the viewport, which allows the
                    // disclosure button to be scrolled out of view.
                    s.step("long event table supplies an offscreen disclosure target") { c ->
                        nativePage.element = definePage(c)
                        check(c.el("#player-guide-details-content").element().isDisplayed)
                    }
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
                        // The button's bottom must be above the viewport top, so the next Tab
                        // really tests focus scrolling it back into view.
                        check(button.positionY + button.sizeHeight < viewport.contentY)
                    }
                    defineKey(s, GLFW.GLFW_KEY_TAB)
                    s.step("keyboard focus reveals an offscreen disclosure control") { c ->
                        val button = c.el("#player-guide-details-toggle").element()
                        val viewport = c.el("#player-guide-reading-scroll")
                            .`as`(ScrollerView::class.java).viewPort
                        check(button.isFocused)
                        // A 0.5 px tolerance absorbs sub-pixel layout rounding at the viewport
                        // edges.
                        check(button.positionY >= viewport.contentY - 0.5f
                            && button.positionY + button.sizeHeight
                                <= viewport.contentY + viewport.contentHeight + 0.5f)
                    }
                    defineKey(s, GLFW.GLFW_KEY_ENTER)
                    s.step("keyboard collapses the focused supplementary control") { c ->
                        check(!c.el("#player-guide-details-content").element().isDisplayed)
                        check(definePage(c) == nativePage.element)
                    }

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
                        // The position must be above 1 px. Otherwise a reset to the top would
                        // still match after the Page Down / Page Up roundtrip.
                        check(savedPixels.element > 1f)
                    }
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

                    // A wheel pulse is sent on every poll until the body reaches the bottom
                    // (normalized value 0.9999 or more). Because the pulses form one continuous
                    // gesture, they must never turn the page.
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
                    // Only a new gesture that starts at the bottom edge may turn the page, and by
                    // exactly one.
                    s.step("fresh downward gesture turns from the bottom edge") { c ->
                        defineWheel(wheelAt, c, -1.0)
                    }.frames(4).step("bottom edge advances exactly one page") { c ->
                        check(definePage(c) == nativePage.element + 1)
                        defineFits(readingOutline, readingPlans, c)
                    }

                    s.step("upward gesture returns from the new page top edge") { c ->
                        defineWheel(wheelAt, c, 1.0)
                    }.frames(4).step("wheel return preserves the expanded topic") { c ->
                        check(definePage(c) == nativePage.element
                            && c.el("#player-guide-details-content").element().isDisplayed)
                    }.waitUntil("release page-turn gesture before scrolling the restored page") {
                        System.nanoTime() - wheelAt.element >= 300_000_000L
                    }
                    // Mirror of the bottom-edge test: the top counts as reached below 0.01 px of
                    // article offset.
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
                    s.step("fresh upward gesture turns from the top edge") { c ->
                        defineWheel(wheelAt, c, 1.0)
                    }.frames(4).step("top edge returns exactly one page") { c ->
                        check(definePage(c) == nativePage.element - 1)
                        defineFits(readingOutline, readingPlans, c)
                    }
                    // Moves off the page that was just left, so the next topic starts from a page
                    // other than the one under test.
                    defineKey(s, GLFW.GLFW_KEY_PAGE_DOWN)

                    defineClick(s, previousY, stable, x, y, "player-guide-nav-attributes-functions")
                    defineClick(s, previousY, stable, x, y, "player-guide-nav-attributes-functions|属性的显示")
                    // Each topic keeps its own disclosure state. This topic's details must start
                    // collapsed even though the previous topic's details were left open.
                    s.step("second topic owns independent details and keeps save instructions visible") { c ->
                        check(!c.el("#player-guide-details-content").element().isDisplayed)
                        defineFits(readingOutline, readingPlans, c)
                        check(c.query().withId("player-guide-image-attribute-overhead").count() == 1)
                    }.screenshot("guide_reading_attributes_collapsed")
                    defineClick(s, previousY, stable, x, y, "player-guide-details-toggle")
                    s.step("attribute details retain original screenshots and rules") { c ->
                        checkAttributeDetails(nativePage, readingOutline, readingPlans, c)
                    }.frames(12).step("remember scrolled attribute details before closing") { c ->
                        savedPixels.element = defineArticlePixels(c)
                        check(savedPixels.element > 1f)
                    }.screenshot("guide_reading_attributes_expanded")
                    // Closing and reopening through the workspace must restore the topic, its
                    // expanded details and the scroll offset saved above.
                    defineClick(s, previousY, stable, x, y, "player-guide-back")
                    defineClick(s, previousY, stable, x, y, "workspace-guide")
                    defineOpened(s, "属性")
                    s.step("closing and reopening restores this topic and its details") { c ->
                        checkReopenedAttributeDetails(nativePage, savedPixels, readingOutline, readingPlans, c)
                    }
                }

                defineClick(s, previousY, stable, x, y, "player-guide-back")
                s.step("selected pages return to the same workspace") { c ->
                    check(c.mc().screen === currentScreen()
                        && !PlayerGuide.isOpen(c.mc().screen as ModularUIScreen))
                    // The full-document audits run only when the whole guide was captured. A
                    // partial range would report topics or steps as missing.
                    if (from == 1 && to.element == total) {
                        // 18 is the number of distinct disclosures this scenario expects to have
                        // verified over the whole guide.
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
                        // Expected order is every outline section that has content. Consecutive
                        // captured pages of one section collapse into a single entry, so a split
                        // topic still counts once.
                        val expected = PlayerGuideDocument.outline(
                            PlayerGuideDocument.sections(PlayerGuideDocument.parse(raw)),
                        )
                            .filter { it.section.content.isNotEmpty() }
                            .map { it.number }
                        val visited = ArrayList<String>()
                        selected.forEach { item ->
                            val section = item.asJsonObject.get("section").asString
                            if (visited.lastOrNull() != section) visited.add(section)
                        }
                        check(visited == expected) {
                            "Missing, reordered or repeated topics: $visited != $expected"
                        }
                        // Only content items with a lead count as reading steps. Each is keyed by
                        // its section number, so a step shown under the wrong section fails the
                        // match.
                        val expectedSteps = PlayerGuideDocument.outline(
                            PlayerGuideDocument.sections(PlayerGuideDocument.parse(raw)),
                        ).flatMap { entry ->
                            entry.section.content
                                .filter { it.lead != null }
                                .map { entry.number to it.text }
                        }
                        val visitedSteps = ArrayList<Pair<String, String>>()
                        selected.forEach { item ->
                            val entry = item.asJsonObject
                            entry.getAsJsonArray("steps").forEach { step ->
                                val key = entry.get("section").asString to step.asString
                                // Repeated consecutive keys are collapsed because a step may
                                // appear on more than one page at a page break.
                                if (visitedSteps.lastOrNull() != key) visitedSteps.add(key)
                            }
                        }
                        check(visitedSteps == expectedSteps) {
                            "Missing, reordered or detached reading steps"
                        }
                    }
                }
                s.closeScreen()
                // Ends the definition of the pages-only run. The interface and blueprint checks
                // below are not registered.
                return
            }

            s.step("directory before leaf selection") { c ->
                defineDirectory(directoryEvidence, directoryBefore, c, "before")
            }.screenshot("guide_directory_before")
            defineClick(s, previousY, stable, x, y, "player-guide-nav-main-1")
            s.step("directory after first leaf selection") { c ->
                defineDirectory(directoryEvidence, directoryBefore, c, "after_1_1")
            }.screenshot("guide_directory_after_1_1")
            // Selecting the same leaf again is recorded as its own layout sample, so the directory
            // evidence shows whether a repeated click moves any rows.
            defineClick(s, previousY, stable, x, y, "player-guide-nav-main-1")
            s.step("directory after repeated leaf selection") { c ->
                defineDirectory(directoryEvidence, directoryBefore, c, "repeat_1_1")
            }

            s.step("three panes and legible text") { c ->
                val left = c.el("#player-guide-sidebar").bounds()
                val right = c.el("#player-guide-tutorial-sidebar").bounds()
                val reader = c.el("#player-guide-page").bounds()
                defineFixedTemplate(c)
                check(reader.x() > left.x() + left.width() && right.x() > reader.x() + reader.width())
                scaleMetrics = defineMetrics(c)
                // Minimum heading and body text metrics at GUI scale 4. The same values are later
                // compared at GUI scale 2.
                check(scaleMetrics[0] >= 16.9 && scaleMetrics[1] >= 15.9)
                val selectedButton = c.query().withId("player-guide-nav-main-1").one().element()
                val label = selectedButton.children.filterIsInstance<TextElement>().first {
                    it.hasClass("guide-button-text")
                }
                check(selectedButton.sizeHeight >= 8.5f
                    && label.positionY >= selectedButton.positionY
                    && label.positionY + label.sizeHeight <= selectedButton.positionY + selectedButton.sizeHeight)
                check(selectedButton.hasClass("selected"))
                defineFits(readingOutline, readingPlans, c)
                for ((chapters, containerId) in listOf(
                    PlayerGuideDocument.interfaceChapters to "player-guide-contents",
                    PlayerGuideDocument.functionChapters to "player-guide-tutorials",
                )) {
                    val container = c.el("#$containerId").element()
                    for ((id, title) in chapters) {
                        val button = c.query().withId("player-guide-nav-$id").one().element()
                        var owner: UIElement? = button
                        // Walks up the parent chain, so a button is accepted only if it sits
                        // somewhere inside the directory it belongs to.
                        while (owner != null && owner !== container) owner = owner.parent
                        check(owner === container) { "$title belongs to wrong directory" }
                        val text = button.children.filterIsInstance<TextElement>().first {
                            it.hasClass("guide-button-text")
                        }
                        // The label must equal the bare title. A section number in front of it
                        // fails this check.
                        check(text.text.string == title) {
                            "Number leaked into directory: ${text.text.string}"
                        }
                    }
                }
            }.screenshot("guide_main")
            defineSeekImage(s, "main-assets")

            s.step("prose and illustration share available page height") { c ->
                check(c.query().withId("player-guide-image-main-assets").count() == 1)
                check(c.query().withId("player-guide-editorial").count() == 1
                    || c.el("#player-guide-body").element().children[1].children[1].children
                        .any { it.hasClass("guide-copy") })
                defineFits(readingOutline, readingPlans, c)
            }.screenshot("guide_image_preview")

            s.step("remember page") { c ->
                rememberedPage = definePage(c)
                val image = c.el("#player-guide-image-main-assets").bounds()
                firstPanelAspect.element = image.width() / image.height()
            }
            defineKey(s, GLFW.GLFW_KEY_PAGE_DOWN)
            s.step("page down turns one page") { c -> check(definePage(c) == rememberedPage + 1) }
            defineKey(s, GLFW.GLFW_KEY_PAGE_UP)
            s.step("page up restores page") { c -> check(definePage(c) == rememberedPage) }

            // On a page that fits its viewport, a wheel pulse over the image must turn one page,
            // not scroll the image.
            s.step("wheel over image turns page") { c ->
                val image = c.el("#player-guide-image-main-assets").bounds()
                c.input().scroll(image.centerX(), image.centerY(), -1.0)
            }.frames(4)
            s.step("wheel produced one reading page") { c ->
                check(definePage(c) == rememberedPage + 1)
                defineFits(readingOutline, readingPlans, c)
            }

            defineClick(s, previousY, stable, x, y, "player-guide-nav-main-1")
            // The second panel is located by searching rather than by a fixed page number, so
            // repagination does not break the test.
            s.waitUntil("find the second panel independently of pagination") { c ->
                findSecondPanel(secondPanelId, imageWidth, firstPanelAspect, c)
            }.frames(4)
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
            s.step("zoom opens the clicked second panel") { c ->
                val full = c.el("#player-guide-full-image").bounds()
                // imageWidth holds the second panel's aspect ratio here, not a width, as stored by
                // findSecondPanel.
                check(abs(full.width() / full.height() - imageWidth.element) < 0.01f)
            }.screenshot("guide_image_second_panel_zoom")
            defineKey(s, GLFW.GLFW_KEY_ESCAPE)
            defineKey(s, GLFW.GLFW_KEY_PAGE_DOWN)
            // Page Down then Previous must come back to the page before this one.
            s.step("remember before previous button") { c -> rememberedPage = definePage(c) - 1 }
            defineClick(s, previousY, stable, x, y, "player-guide-previous")
            s.step("previous button returns") { c -> check(definePage(c) == rememberedPage) }

            defineClick(s, previousY, stable, x, y, "player-guide-nav-main-1")
            defineSeekImage(s, "main-assets")
            s.step("remember first image page") { c -> rememberedPage = definePage(c) }
            defineClick(s, previousY, stable, x, y, "player-guide-image-main-assets")
            s.step("image initially fits fully") { c ->
                defineCenteredImage(c)
                for (id in listOf("player-guide-zoom-in", "player-guide-zoom-out")) {
                    val button = c.el("#$id").element()
                    // The zoom buttons must keep at least 6 px of size and 5 px of content width
                    // at GUI scale 4.
                    check(button.sizeWidth >= 6f && button.contentWidth >= 5f)
                }
                check(c.el("#player-guide-back").element().children.filterIsInstance<TextElement>()
                    .first { it.hasClass("guide-button-text") }.text.string == "返回说明")
                val full = c.el("#player-guide-full-image").bounds()
                val viewport = c.el("#player-guide-zoom").`as`(ScrollerView::class.java).viewPort
                check(full.width() <= viewport.contentWidth && full.height() <= viewport.contentHeight)
                imageWidth.element = full.width()
            }.screenshot("guide_image_zoom")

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
            defineKey(s, GLFW.GLFW_KEY_ESCAPE)
            // Escape closes only the zoom view. The guide stays open on the same page.
            s.step("escape preserves page and editor") { c ->
                check(PlayerGuide.isOpen(c.mc().screen as ModularUIScreen))
                check(definePage(c) == rememberedPage)
            }

            defineClick(s, previousY, stable, x, y, "player-guide-image-main-assets")
            s.step("reopen resets image fit and pan") { c ->
                defineCenteredImage(c)
                val zoom = c.el("#player-guide-zoom").`as`(ScrollerView::class.java)
                check(zoom.horizontalScroller.normalizedValue == 0f
                    && zoom.verticalScroller.normalizedValue == 0f)
                // 1 px tolerance here, against 0.5 px in the native-tutorial check, because this
                // image is fitted at a different size.
                check(abs(c.el("#player-guide-full-image").bounds().width() - imageWidth.element) < 1f)
            }
            defineKey(s, GLFW.GLFW_KEY_ESCAPE)

            defineClick(s, previousY, stable, x, y, "player-guide-nav-main-2")
            // Choosing a directory entry while zoomed must close the zoom without shifting the
            // directory rows.
            s.step("directory exits zoom without moving leaf rows") { c ->
                check(!c.el("#player-guide-zoom").element().isDisplayed)
                defineDirectory(directoryEvidence, directoryBefore, c, "after_1_2_from_zoom")
            }.screenshot("guide_directory_layout")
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

            defineClick(s, previousY, stable, x, y, "player-guide-nav-state-tree")
            repeat(2) {
                defineClick(s, previousY, stable, x, y, "player-guide-nav-state-tree-1")
                s.step("state settings selection keeps directory width and single-line labels $it") { c ->
                    defineFixedTemplate(c)
                    val button = c.query().withId("player-guide-nav-state-tree-1").one().element()
                    val label = button.children.filterIsInstance<TextElement>().first {
                        it.hasClass("guide-button-text")
                    }
                    // The long label must scroll on hover instead of wrapping, and stay inside its
                    // button within 0.5 px.
                    check(label.textStyle.textWrap() == TextWrap.HOVER_ROLL)
                    check(label.positionX >= button.positionX
                        && label.positionX + label.sizeWidth <= button.positionX + button.sizeWidth + 0.5f)
                    check(label.positionY >= button.positionY
                        && label.positionY + label.sizeHeight <= button.positionY + button.sizeHeight + 0.5f)
                }
            }
            s.screenshot("guide_directory_stable_width")

            // Interfaces-only mode checks the first ten interface pages against their JSON layouts
            // and then returns. The full-page inventory and the editor round-trips below are not
            // registered.
            if (interfacesOnly) {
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
                    // The page number label is expected to read "1 / 7".
                    check(c.el("#player-guide-page-number").`as`(Label::class.java).text.string == "1 / 7")
                }

                for (expected in 1..10) {
                    // Page 8 is reached from the state-tree directory entry instead of Page Down,
                    // to check that directory navigation lands on the same layout.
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
                defineKey(s, GLFW.GLFW_KEY_PAGE_DOWN)
                s.step("next interface page shares approved rendering") { c ->
                    check(definePage(c) == 11 && c.query().withId("player-guide-editorial").count() == 1)
                    defineFits(readingOutline, readingPlans, c)
                }.screenshot("guide_batch1_unchanged_next")
                defineClick(s, previousY, stable, x, y, "player-guide-nav-state-tree-functions")
                s.step("right article shares approved header and hierarchy") { c ->
                    check(c.query().withId("player-guide-editorial").count() == 0)
                    defineFixedTemplate(c)
                    defineFits(readingOutline, readingPlans, c)
                }.screenshot("guide_batch1_unchanged_right")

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

                defineClick(s, previousY, stable, x, y, "player-guide-nav-animation-graph-functions")
                defineClick(s, previousY, stable, x, y, "player-guide-nav-animation-graph-functions|输入源")
                // An input group that exists only in the directory has no page of its own, so
                // selecting it must open its first content topic.
                s.step("directory-only input group opens first content topic") { c ->
                    val title = c.el("#player-guide-location").`as`(Label::class.java).text.string
                    check(title.contains("动画节点"))
                    defineFits(readingOutline, readingPlans, c)
                }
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
                inventoryFrames.element = if (page == inventoryPage.element
                    && abs(height - inventoryHeight.element) < 0.05f
                ) {
                    inventoryFrames.element + 1
                } else {
                    0
                }
                inventoryPage.element = page
                inventoryHeight.element = height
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
            s.step("final page disables next") { c ->
                check(!c.el("#player-guide-next").element().isActive)
            }
            defineKey(s, GLFW.GLFW_KEY_END)
            s.step("end stays on final page") { c -> check(definePage(c) == definePageTotal(c)) }

            defineClick(s, previousY, stable, x, y, "player-guide-home")
            // Every chapter must open on its title, and its first child must be marked selected.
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
            s.step("collapsed children hidden") { c ->
                check(!c.query().withId("player-guide-nav-main-1").one().element()
                    .parent!!.parent!!.parent!!.isDisplayed)
            }
            defineClick(s, previousY, stable, x, y, "player-guide-toggle-main")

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

            defineClick(s, previousY, stable, x, y, "player-guide-nav-state-tree-functions")
            defineClick(s, previousY, stable, x, y, "player-guide-nav-state-tree-functions|运行逻辑")
            var rightBefore: List<List<Float>> = emptyList()
            s.step("right directory before leaf click") { c ->
                rightBefore = defineRightCoordinates(c)
                directoryEvidence.add("right_before", Gson().toJsonTree(rightBefore))
            }.screenshot("guide_functions_before")
            // Clicking the already selected leaf must not move any right-directory row by more
            // than 0.1 px.
            defineClick(s, previousY, stable, x, y, "player-guide-nav-state-tree-functions|运行逻辑")
            s.step("right directory leaf positions unchanged") { c ->
                val after = defineRightCoordinates(c)
                for ((coordinate, expectedCoordinate) in after.flatten() zip rightBefore.flatten()) {
                    check(abs(coordinate - expectedCoordinate) < 0.1f)
                }
                directoryEvidence.add("right_after", Gson().toJsonTree(after))
                // Relative path, written beside the page inventory in the checked working
                // directory.
                Files.writeString(Path.of("guide-directory-coordinates.json"), directoryEvidence.toString())
            }.screenshot("guide_functions_after")
            s.step("remember before right scroll") { c ->
                rememberedPage = definePage(c)
                rememberedScroll.element = c.el("#player-guide-contents").`as`(ScrollerView::class.java)
                    .verticalScroller.normalizedValue
            }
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

            defineClick(s, previousY, stable, x, y, "player-guide-nav-animation-graph-functions")
            defineClick(s, previousY, stable, x, y, "player-guide-nav-animation-graph-functions|输入源")
            defineClick(s, previousY, stable, x, y, "player-guide-nav-animation-graph-functions|动画节点")
            defineOpened(s, "动画节点")
            defineKey(s, GLFW.GLFW_KEY_PAGE_DOWN)
            s.screenshot("guide_animation_input_layout")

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

            defineClick(s, previousY, stable, x, y, "player-guide-back")
            // Switches to GUI scale 2 to check that guide text keeps the same physical size.
            s.step("default scale") { c ->
                defineScale(c.mc().screen!!, 2)
            }.frames(8)
            defineClick(s, previousY, stable, x, y, "workspace-guide")
            defineClick(s, previousY, stable, x, y, "player-guide-nav-main-1")
            s.step("physical type size independent of GUI scale") { c ->
                check(c.mc().window.isFullscreen && c.mc().options.guiScale().get() == 2)
                for ((value, baseline) in defineMetrics(c) zip scaleMetrics) {
                    // Each metric must stay within 1 unit of its GUI 4 baseline.
                    check(abs(value - baseline) < 1f)
                }
                defineFits(readingOutline, readingPlans, c)
            }.screenshot("guide_fullscreen_default_scale")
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
            defineKey(s, GLFW.GLFW_KEY_ESCAPE)
            s.step("guide leaves editor scale unchanged") { c ->
                check(c.mc().options.guiScale().get() == 2)
                // Restores GUI scale 4 for the editor round-trips that follow.
                defineScale(c.mc().screen!!, 4)
            }.frames(4)

            s.openScreen("state tree") {
                val state = StateTreeEditorNode(
                    id = "idle",
                    displayName = "待机",
                    x = 120.0,
                    y = 100.0,
                )
                val document = StateTreeAuthoringDocument(
                    treeId = "dbe_npc:state_trees/guide",
                    displayName = "待机",
                    initialStateId = "idle",
                    nodes = mutableListOf(state),
                )
                // The editor owns the document and is passed as the client of the shell screen.
                // The shell gets a placeholder SCXML.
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
                    client = owner,
                ))
            }.awaitModularUI()
            defineRoundtrip(s, current, previousY, stable, x, y, "state-tree-guide", "状态树", "guide_state_tree")

            s.openScreen("skill editor") {
                SkillEditorSelection.select(pack, ModelDefaultHumanoid.getAnimatedPlayerIndex())
                actionOwner = AnimationEditorScreen(
                    parent,
                    ModelDefaultHumanoid.getAnimatedPlayerIndex(),
                    skillPackId = pack,
                    skillId = "sample",
                )
                actionScreen = actionOwner.createTypedTimelineShell() as AnimationEditorShellScreen
                defineScale(actionScreen)
            }.awaitModularUI().step("unsaved action") {
                // Leaves an unsaved edit (2.5 against the committed 1.5). The guide must not save
                // it, discard it or close its session.
                check(actionOwner.document.setActionDuration(2.5))
                closeCount = actionScreen.ownedSessionCloseCountForFixture()
            }
            defineClick(s, previousY, stable, x, y, "animation-editor-guide")
            defineOpened(s, "技能编辑")
            // Ctrl+Z is sent while the guide is open. The later check that the duration is still
            // 2.5 shows the undo did not reach the editor.
            s.step("undo blocked while reading") { c ->
                c.input().keyDown(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL)
                c.input().keyUp(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL)
            }.screenshot("guide_skill_editing")
            defineClick(s, previousY, stable, x, y, "player-guide-nav-skill-functions")
            defineClick(s, previousY, stable, x, y, "player-guide-nav-skill-functions|标签规则")
            s.step("complete timeline page fits") { c -> defineFits(readingOutline, readingPlans, c) }
                .screenshot("guide_skill_wide")
                .screenshot("guide_color_detail")

            defineKey(s, GLFW.GLFW_KEY_ESCAPE)
            s.step("unsaved action and session preserved") {
                check(actionOwner.document.getActionDuration() == 2.5)
                check(actionScreen.ownedSessionCloseCountForFixture() == closeCount)
                // The official copy must still read 1.5, so opening the guide wrote nothing to
                // disk.
                check(ActionAssetStorage(pack).readOfficial("sample").getOrThrow()!!.duration == 1.5)
            }
            // Only the explicit save button may write the preserved 2.5 draft.
            defineClick(s, previousY, stable, x, y, "animation-editor-save")
            s.waitUntil("explicit save writes preserved draft") {
                ActionAssetStorage(pack).readOfficial("sample").getOrThrow()!!.duration == 2.5
            }

            for ((tab, title) in listOf("skills" to "技能管理", "tags" to "标签", "attributes" to "属性")) {
                defineClick(s, previousY, stable, x, y, "skill-tab-$tab")
                defineRoundtrip(s, current, previousY, stable, x, y, "animation-editor-guide", title, "guide_$tab")
            }

            s.openScreen("state machine") {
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

        // Needs a real fullscreen 1920x1080 window. Prewarming makes sure the blueprint editor
        // classes are loaded before the first blueprint opens.
        s.step("MGMC blueprint runtime is available") { c ->
            check(c.mc().window.isFullscreen && c.mc().window.width == 1920 && c.mc().window.height == 1080)
            check(BlueprintEditorClient.prewarmMgmcBlueprintEditor())
        }
        for ((kind, heading) in listOf("animation" to "动画图", "condition" to "条件蓝图", "subgraph" to "创建子图")) {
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
                // A dirty flag and an odd viewport (123, 87, zoom 0.8) are set so the test can
                // show the guide kept the same screen and state.
                state.isDirty = true
                state.viewport.set(123f, 87f, 0.8f)
                // Clicks where the old guide hotspot used to be. The screen must stay the same.
                c.input().mouseDown(63f, 13f, 0)
                c.input().mouseUp(63f, 13f, 0)
                check(c.mc().screen === blueprint) { "Invisible legacy guide hotspot is still active" }
                x.element = if (kind == "subgraph") {
                    // The subgraph toolbar places its help button by name. The other kinds use a
                    // fixed point 15 px from the right edge.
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
            s.step("same blueprint and unsaved state") { c ->
                check(c.mc().screen === blueprint)
                check(state.isDirty)
                check(abs(state.viewport.toScreenX(0f) - 123f) < 1f)
                // Cleared so leaving the screen later does not prompt about unsaved changes.
                state.isDirty = false
            }
        }
        s.step("ordinary blueprint has no unrelated guide") {
            check(BlueprintEditorClient.openMgmcBlueprint(
                parent,
                "uitest_guide_unrelated",
                initial = "{\"format_version\":5,\"_version\":0,\"nodes\":[],\"connections\":[]}",
            ))
        }.frames(3).step("unused toolbar does not open guide") { c ->
            current.element = c.mc().screen!!
            // Compared by class name.
            check(currentScreen().javaClass.name == "ltd.opens.mg.mc.client.gui.screens.BlueprintScreen")
            c.input().mouseDown(63f, 13f, 0)
            c.input().mouseUp(63f, 13f, 0)
            check(c.mc().screen === currentScreen())
        }.screenshot("guide_blueprint_ordinary_entry").step("press ordinary blueprint help") { c ->
            x.element = currentScreen().width - 15f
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
        s.closeScreen()
    }
}
