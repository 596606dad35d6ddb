/*
 * Hosts the animation editor inside a ModularUI screen. Every constructor opens an EditorWindow
 * under AnimationEditor.WINDOW_ID with a factory for AnimationEditor and ends in the private
 * constructor. That constructor builds the UI and keeps the window's current editor. Keys, ticks
 * and renders go to that editor after or before the screen's own handling. Closing returns to the
 * stored navigation parent. Nearly all internal methods simply forward to the editor, passing
 * owner screens and callbacks through unchanged.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.blueprint.ActionNotifyGraphDraftOwner
import cn.velvatec.tools.storage.core.board.LocalAssetMoveConflictChoice
import cn.velvatec.ui.animation_editor.AnimationEditorTypedViewportElement
import cn.velvatec.ui.animation_editor.ContextMenu
import cn.velvatec.ui.animation_editor.AnimationEditorTypedTimelineElement
import cn.velvatec.ui.documentation.PlayerGuide
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import com.lowdragmc.lowdraglib2.editor.ui.EditorWindow
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class AnimationEditorShellScreen : ModularUIScreen, ActionNotifyGraphDraftOwner {

    /**
     * Taken from editorWindow.currentEditor by an unchecked cast. If the window holds any other
     * editor type, construction throws ClassCastException.
     */
    private val editor: AnimationEditor

    constructor(parent: Screen?) : this(
        parent,
        EditorWindow.open(AnimationEditor.WINDOW_ID) { AnimationEditor(parent) },
    )

    constructor(parent: Screen?, preferredPack: String?) : this(
        parent,
        EditorWindow.open(AnimationEditor.WINDOW_ID) { AnimationEditor(parent, preferredPack) },
    )

    /**
     * Builds the editor around an existing AnimationEditorScreen and its typed viewport and
     * timeline elements. navigationParent is where closing this screen returns to.
     */
    internal constructor(
        navigationParent: Screen?,
        legacyOwner: AnimationEditorScreen,
        viewport: AnimationEditorTypedViewportElement,
        timeline: AnimationEditorTypedTimelineElement,
    ) : this(
        navigationParent,
        EditorWindow.open(AnimationEditor.WINDOW_ID) {
            AnimationEditor(
                navigationParent,
                legacyOwner,
                viewport,
                timeline,
            )
        },
    )

    /**
     * ModularUI's own Esc and inventory-key closing are turned off, so those keys reach keyPressed
     * and the editor instead. The title is empty.
     */
    private constructor(navigationParent: Screen?, editorWindow: EditorWindow) : super(
        ModularUI(animationEditorUi(editorWindow)).shouldCloseOnEsc(false).shouldCloseOnKeyInventory(false),
        Component.empty(),
    ) {
        // These fields are declared at the end of the class without initializers, so they must be
        // assigned here.
        this.navigationParent = navigationParent
        this.editorWindow = editorWindow
        this.editor = editorWindow.currentEditor as AnimationEditor
    }

    /**
     * Text fields are blurred before leaving the screen. A workspace parent is told to refresh
     * before it is shown again. A null parent makes setScreen close to the game.
     */
    override fun onClose() {
        editor.blurFocusedTypedTextFields()
        (navigationParent as? DbeWorkspaceTypedShellScreen)?.refreshAfterChildClose()
        minecraft?.setScreen(navigationParent)
    }

    /**
     * The first handler returning true consumes the key: the player guide, then the editor, then
     * ModularUIScreen's default handling.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (PlayerGuide.handleKey(this, keyCode)) return true
        if (editor.keyPressed(keyCode, scanCode, modifiers)) return true
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    /**
     * The editor ticks after the UI has ticked.
     */
    override fun tick() {
        super.tick()
        editor.tickEditor()
    }

    /**
     * afterRender runs only once the whole ModularUI tree has been drawn for this frame.
     */
    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        super.render(guiGraphics, mouseX, mouseY, partialTick)
        editor.afterRender()
    }

    /**
     * The game keeps running while the editor is open.
     */
    override fun isPauseScreen(): Boolean = false

    /**
     * Lets a legacy AnimationEditorScreen check whether this shell is the one wrapping it.
     */
    internal fun ownsLegacyOwner(owner: AnimationEditorScreen): Boolean =
        editor.ownsLegacyOwner(owner)

    internal fun markTransientChildTransition() {
        editor.markTransientChildTransition()
    }

    internal fun openProjectedContextMenu(
        owner: AnimationEditorScreen,
        menu: ContextMenu,
    ): Boolean = editor.openProjectedContextMenu(owner, menu)

    /**
     * Null when the editor has no legacy owner; applySaveResult then updates nothing.
     */
    internal fun editorOwner(): AnimationEditorScreen? = editor.editorOwner()

    /**
     * Used by AnimationEditorClientDriver.open so a replacement editor returns to this same
     * parent.
     */
    internal fun navigationParentForEditor(): Screen? = navigationParent

    internal fun openSkill(packId: String, assetId: String) {
        editor.openSkill(packId, assetId)
    }

    internal fun ownedSessionCloseCountForFixture(): Int = editor.ownedSessionCloseCountForFixture()

    internal fun openMgmcChild(owner: AnimationEditorScreen, open: (Screen) -> Boolean): Boolean =
        editor.openMgmcChild(owner, open)

    internal fun showFindReplacePanel(owner: AnimationEditorScreen): Boolean =
        editor.showFindReplacePanel(owner)

    internal fun setEmptyStateVisible(visible: Boolean) {
        editor.setEmptyStateVisible(visible)
    }

    internal fun clearEmptyStateFixtureOverride() {
        editor.clearEmptyStateFixtureOverride()
    }

    internal fun setInspectorVisibleForFixture(visible: Boolean) {
        editor.setInspectorVisibleForFixture(visible)
    }

    internal fun setNavigatorQuery(value: String) {
        editor.setNavigatorQuery(value)
    }

    internal fun showCurveNavigator(owner: AnimationEditorScreen): Boolean =
        editor.showCurveNavigator(owner)

    internal fun selectNavigatorTabForSession(tab: String) {
        editor.selectNavigatorTabForSession(tab)
    }

    /**
     * All dialog methods return the editor's Boolean result. Their callbacks are forwarded
     * unchanged, so the editor decides when or whether they run.
     */
    internal fun showActionRenameDialog(owner: AnimationEditorScreen, currentActionId: String, renameAction: (String) -> String?): Boolean =
        editor.showActionRenameDialog(owner, currentActionId, renameAction)

    internal fun showActionCategoryNameDialog(owner: AnimationEditorScreen, currentName: String?, saveCategory: (String) -> String?): Boolean =
        editor.showActionCategoryNameDialog(owner, currentName, saveCategory)

    internal fun showActionCategoryDeleteDialog(owner: AnimationEditorScreen, displayName: String, deleteCategory: () -> Boolean): Boolean =
        editor.showActionCategoryDeleteDialog(owner, displayName, deleteCategory)

    internal fun showActionMoveConflictDialog(
        owner: AnimationEditorScreen,
        sourceId: String,
        destinationId: String,
        resolve: (LocalAssetMoveConflictChoice) -> Unit,
    ): Boolean = editor.showActionMoveConflictDialog(owner, sourceId, destinationId, resolve)

    internal fun showActionDeleteDialog(owner: AnimationEditorScreen, actionId: String, deleteAction: () -> Boolean): Boolean =
        editor.showActionDeleteDialog(owner, actionId, deleteAction)

    /**
     * Both close callbacks and afterResolved come from the caller, which keeps ownership of the
     * save and discard logic.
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

    internal fun showNotificationDeleteDialog(owner: AnimationEditorScreen, displayName: String, deleteAction: () -> Boolean): Boolean =
        editor.showNotificationDeleteDialog(owner, displayName, deleteAction)

    /**
     * Satisfies ActionNotifyGraphDraftOwner by passing the changed graph reference straight to the
     * editor.
     */
    override fun onActionNotifyGraphDraftChanged(actionId: String, graphRef: String) {
        editor.onActionNotifyGraphDraftChanged(actionId, graphRef)
    }

    private val navigationParent: Screen?
    private val editorWindow: EditorWindow
}
