/*
 * Holds the style sheet locations and the `named` helper shared by the notification dialog's view.
 * `named` returns its receiver, so it can be chained directly on a new element.
 */
@file:JvmName("NotificationLibraryGraphUnsavedViewKt")

package cn.velvatec.ui.blueprint.notification

import com.lowdragmc.lowdraglib2.gui.ui.UIElement

import net.minecraft.resources.ResourceLocation

internal val MODERN_LSS: ResourceLocation =
    ResourceLocation.fromNamespaceAndPath("ldlib2", "lss/modern.lss")

internal val SPARK_LSS: ResourceLocation =
    ResourceLocation.fromNamespaceAndPath("dbe_npc", "lss/spark_editor.lss")

/** Sets the element id (when given) and appends the style classes. */
internal fun <T : UIElement> T.named(id: String? = null, vararg classes: String): T {
    // A null id leaves the element's current id unchanged. Classes are added in argument order.
    if (id != null) setId(id)
    for (name in classes) addClass(name)
    return this
}
