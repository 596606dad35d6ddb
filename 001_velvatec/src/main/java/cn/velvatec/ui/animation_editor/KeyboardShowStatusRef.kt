/*
 * Forwards a status message string to showStatus on the bound AnimationEditorScreen through a
 * one-argument function; invoke adds no handling of its own.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class KeyboardShowStatusRef(
    receiver: Any?
) : FunctionReferenceImpl(1, receiver, AnimationEditorScreen::class.java, "showStatus", "showStatus(Ljava/lang/String;)V", 0),
    Function1<String, Any?> {
    override fun invoke(message: String) {
        (this.receiver as AnimationEditorScreen).showStatus(message)
    }
}
