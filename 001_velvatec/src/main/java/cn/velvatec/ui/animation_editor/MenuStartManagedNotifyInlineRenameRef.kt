/*
 * Forwards an AnimationEditorNotifyNameItem to startManagedNotifyInlineRename on the bound
 * AnimationEditorScreen as a one-argument function; the receiver must be that screen or the cast
 * in invoke throws.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuStartManagedNotifyInlineRenameRef(
    receiver: Any?
) : FunctionReferenceImpl(1, receiver, AnimationEditorScreen::class.java, "startManagedNotifyInlineRename", "startManagedNotifyInlineRename(Lcn/velvatec/ui/animation_editor/AnimationEditorNotifyNameItem;)V", 0),
    Function1<AnimationEditorNotifyNameItem, Any?> {
    override fun invoke(item: AnimationEditorNotifyNameItem) {
        (this.receiver as AnimationEditorScreen).startManagedNotifyInlineRename(item)
    }
}
