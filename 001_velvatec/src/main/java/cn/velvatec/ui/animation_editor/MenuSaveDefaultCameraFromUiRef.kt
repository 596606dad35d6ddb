/*
 * Exposes saveDefaultCameraFromUi of a bound AnimationEditorScreen as a no-argument function;
 * invoke casts the receiver and calls it.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuSaveDefaultCameraFromUiRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "saveDefaultCameraFromUi", "saveDefaultCameraFromUi()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).saveDefaultCameraFromUi()
    }
}
