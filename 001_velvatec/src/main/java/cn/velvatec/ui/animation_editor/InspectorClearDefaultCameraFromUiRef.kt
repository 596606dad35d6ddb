/*
 * Exposes clearDefaultCameraFromUi of the bound AnimationEditorScreen as a no-argument function;
 * invoking it casts the stored receiver and calls through.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class InspectorClearDefaultCameraFromUiRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "clearDefaultCameraFromUi", "clearDefaultCameraFromUi()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).clearDefaultCameraFromUi()
    }
}
