/*
 * A no-argument function bound to an editor screen that runs saveBlendSpace with its default of
 * showing errors and discards the Boolean result.
 */
package cn.velvatec.ui.blueprint

import kotlin.jvm.internal.AdaptedFunctionReference

private class SaveBlendSpaceReference(
    receiver: Any,
) : AdaptedFunctionReference(
        0,
        receiver,
        AnimationBlendSpaceEditorScreen::class.java,
        "saveBlendSpace",
        "saveBlendSpace(Z)Z",
        8,
    ),
    Function0<Any?> {
    override fun invoke() {
        (receiver as AnimationBlendSpaceEditorScreen).saveBlendSpace()
    }
}
