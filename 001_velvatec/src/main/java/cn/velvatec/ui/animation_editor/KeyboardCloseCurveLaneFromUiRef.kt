/*
 * Makes closeCurveLaneFromUi of a bound AnimationEditorScreen callable as a no-argument function;
 * each invoke casts the receiver and forwards.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class KeyboardCloseCurveLaneFromUiRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "closeCurveLaneFromUi", "closeCurveLaneFromUi()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).closeCurveLaneFromUi()
    }
}
