/*
 * Computes the timeline's vertical row scrollbar and maps it back to a scroll offset. compute
 * derives track, thumb and the visible row range from the scroll offset. The hit-rect helpers
 * widen that geometry for pointer tests, and scrollForPointer turns a thumb drag position back
 * into an offset using the same geometry.
 */
package cn.velvatec.ui.animation_editor
import cn.velvatec.ui.animation_editor.Rect
import kotlin.math.roundToInt

object AnimationEditorTimelineScrollbar {
    /**
     * The 12 px minimum is the 8 px minimum thumb plus 2 px padding top and bottom, so the thumb
     * height clamp below never gets an empty range; the track is 3 px wide and set 5 px in from
     * the right edge.
     */
    private const val MIN_ROWS_AREA_H = 12
    private const val TRACK_RIGHT_INSET = 5
    private const val TRACK_PAD_Y = 2
    private const val TRACK_W = 3
    private const val MIN_THUMB_H = 8
    private const val HIT_PAD_X = 4

    /**
     * 纯函数：从 rowsArea / rowCount / visibleCapacity / scroll 算 geometry（带 1-based
     * visibleStart/visibleEnd）。无 widget 状态依赖。
     *
     * 返 null 表示不需要滚动条（rowCount ≤ visibleCapacity 或 rowsArea 太矮）。
     */
    fun compute(
        rowsArea: Rect,
        rowCount: Int,
        visibleCapacity: Int,
        scroll: Int
    ): TimelineScrollbarGeometry? {
        if (rowCount <= visibleCapacity || rowsArea.height < MIN_ROWS_AREA_H) return null
        val track = Rect(
            rowsArea.right - TRACK_RIGHT_INSET,
            rowsArea.y + TRACK_PAD_Y,
            TRACK_W,
            rowsArea.height - TRACK_PAD_Y * 2
        )
        if (track.height <= 0) return null

        val maxScroll = (rowCount - visibleCapacity).coerceAtLeast(1)
        val clampedScroll = scroll.coerceIn(0, maxScroll)
        // Thumb height follows the visible share: a 100 px track with 10 of 40 rows visible gives
        // 25 px; with scroll 15 of max 30 the thumb moves down round(75*15/30) = 38 px.
        val thumbHeight = (track.height.toFloat() * visibleCapacity / rowCount).roundToInt()
            .coerceIn(MIN_THUMB_H, track.height)
        val thumbY = track.y +
            ((track.height - thumbHeight).toFloat() * clampedScroll / maxScroll).roundToInt()

        return TimelineScrollbarGeometry(
            track = track,
            thumb = Rect(track.x, thumbY, track.width, thumbHeight),
            // 1-based
            visibleStart = clampedScroll + 1,
            visibleEnd = (clampedScroll + visibleCapacity).coerceAtMost(rowCount)
        )
    }

    /** track 命中区（x 方向放宽 ± 4px）。 */
    fun hitRect(geometry: TimelineScrollbarGeometry): Rect = Rect(
        geometry.track.x - HIT_PAD_X,
        geometry.track.y,
        geometry.track.width + HIT_PAD_X * 2,
        geometry.track.height
    )

    /** thumb 命中区（同 hitRect 放宽 x，但只覆盖 thumb 的 y 范围）。 */
    fun thumbHitRect(geometry: TimelineScrollbarGeometry): Rect = Rect(
        geometry.track.x - HIT_PAD_X,
        geometry.thumb.y,
        geometry.track.width + HIT_PAD_X * 2,
        geometry.thumb.height
    )

    /** 从 pointer Y 推 scroll（用于 thumb drag）。
     *  grabOffset = pointerInThumb - thumbY（用户起手如何抓 thumb），
     *  保证 drag 跟手：用户光标永远在 thumb 同一处。 */
    fun scrollForPointer(
        geometry: TimelineScrollbarGeometry,
        rowCount: Int,
        visibleCapacity: Int,
        pointerY: Double,
        grabOffset: Double
    ): Int {
        val maxScroll = (rowCount - visibleCapacity).coerceAtLeast(0)
        val track = geometry.track
        val thumbHeight = geometry.thumb.height
        val thumbTravel = track.height - thumbHeight
        // The geometry must come from compute with the same row counts; with nothing to scroll or
        // no thumb travel, the result is 0.
        if (maxScroll == 0 || thumbTravel <= 0) return 0
        // 反推：用户抓 thumb 时光标在 thumb 内的 offset，drag 跟手（不让 thumb 中点对齐光标）
        val minThumbY = track.y.toDouble()
        val maxThumbY = (track.bottom - thumbHeight).toDouble()
        // Example: track.y 2, travel 75, max scroll 30 and pointer 42 grabbed 5 px into the thumb
        // give thumb y 37, ratio 35/75 and scroll 14.
        val targetThumbY = (pointerY - grabOffset).coerceIn(minThumbY, maxThumbY)
        val ratio = ((targetThumbY - minThumbY) / thumbTravel).coerceIn(0.0, 1.0)
        return (ratio * maxScroll).roundToInt().coerceIn(0, maxScroll)
    }
}
