/*
 * Exposes clearFocusAndContext of a bound AnimationEditorScreen as a no-argument function that
 * casts its receiver and forwards.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class ViewportClearFocusAndContextRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "clearFocusAndContext", "clearFocusAndContext()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).clearFocusAndContext()
    }
}
