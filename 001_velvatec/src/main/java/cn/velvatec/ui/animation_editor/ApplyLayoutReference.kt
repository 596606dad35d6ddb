/*
 * Wraps AnimationEditor.applyLayout, bound to one editor, as a one-argument function. The arity of
 * 1 and the descriptor both match the single EditorLayout parameter.
 */
package cn.velvatec.ui.animation_editor

import com.lowdragmc.lowdraglib2.editor.ui.EditorLayout
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ApplyLayoutReference(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    AnimationEditor::class.java,
    "applyLayout",
    "applyLayout(Lcom/lowdragmc/lowdraglib2/editor/ui/EditorLayout;)V",
    0
),
    Function1<EditorLayout, Any?> {
    /**
     * The receiver must be an AnimationEditor, or this cast throws.
     */
    override fun invoke(editorLayout: EditorLayout) {
        (receiver as AnimationEditor).applyLayout(editorLayout)
    }
}
