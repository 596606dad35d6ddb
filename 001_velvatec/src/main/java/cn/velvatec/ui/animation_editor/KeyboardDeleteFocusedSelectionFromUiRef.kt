/*
 * Binds deleteFocusedSelectionFromUi of an AnimationEditorNavigatorComponent, not the screen, as a
 * no-argument function whose invoke returns that method's Boolean result unchanged.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class KeyboardDeleteFocusedSelectionFromUiRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorNavigatorComponent::class.java, "deleteFocusedSelectionFromUi", "deleteFocusedSelectionFromUi()Z", 0),
    Function0<Any?> {
    override fun invoke(): Boolean {
        return (this.receiver as AnimationEditorNavigatorComponent).deleteFocusedSelectionFromUi()
    }
}
