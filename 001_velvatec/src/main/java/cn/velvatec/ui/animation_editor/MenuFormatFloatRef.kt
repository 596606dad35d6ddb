/*
 * Wraps formatFloat of a bound AnimationEditorScreen as a one-argument function that turns a Float
 * into the String the screen produces.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuFormatFloatRef(
    receiver: Any?
) : FunctionReferenceImpl(1, receiver, AnimationEditorScreen::class.java, "formatFloat", "formatFloat(F)Ljava/lang/String;", 0),
    Function1<Float, Any?> {
    override fun invoke(value: Float): String {
        return (this.receiver as AnimationEditorScreen).formatFloat(value)
    }
}
