/*
 * Forwards a path string to afterAssetOpened on the bound AnimationEditorScreen, presented as a
 * one-argument function; a receiver of another type makes invoke throw.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class KeyboardAfterAssetOpenedRef(
    receiver: Any?
) : FunctionReferenceImpl(1, receiver, AnimationEditorScreen::class.java, "afterAssetOpened", "afterAssetOpened(Ljava/lang/String;)V", 0),
    Function1<String, Any?> {
    override fun invoke(path: String) {
        (this.receiver as AnimationEditorScreen).afterAssetOpened(path)
    }
}
