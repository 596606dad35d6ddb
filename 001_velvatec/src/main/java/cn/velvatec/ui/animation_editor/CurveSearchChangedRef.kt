/*
 * Binds onCurveSearchChanged of a given AnimationEditorScreen as a one-argument function value
 * that forwards each curve search query unchanged.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class CurveSearchChangedRef(
    receiver: Any?
) : FunctionReferenceImpl(1, receiver, AnimationEditorScreen::class.java, "onCurveSearchChanged", "onCurveSearchChanged(Ljava/lang/String;)V", 0),
    Function1<String, Any?> {
    override fun invoke(query: String) {
        (this.receiver as AnimationEditorScreen).onCurveSearchChanged(query)
    }
}
