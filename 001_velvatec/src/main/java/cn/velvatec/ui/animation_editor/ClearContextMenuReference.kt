/*
 * Wraps clear on one AnimationEditorTypedContextMenuElement as a no-argument function value with
 * arity 0.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class ClearContextMenuReference(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    AnimationEditorTypedContextMenuElement::class.java,
    "clear",
    "clear()V",
    0
),
    Function0<Any?> {
    /**
     * The cast throws for any other receiver type.
     */
    override fun invoke() {
        (receiver as AnimationEditorTypedContextMenuElement).clear()
    }
}
