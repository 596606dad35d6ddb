/*
 * Binds clearFieldSelectionKey on an AnimationEditorScreen as a no-argument function; invoke casts
 * the stored receiver and delegates directly.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuClearFieldSelectionKeyRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "clearFieldSelectionKey", "clearFieldSelectionKey()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).clearFieldSelectionKey()
    }
}
