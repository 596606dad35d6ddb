/*
 * Hosts an AnimationEditor inside a ModularUI screen built from an EditorWindow opened under
 * AnimationEditor.WINDOW_ID, with Esc and inventory-key closing turned off on the UI. Key presses
 * reach the editor first and fall back to the screen only when the editor declines them, while
 * tick and render run the screen's own step before the editor's hook. Most internal members pass
 * their arguments and callbacks straight to the editor and return its result, so behaviour lives
 * in the editor. Closing lets a workspace parent refresh before control goes back to it.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.blueprint.ActionNotifyGraphDraftOwner
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen

import com.lowdragmc.lowdraglib2.editor.ui.EditorWindow
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * Screen hosting the animation editor window; key, tick and render hooks
 * are forwarded to the hosted [AnimationEditor].
 */
class AnimationEditorShellScreen private constructor(
    private val navigationParent: Screen?,
    private val editorWindow: EditorWindow,
) : ModularUIScreen(
    ModularUI(animationEditorUi(editorWindow))
        .shouldCloseOnEsc(false)
        .shouldCloseOnKeyInventory(false),
    Component.empty(),
), ActionNotifyGraphDraftOwner {
    /**
     * The cast fails at construction if the window's current editor is not an AnimationEditor;
     * both secondary constructors supply one through the factory lambda passed to
     * EditorWindow.open.
     */
    private val editor: AnimationEditor = editorWindow.currentEditor as AnimationEditor

    /**
     * Public entry point: the editor is built with the same parent the screen returns to on close.
     */
    constructor(parent: Screen?) : this(
        navigationParent = parent,
        editorWindow = EditorWindow.open(AnimationEditor.WINDOW_ID) { AnimationEditor(parent) },
    )

    /**
     * Variant that builds the editor around an existing AnimationEditorScreen and its typed
     * viewport and timeline elements, so the editor works with that owner's views.
     */
    internal constructor(
        navigationParent: Screen?,
        legacyOwner: AnimationEditorScreen,
        viewport: AnimationEditorTypedViewportElement,
        timeline: AnimationEditorTypedTimelineElement,
    ) : this(
        navigationParent = navigationParent,
        editorWindow = EditorWindow.open(AnimationEditor.WINDOW_ID) {
            // Passing navigationParent here keeps the editor's parent and the screen's return
            // target identical.
            AnimationEditor(navigationParent, legacyOwner, viewport, timeline)
        },
    )

    /**
     * Super is not called, so closing means only the two steps below; with a null parent,
     * setScreen(null) leaves the game with no screen open.
     */
    override fun onClose() {
        (navigationParent as? DbeWorkspaceTypedShellScreen)?.refreshAfterChildClose()
        minecraft?.setScreen(navigationParent)
    }

    /**
     * Short-circuit order matters: if the editor reports the key handled, the screen's default key
     * handling never sees it.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean =
        editor.keyPressed(keyCode, scanCode, modifiers) || super.keyPressed(keyCode, scanCode, modifiers)
    override fun tick() {
        // The editor ticks after the modular UI has ticked.
        super.tick(); editor.tickEditor()
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        super.render(guiGraphics, mouseX, mouseY, partialTick)
        // afterRender runs only after the UI has drawn this frame, so it sees the frame's
        // completed state.
        editor.afterRender()
    }
    /**
     * Returning false keeps a single-player world running while the editor is open.
     */
    override fun isPauseScreen(): Boolean = false

    /**
     * The owner argument in these forwards identifies which legacy screen is asking; the result is
     * the editor's answer unchanged.
     */
    internal fun ownsLegacyOwner(owner: AnimationEditorScreen): Boolean = editor.ownsLegacyOwner(owner)
    internal fun markTransientChildTransition() { editor.markTransientChildTransition() }
    internal fun openProjectedContextMenu(owner: AnimationEditorScreen, menu: ContextMenu): Boolean =
        editor.openProjectedContextMenu(owner, menu)
    internal fun editorOwner(): AnimationEditorScreen? = editor.editorOwner()
    internal fun ownedSessionCloseCountForFixture(): Int = editor.ownedSessionCloseCountForFixture()
    internal fun openMgmcChild(owner: AnimationEditorScreen, open: (Screen) -> Boolean): Boolean = editor.openMgmcChild(owner, open)
    internal fun showFindReplacePanel(owner: AnimationEditorScreen): Boolean = editor.showFindReplacePanel(owner)
    internal fun setEmptyStateVisible(visible: Boolean) = editor.setEmptyStateVisible(visible)
    internal fun clearEmptyStateFixtureOverride() = editor.clearEmptyStateFixtureOverride()
    internal fun setInspectorVisibleForFixture(visible: Boolean) = editor.setInspectorVisibleForFixture(visible)
    internal fun setNavigatorQuery(value: String) = editor.setNavigatorQuery(value)
    internal fun showCurveNavigator(owner: AnimationEditorScreen): Boolean = editor.showCurveNavigator(owner)
    internal fun selectNavigatorTabForSession(tab: String) = editor.selectNavigatorTabForSession(tab)
    internal fun showActionRenameDialog(
        owner: AnimationEditorScreen,
        currentActionId: String,
        renameAction: (String) -> String,
    ): Boolean = editor.showActionRenameDialog(owner, currentActionId, renameAction)

    internal fun showActionCategoryNameDialog(
        owner: AnimationEditorScreen,
        currentName: String?,
        saveCategory: (String) -> String,
    ): Boolean = editor.showActionCategoryNameDialog(owner, currentName, saveCategory)

    internal fun showActionCategoryDeleteDialog(
        owner: AnimationEditorScreen,
        displayName: String,
        deleteCategory: () -> Boolean,
    ): Boolean = editor.showActionCategoryDeleteDialog(owner, displayName, deleteCategory)

    internal fun showActionDeleteDialog(
        owner: AnimationEditorScreen,
        actionId: String,
        deleteAction: () -> Boolean,
    ): Boolean = editor.showActionDeleteDialog(owner, actionId, deleteAction)

    /**
     * All three callbacks go to the editor, which decides which of the two close paths runs.
     */
    internal fun showActionUnsavedDialog(
        owner: AnimationEditorScreen,
        saveAndClose: () -> Boolean,
        discardAndClose: () -> Boolean,
        afterResolved: () -> Unit,
    ): Boolean = editor.showActionUnsavedDialog(owner, saveAndClose, discardAndClose, afterResolved)

    internal fun showNotificationRenameDialog(
        owner: AnimationEditorScreen,
        displayName: String,
        localId: String,
        localIdEditable: Boolean,
        renameAction: (String, String) -> String?,
    ): Boolean = editor.showNotificationRenameDialog(owner, displayName, localId, localIdEditable, renameAction)

    internal fun showNotificationDeleteDialog(
        owner: AnimationEditorScreen,
        displayName: String,
        deleteAction: () -> Boolean,
    ): Boolean = editor.showNotificationDeleteDialog(owner, displayName, deleteAction)

    /**
     * Satisfies ActionNotifyGraphDraftOwner by passing the changed action and graph reference
     * straight to the editor.
     */
    override fun onActionNotifyGraphDraftChanged(actionId: String, graphRef: String) =
        editor.onActionNotifyGraphDraftChanged(actionId, graphRef)

}
