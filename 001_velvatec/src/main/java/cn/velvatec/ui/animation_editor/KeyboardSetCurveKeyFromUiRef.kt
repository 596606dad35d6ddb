/*
 * Binds setCurveKeyFromUi on an AnimationEditorScreen receiver as a no-argument function; invoke
 * casts the receiver and calls through.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class KeyboardSetCurveKeyFromUiRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "setCurveKeyFromUi", "setCurveKeyFromUi()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).setCurveKeyFromUi()
    }
}
