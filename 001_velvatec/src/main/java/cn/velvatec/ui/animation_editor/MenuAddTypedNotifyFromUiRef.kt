/*
 * Forwards a type string, a Float time and an Int frame to addTypedNotifyFromUi on the bound
 * AnimationEditorScreen as a three-argument function, keeping that order.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuAddTypedNotifyFromUiRef(
    receiver: Any?
) : FunctionReferenceImpl(3, receiver, AnimationEditorScreen::class.java, "addTypedNotifyFromUi", "addTypedNotifyFromUi(Ljava/lang/String;FI)V", 0),
    Function3<String, Float, Int, Any?> {
    override fun invoke(type: String, time: Float, frame: Int) {
        (this.receiver as AnimationEditorScreen).addTypedNotifyFromUi(type, time, frame)
    }
}
