/*
 * Makes undoFromUi on the bound AnimationEditorScreen callable as a zero-argument function; invoke
 * casts the receiver and delegates.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class KeyboardUndoFromUiRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "undoFromUi", "undoFromUi()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).undoFromUi()
    }
}
