/*
 * Exposes saveAnimationAsset of a bound AnimationEditorScreen as a zero-argument callback that
 * forwards each invocation directly to the screen.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class KeyboardSaveAnimationAssetRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "saveAnimationAsset", "saveAnimationAsset()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).saveAnimationAsset()
    }
}
