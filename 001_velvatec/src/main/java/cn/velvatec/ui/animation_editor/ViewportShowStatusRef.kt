/*
 * Hands each status message to showStatus on the bound AnimationEditorScreen through a
 * one-argument function that adds no handling.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class ViewportShowStatusRef(
    receiver: Any?
) : FunctionReferenceImpl(1, receiver, AnimationEditorScreen::class.java, "showStatus", "showStatus(Ljava/lang/String;)V", 0),
    Function1<String, Any?> {
    override fun invoke(message: String) {
        (this.receiver as AnimationEditorScreen).showStatus(message)
    }
}
