/*
 * Binds openDedicatedInspectorField to one AnimationEditor so that the field name passed to invoke
 * is forwarded to that editor.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class OpenDedicatedInspectorFieldReference(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    AnimationEditor::class.java,
    "openDedicatedInspectorField",
    "openDedicatedInspectorField(Ljava/lang/String;)V",
    0
),
    Function1<String, Any?> {
    /**
     * The cast requires the receiver to be an AnimationEditor.
     */
    override fun invoke(field: String) {
        (receiver as AnimationEditor).openDedicatedInspectorField(field)
    }
}
