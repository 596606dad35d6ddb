/*
 * Small builders for the authoring UI. Each one creates a lowdraglib2 element, optionally gives it
 * an id and style classes, and returns it for chaining. sparkScroller wraps content in a
 * vertical-only scroller that fills the width and the remaining height.
 * rebuildSparkTypedSuggestions refills a host with clickable suggestion buttons, and the constants
 * locate stylesheets.
 */
package cn.velvatec.ui.blueprint

import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * Sets the id only when one is given, then adds each class in argument order. The same element
 * comes back, so calls can be nested around constructors.
 */
internal fun <T : UIElement> sparkNamed(
    element: T,
    id: String? = null,
    vararg classes: String,
): T {
    id?.let(element::setId)
    classes.forEach(element::addClass)
    return element
}

/**
 * Both forms compile to a static method taking the element, the id and a string array, so the
 * extension needs its own JVM name to avoid a signature clash.
 */
@JvmName("sparkNamedReceiver")
internal fun <T : UIElement> T.sparkNamed(id: String? = null, vararg classes: String): T = sparkNamed(this, id, *classes)

internal fun sparkPanel(id: String?, vararg classes: String): UIElement = sparkNamed(UIElement(), id, *classes)

internal fun sparkLabel(id: String?, vararg classes: String): Label = sparkNamed(Label(), id, *classes)

internal fun sparkButton(id: String?, vararg classes: String): Button = sparkNamed(Button(), id, *classes)

private fun sparkField(id: String?, vararg classes: String): TextField =
    sparkNamed(TextField(), id, *classes)

internal fun sparkScroller(id: String?, content: UIElement): ScrollerView {
    val scroller = sparkNamed(ScrollerView(), id, "spark-authoring-scroller")
    scroller.layout {
        it.widthPercent(100f)
        it.flex(1f)
    }
    scroller.scrollerStyle {
        it.mode(ScrollerMode.VERTICAL)
        it.verticalScrollDisplay(ScrollDisplay.AUTO)
        it.horizontalScrollDisplay(ScrollDisplay.NEVER)
    }
    // Content goes in through addScrollViewChild, so it sits inside the scrolled viewport rather
    // than beside it.
    scroller.addScrollViewChild(content)
    return scroller
}

fun <T> rebuildSparkTypedSuggestions(
    host: UIElement,
    idPrefix: String,
    entries: List<SparkTypedSuggestion<T>>,
    accept: (T) -> Unit,
) {
    host.clearAllChildren()
    // Clears the host first and keeps only the first eight entries, with ids running prefix-0 to
    // prefix-7. A blank description shows the title alone: "Walk" with "" gives "Walk", and with
    // "loop" gives "Walk · loop".
    entries.take(8).forEachIndexed { index, entry ->
        host.addChild(
            Button().apply {
                setId("$idPrefix-$index")
                addClass("spark-authoring-suggestion")
                text = Component.literal(if (entry.description.isBlank()) entry.title else "${entry.title} · ${entry.description}")
                layout {
                    it.widthPercent(100f)
                    it.height(20f)
                }
                setOnClick { accept(entry.payload) }
            },
        )
    }
}

internal val SPARK_DIALOG_LSS: ResourceLocation =
    ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/spark_dialog.lss")

internal val SPARK_AUTHORING_LSS: ResourceLocation =
    ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/spark_authoring_editor.lss")

internal val MODERN_LSS: ResourceLocation =
    ResourceLocation.fromNamespaceAndPath("ldlib2", "lss/modern.lss")
