/*
 * Forwards a Boolean to showSelectionDetails on the bound AnimationEditorScreen through a
 * one-argument function; invoke casts the receiver and passes the flag unchanged.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuShowSelectionDetailsRef(
    receiver: Any?
) : FunctionReferenceImpl(1, receiver, AnimationEditorScreen::class.java, "showSelectionDetails", "showSelectionDetails(Z)V", 0),
    Function1<Boolean, Any?> {
    override fun invoke(show: Boolean) {
        (this.receiver as AnimationEditorScreen).showSelectionDetails(show)
    }
}
