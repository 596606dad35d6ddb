package cn.velvatec.ui.animation_editor

import cn.velvatec.ui.animation_editor.AnimationEditorNodeType

/**
 * Relays all four parameters in the same order; the nullable string reaches addTimelineNodeFromUi
 * unchanged, including null.
 */
private class AddTimelineNodeFromUiFunction(private val receiver: AnimationEditorScreen) : (AnimationEditorNodeType, kotlin.Float, kotlin.Int, kotlin.String?) -> kotlin.Unit {
    override fun invoke(p0: AnimationEditorNodeType, p1: kotlin.Float, p2: kotlin.Int, p3: kotlin.String?) {
        receiver.addTimelineNodeFromUi(p0, p1, p2, p3)
    }
}
