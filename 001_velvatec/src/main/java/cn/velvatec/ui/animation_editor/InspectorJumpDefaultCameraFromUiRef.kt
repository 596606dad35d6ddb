/*
 * Turns jumpDefaultCameraFromUi on a bound AnimationEditorScreen into a no-argument callback; the
 * receiver must be that screen or the cast throws.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class InspectorJumpDefaultCameraFromUiRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "jumpDefaultCameraFromUi", "jumpDefaultCameraFromUi()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).jumpDefaultCameraFromUi()
    }
}
