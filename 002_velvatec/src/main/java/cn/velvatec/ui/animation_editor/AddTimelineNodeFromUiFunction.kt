/*
 * Adapts AnimationEditorScreen to a function type taking a node type, time, track index and
 * optional name, so a plain function value can add a timeline node.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.ui.animation_editor.AnimationEditorNodeType

private class AddTimelineNodeFromUiFunction(private val receiver: AnimationEditorScreen) : (AnimationEditorNodeType, kotlin.Float, kotlin.Int, kotlin.String?) -> kotlin.Unit {
    override fun invoke(type: AnimationEditorNodeType, time: kotlin.Float, trackIndex: kotlin.Int, name: kotlin.String?) {
        // The four arguments pass through unchanged and in the same order, and a null name is
        // forwarded as null.
        receiver.addTimelineNodeFromUi(type, time, trackIndex, name)
    }
}
