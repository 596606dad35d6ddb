/*
 * Exposes AnimationEditorScreen.clipboardNodesForPaste as a no-argument function returning a list
 * of notify nodes.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.ui.animation_editor.AnimationEditorNotifyNode

private class ClipboardNodesForPasteFunction(private val receiver: AnimationEditorScreen) : () -> kotlin.collections.List<AnimationEditorNotifyNode> {
    /**
     * Each call asks the screen again, and nothing is cached here.
     */
    override fun invoke(): kotlin.collections.List<AnimationEditorNotifyNode> = receiver.clipboardNodesForPaste()
}
