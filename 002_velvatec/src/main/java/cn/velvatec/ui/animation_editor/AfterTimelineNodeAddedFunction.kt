/*
 * Wraps AnimationEditorScreen.afterTimelineNodeAdded as a function value taking a notify node and
 * a select flag.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.ui.animation_editor.AnimationEditorNotifyNode

private class AfterTimelineNodeAddedFunction(private val receiver: AnimationEditorScreen) : (AnimationEditorNotifyNode, kotlin.Boolean) -> kotlin.Unit {
    override fun invoke(node: AnimationEditorNotifyNode, select: kotlin.Boolean) {
        // Forwards both arguments unchanged and returns nothing.
        receiver.afterTimelineNodeAdded(node, select)
    }
}
