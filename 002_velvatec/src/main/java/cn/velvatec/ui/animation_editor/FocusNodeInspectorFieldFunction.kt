/*
 * Wraps AnimationEditorScreen.focusNodeInspectorField as a one-argument function value that takes
 * an inspector field.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.ui.animation_editor.AnimationEditorNodeInspectorField

private class FocusNodeInspectorFieldFunction(private val receiver: AnimationEditorScreen) : (AnimationEditorNodeInspectorField) -> kotlin.Unit {
    override fun invoke(field: AnimationEditorNodeInspectorField) {
        // The field passes straight through to the screen.
        receiver.focusNodeInspectorField(field)
    }
}
