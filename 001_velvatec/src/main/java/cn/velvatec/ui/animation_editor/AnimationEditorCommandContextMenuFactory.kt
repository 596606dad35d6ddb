/*
 * Builds the command context menu as a list of ContextAction entries whose callbacks call into the
 * Host. Each label is looked up through aeText, and the list holds a single reset-layout entry.
 */
package cn.velvatec.ui.animation_editor

class AnimationEditorCommandContextMenuFactory(private val host: Host) {
    interface Host {
        fun save()
        fun undo()
        fun redo()
        fun resetLayout()
        fun addCurveKey()
    }

    fun actions(state: AnimationEditorCommandContextMenuState): List<ContextAction> {
        return listOf(
            ContextAction(aeText("command.reset_layout")) { host.resetLayout() }
        )
    }
}
