package cn.velvatec.ui.blueprint.state_tree

import cn.velvatec.state_tree.authoring.StateTreeAuthoringCodec
import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorVariable
import cn.velvatec.state_tree.authoring.StateTreeElementRules
import cn.velvatec.tools.blueprint.client.state_tree.bridge.StateTreeBlueprintBindingMerge
import cn.velvatec.tools.blueprint.client.state_tree.bridge.StateTreeBlueprintOpenRequestGate
import cn.velvatec.tools.blueprint.client.state_tree.bridge.StateTreeVariableDirectory
import cn.velvatec.tools.blueprint.client.state_tree.editing.StateTreeEditorHistory
import cn.velvatec.tools.blueprint.client.state_tree.panel.StateTreeEditorInspectorFieldController
import cn.velvatec.tools.blueprint.client.state_tree.panel.StateTreeEditorTopBar
import cn.velvatec.tools.blueprint.client.state_tree.render.StateTreeCanvasRenderer
import cn.velvatec.tools.blueprint.client.state_tree.support.StateTreeEditorUiTools

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class StateTreeEditorScreen(
) : Screen(Component.empty()), StateTreeEditorOwner {
    private val parent: Screen?

    private var document: StateTreeAuthoringDocument

    private var scxmlXml: String

    private var warnings: List<String>

    private var status: String

    private var statusOk: Boolean

    private var statusClearTicks: Int

    private enum class UnsavedLeaveTarget {
        PARENT,
        BINDING
    }

    private var unsavedLeaveTarget: UnsavedLeaveTarget?

    private var savingAndLeaving: Boolean

    private var treeIdInput: String

    private val blueprintOpenRequestGate: StateTreeBlueprintOpenRequestGate
    private val uiTools: StateTreeEditorUiTools

    private val topBar: StateTreeEditorTopBar

    private val saveAdapter: StateTreeEditorSaveAdapter

    private val canvasRenderer: StateTreeCanvasRenderer

    private val inspectorFieldController: StateTreeEditorInspectorFieldController

    private val history: StateTreeEditorHistory

    private var nodeMenu: NodeMenu?

    override fun onClose() {
        // While the unsaved-changes overlay is up, Escape dismisses it instead of leaving. During
        // a save-and-leave the overlay stays open, so the pending leave cannot be cancelled
        // halfway.
        if (unsavedLeaveTarget != null) {
            if (!savingAndLeaving) {
                closeUnsavedLeaveOverlay()
            }
            return
        }
        requestLeaveToParent()
    }

    internal fun closeAfterDeletion() {
        // After a deletion there is no unsaved-changes prompt. Pending drafts are dropped and the
        // parent screen is shown directly.
        discardPendingBlueprintDrafts()
        Minecraft.getInstance().setScreen(parent)
    }

    override fun tick() {
        super.tick()
        // A counter at or below 0 means no pending auto-clear. Reaching 0 resets the status to an
        // empty, ok message and parks the counter at -1.
        if (statusClearTicks <= 0) {
            return
        }
        statusClearTicks -= 1
        if (statusClearTicks == 0) {
            status = ""
            statusOk = true
            statusClearTicks = -1
        }
    }

    override fun isPauseScreen(): Boolean {
        return false
    }

    fun applyServerDocument(
        documentJson: String,
        scxmlXml: String,
        warnings: List<String>
    ) {
        saveAdapter.applyServerDocument(documentJson, scxmlXml, warnings)
    }

    override fun handleSaveResult(
        requestId: Long,
        ok: Boolean,
        overwriteRequired: Boolean,
        message: String,
        savedTreeId: String,
        documentJson: String,
        resultScxmlXml: String,
        resultWarnings: List<String>,
        returnScreen: Screen?
    ): Boolean {
        // Only a result the adapter accepted (true) may change the leave state. A stale or foreign
        // requestId leaves savingAndLeaving untouched.
        val result = saveAdapter.handleSaveResult(requestId, ok, message, savedTreeId, documentJson, resultScxmlXml, resultWarnings)
        // When the server requires an overwrite, the overlay returns to its button state so the
        // user can pick again if the confirmation is cancelled. The leave target is kept, so
        // confirming resumes the same kind of leave.
        if (result && overwriteRequired) {
            savingAndLeaving = false
            openOverwriteConfirmation(returnScreen)
        } else if (result && !ok) {
            savingAndLeaving = false
        }
        return result
    }

    private fun openOverwriteConfirmation(returnScreen: Screen?) {
        // Capture the target now. The callbacks run later, after the overlay state may have
        // changed.
        val target = unsavedLeaveTarget
        val confirmScreen = returnScreen ?: this
        val current = Minecraft.getInstance().screen
        // If the shell screen shows the confirmation inline, the vanilla ConfirmScreen is skipped.
        // Both paths run the same confirm and cancel actions.
        if ((current as? StateTreeEditorShellScreen)?.showOverwriteConfirmation(
                this,
                { if (target == null) save(overwriteExisting = true) else saveAndLeave(target, true) },
                { setStatus(stText("status.overwrite_cancelled"), false) }
            ) == true
        ) {
            return
        }
        Minecraft.getInstance().setScreen(
            ConfirmScreen(
                { confirmed ->
                    Minecraft.getInstance().setScreen(confirmScreen)
                    if (confirmed) {
                        if (target == null) {
                            save(overwriteExisting = true)
                        } else {
                            saveAndLeave(target, true)
                        }
                    } else {
                        setStatus(stText("status.overwrite_cancelled"), false)
                    }
                },
                Component.translatable("screen.dbe_npc.state_tree_editor.overwrite.title"),
                Component.translatable("screen.dbe_npc.state_tree_editor.overwrite.message"),
                Component.translatable("screen.dbe_npc.common.overwrite"),
                Component.translatable("screen.dbe_npc.common.cancel")
            )
        )
    }

    fun beginSubGraphBlueprintOpenRequest(treeId: String): Long {
        return blueprintOpenRequestGate.beginSubGraph(treeId)
    }

    override fun consumeBlueprintOpenResult(requestId: Long, responseTreeId: String): StateTreeBlueprintOpenRequestGate.PendingRequest? {
        // Null means the response is unknown, already consumed, or for another tree. The element
        // kind is then checked again against the current document, because the element may have
        // been removed or changed since the request began.
        val request = blueprintOpenRequestGate.consume(requestId, responseTreeId, currentTreeId()) ?: return null
        val elementKind = request.elementKind
        return if (elementKind == null || StateTreeElementRules.supportsBlueprint(document, elementKind, request.elementId)) request else null
    }

    override fun mergeBlueprintOpenBinding(request: StateTreeBlueprintOpenRequestGate.PendingRequest, documentJson: String): Boolean {
        // A request with no element kind has nothing to bind, so it counts as merged.
        val elementKind = request.elementKind ?: return true
        return when (StateTreeBlueprintBindingMerge.merge(document, currentTreeId(), elementKind, request.elementId, documentJson)) {
            StateTreeBlueprintBindingMerge.Result.CHANGED -> {
                markDirtyDelayed()
                true
            }

            StateTreeBlueprintBindingMerge.Result.UNCHANGED -> true
            else -> false
        }
    }

    private fun applyServerDocumentSnapshot(documentJson: String, scxmlXml: String, warnings: List<String>) {
        // A blank payload keeps the current document and XML. Warnings are always replaced, even
        // by an empty list.
        if (documentJson.isNotBlank()) {
            document = StateTreeAuthoringCodec.decode(documentJson, currentTreeId())
            treeIdInput = treeIdInputFromId(document.treeId)
        }
        if (scxmlXml.isNotBlank()) {
            this.scxmlXml = scxmlXml
        }
        this.warnings = warnings
        // The selection is normalized, the inspector is reset, and the history baseline is rebuilt
        // last. This makes the server snapshot the clean, non-dirty baseline.
        normalizeSelectionAfterDocumentChange()
        inspectorFieldController.resetSelectionKey()
        history.resetBaselineFromCurrentDocument()
    }

    /**
     * clearAfterTicks of -1 or 0 keeps the message until it is replaced. A positive value clears
     * it after that many ticks (see tick).
     */
    fun setStatus(message: String, ok: Boolean, clearAfterTicks: Int = -1) {
        status = message
        statusOk = ok
        statusClearTicks = clearAfterTicks
    }

    override fun matchesTreeId(candidate: String): Boolean {
        return saveAdapter.matchesTreeId(candidate, treeId)
    }

    fun stableVariableDrafts(): List<StateTreeEditorVariable> {
        return document.variables.map { StateTreeEditorVariable(it.name, it.expr) }
    }

    fun stateVariableDrafts(stateId: String): List<StateTreeEditorVariable> {
        val node = document.node(stateId.trim()) ?: return emptyList()
        return node.localVariables.map { StateTreeEditorVariable(it.name, it.expr) }
    }

    override fun publishVariableDirectory(treeId: String, stateId: String) {
        val cleanStateId = stateId.trim()
        StateTreeVariableDirectory.update(treeId, cleanStateId, stableVariableDrafts(), stateVariableDrafts(cleanStateId))
    }

    fun applyBlueprintVariableDrafts(
        stateId: String,
        stableVariables: List<StateTreeEditorVariable>,
        stateVariables: List<StateTreeEditorVariable>
    ): Boolean {
        val cleanStateId = stateId.trim()
        val node = document.node(cleanStateId)
        if (node == null) {
            setStatus(stText("error.variable_state_missing"), false, 80)
            return false
        }
        // The normalized lists are compared first, so re-applying identical drafts neither marks
        // the document dirty nor pushes history. The directory is still republished so listeners
        // see the current values.
        val nextStable = stableVariables.normalizedVariables()
        val nextState = stateVariables.normalizedVariables()
        if (document.variables.sameVariables(nextStable) && node.localVariables.sameVariables(nextState)) {
            publishVariableDirectory(currentTreeId(), cleanStateId)
            return true
        }
        // Variables are replaced in place, not by assigning new lists, so every holder of these
        // lists sees the update.
        document.variables.clear()
        document.variables.addAll(nextStable)
        node.localVariables.clear()
        node.localVariables.addAll(nextState)
        publishVariableDirectory(currentTreeId(), cleanStateId)
        markDirtyDelayed()
        setStatus(stText("status.variables_updated"), true, 60)
        return true
    }

    private fun renderTopBar(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        topBar.render(guiGraphics, mouseX, mouseY)
    }

    private fun requestLeaveToParent() {
        leaveWithUnsavedCheck(UnsavedLeaveTarget.PARENT)
    }

    private fun requestLeaveToBinding() {
        leaveWithUnsavedCheck(UnsavedLeaveTarget.BINDING)
    }

    private fun leaveWithUnsavedCheck(target: UnsavedLeaveTarget) {
        // A clean document leaves at once. Otherwise the focused field is flushed before the dirty
        // state is shown, so a half-typed edit is part of what gets saved or discarded.
        if (!saveAdapter.dirty) {
            leaveWithoutSaving(target)
            return
        }
        // Flushing the field may itself mark the document dirty. It runs before the overlay
        // appears.
        flushFocusedInspectorField()
        clearFieldFocus(false)
        nodeMenu = null
        unsavedLeaveTarget = target
        savingAndLeaving = false
    }

    private fun renderUnsavedLeaveOverlay(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val target = unsavedLeaveTarget ?: return
        val boxW = 392
        val boxH = if (savingAndLeaving) 96 else 126
        val boxX = (width - boxW) / 2
        val boxY = (height - boxH) / 2
        guiGraphics.pose().pushPose()
        // The z-translate of 400 draws the overlay above the canvas, top bar and menus rendered
        // earlier in the frame.
        guiGraphics.pose().translate(0.0, 0.0, 400.0)
        guiGraphics.fill(0, 0, width, height, 0xAA000000.toInt())
        guiGraphics.fill(boxX, boxY, boxX + boxW, boxY + boxH, 0xF01F1F1F.toInt())
        uiTools.border(guiGraphics, boxX, boxY, boxW, boxH, 0xFF707070.toInt())
        guiGraphics.drawCenteredString(font, stText("unsaved.title"), width / 2, boxY + 18, 0xFFFFFFFF.toInt())
        guiGraphics.drawCenteredString(
            font,
            if (savingAndLeaving) stText("unsaved.saving") else stText("unsaved.message"),
            width / 2,
            boxY + 42,
            0xFFD0D0D0.toInt()
        )
        if (!savingAndLeaving) {
            val saveW = 112
            val discardW = saveW
            val continueW = saveW
            val gap = 8
            val y = boxY + 78
            val totalW = saveW + discardW + continueW + gap * 2
            val startX = boxX + (boxW - totalW) / 2
            drawUnsavedLeaveButton(guiGraphics, mouseX, mouseY, startX, y, saveW, stText("unsaved.save_exit"))
            drawUnsavedLeaveButton(guiGraphics, mouseX, mouseY, startX + saveW + gap, y, discardW, stText("unsaved.discard_exit"))
            drawUnsavedLeaveButton(guiGraphics, mouseX, mouseY, startX + saveW + discardW + gap * 2, y, continueW, stText("unsaved.continue"))
            if (target == UnsavedLeaveTarget.BINDING) {
                guiGraphics.drawCenteredString(font, stText("unsaved.target_binding"), width / 2, boxY + 57, 0xFF9F9F9F.toInt())
            }
        }
        guiGraphics.pose().popPose()
    }

    private fun drawUnsavedLeaveButton(
        guiGraphics: GuiGraphics,
        mouseX: Int,
        mouseY: Int,
        x: Int,
        y: Int,
        width: Int,
        label: String
    ) {
        // The hover range includes the right and bottom edges, matching the inclusive ranges in
        // unsavedLeaveButtonAt.
        val hover = mouseX in x..(x + width) && mouseY in y..(y + 20)
        guiGraphics.fill(x, y, x + width, y + 20, if (hover) 0xFF4A4A4A.toInt() else 0xFF333333.toInt())
        uiTools.border(guiGraphics, x, y, width, 20, 0xFF666666.toInt())
        guiGraphics.drawCenteredString(font, label, x + width / 2, y + 6, 0xFFECECEC.toInt())
    }

    private fun handleUnsavedLeaveClick(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val target = unsavedLeaveTarget ?: return false
        // While the overlay is open it swallows every click, including clicks outside the buttons
        // and clicks during a save, so the editor beneath cannot be edited.
        if (button == 0 && !savingAndLeaving) {
            when (unsavedLeaveButtonAt(mouseX, mouseY)) {
                "save" -> saveAndLeave(target)
                "discard" -> {
                    closeUnsavedLeaveOverlay()
                    leaveWithoutSaving(target)
                }
                "continue" -> closeUnsavedLeaveOverlay()
            }
        }
        return true
    }

    // Hit test always uses the layout of the full (non-saving) panel.
    private fun unsavedLeaveButtonAt(mouseX: Double, mouseY: Double): String? {
        val boxW = 392
        val saveW = 112
        val discardW = saveW
        val continueW = saveW
        val gap = 8
        val boxH = 126
        val boxX = (width - boxW) / 2
        val boxY = (height - boxH) / 2
        val y = boxY + 78
        val totalW = saveW + discardW + continueW + gap * 2
        val startX = boxX + (boxW - totalW) / 2
        if (mouseY < y || mouseY > y + 20) {
            return null
        }
        return when {
            mouseX in startX.toDouble()..(startX + saveW).toDouble() -> "save"
            mouseX in (startX + saveW + gap).toDouble()..(startX + saveW + gap + discardW).toDouble() -> "discard"
            mouseX in (startX + saveW + discardW + gap * 2).toDouble()..(startX + totalW).toDouble() -> "continue"
            else -> null
        }
    }

    private fun saveAndLeave(target: UnsavedLeaveTarget, overwriteExisting: Boolean = false) {
        // The flag is set before the save is sent, so the overlay switches to its saving message
        // and ignores clicks and Escape until handleSaveResult clears it on failure.
        savingAndLeaving = true
        when (target) {
            UnsavedLeaveTarget.PARENT -> saveAdapter.saveAndLeaveToParent(overwriteExisting)
            UnsavedLeaveTarget.BINDING -> saveAdapter.saveAndLeaveToBinding(overwriteExisting)
        }
    }

    private fun leaveWithoutSaving(target: UnsavedLeaveTarget) {
        // Unsaved blueprint drafts are dropped before leaving, so they are not applied to a tree
        // the user chose not to save.
        discardPendingBlueprintDrafts()
        when (target) {
            UnsavedLeaveTarget.PARENT -> saveAdapter.leaveToParent()
            UnsavedLeaveTarget.BINDING -> saveAdapter.leaveToBinding()
        }
    }

    private fun closeUnsavedLeaveOverlay() {
        unsavedLeaveTarget = null
        savingAndLeaving = false
    }

    private fun renderCanvas(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        canvasRenderer.render(guiGraphics, mouseX, mouseY)
    }

}
