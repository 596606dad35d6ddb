/*
 * A no-argument function bound to an editor screen; calling it runs detachTypedCanvas, which
 * clears drags, focus, menu, popup and the attached view.
 */
package cn.velvatec.ui.blueprint

import kotlin.jvm.internal.FunctionReferenceImpl

private class DetachTypedCanvasReference(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        AnimationBlendSpaceEditorScreen::class.java,
        "detachTypedCanvas",
        "detachTypedCanvas()V",
        0,
    ),
    Function0<Any?> {
    override fun invoke() {
        (receiver as AnimationBlendSpaceEditorScreen).detachTypedCanvas()
    }
}
