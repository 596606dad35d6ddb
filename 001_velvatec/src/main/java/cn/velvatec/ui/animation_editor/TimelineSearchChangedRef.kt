/*
 * Forwards each timeline search query to onTimelineSearchChanged on the bound
 * AnimationEditorScreen as a one-argument function; invoke casts the receiver first.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class TimelineSearchChangedRef(
    receiver: Any?
) : FunctionReferenceImpl(1, receiver, AnimationEditorScreen::class.java, "onTimelineSearchChanged", "onTimelineSearchChanged(Ljava/lang/String;)V", 0),
    Function1<String, Any?> {
    override fun invoke(query: String) {
        (this.receiver as AnimationEditorScreen).onTimelineSearchChanged(query)
    }
}
