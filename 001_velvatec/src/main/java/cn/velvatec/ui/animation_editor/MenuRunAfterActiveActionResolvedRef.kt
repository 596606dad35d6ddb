/*
 * Passes a Function0 action to runAfterActiveActionResolved on the bound AnimationEditorScreen via
 * a one-argument function; when the action runs is decided by the screen, not here.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuRunAfterActiveActionResolvedRef(
    receiver: Any?
) : FunctionReferenceImpl(1, receiver, AnimationEditorScreen::class.java, "runAfterActiveActionResolved", "runAfterActiveActionResolved(Lkotlin/jvm/functions/Function0;)V", 0),
    Function1<Function0<Unit>, Any?> {
    override fun invoke(action: Function0<Unit>) {
        (this.receiver as AnimationEditorScreen).runAfterActiveActionResolved(action)
    }
}
