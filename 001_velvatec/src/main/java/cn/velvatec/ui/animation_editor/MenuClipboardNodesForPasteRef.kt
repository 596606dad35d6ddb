/*
 * Binds clipboardNodesForPaste of an AnimationEditorScreen as a no-argument function whose invoke
 * returns the screen's list of AnimationEditorNotifyNode values unchanged.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuClipboardNodesForPasteRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "clipboardNodesForPaste", "clipboardNodesForPaste()Ljava/util/List;", 0),
    Function0<Any?> {
    override fun invoke(): List<AnimationEditorNotifyNode> {
        return (this.receiver as AnimationEditorScreen).clipboardNodesForPaste()
    }
}
