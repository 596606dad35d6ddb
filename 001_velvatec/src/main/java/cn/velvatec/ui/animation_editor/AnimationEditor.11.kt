/*
 * Ties a legacy AnimationEditorScreen to a newer editor view by mirroring the owner's document
 * state into the footer buttons and status text, and by shortening command and tab labels to fit
 * their laid-out widths. The owner is held in legacyOwner, and most work here reads from it or
 * forwards to it. Dialog entry points open rename, delete and unsaved-change dialogs only for the
 * attached owner. When a dialog is applied, its callback clears navigatorRowsSignature and then
 * calls syncNavigatorProjection; the rename and delete callbacks first ask the owner to refresh
 * its actions or notifications. Notification edits, curve opening and tag selection are forwarded
 * to the owner or to GameplayTagSelectionScreen.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.blueprint.ActionNotifyGraphDraftOwner
import cn.velvatec.tools.editor.SparkEditor
import cn.velvatec.ui.action.AnimationEditorActionRenameScreen
import cn.velvatec.ui.tags.GameplayTagSelectionScreen
import com.lowdragmc.lowdraglib2.editor.ui.SplittableWindow
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import java.util.Locale

class AnimationEditor : SparkEditor(), ActionNotifyGraphDraftOwner {
    companion object {
        /**
         * Only code inside this class can assign it. Reading it before assignment throws
         * UninitializedPropertyAccessException.
         */
        internal lateinit var WINDOW_ID: ResourceLocation
            private set
    }
    private enum class InspectorMode {
        DETAILS,
        PREVIEW,
    }
    private data class InspectorProjectionLine(
        val id: String,
        val text: String,
        val muted: Boolean = false,
    )

    /**
     * syncLegacyFooter and fitLabelsToLayout read this, so they must not run before it is
     * assigned.
     */
    private lateinit var view: AnimationEditorViews
    /**
     * The dialog methods compare this by identity. While it is null, footer sync does nothing, the
     * notification updaters return false and openParticleGlowCurve is a no-op.
     */
    private var legacyOwner: AnimationEditorScreen? = null
    /**
     * The dialog callbacks reset this to null just before each syncNavigatorProjection call.
     */
    private var navigatorRowsSignature: String? = null

    /**
     * Any of these may be null, and a null inspector counts as having no pending undo transaction.
     */
    private var detailsInspector: AnimationEditorTypedDetailsInspector? = null
    private var actionInspector: AnimationEditorTypedActionInspector? = null
    private var particleGlowInspector: AnimationEditorTypedParticleGlowInspector? = null

    /**
     * Returns early without touching the view when there is no owner or the owner has no document.
     */
    private fun syncLegacyFooter() {
        val owner = legacyOwner ?: return
        val document = owner.document ?: return
        // Undo stays enabled while any typed inspector holds an open undo transaction, even if the
        // document itself reports nothing to undo. Redo depends on the document alone.
        val pendingTypedUndo = detailsInspector?.hasPendingUndoTransaction() == true ||
            actionInspector?.hasPendingUndoTransaction() == true ||
            particleGlowInspector?.hasPendingUndoTransaction() == true
        view.undo.setActive(document.canUndo || pendingTypedUndo)
        view.redo.setActive(document.canRedo)
        view.save.setActive(document.dirty)
        val state = Component.translatable(
            if (document.dirty) "screen.dbe_npc.animation_editor.status.dirty"
            else "screen.dbe_npc.animation_editor.status.clean",
        ).string
        // Drop trailing zeros and a dangling decimal point from the scrub time.
        val time = String.format(Locale.ROOT, "%.3f", document.scrubTime).trimEnd('0').trimEnd('.').ifBlank { "0" }
        // A status message from the owner replaces the whole footer text. Otherwise the footer
        // combines the animation name, the trimmed scrub time and the dirty or clean label. For
        // example, 1.5 formats as "1.500" and shows as "1.5", and 10.0 shows as "10".
        val footerState = owner.typedStatusMessage() ?: Component.translatable(
            "screen.dbe_npc.animation_editor.status.footer",
            document.currentAnimationName,
            time,
            state,
        ).string
        // The model location prefixes the footer text in both cases.
        view.status.setText(Component.literal("${document.modelIndex.location}  |  $footerState"))
    }

    /**
     * Labels are retranslated and cut from their full text on every call, so earlier truncation
     * does not accumulate.
     */
    private fun fitLabelsToLayout() {
        val labels = listOf<Pair<Button, String>>(
            view.back to "screen.dbe_npc.animation_editor.bbs.back",
            view.undo to "screen.dbe_npc.animation_editor.command.undo",
            view.redo to "screen.dbe_npc.animation_editor.command.redo",
            view.save to "screen.dbe_npc.animation_editor.command.save",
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
            val width = button.contentWidth
            // A button with no positive content width (for example, not yet laid out) keeps its
            // current text.
            if (width <= 0.0f) return@forEach
            val raw = Component.translatable(key).string
            // A width between 0 and 1 truncates to 0, and coerceAtLeast lifts it to 1.
            button.setText(Component.literal(fitLabel(font, raw, width.toInt().coerceAtLeast(1))))
        }
    }

    /**
     * Returns the label unchanged when it fits. Otherwise it keeps as much as fits in maxWidth
     * minus the width of "..." and appends "...". For example, with maxWidth 40 and a suffix 9
     * wide, the text is cut to 31 pixels. If the suffix alone needs the whole width, the label is
     * cut to maxWidth with no suffix.
     */
    private fun fitLabel(font: Font, label: String, maxWidth: Int): String {
        if (font.width(label) <= maxWidth) return label
        val suffix = "..."
        val suffixWidth = font.width(suffix)
        if (suffixWidth >= maxWidth) return font.plainSubstrByWidth(label, maxWidth)
        return font.plainSubstrByWidth(label, maxWidth - suffixWidth) + suffix
    }

    /**
     * Returns false without opening anything when owner is not the attached legacy owner, so the
     * caller can take another path. It returns true once the dialog is shown.
     */
    internal fun showActionRenameDialog(
        owner: AnimationEditorScreen,
        currentActionId: String,
        renameAction: (String) -> String,
    ): Boolean {
        if (legacyOwner !== owner) return false
        AnimationEditorActionRenameScreen(
            currentActionId = currentActionId,
            renameAction = renameAction,
            onApplied = {
                navigatorRowsSignature = null
                legacyOwner?.typedRefreshActions()
                syncNavigatorProjection()
            },
        ).show(editorUi())
        return true
    }

    /**
     * Same owner check and return contract as the rename dialog; currentName may be null.
     */
    internal fun showActionCategoryNameDialog(
        owner: AnimationEditorScreen,
        currentName: String?,
        saveCategory: (String) -> String,
    ): Boolean {
        if (legacyOwner !== owner) return false
        AnimationEditorActionCategoryNameDialog(
            currentName = currentName,
            saveCategory = saveCategory,
            onApplied = {
                navigatorRowsSignature = null
                legacyOwner?.typedRefreshActions()
                syncNavigatorProjection()
            },
        ).show(editorUi())
        return true
    }

    /**
     * Asks to confirm deleting a category. The refresh runs only through onApplied.
     */
    internal fun showActionCategoryDeleteDialog(
        owner: AnimationEditorScreen,
        displayName: String,
        deleteCategory: () -> Boolean,
    ): Boolean {
        if (legacyOwner !== owner) return false
        AnimationEditorActionCategoryDeleteDialog(
            displayName = displayName,
            deleteCategory = deleteCategory,
            onApplied = {
                navigatorRowsSignature = null
                legacyOwner?.typedRefreshActions()
                syncNavigatorProjection()
            },
        ).show(editorUi())
        return true
    }

    /**
     * Confirms deleting one action and, when applied, refreshes the action rows the same way the
     * other dialogs do.
     */
    internal fun showActionDeleteDialog(
        owner: AnimationEditorScreen,
        actionId: String,
        deleteAction: () -> Boolean,
    ): Boolean {
        if (legacyOwner !== owner) return false
        AnimationEditorActionDeleteDialog(
            actionId = actionId,
            deleteAction = deleteAction,
            onApplied = {
                navigatorRowsSignature = null
                legacyOwner?.typedRefreshActions()
                syncNavigatorProjection()
            },
        ).show(editorUi())
        return true
    }

    /**
     * Does not ask the owner to refresh actions. The caller's afterResolved runs last, after the
     * navigator has been resynced.
     */
    internal fun showActionUnsavedDialog(
        owner: AnimationEditorScreen,
        saveAndClose: () -> Boolean,
        discardAndClose: () -> Boolean,
        afterResolved: () -> Unit,
    ): Boolean {
        if (legacyOwner !== owner) return false
        AnimationEditorActionUnsavedDialog(
            saveAndClose = saveAndClose,
            discardAndClose = discardAndClose,
            afterResolved = {
                navigatorRowsSignature = null
                syncNavigatorProjection()
                afterResolved()
            },
        ).show(editorUi())
        return true
    }

    /**
     * Refreshes notifications rather than actions. renameAction receives two strings, and
     * localIdEditable is passed through to the dialog.
     */
    internal fun showNotificationRenameDialog(
        owner: AnimationEditorScreen,
        displayName: String,
        localId: String,
        localIdEditable: Boolean,
        renameAction: (String, String) -> String,
    ): Boolean {
        if (legacyOwner !== owner) return false
        AnimationEditorNotificationRenameDialog(
            currentDisplayName = displayName,
            currentLocalId = localId,
            localIdEditable = localIdEditable,
            renameAction = renameAction,
            onApplied = {
                navigatorRowsSignature = null
                legacyOwner?.typedRefreshNotifications()
                syncNavigatorProjection()
            },
        ).show(editorUi())
        return true
    }

    /**
     * Same pattern as showNotificationDeleteDialog's action counterpart, but it refreshes
     * notifications.
     */
    internal fun showNotificationDeleteDialog(
        owner: AnimationEditorScreen,
        displayName: String,
        deleteAction: () -> Boolean,
    ): Boolean {
        if (legacyOwner !== owner) return false
        AnimationEditorNotificationDeleteDialog(
            displayName = displayName,
            deleteAction = deleteAction,
            onApplied = {
                navigatorRowsSignature = null
                legacyOwner?.typedRefreshNotifications()
                syncNavigatorProjection()
            },
        ).show(editorUi())
        return true
    }

    /**
     * Any name outside the five known tabs falls back to "assets"; for example, "timeline" selects
     * "assets".
     */
    internal fun selectNavigatorTabForSession(tab: String) {
        selectTab(tab.takeIf { it in setOf("assets", "actions", "skeleton", "notifies", "curves") } ?: "assets")
    }

    private fun animationDefaultLayoutLeaf(anchor: String): SplittableWindow.LayoutConfig {
        return SplittableWindow.LayoutConfig(anchor, false, 50.0f, null, null)
    }

    private fun openParticleGlowCurve(channel: AnimationEditorParticleGlowCurveChannel) {
        legacyOwner?.typedOpenParticleGlowCurve(channel)
    }

    private fun openTagSelectionFromProjection(
        title: String,
        selected: Set<String>,
        onApply: (Set<String>) -> Unit,
    ) {
        // All three tag-selection helpers make the same call. The chosen set reaches onApply.
        GameplayTagSelectionScreen.open(hostScreen(), title, selected, onApply = onApply)
    }

    private fun openTagSelectionFromDetails(
        title: String,
        selected: Set<String>,
        onApply: (Set<String>) -> Unit,
    ) {
        GameplayTagSelectionScreen.open(hostScreen(), title, selected, onApply = onApply)
    }

    private fun openTagSelectionFromRows(
        title: String,
        selected: Set<String>,
        onApply: (Set<String>) -> Unit,
    ) {
        GameplayTagSelectionScreen.open(hostScreen(), title, selected, onApply = onApply)
    }

    private fun updateNotificationName(value: String): Boolean {
        // Yields false when no owner is attached; otherwise it yields the owner's result.
        return legacyOwner?.typedUpdateSelectedNotificationName(value) ?: false
    }

    private fun updateNotificationDuration(value: String): Boolean {
        return legacyOwner?.typedUpdateSelectedNotificationDuration(value) ?: false
    }

    private fun updateNotificationTypedField(name: String, value: kotlin.Any?): Boolean {
        // The value is untyped, so the owner decides how to interpret it for the field called
        // name.
        return legacyOwner?.typedUpdateSelectedNotificationTypedField(name, value) ?: false
    }
}
