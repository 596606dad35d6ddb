/*
 * Adapts AnimationEditorScreenMenuActions.openSelectedAsset to a no-argument function value.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.ui.animation_editor.AnimationEditorScreenMenuActions

private class OpenSelectedAssetFunction(private val receiver: AnimationEditorScreenMenuActions) : () -> kotlin.Unit {
    override fun invoke() {
        // Takes no input, so the receiver decides which asset opens.
        receiver.openSelectedAsset()
    }
}
