/*
 * Binds resetEditorLayout of an AnimationEditorScreen as a no-argument function; invoke casts the
 * stored receiver and delegates.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuResetEditorLayoutRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "resetEditorLayout", "resetEditorLayout()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).resetEditorLayout()
    }
}
