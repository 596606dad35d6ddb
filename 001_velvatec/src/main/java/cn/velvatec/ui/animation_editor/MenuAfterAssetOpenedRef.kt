/*
 * Wraps afterAssetOpened on a bound AnimationEditorScreen as a one-argument function taking the
 * opened path string and forwarding it unchanged.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuAfterAssetOpenedRef(
    receiver: Any?
) : FunctionReferenceImpl(1, receiver, AnimationEditorScreen::class.java, "afterAssetOpened", "afterAssetOpened(Ljava/lang/String;)V", 0),
    Function1<String, Any?> {
    override fun invoke(path: String) {
        (this.receiver as AnimationEditorScreen).afterAssetOpened(path)
    }
}
