/*
 * Makes redoFromUi on a bound AnimationEditorScreen callable as a no-argument function that casts
 * its receiver and forwards each call.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class KeyboardRedoFromUiRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "redoFromUi", "redoFromUi()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).redoFromUi()
    }
}
