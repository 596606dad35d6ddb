/*
 * Binds focusSelectedNodeManagedName of an AnimationEditorScreen as a no-argument function; invoke
 * returns the method's Boolean result unchanged to its caller.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuFocusSelectedNodeManagedNameRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "focusSelectedNodeManagedName", "focusSelectedNodeManagedName()Z", 0),
    Function0<Any?> {
    override fun invoke(): Boolean {
        return (this.receiver as AnimationEditorScreen).focusSelectedNodeManagedName()
    }
}
