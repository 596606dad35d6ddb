/*
 * Turns the navigator component's deleteFocusedSelectionFromUi into a no-argument function value.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.ui.animation_editor.AnimationEditorNavigatorComponent

private class DeleteFocusedSelectionFunction(private val receiver: AnimationEditorNavigatorComponent) : () -> kotlin.Boolean {
    /**
     * Returns the navigator's Boolean result as is.
     */
    override fun invoke(): kotlin.Boolean = receiver.deleteFocusedSelectionFromUi()
}
