/*
 * Opens the tag picker from any parent screen. It reloads the registry from local packs first, so
 * the incoming selection is checked against the current tags.
 */
package cn.velvatec.ui.tags

import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen

object GameplayTagSelectionScreen {
    /** Opens the tag picker, keeping only the selected tags that resolve to registered ones. */
    @JvmStatic
    fun open(
        parent: Screen,
        title: String,
        selected: Set<String>,
        single: Boolean = false,
        onApply: (Set<String>) -> Unit,
    ) {
        GameplayTagRegistry.reloadFromLocalPacks()
        // Each name is resolved, then dropped if it is not registered. The linked set keeps the
        // caller's order and merges names that resolve to the same tag.
        val normalized = selected
            .map(GameplayTagRegistry::resolve)
            .filterTo(linkedSetOf(), GameplayTagRegistry::contains)
        (parent as? AnimationEditorShellScreen)?.markTransientChildTransition()
        Minecraft.getInstance().setScreen(
            TagPickerScreen(parent, title, normalized, single, onApply)
        )
    }
}
