/*
 * Wraps onAssetSearchChanged on a bound AnimationEditorScreen as a one-argument function, so each
 * asset search query string reaches the screen unchanged.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class AssetSearchChangedRef(
    receiver: Any?
) : FunctionReferenceImpl(1, receiver, AnimationEditorScreen::class.java, "onAssetSearchChanged", "onAssetSearchChanged(Ljava/lang/String;)V", 0),
    Function1<String, Any?> {
    override fun invoke(query: String) {
        (this.receiver as AnimationEditorScreen).onAssetSearchChanged(query)
    }
}
