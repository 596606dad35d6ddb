/*
 * Small builders for LDLib2 UI elements. named sets an optional id and any style classes, then
 * returns the same element so calls chain. element, label and button apply it to fresh instances,
 * and verticalScroller wraps content in a full-width, flexing vertical scroller.
 */
package cn.velvatec.ui.blueprint.mgmc

import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView

import net.minecraft.resources.ResourceLocation

internal val MODERN_LSS: ResourceLocation = ResourceLocation.fromNamespaceAndPath("ldlib2", "lss/modern.lss")
internal val MGMC_PARAMETER_LSS: ResourceLocation = ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/mgmc_parameter_editor.lss")

internal fun <T : UIElement> T.named(id: String? = null, vararg classes: String): T = apply {
    // A null id leaves the element's existing id alone.
    if (id != null) setId(id)
    classes.forEach { addClass(it) }
}

internal fun element(id: String? = null, vararg classes: String): UIElement = UIElement().named(id, *classes)

internal fun label(id: String?, vararg classes: String): Label = Label().named(id, *classes)

internal fun button(id: String?, vararg classes: String): Button = Button().named(id, *classes)

/**
 * Always adds the "mgmc-parameter-scroller" class alongside the given id.
 */
internal fun verticalScroller(id: String?, content: UIElement): ScrollerView = ScrollerView().named(id, "mgmc-parameter-scroller").apply {
    layout { it.widthPercent(100f).flex(1f) }
    scrollerStyle { it.mode(ScrollerMode.VERTICAL) }
    addScrollViewChild(content)
}
