/*
 * Lays out a thin vertical scrollbar beside the timeline rows and turns pointer drags back into a
 * row scroll. compute returns null when every row fits or the area is too short; otherwise it
 * gives track and thumb rects. The hit rects widen those for easier grabbing, and scrollForPointer
 * inverts the thumb placement that compute uses.
 */
package cn.velvatec.ui.animation_editor

import kotlin.math.roundToInt

internal object AnimationEditorTimelineScrollbar {

    private const val MIN_ROWS_AREA_H = 12
    private const val TRACK_RIGHT_INSET = 5
    private const val TRACK_PAD_Y = 2
    private const val TRACK_W = 3
    private const val MIN_THUMB_H = 8
    private const val HIT_PAD_X = 4

    fun compute(
        rowsArea: Rect,
        rowCount: Int,
        visibleCapacity: Int,
        scroll: Int,
    ): TimelineScrollbarGeometry? {
        if (rowCount <= visibleCapacity || rowsArea.height < MIN_ROWS_AREA_H) return null
        val track = Rect(
            rowsArea.right - TRACK_RIGHT_INSET,
            rowsArea.y + TRACK_PAD_Y,
            TRACK_W,
            rowsArea.height - TRACK_PAD_Y * 2,
        )
        if (track.height <= 0) return null
        // The floor of 1 keeps the divisor below nonzero.
        val maxScroll = (rowCount - visibleCapacity).coerceAtLeast(1)
        val clampedScroll = scroll.coerceIn(0, maxScroll)
        // The thumb size follows the visible fraction; a 100 px track with 10 of 40 rows visible
        // gives 25 px, which is then held between 8 px and the track height.
        val thumbH = (track.height.toFloat() * visibleCapacity / rowCount)
            .roundToInt()
            .coerceIn(MIN_THUMB_H, track.height)
        val thumbY = track.y +
            ((track.height - thumbH).toFloat() * clampedScroll / maxScroll).roundToInt()
        val thumb = Rect(track.x, thumbY, track.width, thumbH)
        return TimelineScrollbarGeometry(
            track = track,
            thumb = thumb,
            firstVisible = clampedScroll + 1,
            lastVisible = (clampedScroll + visibleCapacity).coerceAtMost(rowCount),
        )
    }

    fun hitRect(geometry: TimelineScrollbarGeometry): Rect = Rect(
        geometry.track.x - HIT_PAD_X,
        geometry.track.y,
        geometry.track.width + HIT_PAD_X * 2,
        geometry.track.height,
    )

    /**
     * Same horizontal padding as hitRect, but only over the thumb's vertical span, so a press can
     * be told apart from a click on the track.
     */
    fun thumbHitRect(geometry: TimelineScrollbarGeometry): Rect = Rect(
        geometry.track.x - HIT_PAD_X,
        geometry.thumb.y,
        geometry.track.width + HIT_PAD_X * 2,
        geometry.thumb.height,
    )

    fun scrollForPointer(
        geometry: TimelineScrollbarGeometry,
        rowCount: Int,
        visibleCapacity: Int,
        pointerY: Double,
        grabOffset: Double,
    ): Int {
        val maxScroll = (rowCount - visibleCapacity).coerceAtLeast(0)
        val travel = geometry.track.height - geometry.thumb.height
        // With nothing to scroll, or no room for the thumb to move, the scroll is always 0.
        if (maxScroll == 0 || travel <= 0) return 0
        val minThumbY = geometry.track.y.toDouble()
        val maxThumbY = (geometry.track.bottom - geometry.thumb.height).toDouble()
        val thumbY = (pointerY - grabOffset).coerceIn(minThumbY, maxThumbY)
        val ratio = ((thumbY - minThumbY) / travel).coerceIn(0.0, 1.0)
        // Inverse of the thumb placement in compute: 38 px of 75 px travel with maxScroll 30 gives
        // about 15.
        return (ratio * maxScroll).roundToInt().coerceIn(0, maxScroll)
    }
}
