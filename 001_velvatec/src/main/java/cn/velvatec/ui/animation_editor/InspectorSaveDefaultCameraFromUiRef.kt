/*
 * Supplies saveDefaultCameraFromUi of the bound AnimationEditorScreen as a no-argument callback
 * that forwards straight to the screen on each call.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class InspectorSaveDefaultCameraFromUiRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "saveDefaultCameraFromUi", "saveDefaultCameraFromUi()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).saveDefaultCameraFromUi()
    }
}
