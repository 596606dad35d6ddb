/*
 * Binds showAssetDetails of an AnimationEditorScreen as a zero-argument callback; invoke casts the
 * receiver and delegates.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuShowAssetDetailsRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "showAssetDetails", "showAssetDetails()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).showAssetDetails()
    }
}
