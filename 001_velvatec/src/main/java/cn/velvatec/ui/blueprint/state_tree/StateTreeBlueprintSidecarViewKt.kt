/*
 * Holds the style sheet locations and a naming helper for the state tree sidecar. The helper sets
 * an optional id and appends classes, and it comes in two forms: an extension and a plain function
 * that delegates to it.
 */
@file:JvmName("StateTreeBlueprintSidecarViewKt")

package cn.velvatec.ui.blueprint.state_tree

import com.lowdragmc.lowdraglib2.gui.ui.UIElement

import net.minecraft.resources.ResourceLocation

internal val MODERN_LSS: ResourceLocation =
    ResourceLocation.fromNamespaceAndPath("ldlib2", "lss/modern.lss")

internal val STATE_TREE_LSS: ResourceLocation =
    ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/state_tree_editor.lss")

/** Sets the element id (when given) and appends the style classes. */
internal fun <T : UIElement> T.sidecarNamed(id: String? = null, vararg classes: String): T {
    if (id != null) setId(id)
    for (name in classes) addClass(name)
    return this
}

/**
 * Both functions would compile to a static `sidecarNamed(UIElement, String, String[])` in this
 * file class. The distinct JVM name avoids that signature clash.
 */
@JvmName("sidecarNamedElement")
internal fun <T : UIElement> sidecarNamed(element: T, id: String? = null, vararg classes: String): T = element.sidecarNamed(id, *classes)
