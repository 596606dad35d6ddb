/*
 * Holds one editing session over an `AnimationEditorDocument` and serves as the timeline
 * component's `Host`. Building it opens the document and refreshes the action and notification
 * libraries, and it opens a starting action when one is given; `createTypedTimelineShell` then
 * wraps the session in the shell screen that is actually shown. Most UI commands call a document
 * or library method and report the outcome through `showStatus`, which only ever keeps the latest
 * message. `sendSave` sends a save, and `applySaveResult`, on the reply that matches it, marks the
 * document saved, runs the actions queued by `runAfterActiveActionResolved` and carries out a
 * pending model switch. The drawing helpers use the screen's font and register every small control
 * they draw in `buttons`.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.animation.AnimationEditorActionLibrary
import cn.velvatec.action.notifications.window.ActionWindowTypeRegistry
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.action.storage.ActionCategoryStorage
import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.network.editor.animation.C2SSaveAnimationEditorDocumentPayload
import cn.velvatec.npc.network.editor.animation.S2CAnimationEditorSaveResultPayload
import cn.velvatec.tools.storage.resource.LocalResourcePackRuntimeBridge
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.neoforged.neoforge.network.PacketDistributor
import java.util.Locale
import java.util.UUID

/**
 * Owns one animation editor session: the document opened on a model (and, when given, on an
 * animation and an action of a pack), the timeline state around it (document tab, inline renames,
 * curve lane, status line, context menu) and the commands the menus, keys and typed panels send.
 * The typed editor shell built by [createTypedTimelineShell] shows it.
 */
internal class AnimationEditorScreen(
    private val parent: Screen?,
    initialModelIndex: ModelIndex,
    initialAnimationName: String? = null,
    val packId: String = "default",
    actionId: String? = null,
) : Screen(Component.translatable("screen.dbe_npc.animation_editor.title")), AnimationEditorTimelineComponent.Host {

    /**
     * The document is opened once per screen; switching to another model builds a new screen in
     * `typedOpenModel` rather than reopening this one.
     */
    override val document: AnimationEditorDocument = AnimationEditorDocument.open(initialModelIndex, initialAnimationName)

    /**
     * Remembers the request started by `sendSave` so that `applySaveResult` can drop replies to
     * any other request.
     */
    private val saveRequests = AnimationEditorSaveRequestGate()
    private val contextMenus = AnimationEditorContextMenuController()
    /**
     * Every small control drawn by `tinyControl`, and every rect passed to `addButton`, is
     * registered here with its enabled flag, tooltip and action.
     */
    private val buttons = AnimationEditorButtonRegistry()

    /** Actions waiting until the active action's pending edits are resolved. */
    private val afterActiveActionResolved = ArrayList<() -> Unit>()

    /**
     * Switches between the timeline and the find-and-replace document.
     */
    override var documentTab: DocumentTab = DocumentTab.TIMELINE
        private set
    /**
     * `startTrackInlineRename` and `startInlineRenameForSelection` set one of these two rename
     * targets and clear the other, so at most one inline rename is active.
     */
    override var inlineTrackRenameIndex: Int? = null
        private set
    override var inlineNodeRenameGuid: UUID? = null
        private set

    /** The status line; null when nothing is shown. */
    var statusMessage: String? = null
        private set
    /**
     * `showSelectionDetails(true)` and `showAssetDetails` each hide the other panel, so the two
     * are never both shown by those calls.
     */
    var selectionDetailsVisible: Boolean = false
        private set
    var assetDetailsVisible: Boolean = false
        private set
    /**
     * Opened by curve creation and by opening a glow curve; closed by `closeCurveLaneFromUi`.
     */
    var curveLaneOpen: Boolean = false
        private set
    /**
     * Set from whether a node is selected at the moment `openSelectedParticleGlowEditor` is
     * called.
     */
    var particleGlowEditorOpen: Boolean = false
        private set
    var focusedInspectorField: AnimationEditorNodeInspectorField? = null
        private set
    /**
     * `offerHoverTooltip` fills this only while it is null, so the first offer is kept;
     * `setHoverTooltip` always overwrites it.
     */
    private var hoverTooltip: String? = null
    private var tooltip: String? = null
    private var notificationDrag: AnimationEditorNotificationDragSession? = null

    /** The pack's actions and the notification library the navigator lists. */
    private val actions = AnimationEditorActionLibrary(document, ActionAssetStorage(packId), ActionCategoryStorage(packId))
    /**
     * The notification library works on the document's central selection.
     */
    private val notifications = AnimationEditorNotificationLibrary(document.centralSelection)
    /**
     * Holds the keys of collapsed action categories; `typedToggleActionCategory` adds and removes
     * them, and `typedActionRows` reads them.
     */
    private val collapsedActionCategories = LinkedHashSet<String>()
    /**
     * The menu actions are built over this screen, and the navigator menus are built from those
     * same actions.
     */
    private val menuActions = AnimationEditorScreenMenuActions(this)
    private val navigatorMenus = AnimationEditorNavigatorContextMenuFactory(menuActions)
    /**
     * The keyboard controller calls back into this screen; its close-drawer callback only hides
     * the asset details panel.
     */
    private val keyboard = AnimationEditorKeyboardController(
        document,
        AnimationEditorKeyboardCallbacks(
            clearContextMenu = contextMenus::clear,
            closeInspector = { showSelectionDetails(false) },
            closeDrawer = { assetDetailsVisible = false },
            closeCurveLane = ::closeCurveLaneFromUi,
            closeFindReplace = ::showTimelineDocumentTab,
            closeParentScreen = ::requestClose,
            toggleForward = ::toggleForward,
            deleteNavigatorSelectionFromUi = { false },
            deleteSelectionFromUi = ::deleteSelectionFromUi,
            showSelectionDetails = { showSelectionDetails(true) },
            clearFieldSelectionKey = ::clearFieldSelectionKey,
            clearFieldFocus = ::clearFieldFocus,
            showStatus = ::showStatus,
            copySelectionToClipboard = ::copySelectionToClipboard,
            pasteClipboardAtCursor = ::pasteClipboardAtCursor,
            saveAnimationAsset = ::saveAnimationAsset,
            redoFromUi = ::redoFromUi,
            undoFromUi = ::undoFromUi,
            duplicateSelectionFromUi = ::duplicateSelectionFromUi,
            setCurveKeyFromUi = ::setCurveKeyFromUi,
            startInlineRenameForSelection = ::startInlineRenameForSelection,
            openSelectedAsset = { menuActions.openSelectedAsset() },
        ),
    )

    /** An action given at the start is opened from the pack's action storage; a failure is shown as the status. */
    init {
        // Both libraries are loaded before the lookup below, so `select` can find the given action
        // id.
        actions.refresh()
        notifications.refresh()
        if (actionId != null) {
            // `select` is false when the pack has no action with that id, which is shown as the
            // missing-action status.
            if (actions.select(actionId)) {
                actions.openSelected().onFailure { showStatus(it.message.orEmpty()) }
            } else {
                showStatus(aeText("action.status.missing"))
            }
        }
    }

    /**
     * The modifier states are read from the live key state each time they are asked for.
     */
    override val controlDown: Boolean get() = hasControlDown()
    override val shiftDown: Boolean get() = hasShiftDown()
    override val altDown: Boolean get() = hasAltDown()

    // --- Session and shell ---

    /** The typed editor shell over this session, with this screen as the document's owner. */
    fun createTypedTimelineShell(): AnimationEditorShellScreen {
        // Dropped animations and reaction tables go straight into the document, while notification
        // library drops go through `dropNotificationLibrary`, which also ends the drag and selects
        // the new node.
        val timeline = AnimationEditorTypedTimelineElement(
            this,
            menuActions,
            navigatorMenus,
            AnimationEditorNodeContextMenuFactory(menuActions),
            { animationName, time -> document.addActionAnimation(animationName, time) },
            { tableId, time -> document.addActionReactionTable(tableId, time) },
            { transfer, time, track -> dropNotificationLibrary(transfer, time, track) },
        )
        // The viewport session reports its messages through this screen's status line.
        val session = AnimationEditorViewportComponent(AnimationEditorTypedViewportHost(document), ::showStatus)
        val viewport = AnimationEditorTypedViewportElement(session, AnimationEditorViewportContextMenuFactory(session))
        // The shell is given this screen as its owner, and `shell()` later recognises its own
        // shell through `ownsLegacyOwner`.
        return AnimationEditorShellScreen(parent, this, viewport, timeline)
    }

    /** A save result counts only for the latest request; the document is clean again after a good one. */
    fun applySaveResult(payload: S2CAnimationEditorSaveResultPayload) {
        // A reply to any request other than the one being tracked returns here, so it neither
        // changes the document nor shows a status.
        saveRequests.consume(payload.requestId) ?: return
        // A failed save leaves the document dirty, so the queued actions below keep waiting.
        if (payload.ok) document.markSaved()
        showStatus(AnimationEditorClientDriver.translatedMessage(payload).string)
        if (payload.ok) {
            // Actions that waited on the active action's edits run now, or wait again if edits remain.
            val queued = afterActiveActionResolved.toList()
            afterActiveActionResolved.clear()
            // After `markSaved` each action normally runs at once; an action is queued again only
            // if the document is dirty again.
            queued.forEach(::runAfterActiveActionResolved)
        }
        // A model switch that waited on this save goes ahead only when the save went through.
        val switch = pendingModelSwitch?.takeIf { it.requestId == payload.requestId } ?: return
        // The pending switch is cleared even when the save failed, so a failed save cancels the
        // switch.
        pendingModelSwitch = null
        if (payload.ok) typedOpenModel(switch.modelIndex, switch.navigatorTab, switch.packId)
    }

    fun saveAnimationAsset() {
        // The request id is dropped here; only `typedSaveForModelSwitch` keeps it.
        sendSave()
    }

    private fun sendSave(): Long {
        // The request is recorded before the packet is sent, so even a quick reply finds it in the
        // gate.
        val request = saveRequests.begin(document.modelIndex, document.currentAnimationName, document.editRevision)
        PacketDistributor.sendToServer(
            C2SSaveAnimationEditorDocumentPayload(
                request.requestId,
                packId,
                document.modelIndex,
                document.currentAnimationName,
                document.encodeEditedAnimationJson(),
            ),
        )
        // This status is replaced by the server's message once `applySaveResult` receives the
        // matching reply.
        showStatus(aeText("status.saving"))
        return request.requestId
    }

    /** Runs the action now when no action edits are pending, otherwise once they are resolved. */
    fun runAfterActiveActionResolved(action: () -> Unit) {
        // The action runs immediately when no action is open or when the document has no unsaved
        // edits; otherwise it waits in the queue that `applySaveResult` replays after a successful
        // save.
        if (document.activeActionId == null || !document.dirty) {
            action()
        } else {
            afterActiveActionResolved += action
        }
    }

    fun requestClose() {
        // `setScreen` returns `Unit`, so the fallback to the global client runs only when the
        // screen's `minecraft` field is null.
        runAfterActiveActionResolved { minecraft?.setScreen(parent) ?: Minecraft.getInstance().setScreen(parent) }
    }

    override fun onClose() {
        // Closing goes through the same deferral, so the screen stays open while the open action
        // has unsaved edits.
        requestClose()
    }

    fun resetEditorLayout() {
        // Resets the dock sizes in the layout engine and reports it in the status line.
        AnimationEditorLayoutEngine.resetDockSizes()
        showStatus(aeText("status.layout_reset"))
    }

    // --- Status, focus and menus ---

    override fun showStatus(message: String) {
        // Overwrites any earlier message; only the latest one is shown.
        statusMessage = message
    }

    fun dismissStatus() {
        statusMessage = null
    }

    override fun clearFieldFocus() {
        // Passing null to `setFocused` takes keyboard focus away from every child widget.
        setFocused(null)
    }

    override fun clearFieldSelectionKey() {
        // Only forgets which inspector field was focused; the details panel stays as it is.
        focusedInspectorField = null
    }

    fun clearFocusAndContext() {
        clearFieldFocus()
        // Clears keyboard focus first and then closes any open context menu.
        contextMenus.clear()
    }

    override fun openContextMenu(menu: ContextMenu) {
        contextMenus.open(menu)
    }

    override fun openCurveContext(x: Int, y: Int, useSelectedCurve: Boolean) {
        // The key commands depend on a selected curve and are drawn disabled without one; creating
        // a curve is always available.
        val curve = document.selectedCurveName
        openContextMenu(
            ContextMenu(
                x,
                y,
                listOf(
                    ContextAction(aeText("curve.menu.set_key"), enabled = curve != null) { setCurveKeyFromUi() },
                    ContextAction(aeText("curve.menu.delete_key"), enabled = curve != null) { deleteCurveKeyFromUi() },
                    ContextAction(aeText("curve.menu.copy_keys"), enabled = curve != null) { copySelectedCurveKeysToClipboard() },
                    ContextAction(aeText("curve.menu.paste_keys"), enabled = curve != null) { pasteCurveKeysFromClipboard() },
                    ContextAction(aeText("curve.menu.create")) { createCurveFromUi() },
                ),
            ),
        )
    }

    override fun setHoverTooltip(value: String) {
        hoverTooltip = value
    }

    override fun offerHoverTooltip(value: String) {
        // Keeps the first tooltip offered and ignores later offers while one is set.
        if (hoverTooltip == null) hoverTooltip = value
    }

    override fun setTooltip(value: String) {
        tooltip = value
    }

    fun showSelectionDetails(show: Boolean) {
        // Showing the selection details hides the asset details; hiding the selection details
        // leaves the asset details as they were.
        selectionDetailsVisible = show
        if (show) assetDetailsVisible = false
    }

    /**
     * Both host entry points only show the selection details panel.
     */
    override fun showSelectionDetails() = showSelectionDetails(true)

    override fun openSelectionDetails() = showSelectionDetails(true)

    fun showAssetDetails() {
        // Shows the asset details and hides the selection details.
        assetDetailsVisible = true
        selectionDetailsVisible = false
    }

    override fun showTimelineDocumentTab() {
        // Returns the document tab to the timeline.
        documentTab = DocumentTab.TIMELINE
    }

    fun showFindReplaceFromUi() {
        // Switches the document tab to find-and-replace.
        documentTab = DocumentTab.FIND_REPLACE
    }

    fun focusNodeInspectorField(field: AnimationEditorNodeInspectorField) {
        // Opens the details panel first and then records which field is focused.
        showSelectionDetails(true)
        focusedInspectorField = field
    }

    /** Focuses the managed name of the selected notify; false when the selection has none. */
    fun focusSelectedNodeManagedName(): Boolean {
        val item = document.selectedNotifyNameItem() ?: return false
        startManagedNotifyInlineRename(item)
        return true
    }

    fun startManagedNotifyInlineRename(item: AnimationEditorNotifyNameItem) {
        // The name is selected in the document first, so the rename started below acts on it.
        document.selectNotifyName(item.nodeType, item.name)
        showSelectionDetails(true)
        startInlineRenameForSelection()
    }

    fun startTrackInlineRename(trackIndex: Int) {
        // An index the document rejects leaves both rename targets unchanged.
        if (!document.selectTrack(trackIndex)) return
        // The node rename is cleared so that only the track rename is active.
        inlineNodeRenameGuid = null
        inlineTrackRenameIndex = trackIndex
    }

    /** Starts renaming the selected node, or else the selected track; false with neither. */
    override fun startInlineRenameForSelection(): Boolean {
        // A selected node takes priority, and the track is renamed only when no node is selected.
        document.selectedNode()?.let { node ->
            inlineTrackRenameIndex = null
            inlineNodeRenameGuid = node.guid
            return true
        }
        val track = document.selectedTrackIndex ?: return false
        startTrackInlineRename(track)
        return true
    }

    override fun openNotifySubGraph(nodeGuid: UUID): Boolean {
        // An unknown guid or an action section returns false and leaves the selection unchanged.
        val node = document.nodes.firstOrNull { it.guid == nodeGuid } ?: return false
        if (node.isActionSection) return false
        // The selection is replaced by this node alone.
        document.selectOnly(nodeGuid)
        showSelectionDetails(true)
        return true
    }

    // --- Searches ---

    fun onAssetSearchChanged(query: String) = document.setAssetSearchQuery(query)

    fun onNotifyNameSearchChanged(query: String) = document.setNotifyNameSearchQuery(query)

    fun onCurveSearchChanged(query: String) = document.setCurveSearchQuery(query)

    fun onTimelineSearchChanged(query: String) = document.setTimelineSearchQuery(query)

    fun onSkeletonSearchChanged(query: String) = document.setSkeletonSearchQuery(query)

    // --- Edits ---

    fun undoFromUi() {
        // The status says whether there was a step to undo; the details panel then follows the
        // selection either way.
        showStatus(if (document.undo()) aeText("status.undo") else aeText("status.nothing_to_undo"))
        afterSelectionMutation(true)
    }

    fun redoFromUi() {
        showStatus(if (document.redo()) aeText("status.redo") else aeText("status.nothing_to_redo"))
        afterSelectionMutation(true)
    }

    /** Shows the selection's details after a change to it, or clears the field selection key when nothing changed. */
    fun afterSelectionMutation(changed: Boolean) {
        // With a change, the details panel is shown exactly when any node is selected; without
        // one, only the focused inspector field is cleared.
        if (changed) showSelectionDetails(document.selectedNodes().isNotEmpty()) else clearFieldSelectionKey()
    }

    fun afterTimelineNodeAdded(node: AnimationEditorNotifyNode, select: Boolean) {
        // When `select` is false the current selection is kept, but the details panel still opens
        // and the added node is reported.
        if (select) document.selectOnly(node.guid)
        showSelectionDetails(true)
        showStatus(aeText("status.node_added", node.name))
    }

    fun afterAssetOpened(path: String) {
        // Clears focus and any open menu, then shows the given path as the status.
        clearFocusAndContext()
        showStatus(path)
    }

    fun addTimelineNodeFromUi(type: AnimationEditorNodeType, time: Float, trackIndex: Int, name: String?) {
        // The node is added through the document, selected, and reported in the status line.
        afterTimelineNodeAdded(document.addNode(type, time, trackIndex, name), true)
    }

    fun addTypedNotifyFromUi(type: String, time: Float, trackIndex: Int) {
        afterTimelineNodeAdded(document.addTypedNotify(type, time, trackIndex), true)
    }

    /** Sections need an open action; without one the document refuses and the reason is shown. */
    fun addActionSectionFromUi(time: Float) {
        // `runCatching` turns the document's refusal into a status taken from the exception's
        // message, which is empty when the exception has no message.
        runCatching { document.addActionSection(time) }
            .onSuccess { afterTimelineNodeAdded(it, true) }
            .onFailure { showStatus(it.message.orEmpty()) }
    }

    fun replaceSelectedTypeFromUi(type: AnimationEditorNodeType) {
        // Replaces the type of the selected nodes and then refreshes the details panel.
        document.replaceSelectedType(type)
        afterSelectionMutation(true)
    }

    fun deleteSelectionFromUi() {
        // The count is taken before deleting, because the status reports how many nodes were
        // selected when the delete began.
        val count = document.selectedNodes().size
        document.deleteSelected()
        showStatus(aeText("status.deleted", count))
        // Passing false only clears the inspector field key, so the details panel keeps its state.
        afterSelectionMutation(false)
    }

    fun duplicateSelectionFromUi() {
        // The copies are placed at the scrub time on the fallback track and the document reports
        // how many it made.
        val count = document.duplicateSelectedAt(document.scrubTime, selectedTrackFallback())
        showStatus(aeText("status.duplicated", count))
    }

    fun alignSelectedNodesToCurrentTimeFromUi() {
        // The alignment, snapping and distribution commands each report the count the document
        // returns.
        showStatus(aeText("status.aligned", document.alignSelectedNodesToTime()))
    }

    fun snapSelectedNodesToFramesFromUi() {
        showStatus(aeText("status.snapped", document.snapSelectedNodesToFrames()))
    }

    fun distributeSelectedNodesEvenlyFromUi() {
        showStatus(aeText("status.distributed", document.distributeSelectedNodesEvenly()))
    }

    fun toggleForward() {
        // `FORWARD` switches to `STOPPED`, and any other mode, stopped or not, switches to
        // `FORWARD`.
        document.playbackMode =
            if (document.playbackMode == AnimationEditorPlaybackMode.FORWARD) AnimationEditorPlaybackMode.STOPPED
            else AnimationEditorPlaybackMode.FORWARD
    }

    // --- Clipboard ---

    fun copySelectionToClipboard() = copySelectedNodesToClipboard()

    fun copySelectedNodesToClipboard() {
        val nodes = document.selectedNodes()
        // With nothing selected, the clipboard is left as it was and no status is shown.
        if (nodes.isEmpty()) return
        Minecraft.getInstance().keyboardHandler.setClipboard(AnimationEditorDocument.encodeClipboardNodes(nodes))
        showStatus(aeText("status.copied", nodes.size))
    }

    /** The notify nodes on the clipboard, or none when it holds something else. */
    fun clipboardNodesForPaste(): List<AnimationEditorNotifyNode> =
        runCatching { AnimationEditorDocument.decodeClipboardNodes(Minecraft.getInstance().keyboardHandler.clipboard) }
            .getOrDefault(emptyList())

    fun pasteClipboardAtCursor() {
        // A clipboard that does not hold nodes yields an empty list, and the document's disabled
        // check below decides what to report.
        val nodes = clipboardNodesForPaste()
        val track = selectedTrackFallback()
        // The paste is checked first, so a refused paste shows only the document's reason and
        // changes nothing.
        val disabled = document.pasteNodesDisabledReason(nodes, document.scrubTime, track)
        if (disabled != null) {
            showStatus(disabled)
            return
        }
        // The nodes are pasted at the scrub time on the fallback track and the status shows the
        // count the document returns.
        showStatus(aeText("status.pasted", document.pasteNodesAt(nodes, document.scrubTime, track)))
    }

    fun copySelectedCurveKeysToClipboard() {
        val keys = document.selectedCurveClipboardKeys()
        // With no selected keys, the clipboard is left as it was and no status is shown.
        if (keys.isEmpty()) return
        Minecraft.getInstance().keyboardHandler.setClipboard(AnimationEditorDocument.encodeClipboardCurveKeys(keys))
        showStatus(aeText("status.copied", keys.size))
    }

    fun pasteCurveKeysFromClipboard() {
        // A clipboard that cannot be decoded gives an empty list, and
        // `pasteCurveKeysDisabledReason` then decides the message.
        val keys = runCatching { AnimationEditorDocument.decodeClipboardCurveKeys(Minecraft.getInstance().keyboardHandler.clipboard) }
            .getOrDefault(emptyList())
        val disabled = document.pasteCurveKeysDisabledReason(keys)
        if (disabled != null) {
            showStatus(disabled)
            return
        }
        // Shows the count the document returns after pasting the curve keys.
        showStatus(aeText("status.pasted", document.pasteCurveKeysAt(keys)))
    }

    // --- Curves ---

    override fun setCurveKeyFromUi() {
        // A status is shown only when the document reports that a key was set; it names the
        // current timeline time.
        if (document.setSelectedCurveKeyAt()) showStatus(aeText("status.curve_key_set", document.timelineTimeLabel()))
    }

    override fun deleteCurveKeyFromUi() {
        // A status is shown only when the document reports that a key was deleted.
        if (document.deleteSelectedCurveKeyAt()) showStatus(aeText("status.curve_key_deleted", document.timelineTimeLabel()))
    }

    override fun createCurveFromUi() {
        // Creating a curve also opens the curve lane so that the new curve can be seen.
        val curve = document.addCurve()
        curveLaneOpen = true
        showStatus(aeText("status.curve_created", curve.name))
    }

    fun createBoneCurveFromUi(boneName: String) {
        // A null result means the document made no curve for that bone, and nothing else changes.
        val curve = document.addActionBoneCurve(boneName) ?: return
        curveLaneOpen = true
        showStatus(aeText("status.curve_created", curve.name))
    }

    fun closeCurveLaneFromUi() {
        curveLaneOpen = false
    }

    fun beginSelectedCurveCopy() {
        // Sets only a status that names the selected curve; nothing else is recorded here.
        val curve = document.selectedCurveName ?: return
        showStatus(aeText("status.curve_copy_choose_bone", document.curveDisplayName(curve)))
    }

    fun openSelectedParticleGlowEditor() {
        // The editor is marked open only while a node is selected, so calling this with no
        // selection marks it closed.
        particleGlowEditorOpen = document.selectedNode() != null
    }

    /** Selects the selected node's glow curve of this channel and opens it in the curve lane. */
    fun typedOpenParticleGlowCurve(channel: AnimationEditorParticleGlowCurveChannel) {
        val node = document.selectedNode() ?: return
        // The lane opens only when the document finds the glow curve for that channel.
        if (document.selectParticleGlowCurve(node.guid, channel)) curveLaneOpen = true
    }

    // --- Preview camera ---

    fun saveDefaultCameraFromUi() {
        // Each camera command shows its status only when the document reports that it made a
        // change.
        if (document.savePreviewCameraAsDefault()) showStatus(aeText("status.camera_saved"))
    }

    fun jumpDefaultCameraFromUi() {
        if (document.jumpToDefaultPreviewCamera()) showStatus(aeText("status.camera_jumped"))
    }

    fun clearDefaultCameraFromUi() {
        if (document.clearDefaultPreviewCamera()) showStatus(aeText("status.camera_cleared"))
    }

    // --- Notification drags ---

    override fun beginActionWindowDrag(nodeGuid: UUID, displayName: String, mouseX: Double, mouseY: Double) {
        // The drag source records the scrub time and the dirty flag at the moment the drag starts.
        notificationDrag = AnimationEditorNotificationDragSession(
            AnimationEditorNotificationDragSource.ActionEntry(nodeGuid, displayName, document.scrubTime, document.dirty),
            mouseX,
            mouseY,
        )
    }

    override fun cancelNotificationDrag() {
        // Drops the drag without adding anything to the timeline.
        notificationDrag = null
    }

    private fun dropNotificationLibrary(transfer: AnimationEditorNotificationTransfer, time: Float, track: Int): Boolean {
        // The drag is cleared before the add is tried, so even a refused drop ends it.
        notificationDrag = null
        // A type the document rejects makes the drop return false, with no status shown.
        val node = runCatching { document.addTypedNotify(transfer.typeId, time, track) }.getOrNull() ?: return false
        afterTimelineNodeAdded(node, true)
        return true
    }

    // --- The typed editor's calls ---

    /** A model switch waiting for its save to come back, if any. */
    private var pendingModelSwitch: AnimationEditorPendingModelSwitch? = null

    /**
     * Non-null from a `typedSaveForModelSwitch` call until the matching save reply arrives.
     */
    fun typedPendingModelSwitch(): AnimationEditorPendingModelSwitch? = pendingModelSwitch

    /** The models the pack offers. */
    fun typedModelOptions(pack: String = packId): List<ModelIndex> = LocalResourcePackRuntimeBridge.modelsInPack(pack).toList()

    fun typedRefreshPackOptions(pack: String) {
        showStatus(aeText("status.pack_has_no_models", pack))
    }

    /** Replaces this session with one on the model (of the pack), showing the given navigator tab. */
    fun typedOpenModel(modelIndex: ModelIndex, navigatorTab: String, pack: String = packId) {
        // A new screen is built for the model with no animation and with the same parent, so
        // closing the new session returns to where this one was opened from.
        pendingModelSwitch = null
        val shell = AnimationEditorScreen(parent, modelIndex, null, pack).createTypedTimelineShell()
        Minecraft.getInstance().setScreen(shell)
        // The shell is installed first and is only then told which navigator tab to show.
        shell.selectNavigatorTabForSession(navigatorTab)
    }

    /** Saves this document first; the switch follows once the save is reported done. */
    fun typedSaveForModelSwitch(modelIndex: ModelIndex, navigatorTab: String, pack: String = packId) {
        // The switch is recorded with the id that `sendSave` returns; a second call replaces it
        // with the newer request.
        val requestId = sendSave()
        pendingModelSwitch = AnimationEditorPendingModelSwitch(modelIndex, navigatorTab, requestId, pack)
    }

    fun typedUndo() = undoFromUi()

    fun typedRedo() = redoFromUi()

    fun typedSave() = saveAnimationAsset()

    fun typedStatusMessage(): Component? = statusMessage?.let(Component::literal)

    fun typedCloseFindReplaceTab() = showTimelineDocumentTab()

    /**
     * Keys are handled by the keyboard controller, which reports whether it used the key.
     */
    fun typedKeyPressed(keyCode: Int, state: AnimationEditorKeyboardState): Boolean = keyboard.keyPressed(keyCode, state)

    /** Opens the named animation of the model once pending action edits are resolved; false when it is unknown. */
    fun typedOpenAsset(animationName: String): Boolean {
        // The name is checked against the model's assets right away, so false is returned at once
        // even though the open itself may be deferred.
        if (document.getAssets().none { it.animationName == animationName }) return false
        runAfterActiveActionResolved {
            // On success, the animation name becomes the status line.
            if (document.selectAnimation(animationName)) afterAssetOpened(animationName)
        }
        return true
    }

    fun typedOpenAssetContext(animationName: String, x: Int, y: Int): Boolean {
        // The asset is selected first, so `selectedAsset` below reflects it.
        if (!document.selectAsset(animationName)) return false
        val asset = document.selectedAsset()
        openContextMenu(
            ContextMenu(
                x,
                y,
                navigatorMenus.assetActions(
                    AnimationEditorAssetContextMenuState(
                        hasSelection = asset != null,
                        currentAsset = animationName == document.currentAnimationName,
                        canDelete = document.dirty,
                        assetName = animationName,
                        copyPath = "${(asset?.modelIndex ?: document.modelIndex).location}/$animationName",
                    ),
                ),
            ),
        )
        return true
    }

    fun typedOpenSkeletonContext(bone: String, x: Int, y: Int): Boolean {
        // The skeleton menu receives the number of bones the current filter lets through.
        if (!document.selectBone(bone)) return false
        openContextMenu(ContextMenu(x, y, navigatorMenus.skeletonActions(AnimationEditorSkeletonContextMenuState(bone, document.getFilteredBones().size))))
        return true
    }

    fun typedOpenCurveContext(curveName: String, x: Int, y: Int): Boolean {
        // The bone selection is kept while the curve is selected, and then the shared curve menu
        // opens.
        if (!document.selectCurve(curveName, preserveBoneSelection = true)) return false
        openCurveContext(x, y, true)
        return true
    }

    // Actions

    fun typedRefreshActions() = actions.refresh()

    /**
     * The rows are rebuilt on every call from the loaded actions, the categories and the collapsed
     * keys.
     */
    fun typedActionRows(): List<AnimationEditorActionBrowserRow> =
        AnimationEditorNavigatorRows.actions(actions.items, actions.categories, collapsedActionCategories)

    /** Collapses an expanded category or expands a collapsed one. */
    fun typedToggleActionCategory(key: String): Boolean {
        // `remove` is false when the key was not present, and then the key is added, so each call
        // flips the category; the result is always true.
        if (!collapsedActionCategories.remove(key)) collapsedActionCategories += key
        return true
    }

    /** Opens the action once pending edits are resolved; false when the pack has no such action. */
    fun typedOpenAction(actionId: String): Boolean {
        // The id is checked against the loaded actions before the open is deferred.
        if (actions.items.none { it.id == actionId }) return false
        runAfterActiveActionResolved {
            // The result of `select` is not checked; `openSelected` reports success or failure.
            actions.select(actionId)
            actions.openSelected()
                .onSuccess { afterAssetOpened(aeText("action.status.opened", actionId)) }
                .onFailure { showStatus(it.message ?: aeText("action.status.failed")) }
        }
        return true
    }

    fun typedCreateAction() {
        runAfterActiveActionResolved {
            // Creating an empty action also waits for the open action's edits to be resolved.
            actions.createEmpty()
                .onSuccess { afterAssetOpened(aeText("action.status.created")) }
                .onFailure { showStatus(it.message ?: aeText("action.status.failed")) }
        }
    }

    fun typedMoveAction(actionId: String, categoryId: String?) {
        // Only a failure is reported; a successful move shows no status.
        actions.assignAction(actionId, categoryId).onFailure { showStatus(it.message ?: aeText("action.status.failed")) }
    }

    /**
     * Asks the action library whether the active action has unsaved changes.
     */
    fun hasUnsavedActionDraft(): Boolean = actions.hasUnsavedActive()

    /** Runs proceed once the active action's pending edits are resolved. */
    fun resolveUnsavedForExit(proceed: () -> Unit) = runAfterActiveActionResolved(proceed)

    /** A changed notify graph of the open action leaves the document with edits to save. */
    fun onActionNotifyGraphDraftChanged(actionId: String, graphRef: String) {
        // Graph changes for any action other than the open one are ignored.
        if (document.activeActionId == actionId) document.markExternalDraftDirty()
    }

    /** Takes segments whose animation the model lacks out of the open action and shows the notice once. */
    fun refreshMissingActionAnimations() {
        // The notice is shown only when segments were actually removed.
        if (document.removeMissingActionAnimations()) document.missingActionAnimationNotice()?.let(::showStatus)
    }

    // Notifications

    /**
     * Opens the selected library notification in the details panel. Read-only defaults and
     * window types that have no notify graph are refused with a status.
     */
    fun typedOpenSelectedNotification() {
        // `return showStatus(...)` works because `showStatus` returns `Unit`, which is also this
        // function's return type.
        val selected = notifications.selected() ?: return showStatus(aeText("notification.status.select_first"))
        if (!selected.editable) return showStatus(aeText("notification.status.default_read_only"))
        // Marker notifications are always accepted; other types are accepted only when the
        // standard window type registry says they support a notify graph.
        if (selected.type != AnimationEditorNotificationType.MARKER &&
            !ActionWindowTypeRegistry.standard().supportsNotifyGraph(selected.typeId)
        ) {
            return showStatus(aeText("notification.status.graph_unsupported"))
        }
        showSelectionDetails(true)
    }

    fun typedRefreshNotifications() {
        // Only a failed refresh shows a status.
        notifications.refresh().onFailure { showStatus(it.message ?: aeText("notification.status.failed")) }
    }

    /**
     * The visible items, search query and filters all come from the notification library.
     */
    fun typedNotificationItems(): List<AnimationEditorNotificationItem> = notifications.visibleItems

    fun typedNotificationSearchQuery(): String = notifications.searchQuery

    fun typedSetNotificationSearchQuery(value: String) {
        notifications.searchQuery = value
    }

    fun typedNotificationSourceFilter(): AnimationEditorNotificationSourceFilter = notifications.sourceFilter

    fun typedSetNotificationSourceFilter(filter: AnimationEditorNotificationSourceFilter) {
        notifications.sourceFilter = filter
    }

    fun typedNotificationTypeFilter(): AnimationEditorNotificationTypeFilter = notifications.typeFilter

    fun typedSetNotificationTypeFilter(filter: AnimationEditorNotificationTypeFilter) {
        notifications.typeFilter = filter
    }

    fun typedSelectNotification(id: String): Boolean = notifications.select(id)

    /**
     * A snapshot that fails gives null instead of an error.
     */
    fun typedNotificationTransfer(id: String): AnimationEditorNotificationTransfer? = notifications.snapshot(id).getOrNull()

    fun typedSelectedNotificationDetails(): AnimationEditorNotificationDetails? = notifications.selectedDetails()

    /**
     * Each field edit is passed to the library and its result goes through `notificationEdit`.
     */
    fun typedUpdateSelectedNotificationName(value: String): Boolean = notificationEdit(notifications.updateSelectedDisplayName(value))

    fun typedUpdateSelectedNotificationDuration(value: String): Boolean = notificationEdit(notifications.updateSelectedDuration(value))

    fun typedUpdateSelectedNotificationTypedField(fieldName: String, value: Any?): Boolean =
        notificationEdit(notifications.updateSelectedTypedField(fieldName, value))

    /** Copies the open action's notify into the library; false when it cannot be snapshotted. */
    fun typedCopyActionNotificationIntoLibrary(nodeGuid: UUID): Boolean =
        actions.snapshotNotificationForLibrary(nodeGuid)
            .mapCatching { notifications.importEntry(it).getOrThrow() }
            .onSuccess { showStatus(aeText("notification.status.imported", it.displayName)) }
            .onFailure { showStatus(it.message ?: aeText("notification.status.failed")) }
            .isSuccess

    /**
     * A failure shows a status and gives false; a success returns the library's own Boolean.
     */
    private fun notificationEdit(result: Result<Boolean>): Boolean =
        result.onFailure { showStatus(it.message ?: aeText("notification.status.failed")) }.getOrDefault(false)

    /** The typed shell showing this session, which hosts its dialogs. */
    private fun shell(): AnimationEditorShellScreen? =
        (Minecraft.getInstance().screen as? AnimationEditorShellScreen)?.takeIf { it.ownsLegacyOwner(this) }

    /**
     * Null on success, which the dialogs read as no error; a missing or blank error message is
     * replaced by the localized fallback text.
     */
    private fun <T> Result<T>.errorText(fallbackKey: String): String? =
        exceptionOrNull()?.let { it.message?.takeIf(String::isNotBlank) ?: aeText(fallbackKey) }

    fun requestActionRename(actionId: String, renameAction: (String) -> String?) {
        // When the current screen is not this session's shell, nothing happens.
        shell()?.showActionRenameDialog(this, actionId, renameAction)
    }

    fun requestNotificationRename(
        displayName: String,
        localId: String,
        localIdEditable: Boolean,
        renameAction: (String, String) -> String?,
    ) {
        shell()?.showNotificationRenameDialog(this, displayName, localId, localIdEditable, renameAction)
    }

    fun typedCreateActionCategory() {
        // A null starting name opens the dialog for a new category; the callback returns error
        // text, or null when the category was made.
        shell()?.showActionCategoryNameDialog(this, null) { name ->
            actions.createCategory(name).errorText("action.status.category_failed")
        }
    }

    fun typedOpenActionCategoryContext(categoryId: String, x: Int, y: Int): Boolean {
        // An unknown category id returns false and no menu opens.
        val category = actions.categories.firstOrNull { it.id == categoryId } ?: return false
        openContextMenu(
            ContextMenu(
                x,
                y,
                listOf(
                    ContextAction(aeText("action.category.rename")) {
                        // The rename dialog starts with the category's name as it was when the
                        // menu opened.
                        shell()?.showActionCategoryNameDialog(this, category.displayName) { name ->
                            actions.renameCategory(categoryId, name).errorText("action.status.category_failed")
                        }
                    },
                    ContextAction(aeText("action.category.delete")) {
                        shell()?.showActionCategoryDeleteDialog(this, category.displayName) {
                            // The delete dialog is told only whether the deletion succeeded.
                            actions.deleteCategory(categoryId).isSuccess
                        }
                    },
                ),
            ),
        )
        return true
    }

    fun typedOpenActionContext(actionId: String, x: Int, y: Int): Boolean {
        // The action is selected before the menu opens, so the copy item below acts on it.
        if (!actions.select(actionId)) return false
        openContextMenu(
            ContextMenu(
                x,
                y,
                listOf(
                    ContextAction(aeText("action.open")) { typedOpenAction(actionId) },
                    ContextAction(aeText("action.copy")) {
                        // The copy reports the value the library returns on success, or the error
                        // message.
                        actions.copySelected()
                            .onSuccess { showStatus(aeText("action.status.copied", it)) }
                            .onFailure { showStatus(it.message ?: aeText("action.status.failed")) }
                    },
                    ContextAction(aeText("action.rename")) {
                        shell()?.showActionRenameDialog(this, actionId) { next ->
                            actions.rename(actionId, next).errorText("action.status.failed")
                        }
                    },
                    ContextAction(aeText("action.delete")) {
                        // The delete dialog is told only whether the deletion succeeded.
                        shell()?.showActionDeleteDialog(this, actionId) { actions.delete(actionId).isSuccess }
                    },
                ),
            ),
        )
        return true
    }

    fun typedOpenNotificationContext(id: String, x: Int, y: Int): Boolean {
        if (!notifications.select(id)) return false
        // The item is captured when the menu opens, and the rename dialog starts from those
        // values.
        val item = notifications.selected() ?: return false
        openContextMenu(
            ContextMenu(
                x,
                y,
                listOf(
                    ContextAction(aeText("notification.copy")) {
                        notifications.copySelected()
                            .onSuccess { showStatus(aeText("notification.status.copied", it.displayName)) }
                            .onFailure { showStatus(it.message ?: aeText("notification.status.failed")) }
                    },
                    ContextAction(aeText("notification.rename")) {
                        // The rename callback returns error text, or null when the rename
                        // succeeded.
                        shell()?.showNotificationRenameDialog(this, item.displayName, item.localId, item.editable) { name, localId ->
                            notifications.renameSelected(name, localId).errorText("notification.status.failed")
                        }
                    },
                    ContextAction(aeText("notification.delete")) {
                        // The delete dialog is told only whether removing the selected
                        // notification succeeded.
                        shell()?.showNotificationDeleteDialog(this, item.displayName) { notifications.deleteSelected().isSuccess }
                    },
                ),
            ),
        )
        return true
    }

    // --- Text and drawing ---

    override fun documentContentRect(rect: Rect): Rect = AnimationEditorLayoutEngine.documentContentRect(rect)

    override fun addButton(rect: Rect, tooltip: String, action: () -> Unit) {
        // The rect is registered as an enabled control and nothing is drawn.
        buttons.add(rect, true, tooltip, action)
    }

    /**
     * A button is the text width plus 10 px and at least 22 px wide, so text 30 px wide gives a 40
     * px button.
     */
    override fun tinyButton(
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        text: String,
        mouseX: Int,
        mouseY: Int,
        enabled: Boolean,
        tooltip: String,
        action: () -> Unit,
    ): Int = tinyControl(graphics, x, y, text, mouseX, mouseY, enabled, tooltip, action, padding = 10, minWidth = 22)

    /**
     * A selector is the text width plus 18 px and at least 54 px wide, so text 30 px wide gives 48
     * px, raised to 54.
     */
    override fun tinySelector(
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        text: String,
        mouseX: Int,
        mouseY: Int,
        enabled: Boolean,
        tooltip: String,
        action: () -> Unit,
    ): Int = tinyControl(graphics, x, y, text, mouseX, mouseY, enabled, tooltip, action, padding = 18, minWidth = 54)

    /** Draws a small control of the text's width plus padding and registers it; returns the next x, 3 px on. */
    private fun tinyControl(
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        text: String,
        mouseX: Int,
        mouseY: Int,
        enabled: Boolean,
        tooltip: String,
        action: () -> Unit,
        padding: Int,
        minWidth: Int,
    ): Int {
        val width = (scaledTextWidth(text, 1f) + padding).coerceAtLeast(minWidth)
        // The control is always 16 px high.
        val rect = Rect(x, y, width, 16)
        // A disabled control never shows the hover colour.
        val hovered = enabled && rect.contains(mouseX, mouseY)
        graphics.fill(rect.x, rect.y, rect.right, rect.bottom, if (hovered) 0xFF3A3F47.toInt() else 0xFF24272C.toInt())
        border(graphics, rect, 0xFF555B65.toInt())
        // The text is cut to the width minus 8 px and drawn 4 px in from the left and top edges.
        drawUiString(graphics, fitText(text, width - 8), rect.x + 4, rect.y + 4, if (enabled) 0xFFD8D8D8.toInt() else 0xFF6E737A.toInt(), false)
        // The control is registered with its enabled flag, whether or not it can be pressed.
        buttons.add(rect, enabled, tooltip, action)
        return x + width + 3
    }

    /**
     * `Locale.ROOT` keeps the decimal separator a dot, with three decimals, so 1.5f becomes
     * "1.500".
     */
    override fun formatFloat(value: Float): String = String.format(Locale.ROOT, "%.3f", value)

    override fun drawScaledString(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int, scale: Float, shadow: Boolean) {
        graphics.drawString(editorFont(), text, x, y, color, shadow)
    }

    override fun drawUiString(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int, shadow: Boolean) {
        graphics.drawString(editorFont(), text, x, y, color, shadow)
    }

    /**
     * The scale is floored at 0.01 so that the division cannot be by zero; a maximum of 100 at
     * scale 0.5 fits text up to 200 unscaled pixels.
     */
    override fun fitScaledText(value: String, maxWidth: Int, scale: Float): String =
        fitText(value, (maxWidth / scale.coerceAtLeast(0.01f)).toInt())

    /** The text cut to maxWidth pixels, ending in "..." when cut. */
    override fun fitText(value: String, maxWidth: Int): String {
        val font = editorFont()
        // Text that already fits is returned unchanged.
        if (font.width(value) <= maxWidth) return value
        val ellipsis = "..."
        // The room for text is the maximum width less the ellipsis width, floored at 0, so a very
        // narrow width leaves just "...".
        return font.plainSubstrByWidth(value, (maxWidth - font.width(ellipsis)).coerceAtLeast(0)) + ellipsis
    }

    /**
     * The scaled width is cut toward zero by `toInt`.
     */
    override fun scaledTextWidth(text: String, scale: Float): Int = (editorFont().width(text) * scale).toInt()

    override fun scaledLineHeight(scale: Float): Int = (editorFont().lineHeight * scale).toInt()

    /**
     * Draws four 1 px lines along the inside of the rect's edges.
     */
    override fun border(graphics: GuiGraphics, rect: Rect, color: Int) {
        graphics.fill(rect.x, rect.y, rect.right, rect.y + 1, color)
        graphics.fill(rect.x, rect.bottom - 1, rect.right, rect.bottom, color)
        graphics.fill(rect.x, rect.y, rect.x + 1, rect.bottom, color)
        graphics.fill(rect.right - 1, rect.y, rect.right, rect.bottom, color)
    }

    /**
     * Uses the screen's font when it is set, otherwise the global client font.
     */
    private fun editorFont() = font ?: Minecraft.getInstance().font

    /**
     * The target track is the selected node's track, or else the selected track, or else track 0.
     */
    private fun selectedTrackFallback(): Int = document.selectedNode()?.trackIndex ?: document.selectedTrackIndex ?: 0
}
