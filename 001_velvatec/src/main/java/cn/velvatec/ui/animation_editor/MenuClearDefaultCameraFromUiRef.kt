/*
 * Makes clearDefaultCameraFromUi on the bound AnimationEditorScreen callable as a no-argument
 * function; the receiver must be that screen.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuClearDefaultCameraFromUiRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "clearDefaultCameraFromUi", "clearDefaultCameraFromUi()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).clearDefaultCameraFromUi()
    }
}
