/*
 * Wraps copySelectedCurveKeysToClipboard on the bound AnimationEditorScreen as a no-argument
 * function; each invoke casts the receiver and calls the method.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuCopySelectedCurveKeysToClipboardRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "copySelectedCurveKeysToClipboard", "copySelectedCurveKeysToClipboard()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).copySelectedCurveKeysToClipboard()
    }
}
