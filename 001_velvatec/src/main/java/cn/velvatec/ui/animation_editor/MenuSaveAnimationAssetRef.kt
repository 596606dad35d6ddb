/*
 * Wraps saveAnimationAsset on the bound AnimationEditorScreen as a zero-argument callback that
 * casts its receiver and forwards each call.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuSaveAnimationAssetRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "saveAnimationAsset", "saveAnimationAsset()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).saveAnimationAsset()
    }
}
