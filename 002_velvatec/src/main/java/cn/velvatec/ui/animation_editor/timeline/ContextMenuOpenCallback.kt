package cn.velvatec.ui.animation_editor.timeline

import cn.velvatec.ui.animation_editor.menu.AnimationEditorTypedContextMenuElement
import cn.velvatec.ui.animation_editor.shared.ContextMenu

/**
 * Function object that opens the given context menu on the wrapped element.
 */
class ContextMenuOpenCallback(
    private val receiver: AnimationEditorTypedContextMenuElement
) : (ContextMenu) -> Unit {
    override fun invoke(p1: ContextMenu) {
        receiver.open(p1)
    }
}
