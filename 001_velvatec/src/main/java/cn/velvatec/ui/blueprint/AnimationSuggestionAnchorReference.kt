/*
 * A no-argument function bound to an editor screen that returns that screen's current suggestion
 * anchor, which is null when the animation field was not drawn in the last frame.
 */
package cn.velvatec.ui.blueprint

import kotlin.jvm.internal.FunctionReferenceImpl

private class AnimationSuggestionAnchorReference(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        AnimationBlendSpaceEditorScreen::class.java,
        "animationSuggestionAnchor",
        "animationSuggestionAnchor()Lcn/velvatec/ui/blueprint/DirectorySuggestionPopup\$Anchor;",
        0,
    ),
    Function0<Any?> {
    override fun invoke(): DirectorySuggestionPopup.Anchor? = (receiver as AnimationBlendSpaceEditorScreen).animationSuggestionAnchor()
}
