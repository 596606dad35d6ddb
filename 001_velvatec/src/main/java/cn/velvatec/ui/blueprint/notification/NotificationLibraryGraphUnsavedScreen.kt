/*
 * Shows a pausing confirmation dialog over the editor when it is left with unsaved changes. The
 * secondary constructor builds the view's UI once and hands it to the private primary constructor,
 * so the ModularUI and the `view` field share the same element tree. The save and discard buttons
 * run their callbacks and pick the next screen from the result: true goes to `returnScreen`, false
 * stays on `editorScreen`. Continuing or closing the dialog always goes back to the editor.
 */
package cn.velvatec.ui.blueprint.notification

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UI

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class NotificationLibraryGraphUnsavedScreen private constructor(
    private val editorScreen: Screen,
    private val returnScreen: Screen,
    private val saveAndClose: () -> Boolean,
    private val discardAndClose: () -> Boolean,
    private val ui: UI,
) : ModularUIScreen(ModularUI.of(ui), TITLE) {
    /**
     * Creates the view before the superclass call, so the tree passed to `ModularUI.of` is the
     * same one read back at `view`.
     */
    constructor(
        editorScreen: Screen,
        returnScreen: Screen,
        saveAndClose: () -> Boolean,
        discardAndClose: () -> Boolean,
    ) : this(
        editorScreen,
        returnScreen,
        saveAndClose,
        discardAndClose,
        NotificationLibraryGraphUnsavedView().createUi(),
    )

    /**
     * The cast holds because `createUi` passes this view as the root to `UI.of`.
     */
    private val view = ui.rootElement as NotificationLibraryGraphUnsavedView

    init {
        view.title.setText(TITLE)
        view.message.setText(Component.translatable("screen.dbe_npc.notification_library.unsaved.message"))
        view.save.setText(Component.translatable("screen.dbe_npc.notification_library.unsaved.save_exit"))
        view.discard.setText(Component.translatable("screen.dbe_npc.notification_library.unsaved.discard_exit"))
        view.continueEditing.setText(Component.translatable("screen.dbe_npc.notification_library.unsaved.continue_editing"))
        // If `saveAndClose()` returns false, for example because saving failed, the user lands
        // back in the editor rather than on `returnScreen`.
        view.save.setOnClick { minecraft?.setScreen(if (saveAndClose()) returnScreen else editorScreen) }
        view.discard.setOnClick { minecraft?.setScreen(if (discardAndClose()) returnScreen else editorScreen) }
        view.continueEditing.setOnClick { minecraft?.setScreen(editorScreen) }
    }

    /**
     * Overridden so that Escape returns to the editor; without it, closing would not reopen the
     * editor.
     */
    override fun onClose() {
        minecraft?.setScreen(editorScreen)
    }

    override fun isPauseScreen(): Boolean = true

    private companion object {
        val TITLE: Component = Component.translatable("screen.dbe_npc.notification_library.unsaved.title")
    }
}
