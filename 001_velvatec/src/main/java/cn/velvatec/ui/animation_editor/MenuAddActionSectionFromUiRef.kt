/*
 * Passes a Float time to addActionSectionFromUi on the bound AnimationEditorScreen, wrapped as a
 * one-argument function that forwards it unchanged.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuAddActionSectionFromUiRef(
    receiver: Any?
) : FunctionReferenceImpl(1, receiver, AnimationEditorScreen::class.java, "addActionSectionFromUi", "addActionSectionFromUi(F)V", 0),
    Function1<Float, Any?> {
    override fun invoke(time: Float) {
        (this.receiver as AnimationEditorScreen).addActionSectionFromUi(time)
    }
}
