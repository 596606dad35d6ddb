/*
 * Wraps AnimationEditorScreen.replaceSelectedTypeFromUi as a function value that takes a node
 * type.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.ui.animation_editor.AnimationEditorNodeType

private class ReplaceSelectedTypeFromUiFunction(private val receiver: AnimationEditorScreen) : (AnimationEditorNodeType) -> kotlin.Unit {
    override fun invoke(type: AnimationEditorNodeType) {
        // The chosen type is forwarded unchanged to the screen.
        receiver.replaceSelectedTypeFromUi(type)
    }
}
