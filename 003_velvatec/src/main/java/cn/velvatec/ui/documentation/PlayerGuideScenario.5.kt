package cn.velvatec.ui.documentation

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.TestContext
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import java.nio.file.Files
import java.nio.file.Path
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import org.lwjgl.glfw.GLFW

@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "player_guide",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
class PlayerGuideScenario(
    private val presentationMode: Boolean = false,
    private val remoteCoverMode: Boolean = false,
    private val stagingScaleMode: Boolean = false
) : UIScenario {
    private fun hasDifferentAspectImage(
        c: TestContext,
        firstAspect: Ref.FloatRef,
        secondId: Ref.ObjectRef<String?>,
        secondAspect: Ref.FloatRef
    ): Boolean {
        val body = c.el("#player-guide-body").element()
        val secondImage = collectPlayerGuideImages(body)
            .firstOrNull { image ->
                val aspect = image.sizeWidth / image.sizeHeight
                // An image counts as a different aspect only past a 0.001 tolerance, so rounding
                // in layout does not match the first image again.
                abs(aspect - firstAspect.element) > 0.001f
            }
        if (secondImage == null) {
            // No other aspect on this page: there must be a later page, and Page Down moves there
            // so the caller can try again.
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
     * Walks the whole subtree depth first, parent before children.
     */
    private fun collectPlayerGuideImages(element: UIElement): List<UIElement> =
        listOfNotNull(element.takeIf { it.id.startsWith("player-guide-image-main-assets") }) +
            element.children.flatMap(::collectPlayerGuideImages)

    private fun verifyTemplateScenario(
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
        defineFits(this, outline, fits, c)
        pageItems.zip(templatePages.element).forEach { (id, item) ->
            check(c.el("#$id").element() === item)
        }
        // The page label is only checked for pages 1 through 7, as the label always shows a total
        // of 7.
        if (page <= 7) {
            check(
                c.el("#player-guide-page-number").`as`(Label::class.java).text.string ==
                    "$page / 7"
            )
        }
        val host = c.el("#player-guide-editorial").element()
        // Pages are 1-based, so page 1 reads designs[0].
        val design = designs.element[page - 1]
        val scenario = c.el("#player-guide-body").element()
            .hasClass("guide-reading-interface")
        // In the reading interface the root scale must fit both the host width and the page
        // height, taking the smaller; otherwise the host height alone sets it.
        val rootScale = if (scenario) {
            minOf(
                host.sizeWidth / design["width"].asFloat,
                c.el("#player-guide-page").bounds().height() / design["height"].asFloat
            )
        } else {
            host.sizeHeight / design["height"].asFloat
        }
        // Content is scaled to the host width less 16, the widest inset, so level-2 items still
        // fit, and never above the root scale.
        val contentScale = minOf((host.sizeWidth - 16f) / design["width"].asFloat, rootScale)
        check(
            abs(host.sizeWidth - c.el("#player-guide-page").element().contentWidth) < 0.1f
        )
        val items = design.getAsJsonArray("items").filter {
            // The reading interface drops level-0 design items, so the host's children must line
            // up with the remaining items one for one.
            !(scenario && it.asJsonObject["level"].asInt == 0)
        }
        check(host.children.size == items.size)
        host.children.zip(items).forEach { (child, value) ->
            val item = value.asJsonObject
            val level = item["level"].asInt
            val scale = if (level == 0) rootScale else contentScale
            // Insets of 8 and 16 are unscaled; at GUI scale 4 they match the recorded
            // subtitleInset 32 and bodyInset 64.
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
        // The metrics file is written once, when page 10 is checked, holding every entry added up
        // to then.
        if (page == 10) {
            Files.writeString(Path.of("guide-template-geometry.json"), templateMetrics.toString())
        }
    }

    private fun navigationCoordinates(c: TestContext) =
        arrayOf("state-tree-functions-1", "state-tree-functions-2", "state-tree-functions-4").map {
            val bounds = c.query().withId("player-guide-nav-$it").one().bounds()
            listOf(bounds.x(), bounds.y(), bounds.width(), bounds.height())
        }
}
