/*
 * Forwards each notify-name search query to onNotifyNameSearchChanged on the bound
 * AnimationEditorScreen, wrapped as a one-argument function that adds no handling.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class NotifyNameSearchChangedRef(
    receiver: Any?
) : FunctionReferenceImpl(1, receiver, AnimationEditorScreen::class.java, "onNotifyNameSearchChanged", "onNotifyNameSearchChanged(Ljava/lang/String;)V", 0),
    Function1<String, Any?> {
    override fun invoke(query: String) {
        (this.receiver as AnimationEditorScreen).onNotifyNameSearchChanged(query)
    }
}
