/*
 * A function object bound to one editor screen that forwards a suggestion to that screen's
 * acceptAnimationSuggestion. The receiver is cast on every call, so a receiver of any other type
 * throws ClassCastException.
 */
package cn.velvatec.ui.blueprint

import kotlin.jvm.internal.FunctionReferenceImpl

private class AcceptAnimationSuggestionReference(
    receiver: Any,
) : FunctionReferenceImpl(
        1,
        receiver,
        AnimationBlendSpaceEditorScreen::class.java,
        "acceptAnimationSuggestion",
        "acceptAnimationSuggestion(Lcn/velvatec/ui/blueprint/AnimationBlendSpaceEditorScreen\$AnimationSuggestion;)V",
        0,
    ),
    Function1<AnimationBlendSpaceEditorScreen.AnimationSuggestion, Any?> {
    override fun invoke(suggestion: AnimationBlendSpaceEditorScreen.AnimationSuggestion) {
        (receiver as AnimationBlendSpaceEditorScreen).acceptAnimationSuggestion(suggestion)
    }
}
