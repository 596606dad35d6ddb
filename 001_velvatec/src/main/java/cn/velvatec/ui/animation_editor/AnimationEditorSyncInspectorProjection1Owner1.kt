/*
 * Binds refreshStatus to a single AnimationEditor so that callers can pass status text through a
 * plain one-argument function.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class AnimationEditorSyncInspectorProjection1Owner1(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    AnimationEditor::class.java,
    "refreshStatus",
    "refreshStatus(Ljava/lang/String;)V",
    0
),
    Function1<String, Any?> {
    /**
     * Throws ClassCastException unless the receiver is an AnimationEditor.
     */
    override fun invoke(status: String) {
        (receiver as AnimationEditor).refreshStatus(status)
    }
}
