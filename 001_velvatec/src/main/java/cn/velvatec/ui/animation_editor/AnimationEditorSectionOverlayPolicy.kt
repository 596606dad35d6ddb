package cn.velvatec.ui.animation_editor

/**
 * Who takes a pointer over the action sections: the sections are drawn in the top band of the time
 * ruler, one row high, and the action segment row lies under them.
 */
object AnimationEditorSectionOverlayPolicy {
    /**
     * The band is 18 pixels tall, but never taller than the ruler.
     */
    private const val SECTION_BAND_HEIGHT = 18

    /**
     * Right and bottom edges fall outside, as in Rect.contains. A ruler shorter than 18 pixels
     * counts as band over its whole height.
     */
    fun isSectionBandPointer(ruler: Rect, mouseX: Double, mouseY: Double): Boolean =
        Rect(ruler.x, ruler.y, ruler.width, SECTION_BAND_HEIGHT.coerceAtMost(ruler.height)).contains(mouseX, mouseY)

    /** The action segments take the pointer on their row, on a section node, or on the section band. */
    fun actionSegmentOwnsPointer(
        rowKind: AnimationEditorTimelineRowKind?,
        clickedSectionNode: Boolean,
        sectionRulerPointer: Boolean,
    ): Boolean = rowKind == AnimationEditorTimelineRowKind.ACTION_ANIMATION_SEGMENT || clickedSectionNode || sectionRulerPointer

    /** New sections are offered only on the section band. */
    fun allowsSectionCreation(sectionRulerPointer: Boolean): Boolean = sectionRulerPointer
}
