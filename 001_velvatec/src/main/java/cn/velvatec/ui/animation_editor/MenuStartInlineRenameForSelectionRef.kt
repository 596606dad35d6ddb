/*
 * Binds startInlineRenameForSelection of an AnimationEditorScreen as a no-argument function;
 * invoke returns the method's Boolean result directly to its caller.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuStartInlineRenameForSelectionRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "startInlineRenameForSelection", "startInlineRenameForSelection()Z", 0),
    Function0<Any?> {
    override fun invoke(): Boolean {
        return (receiver as AnimationEditorScreen).startInlineRenameForSelection()
    }
}
