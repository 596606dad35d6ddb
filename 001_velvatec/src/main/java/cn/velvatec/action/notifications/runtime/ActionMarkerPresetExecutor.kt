/*
 * Builds a marker executor for one host that does two separate things with each passed marker. If
 * the host is present and the marker's type is one of the preset types, it raises the matching
 * gameplay event on the host's ability system. If the marker names a notify graph, it hands the
 * frame on to the given graph executor. A single marker can do both, and the event comes first.
 */
package cn.velvatec.action.notifications.runtime

import cn.velvatec.action.notifications.registry.ActionStandardMarkerTypes
import cn.velvatec.gas.ability.AbilityHost
import cn.velvatec.gas.event.AbilityEvent
import cn.velvatec.gas.tag.AbilityActionTags
import cn.velvatec.tags.model.GameplayTag

/**
 * Runs a passed marker: the preset marker types (footstep, action finished) raise their gameplay
 * event on the host's ability system, and a marker bound to a graph runs that graph.
 */
object ActionMarkerPresetExecutor {
    /**
     * Marker types missing from this map raise no event.
     */
    private val PRESET_EVENT_TAGS: Map<String, GameplayTag> = mapOf(
        ActionStandardMarkerTypes.FOOTSTEP to AbilityActionTags.footstep,
        ActionStandardMarkerTypes.ACTION_FINISHED to AbilityActionTags.actionFinished,
    )

    fun forHost(
        host: AbilityHost?,
        arbitraryGraphExecutor: ActionMarkerGraphExecutor,
    ): ActionMarkerGraphExecutor = ActionMarkerGraphExecutor { frame ->
        val presetTag = PRESET_EVENT_TAGS[frame.marker.typeId]
        // A null host skips only the event; the graph check below still runs.
        if (host != null && presetTag != null) {
            // The payload sends the ids as strings and the time and cycle as numbers, so event
            // handlers can tell this marker pass apart from earlier passes by markerExecutionId.
            host.abilitySystemComponent.handleGameplayEvent(
                AbilityEvent(
                    presetTag,
                    mapOf(
                        "actionId" to frame.action.id,
                        "markerId" to frame.marker.id.toString(),
                        "markerType" to frame.marker.typeId,
                        "markerName" to frame.marker.name,
                        "markerExecutionId" to frame.markerExecutionId.toString(),
                        "timeSeconds" to frame.animationTime,
                        "cycle" to frame.cycle,
                    ),
                ),
            )
        }
        // A blank graph reference means no graph is run, so a preset marker with no graph only
        // raises its event.
        if (frame.marker.notifyGraphRef.isNotBlank()) {
            arbitraryGraphExecutor.execute(frame)
        }
    }
}
