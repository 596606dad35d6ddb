/*
 * Binds open of one AnimationEditorTypedContextMenuElement as a one-argument function, so that
 * invoking it passes the ContextMenu to that element.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class AnimationEditorSyncInspectorProjectionOwner3(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    AnimationEditorTypedContextMenuElement::class.java,
    "open",
    "open(Lcn/velvatec/ui/animation_editor/ContextMenu;)V",
    0
),
    Function1<ContextMenu, Any?> {
    /**
     * The cast throws for any receiver that is not an AnimationEditorTypedContextMenuElement.
     */
    override fun invoke(menu: ContextMenu) {
        (receiver as AnimationEditorTypedContextMenuElement).open(menu)
    }
}
