/*
 * Builds the timeline node context menu as a list of ContextAction entries whose callbacks
 * delegate to Host. actions returns copy, delete and snap-to-frames; only snap depends on state.
 */
package cn.velvatec.ui.animation_editor

internal class AnimationEditorNodeContextMenuFactory(
    private val host: Host
) {
    interface Host {
        fun renameSelection()
        fun focusInspectorField(field: AnimationEditorNodeInspectorField)
        fun manageSelectedName()
        fun addTimelineNode(type: AnimationEditorNodeType, time: Float, track: Int)
        fun addTypedNotify(type: String, time: Float, track: Int)
        fun copySelection()
        fun deleteSelection()
        fun alignSelectionHere()
        fun snapSelectionToFrames()
        fun distributeSelectionEvenly()
        fun replaceSelectionType(type: AnimationEditorNodeType)
        fun findReplaceReferences()
    }

    /**
     * With a selectedCount of 0, snap-to-frames is disabled, while copy and delete stay enabled.
     */
    fun actions(state: AnimationEditorNodeContextMenuState): List<ContextAction> =
        listOf(
            ContextAction(aeText("command.copy")) { host.copySelection() },
            ContextAction(aeText("command.delete")) { host.deleteSelection() },
            ContextAction(aeText("timeline.menu.snap_frames_short"), enabled = state.selectedCount > 0) {
                host.snapSelectionToFrames()
            }
        )

}
