/*
 * Turns a section-marker set into a predicate; each call asks the held markers whether the given
 * marker is a section.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.asset.ActionMarker
import cn.velvatec.action.asset.ActionSectionMarkers

private class IsSectionMarkerFunction(
    private val markers: ActionSectionMarkers
) : (ActionMarker) -> Boolean {
    override fun invoke(marker: ActionMarker): Boolean = markers.isSection(marker)
}
