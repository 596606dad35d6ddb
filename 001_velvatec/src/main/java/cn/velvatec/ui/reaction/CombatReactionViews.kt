/*
 * Shared helpers for the reaction screens: a chainable way to set an element's id and classes,
 * short factories for labels, buttons and text fields, and the stylesheet locations that createUi
 * loads.
 */
package cn.velvatec.ui.reaction

import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import net.minecraft.resources.ResourceLocation

/**
 * The id is assigned only when one is given, classes are added in order, and the receiver is
 * returned with its own type T so calls can keep chaining.
 */
internal fun <T : UIElement> T.named(id: String? = null, vararg classes: String): T {
    if (id != null) this.id = id
    classes.forEach { addClass(it) }
    return this
}

/**
 * The extension function and this function would both compile to a static named(element, id,
 * classes) method in this file's class, so a separate JVM name keeps them apart.
 */
@JvmName("namedElement")
internal fun <T : UIElement> named(element: T, id: String? = null, vararg classes: String): T = element.named(id, *classes)

internal fun label(id: String, vararg classes: String): Label = Label().named(id, *classes)
internal fun button(id: String, vararg classes: String): Button = Button().named(id, *classes)
internal fun textField(id: String, vararg classes: String): TextField = TextField().named(id, *classes)

/**
 * MODERN_LSS comes from the ldlib2 namespace; the other two use dbe_npc.
 */
internal val MODERN_LSS = ResourceLocation.fromNamespaceAndPath("ldlib2", "lss/modern.lss")
internal val SPARK_LSS = ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/spark_editor.lss")
internal val COMBAT_REACTION_LSS = ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/combat_reaction.lss")
