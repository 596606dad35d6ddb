/*
 * Provides shared factories that create lowdraglib2 elements and give each an id and style classes
 * in one expression, plus the stylesheet locations that views pass to `UI.of`. Every factory
 * routes through the top-level `named`, so all elements are tagged the same way and returned for
 * chaining or nesting inside `addChild`.
 */
package cn.velvatec.ui.npc

import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

internal val MODERN_LSS: ResourceLocation = ResourceLocation.fromNamespaceAndPath("ldlib2", "lss/modern.lss")
internal val SPARK_LSS: ResourceLocation = ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/spark_editor.lss")
internal val SPARK_DIALOG_LSS: ResourceLocation = ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/spark_dialog.lss")

/**
 * The id is applied only when it is non-null, so passing null keeps the element's existing id.
 * Classes are added one by one in the order given, and the same element is returned for chaining.
 */
internal fun <T : UIElement> named(element: T, id: String? = null, vararg classes: String): T {
    if (id != null) {
        element.setId(id)
    }
    classes.forEach(element::addClass)
    return element
}

/**
 * Receiver form of [named], for chaining on an element that is already built.
 */
@JvmName("namedReceiver")
internal fun <T : UIElement> T.named(id: String? = null, vararg classes: String): T = named(this, id, *classes)

/**
 * A single-class overload. When exactly one class string follows the id, Kotlin picks this
 * overload over the vararg form, and the result is the same.
 */
internal fun <T : UIElement> T.named(id: String? = null, addClass: String): T = named(this, id, addClass)

internal fun element(id: String? = null, vararg classes: String): UIElement =
    named(UIElement(), id, *classes)

/**
 * Like the receiver overload, this takes one class without vararg wrapping and builds the element
 * the same way.
 */
internal fun element(id: String? = null, addClass: String): UIElement = named(UIElement(), id, addClass)

/**
 * The element is named first, then its text is set to a translatable component built from `key`.
 */
internal fun label(
    key: String,
    id: String? = null,
    vararg classes: String
): Label = named(Label(), id, *classes).apply {
    text = Component.translatable(key)
}

/**
 * Passes a null id, so the label gets only the one class.
 */
internal fun label(key: String, addClass: String): Label = label(key, null, addClass)

internal fun button(id: String, vararg classes: String): Button =
    named(Button(), id, *classes)

internal fun textField(id: String, vararg classes: String): TextField =
    named(TextField(), id, *classes)

/**
 * The scroller fills the width, flexes to fill its parent, and scrolls only vertically. `list`
 * becomes its scroll content, but the caller must size `list` itself.
 */
internal fun verticalScroller(id: String, list: UIElement, vararg classes: String): ScrollerView =
    named(ScrollerView(), id, *classes).apply {
        layout { it.widthPercent(100f).flex(1f) }
        scrollerStyle { it.mode(ScrollerMode.VERTICAL) }
        addScrollViewChild(list)
    }
