/*
 * Presents pasteClipboardAtCursor of the bound AnimationEditorScreen as a zero-argument callback;
 * invoke casts the receiver and delegates with no extra work.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class KeyboardPasteClipboardAtCursorRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "pasteClipboardAtCursor", "pasteClipboardAtCursor()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).pasteClipboardAtCursor()
    }
}
