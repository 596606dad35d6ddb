/*
 * Forwards a bone name string to createBoneCurveFromUi on the bound AnimationEditorScreen, wrapped
 * as a one-argument function that adds nothing.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuCreateBoneCurveFromUiRef(
    receiver: Any?
) : FunctionReferenceImpl(1, receiver, AnimationEditorScreen::class.java, "createBoneCurveFromUi", "createBoneCurveFromUi(Ljava/lang/String;)V", 0),
    Function1<String, Any?> {
    override fun invoke(boneName: String) {
        (this.receiver as AnimationEditorScreen).createBoneCurveFromUi(boneName)
    }
}
