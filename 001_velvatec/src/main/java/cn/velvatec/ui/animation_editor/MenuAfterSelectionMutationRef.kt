/*
 * Forwards a Boolean flag to afterSelectionMutation on the bound AnimationEditorScreen via a
 * one-argument function; invoke casts the receiver first.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuAfterSelectionMutationRef(
    receiver: Any?
) : FunctionReferenceImpl(1, receiver, AnimationEditorScreen::class.java, "afterSelectionMutation", "afterSelectionMutation(Z)V", 0),
    Function1<Boolean, Any?> {
    override fun invoke(changed: Boolean) {
        (this.receiver as AnimationEditorScreen).afterSelectionMutation(changed)
    }
}
