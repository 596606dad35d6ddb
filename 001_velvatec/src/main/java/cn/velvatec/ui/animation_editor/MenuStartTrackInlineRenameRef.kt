/*
 * Passes an Int track index to startTrackInlineRename on the bound AnimationEditorScreen, wrapped
 * as a one-argument function that forwards it unchanged.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuStartTrackInlineRenameRef(
    receiver: Any?
) : FunctionReferenceImpl(1, receiver, AnimationEditorScreen::class.java, "startTrackInlineRename", "startTrackInlineRename(I)V", 0),
    Function1<Int, Any?> {
    override fun invoke(trackIndex: Int) {
        (this.receiver as AnimationEditorScreen).startTrackInlineRename(trackIndex)
    }
}
