package cn.velvatec.ui.npc

import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import net.minecraft.resources.ResourceLocation

internal val MODERN_LSS: ResourceLocation = ResourceLocation.fromNamespaceAndPath("ldlib2", "lss/modern.lss")

internal val MODEL_SWITCH_LSS: ResourceLocation = ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/model_switch.lss")

/**
 * The id is set only when one is given, and classes are added in order, so a call with neither
 * leaves the element unchanged. The same target comes back so calls can be chained.
 */
internal fun <T : UIElement> named(target: T, id: String? = null, vararg classes: String): T {
    if (id != null) {
        target.setId(id)
    }
    classes.forEach(target::addClass)
    return target
}

internal fun element(id: String? = null, vararg classes: String): UIElement {
    return named(UIElement(), id, *classes)
}

internal fun button(id: String, vararg classes: String): Button {
    return named(Button(), id, *classes)
}

/**
 * Only the list goes inside the scroll view, and the scroller is fixed to vertical mode with flex
 * 1, so it scrolls the list within whatever height the parent leaves it.
 */
internal fun verticalScroller(id: String, list: UIElement, vararg classes: String): ScrollerView {
    return named(ScrollerView(), id, *classes).also { scroller ->
        scroller.layout { it.widthPercent(100f).flex(1f) }
        scroller.scrollerStyle { style -> style.mode(ScrollerMode.VERTICAL) }
        scroller.addScrollViewChild(list)
    }
}
