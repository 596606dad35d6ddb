package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound zero-argument reference to currentActionSectionNames; the receiver must be the inspector.
 */
private class CurrentActionSectionNamesFunction(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    AnimationEditorTypedDetailsInspector::class.java,
    "currentActionSectionNames",
    "currentActionSectionNames()Ljava/util/List;",
    0,
), Function0<List<String>> {
    override fun invoke(): List<String> {
        return (receiver as AnimationEditorTypedDetailsInspector).currentActionSectionNames()
    }
}
