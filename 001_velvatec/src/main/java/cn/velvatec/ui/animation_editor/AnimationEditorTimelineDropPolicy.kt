/*
 * Uses the given track index, or else trackCount clamped to zero or more.
 */
package cn.velvatec.ui.animation_editor

internal object AnimationEditorTimelineDropPolicy {
    fun resolveTrackIndex(existingTrackIndex: Int?, trackCount: Int): Int {
        return existingTrackIndex ?: trackCount.coerceAtLeast(0)
    }
}
