/*
 * Forwards an AnimationEditorNodeInspectorField unchanged to focusNodeInspectorField on the bound
 * AnimationEditorScreen as a one-argument function; a receiver that is not that screen makes the
 * cast in invoke throw.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuFocusNodeInspectorFieldRef(
    receiver: Any?
) : FunctionReferenceImpl(1, receiver, AnimationEditorScreen::class.java, "focusNodeInspectorField", "focusNodeInspectorField(Lcn/velvatec/ui/animation_editor/AnimationEditorNodeInspectorField;)V", 0),
    Function1<AnimationEditorNodeInspectorField, Any?> {
    override fun invoke(field: AnimationEditorNodeInspectorField) {
        (this.receiver as AnimationEditorScreen).focusNodeInspectorField(field)
    }
}
