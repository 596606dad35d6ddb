/*
 * Exposes alignSelectedNodesToCurrentTimeFromUi on the bound AnimationEditorScreen as a
 * no-argument function; invoke casts the stored receiver and calls through.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuAlignSelectedNodesToCurrentTimeFromUiRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "alignSelectedNodesToCurrentTimeFromUi", "alignSelectedNodesToCurrentTimeFromUi()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).alignSelectedNodesToCurrentTimeFromUi()
    }
}
