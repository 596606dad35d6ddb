package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound one-argument reference to selectableActionIds, forwarding the string unchanged to the
 * inspector.
 */
private class SelectableActionIdsFunction(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    AnimationEditorTypedDetailsInspector::class.java,
    "selectableActionIds",
    "selectableActionIds(Ljava/lang/String;)Ljava/util/List;",
    0,
), Function1<String, List<String>> {
    override fun invoke(p0: String): List<String> {
        return (receiver as AnimationEditorTypedDetailsInspector).selectableActionIds(p0)
    }
}
