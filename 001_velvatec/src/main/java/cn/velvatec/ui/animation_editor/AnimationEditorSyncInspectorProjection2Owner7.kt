/*
 * Turns the open method of a given AnimationEditorTypedContextMenuElement into a function value
 * whose single argument is the ContextMenu to pass on.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class AnimationEditorSyncInspectorProjection2Owner7(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    AnimationEditorTypedContextMenuElement::class.java,
    "open",
    "open(Lcn/velvatec/ui/animation_editor/ContextMenu;)V",
    0
),
    Function1<ContextMenu, Any?> {
    /**
     * Forwards the menu unchanged; the cast fails for any other receiver type.
     */
    override fun invoke(menu: ContextMenu) {
        (receiver as AnimationEditorTypedContextMenuElement).open(menu)
    }
}
