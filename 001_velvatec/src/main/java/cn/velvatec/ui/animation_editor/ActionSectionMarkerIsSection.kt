/*
 * Adapts ActionSectionMarkers.isSection, bound to one receiver, into a one-argument function that
 * reports whether an ActionMarker is a section.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.asset.ActionMarker
import cn.velvatec.action.asset.ActionSectionMarkers
import kotlin.jvm.internal.FunctionReferenceImpl

private class ActionSectionMarkerIsSection(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    ActionSectionMarkers::class.java,
    "isSection",
    "isSection(Lcn/velvatec/action/asset/ActionMarker;)Z",
    0,
), Function1<ActionMarker, Any?> {
    override fun invoke(marker: ActionMarker): Boolean {
        // A receiver that is not an ActionSectionMarkers fails this cast when invoked.
        return (receiver as ActionSectionMarkers).isSection(marker)
    }
}
