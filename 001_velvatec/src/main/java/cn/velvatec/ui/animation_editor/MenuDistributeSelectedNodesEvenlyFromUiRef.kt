/*
 * Exposes distributeSelectedNodesEvenlyFromUi of a bound AnimationEditorScreen as a zero-argument
 * function that casts its receiver and forwards each call.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuDistributeSelectedNodesEvenlyFromUiRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "distributeSelectedNodesEvenlyFromUi", "distributeSelectedNodesEvenlyFromUi()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).distributeSelectedNodesEvenlyFromUi()
    }
}
