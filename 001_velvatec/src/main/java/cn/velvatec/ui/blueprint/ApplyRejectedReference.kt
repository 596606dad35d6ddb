/*
 * A no-argument function bound to an editor screen; calling it runs handleApplyRejected, which
 * ends the pending save, marks edits unsaved and runs any reject action.
 */
package cn.velvatec.ui.blueprint

import kotlin.jvm.internal.FunctionReferenceImpl

private class ApplyRejectedReference(
    receiver: Any,
) : FunctionReferenceImpl(
        0,
        receiver,
        AnimationBlendSpaceEditorScreen::class.java,
        "handleApplyRejected",
        "handleApplyRejected()V",
        0,
    ),
    Function0<Any?> {
    override fun invoke() {
        (receiver as AnimationBlendSpaceEditorScreen).handleApplyRejected()
    }
}
