/*
 * Wraps AnimationEditorScreen.startManagedNotifyInlineRename as a function value taking a notify
 * name item.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.ui.animation_editor.AnimationEditorNotifyNameItem

private class StartManagedNotifyInlineRenameFunction(private val receiver: AnimationEditorScreen) : (AnimationEditorNotifyNameItem) -> kotlin.Unit {
    override fun invoke(item: AnimationEditorNotifyNameItem) {
        // The item is forwarded unchanged, and the screen starts the inline rename.
        receiver.startManagedNotifyInlineRename(item)
    }
}
