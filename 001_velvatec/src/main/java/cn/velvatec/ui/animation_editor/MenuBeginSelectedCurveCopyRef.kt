/*
 * Wraps beginSelectedCurveCopy of a bound AnimationEditorScreen as a zero-argument callback that
 * casts the receiver and forwards each call.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuBeginSelectedCurveCopyRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "beginSelectedCurveCopy", "beginSelectedCurveCopy()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).beginSelectedCurveCopy()
    }
}
