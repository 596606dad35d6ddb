/*
 * Wraps showFindReplaceFromUi on a bound AnimationEditorScreen as a no-argument function that
 * casts its receiver and forwards.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuShowFindReplaceFromUiRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "showFindReplaceFromUi", "showFindReplaceFromUi()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).showFindReplaceFromUi()
    }
}
