/*
 * Builds the editor's LDLib2 UI tree. animationEditorUi attaches the editor's own stylesheets to a
 * root element and wraps that root with the modern base sheet. The small factories create plain
 * elements, labels, buttons and a vertical scroller, each tagged with an id and style classes. All
 * of them go through named, so ids and classes are set first, before any text or layout.
 */
package cn.velvatec.ui.animation_editor

import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * This is the base sheet passed to UI.of; the other three are attached locally to the root.
 */
private val MODERN_LSS: ResourceLocation = ResourceLocation.fromNamespaceAndPath("ldlib2", "lss/modern.lss")

private val SPARK_LSS: ResourceLocation = ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/spark_editor.lss")

private val ANIMATION_EDITOR_LSS: ResourceLocation = ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/animation_editor.lss")

private val SPARK_DIALOG_LSS: ResourceLocation = ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/spark_dialog.lss")

fun animationEditorUi(root: UIElement): UI {
    // The three editor sheets are added to the root in this order before the UI is created.
    root.addLocalStylesheet(StylesheetManager.INSTANCE.getStylesheetSafe(SPARK_LSS))
    root.addLocalStylesheet(StylesheetManager.INSTANCE.getStylesheetSafe(ANIMATION_EDITOR_LSS))
    root.addLocalStylesheet(StylesheetManager.INSTANCE.getStylesheetSafe(SPARK_DIALOG_LSS))
    return UI.of(root, MODERN_LSS)
}

/**
 * Returns the receiver with its own type, so named<Label> keeps chaining on a Label. A null id
 * leaves any existing id in place, and classes are added in argument order.
 */
internal fun <T : UIElement> T.named(id: String? = null, vararg classes: String): T {
    val element = this
    id?.let(element::setId)
    classes.forEach(element::addClass)
    return element
}

internal fun element(id: String? = null, vararg classes: String): UIElement = UIElement().named(id, *classes)

/**
 * textKey is a translation key: the text is a translatable component, not the literal string.
 */
internal fun label(id: String?, textKey: String, vararg classes: String): Label = Label().named<Label>(id, *classes).leftAlignEditorText().apply {
    setText(Component.translatable(textKey))
}

internal fun button(id: String?, textKey: String, vararg classes: String): Button = Button().named<Button>(id, *classes).leftAlignEditorText().apply {
    setText(Component.translatable(textKey))
}

/**
 * The scroller takes full width with a flex factor of 1, so it grows into the space its siblings
 * leave.
 */
internal fun verticalScroller(id: String, content: UIElement, vararg classes: String): ScrollerView = ScrollerView().named<ScrollerView>(id, *classes).apply {
    layout { it.widthPercent(100f).flex(1f) }
    // Scrolling is vertical only; the vertical bar shows as needed and the horizontal bar never
    // shows.
    scrollerStyle {
        it
            .mode(ScrollerMode.VERTICAL)
            .verticalScrollDisplay(ScrollDisplay.AUTO)
            .horizontalScrollDisplay(ScrollDisplay.NEVER)
            .minScrollPixel(15f)
            .maxScrollPixel(21f)
    }
    // The content is placed in the scroll view's content area through addScrollViewChild.
    addScrollViewChild(content)
}
