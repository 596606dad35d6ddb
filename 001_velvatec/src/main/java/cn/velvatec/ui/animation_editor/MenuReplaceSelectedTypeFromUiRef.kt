/*
 * Forwards an AnimationEditorNodeType to replaceSelectedTypeFromUi on the bound
 * AnimationEditorScreen through a one-argument function; invoke casts the receiver, then passes
 * the type unchanged.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class MenuReplaceSelectedTypeFromUiRef(
    receiver: Any?
) : FunctionReferenceImpl(1, receiver, AnimationEditorScreen::class.java, "replaceSelectedTypeFromUi", "replaceSelectedTypeFromUi(Lcn/velvatec/ui/animation_editor/AnimationEditorNodeType;)V", 0),
    Function1<AnimationEditorNodeType, Any?> {
    override fun invoke(type: AnimationEditorNodeType) {
        (this.receiver as AnimationEditorScreen).replaceSelectedTypeFromUi(type)
    }
}
