package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.blueprint.ActionNotifyGraphDraftOwner
import cn.velvatec.model.ModelIndex
import cn.velvatec.tools.storage.core.board.LocalAssetMoveConflictChoice
import cn.velvatec.ui.action.AnimationEditorActionRenameScreen
import cn.velvatec.ui.animation_editor.inspector.AnimationEditorTypedActionInspector
import cn.velvatec.ui.animation_editor.inspector.AnimationEditorTypedDetailsInspector
import cn.velvatec.ui.animation_editor.inspector.AnimationEditorTypedParticleGlowInspector
import cn.velvatec.ui.animation_editor.menu.AnimationEditorActionCategoryDeleteDialog
import cn.velvatec.ui.animation_editor.menu.AnimationEditorActionCategoryNameDialog
import cn.velvatec.ui.animation_editor.menu.AnimationEditorActionDeleteDialog
import cn.velvatec.ui.animation_editor.menu.AnimationEditorActionMoveConflictDialog
import cn.velvatec.ui.animation_editor.menu.AnimationEditorActionUnsavedDialog
import cn.velvatec.ui.animation_editor.menu.AnimationEditorNotificationDeleteDialog
import cn.velvatec.ui.animation_editor.menu.AnimationEditorNotificationRenameDialog
import cn.velvatec.ui.editor.SparkEditor
import cn.velvatec.ui.skill_editor.AttributeProfileView
import cn.velvatec.ui.skill_editor.GameplayTagManagerView
import cn.velvatec.ui.skill_editor.SkillAssetView
import com.lowdragmc.lowdraglib2.editor.ui.SplittableWindow
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.network.chat.Component
import java.util.Locale
import kotlin.Lazy

class AnimationEditor : SparkEditor(), ActionNotifyGraphDraftOwner {
    private val view = AnimationEditorViews()

    private val legacyOwner = AnimationEditorScreen.activeFactorySession()
    private var navigatorRowsSignature: String? = null
    private var detailsInspector: AnimationEditorTypedDetailsInspector? = null
    private var actionInspector: AnimationEditorTypedActionInspector? = null
    private var particleGlowInspector: AnimationEditorTypedParticleGlowInspector? = null
    private var skillTab = "models"
    private var skillPackAvailable = true
    private var flushSkillDraft: () -> Boolean = { true }

    private fun syncLegacyFooter() {
        val document = legacyOwner?.document ?: return

        // An inspector holding an open undo transaction counts as undoable even when the document
        // history is empty, so Undo stays active while a typed edit is unresolved.
        val unresolvedTypedEdit = detailsInspector?.hasPendingUndoTransaction() == true ||
                actionInspector?.hasPendingUndoTransaction() == true ||
                particleGlowInspector?.hasPendingUndoTransaction() == true
        view.undo.setActive(document.canUndo || unresolvedTypedEdit)
        view.redo.setActive(document.canRedo)

        val unsaved = hasUnsavedChanges()
        view.save.also { save ->
            save.setActive(unsaved)
            save.setText(
                Component.translatable(
                    if (unsaved) "screen.dbe_npc.animation_editor.status.unsaved_short"
                    else "screen.dbe_npc.animation_editor.command.save"
                )
            )
            if (unsaved) save.addClass("unsaved") else save.removeClass("unsaved")
        }

        val dirty = Component.translatable(
            if (document.dirty) "screen.dbe_npc.animation_editor.status.dirty"
            else "screen.dbe_npc.animation_editor.status.clean",
        ).string
        // Formats to three decimals and strips trailing zeros and a dangling point, so 1.250 shows
        // as "1.25", 2.000 as "2", and 0.000 falls back to "0".
        val time = String.format(Locale.ROOT, "%.3f", document.scrubTime).trimEnd('0').trimEnd('.').ifBlank { "0" }
        // A typed status message from the session replaces the whole footer text; the model
        // display name is still prefixed below.
        val statusText = legacyOwner?.typedStatusMessage() ?: Component.translatable(
            "screen.dbe_npc.animation_editor.status.footer",
            document.currentAnimationName,
            time,
            dirty
        ).string
        val status = "${document.modelIndex.displayName}  |  $statusText"
        // The label is replaced only when the text differs, avoiding a fresh component on every
        // sync.
        if (view.status.text.string != status) {
            view.status.setText(Component.literal(status))
        }
    }

    private fun fitLabelsToLayout() {
        // Follows the save button's active state so the label key matches the one chosen in
        // syncLegacyFooter.
        val saveLabelKey = if (view.save.isActive()) {
            "screen.dbe_npc.animation_editor.status.unsaved_short"
        } else {
            "screen.dbe_npc.animation_editor.command.save"
        }
        val labels = listOf(
            view.back to "screen.dbe_npc.animation_editor.bbs.back",
            view.undo to "screen.dbe_npc.animation_editor.command.undo",
            view.redo to "screen.dbe_npc.animation_editor.command.redo",
            view.save to saveLabelKey,
            view.resetLayout to "screen.dbe_npc.animation_editor.command.reset_layout",
            view.skeletonTab to "screen.dbe_npc.animation_editor.bbs.skeleton",
            view.assetsTab to "screen.dbe_npc.animation_editor.navigator.assets",
            view.actionsTab to "screen.dbe_npc.animation_editor.navigator.actions",
            view.notifiesTab to "screen.dbe_npc.animation_editor.bbs.notifies",
            view.inspectorDetailsTab to "screen.dbe_npc.animation_editor.right_tab.details",
            view.inspectorPreviewTab to "screen.dbe_npc.animation_editor.right_tab.preview",
        )
        val font = Minecraft.getInstance().font
        labels.forEach { (button, key) ->
            val available = button.contentWidth
            // Buttons not yet laid out report no width; they are skipped rather than truncated to
            // nothing.
            if (available <= 0f) return@forEach
            val label = Component.translatable(key).string
            // Width is floored at one pixel so fitLabel always gets a positive limit.
            val fitted = fitLabel(font, label, available.toInt().coerceAtLeast(1))
            if (button.text.text.string != fitted) {
                button.setText(Component.literal(fitted))
            }
        }
    }

    private fun hasUnsavedChanges(): Boolean {
        // Either a dirty document or an unsaved action draft counts as unsaved work.
        return legacyOwner?.document?.dirty == true || legacyOwner?.hasUnsavedActionDraft() == true
    }

    private fun fitLabel(font: net.minecraft.client.gui.Font, value: String, maxWidth: Int): String {
        if (font.width(value) <= maxWidth) return value
        val suffix = "..."
        // When even the ellipsis does not fit, the label is cut to the width with no suffix.
        if (font.width(suffix) >= maxWidth) return font.plainSubstrByWidth(value, maxWidth)
        // Leaves room for the suffix, so with maxWidth 40 and an ellipsis 9 wide the text is cut
        // to 31 pixels before "..." is appended.
        return font.plainSubstrByWidth(value, maxWidth - font.width(suffix)) + suffix
    }

    internal fun showActionRenameDialog(
        owner: AnimationEditorScreen,
        currentActionId: String,
        renameAction: (String) -> String
    ): Boolean {
        // Each dialog opens only for the screen this editor was created with; false tells the
        // caller no dialog was shown so it can handle the request itself.
        if (legacyOwner !== owner) return false
        AnimationEditorActionRenameScreen(currentActionId, renameAction) {
            // Clearing the signature before the refresh forces the navigator to rebuild its rows
            // after the rename.
            navigatorRowsSignature = null
            legacyOwner?.typedRefreshActions()
            syncNavigatorProjection()
        }.show(editorUi())
        return true
    }

    internal fun showActionCategoryNameDialog(
        owner: AnimationEditorScreen,
        currentName: String?,
        saveCategory: (String) -> String
    ): Boolean {
        if (legacyOwner !== owner) return false
        AnimationEditorActionCategoryNameDialog(currentName, saveCategory) {
            navigatorRowsSignature = null
            legacyOwner?.typedRefreshActions()
            syncNavigatorProjection()
        }.show(editorUi())
        return true
    }

    internal fun showActionCategoryDeleteDialog(
        owner: AnimationEditorScreen,
        displayName: String,
        deleteCategory: () -> Boolean
    ): Boolean {
        if (legacyOwner !== owner) return false
        AnimationEditorActionCategoryDeleteDialog(displayName, deleteCategory) {
            navigatorRowsSignature = null
            legacyOwner?.typedRefreshActions()
            syncNavigatorProjection()
        }.show(editorUi())
        return true
    }

    internal fun showActionMoveConflictDialog(
        owner: AnimationEditorScreen,
        sourceId: String,
        destinationId: String,
        resolve: (LocalAssetMoveConflictChoice) -> Unit
    ): Boolean {
        if (legacyOwner !== owner) return false
        // No refresh callback here; the chosen conflict resolution is left entirely to resolve.
        AnimationEditorActionMoveConflictDialog(sourceId, destinationId, resolve).show(editorUi())
        return true
    }

    internal fun showActionDeleteDialog(
        owner: AnimationEditorScreen,
        actionId: String,
        deleteAction: () -> Boolean
    ): Boolean {
        if (legacyOwner !== owner) return false
        AnimationEditorActionDeleteDialog(actionId, deleteAction) {
            navigatorRowsSignature = null
            legacyOwner?.typedRefreshActions()
            syncNavigatorProjection()
        }.show(editorUi())
        return true
    }

    internal fun showActionUnsavedDialog(
        owner: AnimationEditorScreen,
        saveAndClose: () -> Boolean,
        discardAndClose: () -> Boolean,
        afterResolved: () -> Unit
    ): Boolean {
        if (legacyOwner !== owner) return false
        AnimationEditorActionUnsavedDialog(saveAndClose, discardAndClose) {
            // The signature is cleared before syncing so the navigator rows are rebuilt even when
            // the row data looks unchanged after the dialog closes.
            navigatorRowsSignature = null
            syncNavigatorProjection()
            // afterResolved runs last, after the navigator has been rebuilt.
            afterResolved()
        }.show(editorUi())
        return true
    }

    internal fun showNotificationRenameDialog(
        owner: AnimationEditorScreen,
        displayName: String,
        localId: String,
        localIdEditable: Boolean,
        renameAction: (String, String) -> String
    ): Boolean {
        if (legacyOwner !== owner) return false
        AnimationEditorNotificationRenameDialog(displayName, localId, localIdEditable, renameAction) {
            navigatorRowsSignature = null
            legacyOwner?.typedRefreshNotifications()
            syncNavigatorProjection()
        }.show(editorUi())
        return true
    }

    internal fun showNotificationDeleteDialog(
        owner: AnimationEditorScreen,
        displayName: String,
        deleteAction: () -> Boolean
    ): Boolean {
        if (legacyOwner !== owner) return false
        AnimationEditorNotificationDeleteDialog(displayName, deleteAction) {
            navigatorRowsSignature = null
            legacyOwner?.typedRefreshNotifications()
            syncNavigatorProjection()
        }.show(editorUi())
        return true
    }

    /**
     * Selects the given left-navigator tab; unknown tabs fall back to the assets tab.
     */
    internal fun selectNavigatorTabForSession(tab: String) {
        // Anything outside these five names, including an empty string, selects "assets".
        selectTab(tab.takeIf { it in setOf("assets", "actions", "skeleton", "notifies", "curves") } ?: "assets")
    }

    private companion object {
        /** Default layout leaf placed at the given anchor. */
        fun animationDefaultLayoutLeaf(anchor: String) = SplittableWindow.LayoutConfig(anchor, false, 50.0f, null, null)

        /** Ignores skill tab selection. */
        fun selectSkillTabIgnored(@Suppress("UNUSED_PARAMETER") tab: String) = Unit

        /** Ignores skill asset open requests. */
        fun openSkillAssetIgnored(@Suppress("UNUSED_PARAMETER") type: String, @Suppress("UNUSED_PARAMETER") id: String) = Unit

        /** Runs [proceed] only once the skill draft has been flushed. */
        fun resolveSkillExitAction(editor: AnimationEditor, proceed: () -> Unit) {
            // A false result from the flush keeps the editor in place and proceed is skipped.
            if (editor.flushSkillDraft()) proceed()
        }

        /** Switches to the current model within the chosen pack, or to the pack's first model. */
        fun selectModelInPack(
            packs: Map<String, List<ModelIndex>>,
            editor: AnimationEditor,
            owner: AnimationEditorScreen,
            pack: String?
        ) {
            // A null or unknown pack yields no options, so no switch is requested.
            val options = packs[pack] ?: emptyList()
            // Prefers the model matching both path and type of the current document, keeping the
            // same model selected across packs.
            val target = options.firstOrNull {
                it.location.path == owner.document.modelIndex.location.path &&
                        it.type == owner.document.modelIndex.type
            } ?: options.firstOrNull()
            if (target != null) {
                // pack is non-null here because a null key yields no options and so no target.
                editor.requestModelSwitch(target, pack!!)
            }
        }

        /** Lets the active skill tab confirm leaving before [proceed] runs. */
        fun resolveSkillTabsExit(
            editor: AnimationEditor,
            skillView: Lazy<SkillAssetView>,
            attributeView: Lazy<AttributeProfileView>,
            tagView: Lazy<GameplayTagManagerView>,
            proceed: () -> Unit
        ) {
            when {
                // Without a skill pack no tab is consulted and the exit proceeds straight away.
                !editor.skillPackAvailable -> proceed()
                // Skill, attribute and tag views are created only when their tab is active, since
                // the Lazy value is read only in that branch.
                editor.skillTab == "skills" -> skillView.value.resolveExit(editor.editorUi(), proceed)
                editor.skillTab == "attributes" -> attributeView.value.resolveExit(editor.editorUi(), proceed)
                editor.skillTab == "tags" -> tagView.value.resolveExit(editor.editorUi(), proceed)
                // Any other tab, including "models", proceeds only when flushSkillDraft returns
                // true; a false result leaves the exit unresolved and proceed is never called.
                editor.flushSkillDraft() -> proceed()
            }
        }
    }
}
