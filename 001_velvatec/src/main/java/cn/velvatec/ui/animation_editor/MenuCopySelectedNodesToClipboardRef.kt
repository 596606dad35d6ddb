/*
 * Presents copySelectedNodesToClipboard of a bound AnimationEditorScreen as a zero-argument
 * function that forwards every call to the screen.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuCopySelectedNodesToClipboardRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "copySelectedNodesToClipboard", "copySelectedNodesToClipboard()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).copySelectedNodesToClipboard()
    }
}
