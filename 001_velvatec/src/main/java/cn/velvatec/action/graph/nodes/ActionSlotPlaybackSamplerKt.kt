/*
 * Decision helpers for an action-slot sampler. They decide whether to reload an asset, whether a
 * slot binding or a terminal failure matches the current request, and whether to hold a death pose
 * and at what blend weight. A session extension checks and authorizes a jump between named
 * sections. The helpers are pure comparisons except the jump, which asks the session to authorize
 * the target time.
 */
@file:JvmName("ActionSlotPlaybackSamplerKt")

package cn.velvatec.action.graph.nodes

import cn.velvatec.action.asset.ActionSectionMarkers
import cn.velvatec.action.runtime.playback.ActionPlaybackSession
import cn.velvatec.action.trigger.event.ActionEventPayload
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * Atomic counter starting at zero, so it can be advanced from several threads without a lock.
 */
internal val CLOCK_SYNC_SESSION_IDS = AtomicLong()

private const val CLOCK_SYNC_INTERVAL_TICKS = 1L

/**
 * Reloads only when a session exists and the revision moved, e.g. loaded 3 and current 4 with a
 * session gives true; without a session it is always false.
 */
internal fun shouldReloadActionAsset(
    hasSession: Boolean,
    loadedRevision: Long,
    currentRevision: Long
): Boolean = hasSession && loadedRevision != currentRevision

/**
 * Same comparison as isCurrentActionSlotBinding, but gated on a terminal failure, so a request
 * matching the failed pack, action and revision is recognized as a repeat.
 */
internal fun isRepeatedTerminalActionResolution(
    terminalFailure: Boolean,
    requestedPackId: String,
    requestedActionId: String,
    requestedRevision: Long,
    resolvedPackId: String,
    resolvedActionId: String,
    loadedRevision: Long
): Boolean = terminalFailure &&
    requestedPackId == resolvedPackId &&
    requestedActionId == resolvedActionId &&
    requestedRevision == loadedRevision

internal fun isCurrentActionSlotBinding(
    hasManagedInstance: Boolean,
    requestedPackId: String,
    requestedActionId: String,
    requestedRevision: Long,
    resolvedPackId: String,
    resolvedActionId: String,
    loadedRevision: Long
): Boolean = hasManagedInstance &&
    requestedPackId == resolvedPackId &&
    requestedActionId == resolvedActionId &&
    requestedRevision == loadedRevision

/**
 * Map equality ignores entry order but requires every UUID key to map to the same animation string
 * in both maps.
 */
internal fun isCurrentActionSlotRequestBinding(
    currentActionBindingMatches: Boolean,
    boundResolvedSegmentAnimations: Map<UUID, String>,
    requestedResolvedSegmentAnimations: Map<UUID, String>
): Boolean = currentActionBindingMatches &&
    boundResolvedSegmentAnimations == requestedResolvedSegmentAnimations

/**
 * A null payload, another event id, a missing IsDead field or any value other than a
 * case-insensitive "true" gives false; "TRUE" qualifies.
 */
internal fun isDeathPoseHoldRequest(eventPayload: ActionEventPayload?): Boolean =
    eventPayload?.eventId == "damage_applied" &&
        eventPayload.fields["IsDead"]?.equals("true", ignoreCase = true) == true

/**
 * For example, holding with sampled 0.4 and reached keys [0.2, 0.9] gives 0.9. With no reached
 * keys it falls back to the sampled weight. Without a hold the sampled weight is returned
 * unclamped.
 */
internal fun resolveDeathPoseBlendWeight(
    holdDeathPose: Boolean,
    sampledWeight: Float,
    reachedKeyWeights: Iterable<Double>
): Float {
    if (!holdDeathPose) return sampledWeight
    val reachedKeyWeight = reachedKeyWeights.maxOrNull()?.toFloat() ?: sampledWeight
    return maxOf(sampledWeight, reachedKeyWeight).coerceIn(0.0f, 1.0f)
}

/**
 * The time of [nextSectionName] when the session may jump there from [sourceSectionName]: it
 * runs, its cursor is in the source section (any section when the source is blank) and the target
 * section exists; null otherwise. The cursor moves when the queued jump is applied.
 */
internal fun ActionPlaybackSession.jumpToSection(sourceSectionName: String, nextSectionName: String): Double? {
    val source = ActionSectionMarkers.normalizeName(sourceSectionName)
    if (source.isNotEmpty() && ActionSectionMarkers.normalizeName(currentSectionName().orEmpty()) != source) return null
    val targetTime = sectionTimesByName()[ActionSectionMarkers.normalizeName(nextSectionName)] ?: return null
    // The session is asked to authorize only after a target time has been found, so an unknown
    // section name never reaches authorizeJump.
    return targetTime.takeIf { authorizeJump(it) }
}
