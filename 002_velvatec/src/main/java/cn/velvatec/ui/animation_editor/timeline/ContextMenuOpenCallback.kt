/*
 * Adapts an AnimationEditorTypedContextMenuElement into a plain function value, so code expecting
 * a (ContextMenu) -> Unit can open menus through it.
 */
package cn.velvatec.ui.animation_editor
import cn.velvatec.ui.animation_editor.AnimationEditorTypedContextMenuElement
import cn.velvatec.ui.animation_editor.ContextMenu

internal class ContextMenuOpenCallback(
    private val receiver: AnimationEditorTypedContextMenuElement
) : (ContextMenu) -> Unit {
    override fun invoke(menu: ContextMenu) {
        receiver.open(menu)
    }
}
