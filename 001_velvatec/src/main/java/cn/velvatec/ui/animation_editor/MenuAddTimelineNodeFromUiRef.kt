/*
 * Exposes addTimelineNodeFromUi of a bound AnimationEditorScreen as a four-argument function
 * taking node type, time, track index and an optional name.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuAddTimelineNodeFromUiRef(
    receiver: Any?
) : FunctionReferenceImpl(4, receiver, AnimationEditorScreen::class.java, "addTimelineNodeFromUi", "addTimelineNodeFromUi(Lcn/velvatec/ui/animation_editor/AnimationEditorNodeType;FILjava/lang/String;)V", 0),
    Function4<AnimationEditorNodeType, Float, Int, String?, Any?> {
    /**
     * Arguments pass through in declared order, and a null name reaches the screen method as null.
     */
    override fun invoke(type: AnimationEditorNodeType, time: Float, trackIndex: Int, name: String?) {
        (this.receiver as AnimationEditorScreen).addTimelineNodeFromUi(type, time, trackIndex, name)
    }
}
