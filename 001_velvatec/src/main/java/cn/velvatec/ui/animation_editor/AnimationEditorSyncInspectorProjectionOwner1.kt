/*
 * Presents refreshStatus of a fixed AnimationEditor as a function value, so a status string given
 * to invoke reaches that editor.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class AnimationEditorSyncInspectorProjectionOwner1(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    AnimationEditor::class.java,
    "refreshStatus",
    "refreshStatus(Ljava/lang/String;)V",
    0
),
    Function1<String, Any?> {
    /**
     * The cast requires the receiver to be an AnimationEditor.
     */
    override fun invoke(status: String) {
        (receiver as AnimationEditor).refreshStatus(status)
    }
}
