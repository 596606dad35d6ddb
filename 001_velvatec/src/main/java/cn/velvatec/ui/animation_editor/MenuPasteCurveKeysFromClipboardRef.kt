/*
 * Wraps pasteCurveKeysFromClipboard of a bound AnimationEditorScreen as a zero-argument callback;
 * each invoke casts the receiver and calls through.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuPasteCurveKeysFromClipboardRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "pasteCurveKeysFromClipboard", "pasteCurveKeysFromClipboard()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).pasteCurveKeysFromClipboard()
    }
}
