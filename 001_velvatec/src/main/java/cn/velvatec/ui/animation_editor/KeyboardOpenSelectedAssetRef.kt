/*
 * Binds openSelectedAsset on an AnimationEditorScreenMenuActions receiver, rather than the screen,
 * as a no-argument function that forwards each call.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class KeyboardOpenSelectedAssetRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreenMenuActions::class.java, "openSelectedAsset", "openSelectedAsset()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreenMenuActions).openSelectedAsset()
    }
}
