/*
 * Exposes closeCurveLaneFromUi of the bound AnimationEditorScreen as a zero-argument callback that
 * casts its receiver and forwards.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuCloseCurveLaneFromUiRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "closeCurveLaneFromUi", "closeCurveLaneFromUi()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).closeCurveLaneFromUi()
    }
}
