/*
 * Reports a move conflict between sourceId and destinationId and lets the user choose how to
 * resolve it. The two rename buttons each pass a LocalAssetMoveConflictChoice to resolve and then
 * close the dialog. The skip button only closes it, so resolve is never called for a skip.
 */
package cn.velvatec.ui.animation_editor
import cn.velvatec.tools.storage.core.board.LocalAssetMoveConflictChoice
import cn.velvatec.ui.animation_editor.aeText
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog

internal class AnimationEditorActionMoveConflictDialog(
    private val sourceId: String,
    private val destinationId: String,
    private val resolve: (LocalAssetMoveConflictChoice) -> Unit
) {
    fun show(modularUI: ModularUI) {
        val dialog = Dialog().setTitle(aeText("action.category.move_conflict.title"))
        dialog.overlay.layout { it.width(392f) }
        dialog.addContent(dialogFieldLabel(aeText("action.category.move_conflict.message", sourceId, destinationId)))
        dialog.addButton(Button().apply {
            setText(aeText("action.category.move_conflict.rename_moved"))
            // resolve runs before close, so the choice is handed over before the dialog goes away.
            setOnClick { resolve(LocalAssetMoveConflictChoice.RENAME_MOVED); dialog.close() }
        })
        dialog.addButton(Button().apply {
            setText(aeText("action.category.move_conflict.rename_existing"))
            setOnClick { resolve(LocalAssetMoveConflictChoice.RENAME_EXISTING); dialog.close() }
        })
        dialog.addButton(Button().apply {
            setText(aeText("action.category.move_conflict.skip"))
            // Skip never calls resolve, so no choice is reported for this conflict.
            setOnClick { dialog.close() }
        })
        dialog.darkenBackground().show(modularUI)
    }
}
