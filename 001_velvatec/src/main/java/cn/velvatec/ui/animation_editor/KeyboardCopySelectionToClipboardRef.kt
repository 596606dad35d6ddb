/*
 * Presents copySelectionToClipboard on the bound AnimationEditorScreen as a zero-argument function
 * value; invoke only casts the receiver and delegates.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class KeyboardCopySelectionToClipboardRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "copySelectionToClipboard", "copySelectionToClipboard()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).copySelectionToClipboard()
    }
}
