/*
 * Binds deleteCurveKeyFromUi of an AnimationEditorScreen as a zero-argument callback; invoke casts
 * the receiver and delegates each call.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuDeleteCurveKeyFromUiRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "deleteCurveKeyFromUi", "deleteCurveKeyFromUi()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).deleteCurveKeyFromUi()
    }
}
