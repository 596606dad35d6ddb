/*
 * Exposes AnimationEditor.refreshStatus, bound to one editor, as a function that takes a status
 * string.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class AnimationEditorNavigatorContextMenu1(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    AnimationEditor::class.java,
    "refreshStatus",
    "refreshStatus(Ljava/lang/String;)V",
    0
),
    Function1<String, Any?> {
    /**
     * The receiver must be an AnimationEditor, or this cast throws.
     */
    override fun invoke(status: String) {
        (receiver as AnimationEditor).refreshStatus(status)
    }
}
