/*
 * Serves as the host for the timeline, node and navigator context menus of the animation editor.
 * Each command it receives is forwarded to the editor screen or to the document that the screen
 * holds. The timeline menus are built by one factory from a fresh snapshot of the document's snap
 * flags, its time format and a paste-disabled reason for each paste mode. Commands that change the
 * document and return a Boolean go through report, so a status message appears only when the
 * change actually happened.
 */
package cn.velvatec.ui.animation_editor

/**
 * The context menu commands of an [AnimationEditorScreen]: it is the host of the timeline, node and
 * navigator menu factories and builds the timeline menus from the document's current state.
 */
internal class AnimationEditorScreenMenuActions(
    private val screen: AnimationEditorScreen,
) : AnimationEditorTimelineContextMenuFactory.Host,
    AnimationEditorNodeContextMenuFactory.Host,
    AnimationEditorNavigatorContextMenuFactory.Host {

    /**
     * The getter reads screen.document on every access, so these actions always work on whatever
     * document the screen holds now.
     */
    private val document: AnimationEditorDocument get() = screen.document
    /**
     * The factory gets this object as its host, so the menu items it builds call back into the
     * overrides below.
     */
    private val timelineMenus = AnimationEditorTimelineContextMenuFactory(this)

    /**
     * A new menu state is built for each request, so paste availability matches the clipboard and
     * the document at the moment the menu opens.
     */
    fun timelineActions(time: Float, track: Int): List<ContextAction> = timelineMenus.actions(menuState(time, track))

    fun notifyTrackTimelineActions(time: Float, track: Int): List<ContextAction> =
        timelineMenus.notifyTrackActions(menuState(time, track))

    /**
     * The section track menu has no track of its own, so its state, including the paste reasons,
     * is computed for track 0.
     */
    fun sectionTrackTimelineActions(time: Float): List<ContextAction> = timelineMenus.sectionTrackActions(menuState(time, 0))

    /** Opens the asset selected in the navigator as the edited animation. */
    fun openSelectedAsset() {
        // With nothing selected in the navigator, the command does nothing.
        val asset = document.selectedAsset() ?: return
        // The open is run as a callback handed to runAfterActiveActionResolved. afterAssetOpened
        // is called only when selectAnimation returns true.
        screen.runAfterActiveActionResolved {
            if (document.selectAnimation(asset.animationName)) screen.afterAssetOpened(asset.animationName)
        }
    }

    /**
     * All three paste modes are checked against the same clipboard nodes, time and track. The
     * reason for each mode goes into its own field of the state.
     */
    private fun menuState(time: Float, track: Int): AnimationEditorTimelineContextMenuState {
        val copied = screen.clipboardNodesForPaste()
        return AnimationEditorTimelineContextMenuState(
            time = time,
            track = track,
            snapToFrames = document.snapToFrames,
            snapToNotifies = document.snapToNotifies,
            timeDisplayFormat = document.timeDisplayFormat,
            pasteDisabled = document.pasteNodesDisabledReason(copied, time, track, AnimationEditorPasteMode.RELATIVE_TO_CURSOR),
            pasteAbsoluteDisabled = document.pasteNodesDisabledReason(copied, time, track, AnimationEditorPasteMode.ABSOLUTE_TIME),
            pasteOriginalDisabled = document.pasteNodesDisabledReason(copied, time, track, AnimationEditorPasteMode.ORIGINAL_TIME),
        )
    }

    /**
     * A successful operation shows the localised text for key; a failed one shows nothing.
     */
    private fun report(done: Boolean, key: String) {
        if (done) screen.showStatus(aeText(key))
    }

    // --- Timeline menu ---

    override fun addTimelineNode(type: AnimationEditorNodeType, time: Float, track: Int, syncMarkerName: String?) =
        screen.addTimelineNodeFromUi(type, time, track, syncMarkerName)

    override fun addActionSection(time: Float) = screen.addActionSectionFromUi(time)

    /**
     * The disabled reason is checked again here instead of being read from the menu state, because
     * the clipboard or the document may have changed since the menu was built.
     */
    override fun paste(time: Float, track: Int, mode: AnimationEditorPasteMode) {
        val copied = screen.clipboardNodesForPaste()
        val disabled = document.pasteNodesDisabledReason(copied, time, track, mode)
        if (disabled != null) {
            screen.showStatus(disabled)
            return
        }
        // The value that pasteNodesAt returns becomes the argument of the status.pasted text.
        screen.showStatus(aeText("status.pasted", document.pasteNodesAt(copied, time, track, mode)))
    }

    override fun toggleSnapToFrames() = document.toggleSnapToFrames()

    override fun toggleSnapToNotifies() = document.toggleSnapToNotifies()

    override fun setTimeDisplayFormat(format: AnimationEditorTimeDisplayFormat) = document.setTimeDisplayFormat(format)

    /**
     * Cropping before and cropping after share the same status key.
     */
    override fun cropBefore(time: Float) = report(document.cropBefore(time), "status.cropped")

    override fun cropAfter(time: Float) = report(document.cropAfter(time), "status.cropped")

    override fun insertFrame(time: Float) = report(document.insertFrame(time), "status.frame_inserted")

    override fun appendFrameAtBeginning() = report(document.appendFrameAtBeginning(), "status.frame_inserted")

    override fun appendFrameAtEnd() = report(document.appendFrameAtEnd(), "status.frame_inserted")

    override fun reZeroAt(time: Float) = report(document.reZeroAt(time), "status.rezeroed")

    /**
     * Unlike the crop and frame commands, the working and playback range setters show no status
     * message.
     */
    override fun setWorkingRangeStart(time: Float) {
        document.setWorkingRangeStart(time)
    }

    override fun setWorkingRangeEnd(time: Float) {
        document.setWorkingRangeEnd(time)
    }

    override fun setPlaybackRangeStart(time: Float) {
        document.setPlaybackRangeStart(time)
    }

    override fun setPlaybackRangeEnd(time: Float) {
        document.setPlaybackRangeEnd(time)
    }

    override fun resetTimelineRanges() = document.resetTimelineRanges()

    // --- Node menu ---

    override fun renameSelection() {
        screen.startInlineRenameForSelection()
    }

    override fun focusInspectorField(field: AnimationEditorNodeInspectorField) = screen.focusNodeInspectorField(field)

    override fun manageSelectedName() {
        screen.focusSelectedNodeManagedName()
    }

    /**
     * The node menu has no sync marker, so this overload passes null to the same screen call that
     * the timeline menu uses.
     */
    override fun addTimelineNode(type: AnimationEditorNodeType, time: Float, track: Int) =
        screen.addTimelineNodeFromUi(type, time, track, null)

    override fun addTypedNotify(type: String, time: Float, track: Int) = screen.addTypedNotifyFromUi(type, time, track)

    override fun copySelection() = screen.copySelectedNodesToClipboard()

    override fun deleteSelection() = screen.deleteSelectionFromUi()

    override fun alignSelectionHere() = screen.alignSelectedNodesToCurrentTimeFromUi()

    override fun snapSelectionToFrames() = screen.snapSelectedNodesToFramesFromUi()

    override fun distributeSelectionEvenly() = screen.distributeSelectedNodesEvenlyFromUi()

    override fun replaceSelectionType(type: AnimationEditorNodeType) = screen.replaceSelectedTypeFromUi(type)

    override fun findReplaceReferences() = screen.showFindReplaceFromUi()

    // --- Navigator menus ---

    override fun setCurveKey() = screen.setCurveKeyFromUi()

    override fun deleteCurveKey() = screen.deleteCurveKeyFromUi()

    override fun copyCurveKeys() = screen.copySelectedCurveKeysToClipboard()

    override fun pasteCurveKeys() = screen.pasteCurveKeysFromClipboard()

    override fun createCurve() = screen.createCurveFromUi()

    override fun copyCurveToBone() = screen.beginSelectedCurveCopy()

    override fun createBoneCurve(bone: String) = screen.createBoneCurveFromUi(bone)

    /**
     * The navigator's open command takes the same deferred path as openSelectedAsset.
     */
    override fun openAsset() = openSelectedAsset()

    override fun copyText(text: String) {
        // Puts the text on the system clipboard through the game client's keyboard handler, then
        // echoes it in the status bar.
        net.minecraft.client.Minecraft.getInstance().keyboardHandler.setClipboard(text)
        screen.showStatus(aeText("status.copied_path", text))
    }

    override fun renameManagedNotify(item: AnimationEditorNotifyNameItem) = screen.startManagedNotifyInlineRename(item)

    /**
     * Works on the document's currently selected notify name, so the command takes no argument.
     */
    override fun deleteManagedNotify() = report(document.deleteSelectedNotifyName(), "status.notify_name_deleted")

    override fun renameNotifyTrack(track: Int) = screen.startTrackInlineRename(track)

    /**
     * The status appears only if the document reports that the track was deleted.
     */
    override fun deleteNotifyTrack(track: Int) = report(document.deleteNotifyTrack(track), "status.track_deleted")
}
