/*
 * Wraps duplicateSelectionFromUi on a bound AnimationEditorScreen as a no-argument function; the
 * receiver must be that screen for invoke to succeed.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class KeyboardDuplicateSelectionFromUiRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "duplicateSelectionFromUi", "duplicateSelectionFromUi()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).duplicateSelectionFromUi()
    }
}
