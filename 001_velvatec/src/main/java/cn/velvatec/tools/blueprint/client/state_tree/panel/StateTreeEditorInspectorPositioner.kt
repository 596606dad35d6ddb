package cn.velvatec.tools.blueprint.client.state_tree.panel

/** Where the inspector's rows go in the sidebar, in unscrolled coordinates. */
class StateTreeEditorInspectorPositioner(
    private val detailsContentTop: () -> Int,
) {
    /** Rows of label plus text field, from [top] down. */
    data class Layout(val left: Int, val top: Int, val rowHeight: Int, val fieldHeight: Int) {
        fun labelY(row: Int): Int = top + row * rowHeight

        /**
         * For example, with a content top of 46 the top is 54 and the row height is 35, so
         * fieldY(1) is 54 + 35 + 11 = 100.
         */
        fun fieldY(row: Int): Int = labelY(row) + LABEL_HEIGHT

        /** The first y below [rows] rows. */
        fun bottom(rows: Int): Int = labelY(rows)
    }

    /** The layout of the inspector's text fields. */
    fun fieldLayout(): Layout = Layout(PAD, detailsContentTop() + PAD, LABEL_HEIGHT + FIELD_HEIGHT + ROW_GAP, FIELD_HEIGHT)

    /** The layout the inspector draws its labels and details with; its rows match [fieldLayout]. */
    fun inspectorLayout(): Layout = fieldLayout()

    private companion object {
        const val PAD = 8
        const val LABEL_HEIGHT = 11
        const val FIELD_HEIGHT = 18
        const val ROW_GAP = 6
    }
}
