/*
 * Builds the timeline's right-click menus as lists of ContextAction, one list per kind of track,
 * from a snapshot of the clicked time, track and settings. Each callback forwards the captured
 * values to the Host, which performs the edit, so the factory keeps no state. Paste entries are
 * disabled whenever the snapshot carries a paste reason, and that reason is shown as the disabled
 * text.
 */
package cn.velvatec.ui.animation_editor

internal class AnimationEditorTimelineContextMenuFactory(
    private val host: Host,
) {
    /**
     * The general track menu holds a sync marker submenu, paste at the cursor, and a
     * snap-to-frames toggle whose label shows the current on or off state.
     */
    fun actions(state: AnimationEditorTimelineContextMenuState): List<ContextAction> {
        // These values are read once, so every callback acts on the time and track from when the
        // menu was built.
        val time = state.time
        val track = state.track
        return listOf(
            ContextAction(aeText("timeline.menu.add_sync_marker"), children = listOf(
                ContextAction(aeText("sync_marker.left_foot")) {
                    host.addTimelineNode(AnimationEditorNodeType.SYNC_MARKER, time, track, "LeftFootDown")
                },
                ContextAction(aeText("sync_marker.right_foot")) {
                    host.addTimelineNode(AnimationEditorNodeType.SYNC_MARKER, time, track, "RightFootDown")
                },
                ContextAction(aeText("sync_marker.custom")) {
                    // The custom marker passes a null name, unlike the two fixed foot marker
                    // names.
                    host.addTimelineNode(AnimationEditorNodeType.SYNC_MARKER, time, track, null)
                },
            )),
            ContextAction(
                aeText("command.paste"),
                enabled = state.pasteDisabled == null,
                disabledReason = state.pasteDisabled,
            ) { host.paste(time, track, AnimationEditorPasteMode.RELATIVE_TO_CURSOR) },
            ContextAction(aeText("timeline.menu.snap_frames", onOff(state.snapToFrames))) {
                host.toggleSnapToFrames()
            },
        )
    }

    /**
     * Notify tracks offer only paste, in the same relative-to-cursor mode.
     */
    fun notifyTrackActions(state: AnimationEditorTimelineContextMenuState): List<ContextAction> {
        val time = state.time
        val track = state.track
        return listOf(
            ContextAction(
                aeText("command.paste"),
                enabled = state.pasteDisabled == null,
                disabledReason = state.pasteDisabled,
            ) { host.paste(time, track, AnimationEditorPasteMode.RELATIVE_TO_CURSOR) },
        )
    }

    fun sectionTrackActions(state: AnimationEditorTimelineContextMenuState): List<ContextAction> {
        return listOf(
            ContextAction(aeText("timeline.menu.add_section")) {
                host.addActionSection(state.time)
            },
        )
    }

    /**
     * These are the operations that menu callbacks delegate to; the implementer applies each edit.
     */
    interface Host {
        fun addTimelineNode(type: AnimationEditorNodeType, time: Float, track: Int, syncMarkerName: String?)
        fun addActionSection(time: Float)
        fun paste(time: Float, track: Int, mode: AnimationEditorPasteMode)
        fun toggleSnapToFrames()
        fun toggleSnapToNotifies()
        fun setTimeDisplayFormat(format: AnimationEditorTimeDisplayFormat)
        fun cropBefore(time: Float)
        fun cropAfter(time: Float)
        fun insertFrame(time: Float)
        fun appendFrameAtBeginning()
        fun appendFrameAtEnd()
        fun reZeroAt(time: Float)
        fun setWorkingRangeStart(time: Float)
        fun setWorkingRangeEnd(time: Float)
        fun setPlaybackRangeStart(time: Float)
        fun setPlaybackRangeEnd(time: Float)
        fun resetTimelineRanges()
    }

    companion object {
        /**
         * Builds the label for one format entry and appends " *" when it is the current format.
         * For example, SECONDS while SECONDS is active gives the format text followed by " *".
         */
        fun timeDisplayMenuLabel(
            format: AnimationEditorTimeDisplayFormat,
            currentFormat: AnimationEditorTimeDisplayFormat,
        ): String {
            return aeText("timeline.menu.time_format", shortTimeDisplayLabel(format)) +
                if (currentFormat == format) " *" else ""
        }

        fun shortTimeDisplayLabel(format: AnimationEditorTimeDisplayFormat): String {
            return when (format) {
                AnimationEditorTimeDisplayFormat.FRAMES -> aeText("time_format.short.frames")
                AnimationEditorTimeDisplayFormat.SECONDS -> aeText("time_format.short.seconds")
                // Percentage uses a literal "%" instead of a translated string.
                AnimationEditorTimeDisplayFormat.PERCENTAGE -> "%"
                AnimationEditorTimeDisplayFormat.SECONDS_AND_FRAMES -> aeText("time_format.short.secondary")
            }
        }

        private fun onOff(value: Boolean) = AnimationEditorI18n.onOff(value)
    }
}
