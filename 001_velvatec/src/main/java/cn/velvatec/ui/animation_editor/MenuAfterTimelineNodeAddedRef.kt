/*
 * Binds afterTimelineNodeAdded of an AnimationEditorScreen as a two-argument function taking an
 * AnimationEditorNotifyNode and a Boolean, passed through in that order; the receiver must be that
 * screen.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuAfterTimelineNodeAddedRef(
    receiver: Any?
) : FunctionReferenceImpl(2, receiver, AnimationEditorScreen::class.java, "afterTimelineNodeAdded", "afterTimelineNodeAdded(Lcn/velvatec/ui/animation_editor/AnimationEditorNotifyNode;Z)V", 0),
    Function2<AnimationEditorNotifyNode, Boolean, Any?> {
    override fun invoke(node: AnimationEditorNotifyNode, select: Boolean) {
        (this.receiver as AnimationEditorScreen).afterTimelineNodeAdded(node, select)
    }
}
