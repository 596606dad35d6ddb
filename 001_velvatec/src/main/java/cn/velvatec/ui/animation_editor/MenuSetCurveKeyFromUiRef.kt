/*
 * Makes setCurveKeyFromUi on the bound AnimationEditorScreen callable as a no-argument function
 * that forwards each call.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuSetCurveKeyFromUiRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "setCurveKeyFromUi", "setCurveKeyFromUi()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).setCurveKeyFromUi()
    }
}
