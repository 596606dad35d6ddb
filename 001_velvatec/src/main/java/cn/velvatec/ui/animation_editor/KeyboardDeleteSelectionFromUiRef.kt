/*
 * Exposes deleteSelectionFromUi of the bound AnimationEditorScreen as a no-argument callback;
 * invoke casts the stored receiver and calls it.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class KeyboardDeleteSelectionFromUiRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "deleteSelectionFromUi", "deleteSelectionFromUi()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).deleteSelectionFromUi()
    }
}
