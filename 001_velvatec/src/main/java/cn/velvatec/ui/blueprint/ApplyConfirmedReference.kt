/*
 * A no-argument function bound to an editor screen; calling it runs handleApplyConfirmed, which
 * ends the pending save and runs any stored close action.
 */
package cn.velvatec.ui.blueprint

import kotlin.jvm.internal.FunctionReferenceImpl

private class ApplyConfirmedReference(
    receiver: Any,
) : FunctionReferenceImpl(
        0,
        receiver,
        AnimationBlendSpaceEditorScreen::class.java,
        "handleApplyConfirmed",
        "handleApplyConfirmed()V",
        0,
    ),
    Function0<Any?> {
    override fun invoke() {
        (receiver as AnimationBlendSpaceEditorScreen).handleApplyConfirmed()
    }
}
