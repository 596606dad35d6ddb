/*
 * A three-argument function bound to an editor screen that passes the key code, scan code and
 * modifiers to handleTypedShortcut and returns whether the key was handled.
 */
package cn.velvatec.ui.blueprint

import kotlin.jvm.internal.FunctionReferenceImpl

private class TypedShortcutReference(receiver: Any) :
    FunctionReferenceImpl(
        3,
        receiver,
        AnimationBlendSpaceEditorScreen::class.java,
        "handleTypedShortcut",
        "handleTypedShortcut(III)Z",
        0,
    ),
    Function3<Int, Int, Int, Any?> {
    override fun invoke(
        p1: Int,
        p2: Int,
        p3: Int,
    ): Boolean = (receiver as AnimationBlendSpaceEditorScreen).handleTypedShortcut(p1, p2, p3)
}
