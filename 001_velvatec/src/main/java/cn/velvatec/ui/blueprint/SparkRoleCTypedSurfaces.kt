/*
 * Builds LDLib2 UI elements tagged with an optional id and style classes, and names stylesheet
 * resources by namespace and path. Every factory creates a fresh element and passes it through
 * roleCNamed, so panels, labels, buttons and fields are tagged the same way. roleCScroller also
 * fixes size and scroll behaviour before it wraps its single child.
 */
package cn.velvatec.ui.blueprint

import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import net.minecraft.resources.ResourceLocation

internal val ROLE_C_MODERN_LSS = ResourceLocation.fromNamespaceAndPath("ldlib2", "lss/modern.lss")
internal val ROLE_C_SPARK_LSS = ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/spark_editor.lss")
internal val ROLE_C_LSS = ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/spark_role_c.lss")
internal val ROLE_C_ANIMATION_EDITOR_LSS = ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/animation_editor.lss")

/**
 * A null id leaves the element's id as it was, and classes are added in the order given. Returning
 * the receiver lets the call sit inside an expression chain.
 */
internal fun <T : UIElement> T.roleCNamed(id: String? = null, vararg classes: String): T {
    id?.let { setId(it) }
    classes.forEach { addClass(it) }
    return this
}

/**
 * An extension receiver compiles to the first parameter, so without its own JVM name this function
 * would clash with the extension above on the same JVM signature.
 */
@JvmName("roleCNamedElement")
internal fun <T : UIElement> roleCNamed(element: T, id: String? = null, vararg classes: String): T = element.roleCNamed(id, *classes)

internal fun roleCPanel(id: String?, vararg classes: String): UIElement =
    UIElement().roleCNamed(id, *classes)

internal fun roleCLabel(id: String?, vararg classes: String): Label =
    Label().roleCNamed(id, *classes)

internal fun roleCButton(id: String?, vararg classes: String): Button =
    Button().roleCNamed(id, *classes)

private fun roleCField(id: String?, vararg classes: String): TextField =
    TextField().roleCNamed(id, *classes)

internal fun roleCScroller(id: String?, child: UIElement): ScrollerView =
    ScrollerView().roleCNamed(id, "role-c-scroller").apply {
        // Full width plus flex 1 makes the scroller fill the parent's width and take the remaining
        // space along the parent's main axis.
        layout {
            it.widthPercent(100f)
            it.flex(1f)
        }
        scrollerStyle {
            // Scrolling is vertical only: the vertical bar shows as needed and the horizontal bar
            // never shows.
            it.mode(ScrollerMode.VERTICAL)
            it.verticalScrollDisplay(ScrollDisplay.AUTO)
            it.horizontalScrollDisplay(ScrollDisplay.NEVER)
        }
        scrollerStyle {
            it.minScrollPixel(15f)
            it.maxScrollPixel(21f)
        }
        addScrollViewChild(child)
    }
