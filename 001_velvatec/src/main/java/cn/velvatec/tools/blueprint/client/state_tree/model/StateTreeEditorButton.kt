package cn.velvatec.tools.blueprint.client.state_tree.model

/** A clickable area of the state tree editor, in screen pixels, that runs the command [id]. */
data class StateTreeEditorButton(
    val id: String,
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int,
    val label: String,
) {
    /** Left and top edges are inside, right and bottom edges outside. */
    fun contains(mouseX: Double, mouseY: Double): Boolean =
        mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h
}
