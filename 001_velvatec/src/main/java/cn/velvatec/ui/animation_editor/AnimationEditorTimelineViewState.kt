/*
 * Holds the timeline's row scroll and outliner split ratio. Only the ratio outlives an instance,
 * through a companion value that persistOutlinerRatio writes and create reads.
 */
package cn.velvatec.ui.animation_editor

internal class AnimationEditorTimelineViewState private constructor(
    var rowScroll: Int,
    var outlinerRatio: Float,
) {
    fun resetRows() {
        rowScroll = 0
    }

    fun resetOutliner() {
        outlinerRatio = 0.22f
        persistOutlinerRatio()
    }

    fun persistOutlinerRatio() {
        // Writing outlinerRatio directly does not persist it; this call must follow.
        savedOutlinerRatio = outlinerRatio
    }

    companion object {
        private var savedOutlinerRatio = 0.22f

        /**
         * Each new state starts scrolled to the top.
         */
        fun create(): AnimationEditorTimelineViewState = AnimationEditorTimelineViewState(0, savedOutlinerRatio)
    }
}
