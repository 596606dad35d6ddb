/*
 * Exposes blurFocusedTypedTextFields of a fixed AnimationEditor as a no-argument function, which
 * is why the arity is 0.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

internal class BlurFocusedTypedTextFieldsReference(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    AnimationEditor::class.java,
    "blurFocusedTypedTextFields",
    "blurFocusedTypedTextFields()V",
    0
),
    Function0<Any?> {
    /**
     * The cast fails unless the receiver is an AnimationEditor.
     */
    override fun invoke() {
        (receiver as AnimationEditor).blurFocusedTypedTextFields()
    }
}
