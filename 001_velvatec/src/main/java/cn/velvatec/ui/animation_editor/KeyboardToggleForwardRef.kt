/*
 * Exposes toggleForward on a bound AnimationEditorScreen as a no-argument function that casts its
 * receiver and forwards each call.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class KeyboardToggleForwardRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "toggleForward", "toggleForward()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).toggleForward()
    }
}
