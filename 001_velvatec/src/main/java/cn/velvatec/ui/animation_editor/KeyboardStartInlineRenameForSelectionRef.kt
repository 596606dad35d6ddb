/*
 * Binds startInlineRenameForSelection of an AnimationEditorScreen as a no-argument function;
 * invoke hands the method's Boolean result back to the caller unchanged.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class KeyboardStartInlineRenameForSelectionRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "startInlineRenameForSelection", "startInlineRenameForSelection()Z", 0),
    Function0<Any?> {
    override fun invoke(): Boolean {
        return (this.receiver as AnimationEditorScreen).startInlineRenameForSelection()
    }
}
