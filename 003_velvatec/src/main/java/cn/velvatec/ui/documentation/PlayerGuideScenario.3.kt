package cn.velvatec.ui.documentation

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.TestContext
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

@LDLRegisterClient(registry = "ldlib2:ui_scenario", name = "player_guide", group = "spark", environment = RegistrationEnvironment.DEV_ONLY)
class PlayerGuideScenario : UIScenario {

    private fun defineFitsVerify(reader: UIElement, c: TestContext, e: UIElement) {
        // Hidden elements and their whole subtree are skipped. The 0.5 slack absorbs rounding at
        // the reader's right edge.
        if (!e.isDisplayed()) return
        check(e.positionX + e.sizeWidth <= reader.positionX + reader.sizeWidth + 0.5f) {
            "Page ${definePage(c)} clips horizontally: ${e.id}"
        }
        // Text must render at least about 16 real pixels. Font size 8 at GUI scale 2 passes, since
        // 16 >= 15.9.
        if (e is TextElement) check(e.textStyle.fontSize() * c.mc().window.guiScale >= 15.9)
        e.children.forEach { defineFitsVerify(reader, c, it) }
    }

    private fun defineFitsCheckReading(e: UIElement) {
        if (!e.isDisplayed()) return
        if (e is TextElement && e.hasClass("guide-text")) {
            check(!e.text.string.startsWith("\u3000\u3000"))
            // Ideographic spaces are stripped before the list test, so an indented "- item" still
            // counts as a list line and needs no indent.
            val plain = e.text.string.replace("\u3000", "")
            // list items and numbered lines are not indented
            if (!Regex("^[-*+0-9]").containsMatchIn(plain)) check(e.text.string.startsWith("\u3000"))
        }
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
                    // dx and dy are the overlap extents of the two label boxes. Labels only clash
                    // when both exceed 0.3, so touching edges pass.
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

    private fun defineFitsDescendants(e: UIElement): List<UIElement> =
        listOf(e) + e.children.flatMap { defineFitsDescendants(it) }

    private fun defineFitsNormalized(value: String): String =
        value.filterNot { it.isWhitespace() || it == '*' || it == '`' }

    private fun defineFitsCheckArticleText(scale: Double, unit: Double, reader: UIElement, element: UIElement) {
        if (element is TextElement) {
            val expected = when {
                element.hasClass("guide-text") || element.hasClass("guide-card-prose") -> 20f
                element.hasClass("guide-card-title") -> 22f
                element.hasClass("guide-native-caption") -> 18f
                else -> null
            }
            // The expected size is the class's base size times scale times unit. Base 20 at scale
            // 1.5 and unit 1 must be 30 within 0.05. Classes without a base size are not checked.
            check(expected == null || abs(element.textStyle.fontSize() - expected * scale * unit) < 0.05f)
            if (element.hasClass("guide-text")) {
                check(!element.text.string.startsWith("\u3000\u3000")) { "Article adds an extra first-line indent" }
            }
            check(element.positionY + element.sizeHeight <= reader.positionY + reader.sizeHeight + 0.5f)
        }
        if (element.hasClass("guide-native-note")) {
            val title = element.children.single { it.hasClass("guide-card-title") } as TextElement
            val prose = element.children.single { it.hasClass("guide-card-prose") } as TextElement
            check(title.text.string.isNotBlank() && prose.text.string.isNotBlank())
            // The gap from the title's bottom to the prose's top must be at least 24*scale*unit,
            // less 0.2 slack.
            check(prose.positionY - title.positionY - title.sizeHeight >= 24f * scale * unit - 0.2f) {
                "Callout title and prose need a distinct gap"
            }
        }
        element.children.forEach { defineFitsCheckArticleText(scale, unit, reader, it) }
    }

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
        val key = "${definePage(c)}-${if (expanded) "expanded" else "default"}"
        if (key in audited) return true
        val body = c.el("#player-guide-body").element()
        val scroll = if (body.hasClass("guide-reading")) {
            c.el("#player-guide-reading-scroll").`as`(ScrollerView::class.java)
        } else null
        // A new page or expansion state resets the whole state machine, including the seen images,
        // so one key's progress never leaks into another.
        if (auditKey.element != key) {
            auditKey.element = key
            auditPhase.element = 0
            auditFrames.element = 0
            auditSlice.element = 0
            auditOffset.element = -1f
            seenImages.clear()
        }
        // A positive frame count is a wait. Each call only counts down and returns false until the
        // UI has settled after the last input.
        if (auditFrames.element > 0) {
            auditFrames.element--
            return false
        }
        if (auditPhase.element == 0) {
            // Reading pages start by scrolling back to the top, five arrow-up presses per pass,
            // waiting three frames each time until the offset is within 0.25 of zero, so every
            // audit begins from the same position.
            if (scroll != null && defineArticlePixels(c) > 0.25f) {
                // arrow up
                repeat(5) { defineInspectPagePress(c, 265) }
                auditFrames.element = 3
                return false
            }
            auditPhase.element = 1
        }
        // Phase 2 finishes the click pressed in the previous call, then parks the mouse in the
        // corner so hover styling stays out of the zoom capture.
        if (auditPhase.element == 2) {
            c.input().mouseUp(auditX.element, auditY.element, 0)
            c.input().moveTo(1f, 1f)
            auditPhase.element = 3
            auditFrames.element = 3
            return false
        }
        // Phase 3 requires the zoom overlay to be open. The capture label pads the image count to
        // two digits, so the first image on a key gets suffix 00, the next 01.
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
        val top = scroll?.viewPort?.contentY ?: body.positionY
        val bottom = top + (scroll?.viewPort?.contentHeight ?: body.sizeHeight)
        // Only images not yet clicked that overlap the viewport by more than 2 units qualify.
        // Clicking them one per pass, in document order, is what makes the closing check hold.
        val visible = defineInspectPageImages(body).firstOrNull {
            it.id !in seenImages && it.positionY + it.sizeHeight > top + 2 && it.positionY < bottom - 2
        }
        if (visible != null) {
            check(visible.isVisible && visible.isActive && visible.sizeWidth > 0f && visible.sizeHeight > 0f)
            auditImage.element = visible.id
            seenImages.add(auditImage.element)
            auditX.element = visible.positionX + visible.sizeWidth / 2
            // The click Y is the middle of the image's visible part, clamped 2 units inside the
            // viewport, so a half-scrolled image is still hit on screen.
            auditY.element = (max(top + 2, visible.positionY) +
                    min(bottom - 2, visible.positionY + visible.sizeHeight)) / 2
            c.input().moveTo(auditX.element, auditY.element)
            c.input().mouseDown(auditX.element, auditY.element, 0)
            auditPhase.element = 2
            return false
        }
        // A screenshot is taken only when the scroll offset changes. The -1 reset value makes the
        // first pass always capture one slice.
        val offset = if (scroll == null) 0f else defineArticlePixels(c)
        if (auditOffset.element != offset) {
            c.screenshot("guide_scroll_${key}_${auditSlice.element++}")
            auditOffset.element = offset
            auditFrames.element = 2
            return false
        }
        // Scrolling stops within 0.25 of the maximum offset, container height minus viewport
        // height. With a viewport of 320 this presses 320*0.7/32 = 7 arrow-down keys, and always
        // at least one.
        if (scroll != null && offset < scroll.containerHeight - scroll.viewPort.contentHeight - 0.25f) {
            // arrow down, roughly 70% of the visible height
            repeat(max(1, (scroll.viewPort.contentHeight * 0.7f / 32f).toInt())) { defineInspectPagePress(c, 264) }
            auditFrames.element = 3
            return false
        }
        // Reaching the bottom with any displayed image never clicked fails the page. Only then is
        // the key marked done, and later calls return true at once.
        check(defineInspectPageImages(body).all { it.id in seenImages }) { "Missed page images on $key" }
        audited.add(key)
        return true
    }

    private fun defineInspectPagePress(c: TestContext, keyCode: Int) {
        c.input().keyDown(keyCode, 0)
        c.input().keyUp(keyCode, 0)
    }

    private fun defineInspectPageImages(e: UIElement): List<UIElement> =
        if (!e.isDisplayed()) {
            emptyList()
        } else {
            (if (e.hasClass("guide-image")) listOf(e) else emptyList()) +
                    e.children.flatMap { defineInspectPageImages(it) }
        }

}
