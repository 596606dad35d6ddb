/*
 * Makes createCurveFromUi on a bound AnimationEditorScreen callable as a no-argument function that
 * casts the receiver and forwards.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuCreateCurveFromUiRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "createCurveFromUi", "createCurveFromUi()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).createCurveFromUi()
    }
}
