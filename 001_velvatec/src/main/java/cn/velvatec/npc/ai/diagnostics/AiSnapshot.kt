/*
 * Assembles diagnostic views of navigation state as nested maps of strings, numbers and lists that
 * are ready for serialising. entity gathers one entity's active path request, up to 12 recent
 * requests and its recent trace events, plus the shared metrics and crowd-steering config. global
 * returns only the metrics, the config and recent traces across all entities. The private toMap
 * extensions flatten each source type, writing UUIDs as strings.
 */
package cn.velvatec.npc.ai.diagnostics

import cn.velvatec.npc.ai.navigation.PathService
import cn.velvatec.npc.ai.navigation.core.PathRequestSnapshot
import cn.velvatec.npc.ai.navigation.following.PathCrowdManager
import java.util.UUID

object AiSnapshot {

    fun entity(entityId: UUID, traceLimit: Int = 20): Map<String, Any?> {
        val pathActive = PathService.getActiveStatus(entityId)
        val pathRecent = PathService.getRecentStatuses(entityId, 12)
        val traces = AiTrace.recentByEntity(entityId, traceLimit)
        // pathActive maps to null when PathService reports no active request, but the key is still
        // present.
        return mapOf(
            "entityId" to entityId.toString(),
            "pathActive" to pathActive?.toMap(),
            "pathRecent" to pathRecent.map { it.toMap() },
            "traces" to traces.map { it.toMap() },
            "metrics" to AiMetrics.snapshot().toMap(),
            "crowdConfig" to PathCrowdManager.currentConfig().toMap()
        )
    }

    fun global(traceLimit: Int = 50): Map<String, Any?> {
        return mapOf(
            "metrics" to AiMetrics.snapshot().toMap(),
            "crowdConfig" to PathCrowdManager.currentConfig().toMap(),
            "traces" to AiTrace.recentGlobal(traceLimit).map { it.toMap() }
        )
    }
}

/**
 * The request and entity IDs come from the handle and are written as strings, and status is
 * written by its name.
 */
private fun PathRequestSnapshot.toMap(): Map<String, Any?> = mapOf(
    "requestId" to handle.requestId.toString(),
    "entityId" to handle.entityId.toString(),
    "status" to status.name,
    "startedAtMs" to startedAtMs,
    "updatedAtMs" to updatedAtMs,
    "reason" to reason
)

/**
 * entityId and requestId are optional on a trace event and map to null when they are absent.
 */
private fun AiTrace.TraceEvent.toMap(): Map<String, Any?> = mapOf(
    "sequence" to sequence,
    "domain" to domain.name,
    "event" to event,
    "entityId" to entityId?.toString(),
    "requestId" to requestId?.toString(),
    "timestampMs" to timestampMs,
    "details" to details
)

private fun AiMetrics.Snapshot.toMap(): Map<String, Any?> = mapOf(
    "pathLatency" to pathLatency.toMap(),
    "pathFailureRate" to pathFailureRate
)

private fun AiMetrics.LatencyStats.toMap(): Map<String, Any?> = mapOf(
    "count" to count,
    "avgMs" to avgMs,
    "p95Ms" to p95Ms,
    "p99Ms" to p99Ms
)

private fun PathCrowdManager.Config.toMap(): Map<String, Any?> = mapOf(
    "enable" to enable,
    "senseRadius" to senseRadius,
    "maxNeighbors" to maxNeighbors,
    "minSpeedFactor" to minSpeedFactor,
    "densityPenalty" to densityPenalty
)
