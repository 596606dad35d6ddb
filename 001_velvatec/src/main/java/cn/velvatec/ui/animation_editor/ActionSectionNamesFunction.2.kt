package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound two-argument reference to actionSectionNames, passing both strings through in order.
 */
private class ActionSectionNamesFunction(receiver: Any?) : FunctionReferenceImpl(
    2,
    receiver,
    AnimationEditorTypedDetailsInspector::class.java,
    "actionSectionNames",
    "actionSectionNames(Ljava/lang/String;Ljava/lang/String;)Ljava/util/List;",
    0,
), Function2<String, String, List<String>> {
    override fun invoke(p0: String, p1: String): List<String> {
        return (receiver as AnimationEditorTypedDetailsInspector).actionSectionNames(p0, p1)
    }
}
