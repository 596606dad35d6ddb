package cn.velvatec.ui.documentation

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.TestContext
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import org.lwjgl.glfw.GLFW

@LDLRegisterClient(
    name = "player_guide",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
class PlayerGuideScenario : UIScenario {

    private fun defineCapturePage(
        templateIds: List<String>,
        templateParts: Ref.ObjectRef<List<UIElement>>,
        selected: JsonArray,
        scenario: PlayerGuideScenario,
        readingOutline: Ref.ObjectRef<List<PlayerGuideDocument.OutlineEntry>>,
        readingPlans: Ref.ObjectRef<JsonObject>,
        c: TestContext,
        capture: String,
    ) {
        // Captures are only comparable at GUI scale 4, so any other scale stops the run here.
        check(c.mc().options.guiScale().get() == 4)
        defineFixedTemplate(c)
        defineFits(scenario, readingOutline, readingPlans, c)
        // The template parts captured earlier must still be the same instances, checked by
        // identity, so the page was laid out without rebuilding them.
        for ((id, part) in templateIds.zip(templateParts.element)) {
            check(c.el("#$id").element() === part)
        }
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
     * Counts guide-image elements, skipping the whole subtree of any element that is not
     * displayed, so images inside collapsed details are not counted.
     */
    private fun countVisibleImages(element: UIElement): Int {
        if (!element.isDisplayed) return 0
        return (if (element.hasClass("guide-image")) 1 else 0) +
            element.children.sumOf(::countVisibleImages)
    }

    /**
     * Runs once per frame and returns true only when the walk is finished on the last page; every
     * other path returns false so the caller calls again next frame. State lives in the Ref
     * holders so it survives between calls.
     */
    private fun pageStep(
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
        scenario: PlayerGuideScenario,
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
        // When specific pages are requested, other pages are skipped with Page Down without
        // capture or audit; reaching the last page still ends the walk so an unmatched request set
        // cannot loop forever.
        if (requestedPages.isNotEmpty() && page !in requestedPages) {
            if (page == lastPage.element) return true
            c.input().keyDown(GLFW.GLFW_KEY_PAGE_DOWN, 0)
            c.input().keyUp(GLFW.GLFW_KEY_PAGE_DOWN, 0)
            return false
        }
        val height = c.el("#player-guide-body").bounds().height()
        // Counts consecutive frames on an unchanged page whose body height stays within 0.05; this
        // counter also gates every disclosure step, which resets it to 0 after each key press so
        // each press waits three settled frames.
        inventoryStableFrames.element = if (
            page == inventoryPage.element && abs(height - inventoryHeight.element) < 0.05f
        ) inventoryStableFrames.element + 1 else 0
        inventoryPage.element = page
        inventoryHeight.element = height
        // A page is captured only after its body height has held within 0.05 of the previous
        // frame's value for three consecutive frames on the same page; any page change or height
        // change resets the count to 0.
        if (page != capturedPage.element && inventoryStableFrames.element < 3) return false
        if (page != capturedPage.element && inventoryStableFrames.element == 3) {
            // Page numbers are zero-padded to three digits so file names sort in order, e.g. page
            // 7 gives guide_pages_007.
            val capture = "guide_pages_${page.toString().padStart(3, '0')}"
            defineCapturePage(
                templateIds,
                templateParts,
                selected,
                scenario,
                readingOutline,
                readingPlans,
                c,
                capture,
            )
            c.screenshot(capture)
            capturedPage.element = page
            return false
        }
        // The normal audit runs only while no disclosure is in progress; once the walk has
        // started, re-running it would disturb the open details.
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
        // Each page with a details toggle is walked once; membership in verifiedDetailPages stops
        // a second walk after the page scrolls back up.
        if (c.query().withId("player-guide-details-toggle").count() > 0 &&
            page !in verifiedDetailPages) {
            val toggle = c.el("#player-guide-details-toggle").element()
            val details = c.el("#player-guide-details-content").element()
            val scroller = c.el("#player-guide-reading-scroll").`as`(ScrollerView::class.java)
            // Disclosure walk: focus the toggle, open it, capture the details, audit and close, then scroll back up.
            when (disclosureState.element) {
                0 -> {
                    check(!details.isDisplayed)
                    c.input().keyDown(GLFW.GLFW_KEY_TAB, 0)
                    c.input().keyUp(GLFW.GLFW_KEY_TAB, 0)
                    disclosureState.element = 1
                    inventoryStableFrames.element = 0
                    return false
                }
                // Tab must have moved focus onto the toggle and the toggle must sit fully inside
                // the scroll viewport, with 0.5 of slack for rounding, before Enter opens it.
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
                2 -> {
                    if (inventoryStableFrames.element < 3 || !details.isDisplayed) return false
                    defineFits(scenario, readingOutline, readingPlans, c)
                    check(details.children.isNotEmpty())
                    c.screenshot("guide_details_${page.toString().padStart(3, '0')}")
                    disclosureState.element = 3
                    inventoryStableFrames.element = 0
                    return false
                }
                // The details are audited while open, then Tab and Enter close them.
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
                    // Tab and Enter are sent back to back in the same frame, with no settle wait
                    // between them.
                    c.input().keyDown(GLFW.GLFW_KEY_TAB, 0)
                    c.input().keyUp(GLFW.GLFW_KEY_TAB, 0)
                    c.input().keyDown(GLFW.GLFW_KEY_ENTER, 0)
                    c.input().keyUp(GLFW.GLFW_KEY_ENTER, 0)
                    disclosureState.element = 4
                    inventoryStableFrames.element = 0
                    return false
                }
                // After closing, Up is pressed one step per frame until defineArticlePixels
                // reports 0.25 or less, so the next page starts from near the top.
                4 -> {
                    if (inventoryStableFrames.element < 3 || details.isDisplayed) return false
                    if (defineArticlePixels(c) > 0.25f) {
                        c.input().keyDown(GLFW.GLFW_KEY_UP, 0)
                        c.input().keyUp(GLFW.GLFW_KEY_UP, 0)
                        return false
                    }
                    verifiedDetailPages.add(page)
                    disclosureState.element = 0
                    // The page must already be in selected, which holds because the capture for
                    // this page happens before any disclosure step; first throws otherwise.
                    selected.first { it.asJsonObject.get("page").asInt == page }
                        .asJsonObject.addProperty("detailsVerified", true)
                    return false
                }
                else -> return false
            }
        }
        if (page == lastPage.element) return true
        c.input().keyDown(GLFW.GLFW_KEY_PAGE_DOWN, 0)
        c.input().keyUp(GLFW.GLFW_KEY_PAGE_DOWN, 0)
        return false
    }

    /**
     * Scrolls at the viewport centre so the wheel event lands on the reader, and stores the time
     * of the event for later settling checks.
     */
    private fun wheel(wheelAt: Ref.LongRef, c: TestContext, y: Double) {
        val viewport = c.el("#player-guide-reading-scroll").`as`(ScrollerView::class.java).viewPort
        c.input().scroll(viewport.contentX + viewport.contentWidth / 2,
            viewport.contentY + viewport.contentHeight / 2, y)
        wheelAt.element = System.nanoTime()
    }

    private fun captureDisclosureTarget(
        nativePage: Ref.IntRef,
        disclosureY: Ref.FloatRef,
        scenario: PlayerGuideScenario,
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
        // A closed toggle's label starts with the full-width plus sign; verifyDisclosureExpanded
        // expects the minus sign once it is open.
        check(label.startsWith("\uff0b"))
        check(c.query().withId("player-guide-image-skill-tag-rules").count() == 1)
        defineFits(scenario, readingOutline, readingPlans, c)
        // The toggle's y is recorded so expanding can be checked not to move it.
        disclosureY.element = c.el("#player-guide-details-toggle").bounds().y()
    }

    private fun verifyDisclosureExpanded(
        nativePage: Ref.IntRef,
        disclosureY: Ref.FloatRef,
        rememberedScroll: Ref.FloatRef,
        scenario: PlayerGuideScenario,
        readingOutline: Ref.ObjectRef<List<PlayerGuideDocument.OutlineEntry>>,
        readingPlans: Ref.ObjectRef<JsonObject>,
        c: TestContext,
    ) {
        check(c.el("#player-guide-details-content").element().isDisplayed)
        defineFits(scenario, readingOutline, readingPlans, c)
        val label = c.el("#player-guide-details-toggle").element().children
            .filterIsInstance<TextElement>()
            .single { it.hasClass("guide-button-text") }
            .text.string
        check(label.startsWith("\u2212"))
        check(definePage(c) == nativePage.element)
        // Expanding must grow the content below the toggle only; a shift of 0.5 or more means
        // content above it changed.
        check(abs(c.el("#player-guide-details-toggle").bounds().y() - disclosureY.element) < 0.5f) {
            "Expanding moved the disclosure button"
        }
        val scroller = c.el("#player-guide-reading-scroll").`as`(ScrollerView::class.java)
        // The open details must make the content taller than the viewport, otherwise the following
        // scroll checks would have nothing to scroll.
        check(scroller.getContainerHeight() > scroller.viewPort.contentHeight)
        rememberedScroll.element = scroller.verticalScroller.normalizedValue
        val viewport = scroller.viewPort
        c.input().scroll(viewport.contentX + viewport.contentWidth / 2,
            viewport.contentY + viewport.contentHeight / 2, -5.0)
    }

    private fun scrollUpThree(nativePage: Ref.IntRef, wheelAt: Ref.LongRef, c: TestContext) {
        repeat(3) { wheel(wheelAt, c, -1.0) }
        // Three wheel steps must stay within the same guide page rather than turning it.
        check(definePage(c) == nativePage.element)
    }

    private fun scrollDownThree(nativePage: Ref.IntRef, wheelAt: Ref.LongRef, c: TestContext) {
        repeat(3) { wheel(wheelAt, c, 1.0) }
        check(definePage(c) == nativePage.element)
    }

    private fun rememberPageAndScroll(
        nativePage: Ref.IntRef,
        scenario: PlayerGuideScenario,
        readingOutline: Ref.ObjectRef<List<PlayerGuideDocument.OutlineEntry>>,
        readingPlans: Ref.ObjectRef<JsonObject>,
        c: TestContext,
    ) {
        check(c.el("#player-guide-details-content").element().isDisplayed)
        defineFits(scenario, readingOutline, readingPlans, c)
        nativePage.element = definePage(c)
        val viewport = c.el("#player-guide-reading-scroll").`as`(ScrollerView::class.java).viewPort
        c.input().scroll(viewport.contentX + viewport.contentWidth / 2,
            viewport.contentY + viewport.contentHeight / 2, -3.0)
    }

    private fun checkSavedArticle(
        nativePage: Ref.IntRef,
        savedPixels: Ref.FloatRef,
        scenario: PlayerGuideScenario,
        readingOutline: Ref.ObjectRef<List<PlayerGuideDocument.OutlineEntry>>,
        readingPlans: Ref.ObjectRef<JsonObject>,
        c: TestContext,
    ) {
        check(definePage(c) == nativePage.element &&
            c.el("#player-guide-details-content").element().isDisplayed)
        defineFits(scenario, readingOutline, readingPlans, c)
        // Compares against the scroll pixels saved earlier to show the article position survived,
        // with the details still open on the same page.
        defineSameArticlePixels(c, savedPixels.element)
    }

}
