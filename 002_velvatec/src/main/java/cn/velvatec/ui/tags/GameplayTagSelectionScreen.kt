/*
 * Reloads the tag registry from local packs, then opens a tag picker over the parent screen with
 * the starting selection and the apply callback.
 */
package cn.velvatec.ui.tags

import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen

object GameplayTagSelectionScreen {
    @JvmStatic
    fun open(parent: Screen, title: String, selected: Set<String>, single: Boolean = false, pack: String? = null, onApply: (Set<String>) -> Unit) {
        GameplayTagRegistry.reloadFromLocalPacks()
        // With no pack, each name is resolved and kept only if the registry contains it, in the
        // original order; names that resolve to the same tag collapse into one. With a pack, the
        // selection passes through unchanged.
        val normalized = if (pack == null) selected.asSequence().map(GameplayTagRegistry::resolve).filter(GameplayTagRegistry::contains).toCollection(LinkedHashSet()) else selected
        (parent as? AnimationEditorShellScreen)?.markTransientChildTransition()
        Minecraft.getInstance().setScreen(TagPickerScreen(parent, title, normalized, single, onApply, pack))
    }
}
