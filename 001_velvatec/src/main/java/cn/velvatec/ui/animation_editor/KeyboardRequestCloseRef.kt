/*
 * Wraps requestClose on the bound AnimationEditorScreen as a no-argument function; every invoke
 * casts the receiver and calls it.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class KeyboardRequestCloseRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "requestClose", "requestClose()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).requestClose()
    }
}
