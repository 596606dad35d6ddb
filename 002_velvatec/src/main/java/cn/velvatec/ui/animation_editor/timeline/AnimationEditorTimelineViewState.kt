/*
 * Holds the row scroll and the outliner split ratio. The ratio outlives an instance only through
 * persistOutlinerRatio, which copies it into a companion value that create reads.
 */
package cn.velvatec.ui.animation_editor
/** Timeline view state: row scrolling and persisted paned layout. */
class AnimationEditorTimelineViewState private constructor(
    var rowScroll: Int,
    var outlinerRatio: Float
) {
    fun resetRows() {
        rowScroll = 0
    }

    fun resetOutliner() {
        outlinerRatio = 0.22f
        persistOutlinerRatio()
    }

    fun persistOutlinerRatio() {
        savedOutlinerRatio = outlinerRatio
    }

    companion object {
        private var savedOutlinerRatio = 0.22f

        fun create(): AnimationEditorTimelineViewState =
            AnimationEditorTimelineViewState(0, savedOutlinerRatio)
    }
}
