package cn.velvatec.ui.documentation

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.TestContext
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import net.minecraft.resources.ResourceLocation

@LDLRegisterClient(name = "player_guide", group = "spark", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
class PlayerGuideScenario : UIScenario {

    // Checks that the shown guide page fits its reader, and checks its editorial, reading and
    // article content against the page topic and its planned images.
    private fun defineFits(
        readingOutline: Ref.ObjectRef<List<PlayerGuideDocument.OutlineEntry>>,
        readingPlans: Ref.ObjectRef<JsonObject>,
        c: TestContext
    ) {
        val pageHolder = c.el("#player-guide-page").element()
        val guideBody = c.el("#player-guide-body").element()
        // The 0.5 tolerance absorbs float rounding in layout, so a body that ends exactly at the
        // page bottom still passes.
        check(guideBody.positionY + guideBody.sizeHeight <= pageHolder.positionY + pageHolder.sizeHeight + 0.5f) {
            "Page ${definePage(c)} overflows: ${guideBody.positionY + guideBody.sizeHeight} > ${pageHolder.positionY + pageHolder.sizeHeight}"
        }
        val topic = PlayerGuide.readingTopicForFixture(c.mc().screen as ModularUIScreen)
        // A page passes only when every listed item belongs to the page's own topic and no other.
        check(topic.itemTopics == setOf(topic.topic)) {
            "Page ${definePage(c)} mixes directory topics: ${topic.itemTopics}"
        }
        if (guideBody.hasClass("guide-article")) {
            check(
                guideBody.children.getOrNull(1)?.children?.isNotEmpty() == true
            ) { "Page ${definePage(c)} has a heading but no body content" }
        }
        // This runs before the editorial branch, so its checks apply to every page kind, including
        // those that return early below.
        defineFitsVerify(pageHolder, c, guideBody)
        guideBody.children.firstOrNull { it.id == "player-guide-editorial" }?.let { editorial ->
            val texts = editorial.children.filterIsInstance<TextElement>()
            // The first ten pages must keep at least eight native text elements; later pages need
            // only six.
            check(texts.size >= if (definePage(c) <= 10) 8 else 6) { "Approved page lost its native explanations" }
            val header = editorial.children.first { it.id == "player-guide-editorial-header" }
            check(
                abs(header.positionX - pageHolder.positionX) < 0.6f &&
                    abs(header.sizeWidth - pageHolder.contentWidth) < 0.6f
            ) { "Header does not span reader" }
            // The location label ends with this suffix exactly when the editorial block has no
            // image children. Either both hold or neither does.
            check(c.el("#player-guide-location").`as`(Label::class.java).text.string.endsWith("RigPass与元数据") ==
                !editorial.children.any { it.id.startsWith("player-guide-image-") })
            val title = editorial.children.single { it.id == "player-guide-editorial-content-title" }
            val lead = editorial.children.single { it.id == "player-guide-editorial-content-lead" }
            check((title as TextElement).text.string.isNotBlank() && (lead as TextElement).text.string.isNotBlank())
            // The lead must start at or to the right of the title's right edge, so the two sit
            // side by side.
            check(lead.positionX >= title.positionX + title.sizeWidth)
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
            // Each pair is compared once. Two boxes overlap only when both their horizontal and
            // vertical shared extents exceed 0.5. Boxes that share an edge give 0 and pass.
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
            // Editorial pages end here; the reading, article and interface checks below never run
            // for them.
            return
        }
        if (guideBody.hasClass("guide-reading")) {
            val scroller = c.el("#player-guide-reading-scroll").`as`(ScrollerView::class.java)
            val readingContent = scroller.viewContainer.children.single()
            val readingTitle = c.el("#player-guide-article-header").element()
            check(
                abs(readingTitle.positionX - pageHolder.positionX) < 0.6f &&
                    abs(readingTitle.sizeWidth - pageHolder.contentWidth) < 0.6f
            )
            val supplement = guideBody.hasClass("guide-reading-interface")
            check(
                readingContent.children.first()
                    .hasClass(
                        if (supplement) "guide-reading-interface-canvas"
                        else "guide-article-section"
                    )
            )
            // Supplement pages carry no article section. All other reading pages carry exactly
            // one.
            check(readingContent.children.count { it.hasClass("guide-article-section") } ==
                if (supplement) 0 else 1)
            // At most one figure per listed step plus one. One figure is always allowed, even when
            // there are no steps.
            check(readingContent.children.count { it.hasClass("guide-reading-figure") } <=
                max(1, topic.steps.size + 1))
            check(readingContent.children.count { it.hasClass("guide-reading-details") } <= 1)
            // Children must stack top to bottom without overlap, within 0.1 of rounding.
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
            // This throws unless exactly one outline entry matches the topic number.
            val source = outline.single { it.number == topic.topic }.section
            val reviewedPlans = readingPlans.element ?: c.mc().resourceManager
                .getResourceOrThrow(
                    ResourceLocation.fromNamespaceAndPath("dbe_npc", "guide/reading-scenes.json")
                )
                .open()
                .bufferedReader()
                .use { JsonParser.parseReader(it).asJsonObject.getAsJsonObject("plans") }
                .also { readingPlans.element = it }
            // The plan key is "chapter/title". When the heading has an anchor, the fixed overview
            // word replaces the title.
            val planNode = reviewedPlans.getAsJsonObject(
                "${source.heading.chapter}/${source.heading.anchor?.let { "总览" } ?: source.heading.title}"
            )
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
            val rendered = defineFitsDescendants(readingContent)
            val readingTexts = rendered
                .filterIsInstance<TextElement>()
                .map { defineFitsNormalized(it.text.string) }
            expectedPrimary.forEach { block ->
                if (block.image != null) {
                    val steps = PlayerGuideDocument.readingSteps(source)
                    // If no step contains the block, the index is -1. getOrNull then yields no
                    // step and no step plan, and the first-step flag stays false.
                    val stepIndex = steps.indexOfFirst {
                        it.content.contains(block)
                    }
                    val step = steps.getOrNull(stepIndex)
                    val stepPlan = step?.let { planNode?.getAsJsonObject("steps")?.getAsJsonObject(it.heading.text) }
                    val expectedImage = checkNotNull(
                        PlayerGuideDocument.readingImage(
                            stepPlan?.get("image")?.asString, block.image,
                            planNode?.get("image")?.asString, stepIndex == 0
                        )
                    )
                    val imageId = "player-guide-image-${PlayerGuideDocument.imageKey(expectedImage)}"
                    // Steps whose plan declares a context only need some guide image; otherwise
                    // the exact planned image id, or an id with a suffix, must be present.
                    if (stepPlan?.has("context") == true) {
                        check(rendered.any { it.hasClass("guide-image") })
                    } else {
                        check(rendered.any { it.id == imageId || it.id.startsWith("$imageId-") }) {
                            "Page ${definePage(c)} lost planned image: $expectedImage"
                        }
                    }
                } else {
                    // When the block is not a table row, tableCells gives null and the block's
                    // whole text is matched as prose instead.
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
            // The scroller must begin below the reading title and end within the page, with the
            // same tolerances as above.
            check(scroller.positionY >= readingTitle.positionY + readingTitle.sizeHeight - 0.1f)
            check(scroller.positionY + scroller.sizeHeight <= pageHolder.positionY + pageHolder.sizeHeight + 0.5f)
            return
        }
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
            // One design unit covers 4 / guiScale layout pixels. For example, guiScale 2 gives
            // unit 2.
            val unit = 4.0 / c.mc().window.guiScale
            // Scale fits a 1378 by 952 design canvas, less 16 units of width, into the page. For
            // example, with unit 2, contentWidth 1400 gives (700 - 16) / 1378 ≈ 0.496, and
            // contentHeight 1000 gives 500 / 952 ≈ 0.525, so scale ≈ 0.496.
            val scale = minOf(
                (pageHolder.contentWidth / unit - 16f) / 1378f,
                (pageHolder.contentHeight / unit) / 952f
            )
            readingContent.forEachIndexed { index, section ->
                val inset = if (section.hasClass("guide-article-section")) (8.0 + 25.0 * scale)
                else (16.0 + 45.0 * scale)
                check(abs(section.positionX - guideBody.positionX - inset * unit) < 0.6f)
                if (index > 0) check(
                    section.positionY >= readingContent[index - 1].positionY +
                        readingContent[index - 1].sizeHeight - 0.1f
                )
                if (index > 0 && section.hasClass("guide-copy") &&
                    readingContent[index - 1].hasClass("guide-copy")
                ) {
                    val previous = readingContent[index - 1]
                    // Consecutive body paragraphs must keep a gap of at least 24 scaled units.
                    check(section.positionY - previous.positionY - previous.sizeHeight >= 24f * scale * unit - 0.2f) {
                        "Body paragraphs lost their reading gap"
                    }
                }
                if (section.hasClass("guide-article-section")) {
                    if (index > 0) {
                        val previous = readingContent[index - 1]
                        // A new step section needs a gap of at least 56 scaled units after
                        // whatever precedes it.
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
                    // Title width follows 12 + 28 per character in design units. At scale 0.5 and
                    // unit 2, a 4-character title is (12 + 112) · 1 = 124 pixels wide.
                    check(
                        abs(stepTitle.sizeWidth - (12f + stepTitle.text.string.length * 28f) * scale * unit) <
                            0.2f
                    )
                    // The lead starts exactly 28 scaled units after the title's right edge.
                    check(abs(stepLead.positionX - stepTitle.positionX - stepTitle.sizeWidth - 28f * scale * unit) < 0.2f)
                    check(abs(stepTitle.textStyle.fontSize() - 23f * scale * unit) < 0.05f)
                    check(abs(stepLead.textStyle.fontSize() - 18f * scale * unit) < 0.05f)
                    val divider = section.children.single { it.hasClass("guide-step-rule") }
                    // In the first section the rule sits below the title row. In later sections it
                    // sits above the title, separating it from prior content.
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
                    // Every step heading needs a following non-heading block. This also guarantees
                    // that index + 1 is valid for the gap check below.
                    check(
                        index + 1 < readingContent.size &&
                            !readingContent[index + 1].hasClass("guide-article-section")
                    ) { "Page ${definePage(c)} leaves an orphan step heading" }
                    val titleBottom = maxOf(
                        stepTitle.positionY + stepTitle.sizeHeight,
                        stepLead.positionY + stepLead.sizeHeight
                    )
                    // The first step's title needs 51 units of clearance before its body; later
                    // steps need 34.
                    val minimumGap = if (index == 0) 51f else 34f
                    check(
                        readingContent[index + 1].positionY - titleBottom >=
                            minimumGap * scale * unit - 0.3f
                    ) { "Page ${definePage(c)} crowds body content against its step title" }
                }
            }
            defineFitsCheckArticleText(scale, unit, pageHolder, guideBody)
            return
        }
        guideBody.takeIf { it.hasClass("guide-interface") }?.let { recipeRoot ->
            val stack = recipeRoot.children[1]
            val controllerIntro = stack.children.first()
            val controllerSplit = stack.children[1]
            check(controllerIntro.hasClass("guide-interface-subtitle"))
            check(controllerSplit.positionY >= controllerIntro.positionY + controllerIntro.sizeHeight)
            // The subtitle-to-first-row gap is capped at 30 / guiScale pixels.
            check(
                controllerSplit.positionY - controllerIntro.positionY - controllerIntro.sizeHeight <=
                    30f / c.mc().window.guiScale
            ) { "Subtitle gap exceeds declared margin and row spacing" }
            // A title taller than 40 / guiScale is taken to have wrapped onto extra lines.
            check(recipeRoot.children[0].children[0].sizeHeight <= 40f / c.mc().window.guiScale) {
                "Interface title wrapped vertically"
            }
            // Every row after the subtitle pairs an illustration with a non-empty copy column
            // wider than 320 / guiScale.
            stack.children.drop(1).forEach { row ->
                check(row.children.size == 2 && row.children[1].hasClass("guide-copy"))
                check(row.children[1].sizeWidth > 320f / c.mc().window.guiScale)
                check(row.children[1].children.isNotEmpty()) { "Illustration has no related explanation" }
            }
        }
    }
}
