/*
 * A one-argument function bound to an editor screen; calling it with a shell view runs
 * refreshTypedView, which rebuilds that view's list, inspector and status from the editor's
 * config.
 */
package cn.velvatec.ui.blueprint

import kotlin.jvm.internal.FunctionReferenceImpl

private class RefreshTypedViewReference(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        AnimationBlendSpaceEditorScreen::class.java,
        "refreshTypedView",
        "refreshTypedView(Lcn/velvatec/ui/blueprint/SparkBlendSpaceEditorView;)V",
        0,
    ),
    Function1<SparkBlendSpaceEditorView, Any?> {
    override fun invoke(view: SparkBlendSpaceEditorView) {
        (receiver as AnimationBlendSpaceEditorScreen).refreshTypedView(view)
    }
}
