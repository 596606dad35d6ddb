/*
 * Wraps dismissStatus on a bound AnimationEditorScreen as a zero-argument callback; invoke casts
 * the receiver and delegates.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class ViewportDismissStatusRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "dismissStatus", "dismissStatus()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).dismissStatus()
    }
}
