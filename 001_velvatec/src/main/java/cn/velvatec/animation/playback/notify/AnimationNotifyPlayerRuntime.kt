/*
 * Turns per-player animation snapshots into server notify emissions for point and state notifies.
 * Callers publish a snapshot per player key, may rewrite those snapshots for sync-group leaders
 * and followers, and then call update each tick. update compares each snapshot's raw time with the
 * one kept in PlayerState, splits the advanced time into NotifyRange spans and emits POINT, BEGIN,
 * TICK and END events. Open state notifies are remembered in activeStates so an END can be emitted
 * when playback leaves them, the notify disappears, the clip restarts, the weight drops or the
 * player is cleared. Every public method is synchronized on the runtime instance, which guards
 * both maps.
 */
package cn.velvatec.animation.playback.notify

import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation_graph.integration.AnimationNotifyContext
import kotlin.math.floor
import net.minecraft.world.entity.Entity

/**
 * isServerEventBusNotify excludes notifies with this name.
 */
private const val LEGACY_ORIGIN_NOTIFY_NAME = "fromOrigin"

/**
 * Falls back from rawTime to sampleTime and then to 0 when a value is NaN, infinite or negative.
 * For example, rawTime -1 with sampleTime 2.5 gives 2.5, so the result is always finite and
 * non-negative.
 */
internal fun AnimationNotifyPlayerSnapshot.safeRawTime(): Float =
    rawTime.takeIf { it.isFinite() && it >= 0f } ?: sampleTime.takeIf { it.isFinite() && it >= 0f } ?: 0f

/**
 * Prefers a valid sampleTime. Otherwise it derives the time from safeRawTime, wrapping for looping
 * clips and clamping for the rest.
 */
internal fun AnimationNotifyPlayerSnapshot.safeSampleTime(length: Float): Float {
    if (sampleTime.isFinite() && sampleTime >= 0f) {
        return sampleTime
    }
    if (length <= 0f) {
        return 0f
    }
    // Example with length 2 and raw time 5.5: a looping clip gives 1.5, and a non-looping clip
    // gives 2.
    return if (loop == AnimationLoop.TRUE) {
        safeRawTime().mod(length).let { if (it < 0f) it + length else it }
    } else {
        safeRawTime().coerceIn(0f, length)
    }
}

fun AnimationNotify.isPointNotify(): Boolean =
    this is AnimationNotify.Point || this is AnimationNotify.GameplayEventPoint

fun AnimationNotify.pointNotifyTime(): Float? =
    when (this) {
        is AnimationNotify.Point -> time
        is AnimationNotify.GameplayEventPoint -> time
        else -> null
    }

/**
 * True only when both stateNotifyStart and stateNotifyEnd return a value, which limits it to the
 * four types those functions match.
 */
fun AnimationNotify.isStateNotify(): Boolean =
    stateNotifyStart() != null && stateNotifyEnd() != null

/**
 * Besides the legacy origin name, the IK lock and root-motion warp types are excluded. None of
 * these ever yields a server emission from updatePlayer or appears in currentStateNotifyKeys.
 */
internal fun AnimationNotify.isServerEventBusNotify(): Boolean =
    notifyName != LEGACY_ORIGIN_NOTIFY_NAME &&
        this !is AnimationNotify.IkLockState &&
        this !is AnimationNotify.RootMotionWarp &&
        this !is AnimationNotify.RootMotionSkewWarp

/**
 * POINT, BEGIN and END always dispatch, while TICK dispatches only for notifyType
 * "ParticleEffectState".
 */
internal fun AnimationNotify.dispatchesServerPhase(phase: AnimationNotifyPhase): Boolean =
    phase != AnimationNotifyPhase.TICK || notifyType == "ParticleEffectState"

fun AnimationNotify.stateNotifyStart(): Float? =
    when (this) {
        is AnimationNotify.State -> start
        is AnimationNotify.IkLockState -> start
        is AnimationNotify.RootMotionWarp -> start
        is AnimationNotify.RootMotionSkewWarp -> start
        else -> null
    }

fun AnimationNotify.stateNotifyEnd(): Float? =
    when (this) {
        is AnimationNotify.State -> end
        is AnimationNotify.IkLockState -> end
        is AnimationNotify.RootMotionWarp -> end
        is AnimationNotify.RootMotionSkewWarp -> end
        else -> null
    }

/** Tracks per-player notify playback and collects server notify emissions from the sampled animation time. */
class AnimationNotifyPlayerRuntime {
    /**
     * Per-player progress and open state notifies, keyed by trimmed player key. An entry is
     * removed when its snapshot goes away, when it is cleared, or when its snapshot is inactive
     * with no state left open.
     */
    private val players = LinkedHashMap<String, PlayerState>()
    /**
     * Latest published snapshot per trimmed key. update drives players from these, and a player
     * key missing here is ended and dropped.
     */
    private val snapshots = LinkedHashMap<String, AnimationNotifyPlayerSnapshot>()

    @Synchronized
    fun publish(snapshot: AnimationNotifyPlayerSnapshot) {
        // Trimming makes " a" and "a" share one slot, and a key that is blank after trimming is
        // ignored.
        val key = snapshot.playerKey.trim()
        if (key.isEmpty()) return
        snapshots[key] = snapshot.copy(playerKey = key)
    }

    @Synchronized
    fun updateSyncGroupNotifyRoles(
        leaders: Set<AnimationPlaybackInstance>,
        followers: Set<AnimationPlaybackInstance>
    ) {
        if (leaders.isEmpty() && followers.isEmpty()) return
        val notifyLeaders = leaders.toSet()
        // An instance in both sets counts as a leader, because followers are filtered against the
        // leader set.
        val notifyFollowers = followers.filterNot(notifyLeaders::contains).toSet()
        if (notifyLeaders.isEmpty() && notifyFollowers.isEmpty()) return

        val updated = LinkedHashMap<String, AnimationNotifyPlayerSnapshot>()
        snapshots.forEach { (key, snapshot) ->
            val ownerInstance = snapshot.syncOwnerInstance ?: snapshot.ownerInstance
            if (ownerInstance == null) {
                updated[key] = snapshot
                return@forEach
            }
            val playbackOwner = snapshot.ownerInstance
            // Snapshots whose owner is in neither set keep generating notifies. Only pure
            // followers are muted, and their triggerWeight is set to 0.
            val generateNotifies = ownerInstance !in notifyFollowers || ownerInstance in notifyLeaders
            updated[key] = snapshot.copy(
                rawTime = playbackOwner?.time ?: snapshot.rawTime,
                sampleTime = playbackOwner?.typedTime ?: snapshot.sampleTime,
                triggerWeight = if (generateNotifies) snapshot.triggerWeight else 0f,
                generateNotifies = generateNotifies
            )
        }
        // Swapping in the rebuilt map keeps the original key order.
        snapshots.clear()
        snapshots.putAll(updated)
    }

    @Synchronized
    fun clear(playerKey: String): List<ServerAnimationNotifyEmission> {
        val key = playerKey.trim()
        if (key.isEmpty()) return emptyList()
        snapshots.remove(key)
        val state = players.remove(key) ?: return emptyList()
        // Open states close with END emissions that carry no entity and Long.MIN_VALUE as game
        // time. Removing the snapshot first stops the next update from recreating the player.
        return endAllActiveStates(null, state, Long.MIN_VALUE, currentSampleTime(state))
    }

    @Synchronized
    fun update(entity: Entity?, gameTime: Long): List<ServerAnimationNotifyEmission> {
        val emissions = mutableListOf<ServerAnimationNotifyEmission>()
        // Players with no snapshot left are ended first, so their END emissions come before those
        // of current players in the returned list.
        val removed = players.keys.filterNot(snapshots::containsKey)
        removed.forEach { key ->
            val state = players.remove(key) ?: return@forEach
            emissions += endAllActiveStates(entity, state, gameTime, currentSampleTime(state))
        }

        snapshots.forEach { (key, snapshot) ->
            val state = players.getOrPut(key) { PlayerState(snapshot) }
            // A new request token or animation index counts as a restart. Open states end against
            // the old snapshot, which state.snapshot still holds at this point. The stored raw
            // time then resets to the new snapshot's, so the restart tick sees an empty span and
            // fires no point notifies.
            val restarted = state.previousRequestToken != snapshot.requestToken ||
                state.previousAnimationId != snapshot.animIndex.toString()
            if (restarted) {
                emissions += endAllActiveStates(entity, state, gameTime, currentSampleTime(state))
                state.rawTime = snapshot.safeRawTime()
                state.lastUpdateGameTime = snapshot.publishedGameTime
                state.previousRequestToken = snapshot.requestToken
                state.previousAnimationId = snapshot.animIndex.toString()
            }
            state.snapshot = snapshot
            emissions += updatePlayer(entity, state, gameTime)
            // With a valid animationLength, updatePlayer has already ended every open state of an
            // inactive snapshot, so the player is dropped on that same tick.
            if (!snapshot.active && state.activeStates.isEmpty()) {
                players.remove(key)
            }
        }
        return emissions
    }

    @Synchronized
    fun clearAll(): List<ServerAnimationNotifyEmission> {
        // Ends every open state the same way clear does: no entity and Long.MIN_VALUE game time.
        val emissions = players.values.flatMap { state ->
            endAllActiveStates(null, state, Long.MIN_VALUE, currentSampleTime(state))
        }
        players.clear()
        snapshots.clear()
        return emissions
    }

    private data class PlayerState(
        var snapshot: AnimationNotifyPlayerSnapshot,
        var rawTime: Float = snapshot.safeRawTime(),
        var previousRequestToken: String? = snapshot.requestToken,
        var previousAnimationId: String = snapshot.animIndex.toString(),
        var lastUpdateGameTime: Long = snapshot.publishedGameTime,
        val activeStates: MutableMap<String, ActiveNotifyState> = mutableMapOf()
    )

    /**
     * Records the dispatch fields of the snapshot that began a state, so its later END reports
     * that source, token, weights, sample source and context even if newer snapshots differ.
     */
    private data class ActiveNotifyState(
        val notify: AnimationNotify,
        val source: AnimationNotifyDispatchSource,
        val requestToken: String?,
        val triggerWeight: Float?,
        val triggerWeightThreshold: Float?,
        val sampleSource: String?,
        val notifyContext: AnimationNotifyContext?
    )

    /**
     * A span of sample time within [0, length], tested by isInPointRange.
     */
    private data class NotifyRange(val start: Float, val end: Float)

    private fun updatePlayer(
        entity: Entity?,
        state: PlayerState,
        gameTime: Long
    ): List<ServerAnimationNotifyEmission> {
        val snapshot = state.snapshot
        val emissions = mutableListOf<ServerAnimationNotifyEmission>()
        /**
         * A missing, non-finite or non-positive length returns before any state changes, so raw
         * time does not advance and open states stay open.
         */
        val length = snapshot.animationLength.takeIf(Float::isFinite)?.takeIf { it > 0f } ?: return emptyList()
        val previousRaw = state.rawTime
        val currentRaw = snapshot.safeRawTime()
        val active = snapshot.active && currentRaw.isFinite()
        state.lastUpdateGameTime = snapshot.publishedGameTime
        /**
         * Raw time is stored before the early returns below. Even when notifies are muted or the
         * weight is too low, the next span starts from here and the skipped time is never
         * replayed.
         */
        state.rawTime = currentRaw
        if (!active) {
            emissions += endAllActiveStates(entity, state, gameTime, currentSampleTime(state))
            return emissions
        }
        /**
         * Muted followers keep their open states untouched and emit nothing.
         */
        if (!snapshot.generateNotifies) {
            return emptyList()
        }
        val currentSample = snapshot.safeSampleTime(length)
        /**
         * A weight that is not active ends every open state at the current sample; isWeightActive
         * explains the rule.
         */
        if (!snapshot.isWeightActive()) {
            emissions += endAllActiveStates(entity, state, gameTime, currentSample)
            return emissions
        }

        /**
         * States whose notify is no longer authored in this snapshot close before any span is
         * examined.
         */
        emissions += endMissingActiveStates(
            entity = entity,
            state = state,
            snapshot = snapshot,
            collectedGameTime = gameTime,
            currentSampleTime = currentSample
        )
        /**
         * Non-looping playback that stood still or moved backwards emits nothing more on this
         * tick, including BEGIN, TICK or END caused by a changed sample position.
         */
        if (currentRaw <= previousRaw && snapshot.loop != AnimationLoop.TRUE) {
            return emissions
        }

        val ranges = playbackRanges(previousRaw, currentRaw, length, snapshot.loop)
        snapshot.notifies.forEach { notify ->
            if (!notify.isServerEventBusNotify()) return@forEach
            if (notify.isPointNotify()) {
                val sample = notify.pointNotifyTime() ?: return@forEach
                // Even if several wrapped spans contain the time, any() yields at most one POINT
                // per notify per update. Example: from raw 0.5 to 1.0, a point at 0.5 does not
                // fire because the previous span ended there, while a point at 1.0 does.
                if (ranges.any { range -> sample.isInPointRange(range, includeStart = previousRaw <= 0f || range.start <= 0f) }) {
                    emissions += notify.buildEmission(
                        entity = entity,
                        snapshot = snapshot,
                        phase = AnimationNotifyPhase.POINT,
                        collectedGameTime = gameTime,
                        authoredNotifyTime = sample,
                        currentSampleTime = currentSample
                    )
                }
                return@forEach
            }
            if (!notify.isStateNotify()) return@forEach
            val begin = notify.stateNotifyStart() ?: return@forEach
            val end = notify.stateNotifyEnd() ?: return@forEach
            val key = activeStateKey(snapshot, notify)
            // insideCurrent checks the wrapped or clamped sample, while crossedBegin and
            // crossedEnd check the spans. Example: a state from 0.2 to 0.3 jumped over from 0.1 to
            // 0.5 still gets its BEGIN, and its END follows on the next update because it is not
            // inside the current sample.
            val insideCurrent = currentSample in begin..end
            val crossedBegin = ranges.any { range -> begin.isInPointRange(range, includeStart = previousRaw <= 0f) }
            val crossedEnd = ranges.any { range -> end.isInPointRange(range, includeStart = false) }
            // END is handled before BEGIN, so a looping span can close and reopen one state.
            // Example with length 1 and a state from 0.2 to 0.8, moving from 0.7 to 1.3: the spans
            // are (0.7,1] and (0,0.3]. The end 0.8 is crossed, giving END, and the begin 0.2 is
            // crossed, giving a new BEGIN.
            if (key in state.activeStates && (crossedEnd || !insideCurrent)) {
                state.activeStates.remove(key)
                if (notify.dispatchesServerPhase(AnimationNotifyPhase.END)) {
                    emissions += notify.buildEmission(
                        entity = entity,
                        snapshot = snapshot,
                        phase = AnimationNotifyPhase.END,
                        collectedGameTime = gameTime,
                        authoredNotifyTime = end,
                        currentSampleTime = currentSample
                    )
                }
            }
            if (key !in state.activeStates && (insideCurrent || crossedBegin)) {
                state.activeStates[key] = ActiveNotifyState(
                    notify = notify,
                    source = snapshot.source,
                    requestToken = snapshot.requestToken,
                    triggerWeight = snapshot.triggerWeight,
                    triggerWeightThreshold = snapshot.triggerWeightThreshold,
                    sampleSource = snapshot.sampleSource,
                    notifyContext = snapshot.notifyContext
                )
                if (notify.dispatchesServerPhase(AnimationNotifyPhase.BEGIN)) {
                    emissions += notify.buildEmission(
                        entity = entity,
                        snapshot = snapshot,
                        phase = AnimationNotifyPhase.BEGIN,
                        collectedGameTime = gameTime,
                        authoredNotifyTime = begin,
                        currentSampleTime = currentSample
                    )
                }
            }
            // TICK reports the current sample as its authored time.
            if (key in state.activeStates && insideCurrent && notify.dispatchesServerPhase(AnimationNotifyPhase.TICK)) {
                emissions += notify.buildEmission(
                    entity = entity,
                    snapshot = snapshot,
                    phase = AnimationNotifyPhase.TICK,
                    collectedGameTime = gameTime,
                    authoredNotifyTime = currentSample,
                    currentSampleTime = currentSample
                )
            }
        }
        return emissions
    }

    private fun endAllActiveStates(
        entity: Entity?,
        state: PlayerState,
        collectedGameTime: Long,
        currentSampleTime: Float
    ): List<ServerAnimationNotifyEmission> {
        // Builds one END per open state, in map order, and then clears the map.
        if (state.activeStates.isEmpty()) return emptyList()
        val snapshot = state.snapshot
        val emissions = state.activeStates.values.map { active ->
            buildActiveEndEmission(entity, snapshot, active, collectedGameTime, currentSampleTime)
        }
        state.activeStates.clear()
        return emissions
    }

    private fun buildActiveEndEmission(
        entity: Entity?,
        snapshot: AnimationNotifyPlayerSnapshot,
        active: ActiveNotifyState,
        collectedGameTime: Long,
        currentSampleTime: Float
    ): ServerAnimationNotifyEmission {
        // END reuses the snapshot's times but restores the dispatch fields recorded at BEGIN. A
        // null recorded weight or threshold falls back to the snapshot's value.
        val endSnapshot = snapshot.copy(
            source = active.source,
            requestToken = active.requestToken,
            triggerWeight = active.triggerWeight ?: snapshot.triggerWeight,
            triggerWeightThreshold = active.triggerWeightThreshold ?: snapshot.triggerWeightThreshold,
            sampleSource = active.sampleSource,
            notifyContext = active.notifyContext
        )
        // The authored time stays the notify's end bound even for an early END caused by a
        // restart, weight drop or removal. The sample time shows where playback actually was.
        val authoredNotifyTime = active.notify.stateNotifyEnd() ?: currentSampleTime
        return active.notify.buildEmission(
            entity = entity,
            snapshot = endSnapshot,
            phase = AnimationNotifyPhase.END,
            collectedGameTime = collectedGameTime,
            authoredNotifyTime = authoredNotifyTime,
            currentSampleTime = currentSampleTime
        )
    }

    private fun AnimationNotify.buildEmission(
        entity: Entity?,
        snapshot: AnimationNotifyPlayerSnapshot,
        phase: AnimationNotifyPhase,
        collectedGameTime: Long,
        authoredNotifyTime: Float,
        currentSampleTime: Float
    ): ServerAnimationNotifyEmission {
        val payload = snapshot.payload(
            entity = entity,
            notify = this,
            phase = phase,
            collectedGameTime = collectedGameTime,
            authoredNotifyTime = authoredNotifyTime,
            currentSampleTime = currentSampleTime
        )
        // The dispatch context drops non-finite weights and thresholds that are negative or
        // non-finite, following the same rules as the payload.
        val dispatchContext = AnimationNotifyDispatchContext(
            snapshot.source,
            snapshot.requestToken,
            snapshot.triggerWeight.takeIf(Float::isFinite),
            snapshot.triggerWeightThreshold.takeIf { it.isFinite() && it >= 0f },
            snapshot.sampleSource,
            branching
        )
        val event = AnimationNotifyDispatchEvent(
            entityOverride = entity,
            notifyName = notifyName,
            notifyKey = notifyKey,
            notifyInstanceId = notifyInstanceId,
            notifyType = notifyType,
            phase = phase,
            gameTime = collectedGameTime,
            payload = payload
        )
        return ServerAnimationNotifyEmission(event, dispatchContext)
    }

    private fun AnimationNotifyPlayerSnapshot.payload(
        entity: Entity?,
        notify: AnimationNotify,
        phase: AnimationNotifyPhase,
        collectedGameTime: Long,
        authoredNotifyTime: Float,
        currentSampleTime: Float
    ): Map<String, Any?> {
        val customPayload = linkedMapOf<String, Any?>()
        notify.customPayload.forEach { (key, value) ->
            if (key.isNotBlank()) {
                customPayload[key] = value
            }
        }
        // Example: sample 1.5 on a clip of length 2 gives 0.75. The result is clamped to [0, 1],
        // and a non-positive or NaN length gives 0.
        val normalizedTime = if (animationLength > 0f) currentSampleTime.div(animationLength).coerceIn(0f, 1f) else 0f
        // notifySource reports BRANCHING for branching notifies whatever the snapshot's source is.
        // stack entries become "machine:state" strings.
        val payload = linkedMapOf<String, Any?>(
            "notifyName" to notify.notifyName,
            "notifyKey" to notify.notifyKey,
            "notifyInstanceId" to notify.notifyInstanceId,
            "notifyType" to notify.notifyType,
            "phase" to phase.id,
            "gameTime" to collectedGameTime,
            "collectedGameTime" to collectedGameTime,
            "animationId" to animIndex.toString(),
            "timeSeconds" to currentSampleTime,
            "sampleTime" to currentSampleTime,
            "authoredNotifyTime" to authoredNotifyTime,
            "normalizedTime" to normalizedTime,
            "trackIndex" to notify.trackIndex,
            "startTime" to notify.startTime,
            "duration" to notify.duration,
            "stateMachineId" to notifyContext?.stateMachineId,
            "stateId" to notifyContext?.stateId,
            "stack" to (notifyContext?.stack?.map { (machine, state) -> "$machine:$state" } ?: emptyList<String>()),
            "entityId" to entity?.id,
            "customPayload" to customPayload,
            "requestToken" to requestToken,
            "notifySource" to (if (notify.branching) AnimationNotifyDispatchSource.BRANCHING else source).id,
            "triggerWeight" to triggerWeight.takeIf(Float::isFinite),
            "triggerWeightThreshold" to
                triggerWeightThreshold.takeIf { it.isFinite() && it >= 0f },
            "sampleSource" to sampleSource,
            "branching" to notify.branching
        )
        // Custom entries are also copied to the top level unless their key is one of the system
        // keys, so the standard fields cannot be overwritten.
        customPayload.forEach { (key, value) ->
            if (key.isNotBlank() && key !in AnimationNotifyPayload.SYSTEM_KEYS) {
                payload[key] = value
            }
        }
        // Entries with null values are removed, so a missing context, entity or weight leaves its
        // key out entirely. The nested customPayload map still keeps its own null values.
        return payload.filterValues { it != null }
    }

    private fun AnimationNotifyPlayerSnapshot.isWeightActive(): Boolean {
        // QUEUED_BLENDSPACE snapshots need a weight strictly above their threshold. Every other
        // source needs a weight strictly above 0.
        return when (source) {
            AnimationNotifyDispatchSource.QUEUED_BLENDSPACE -> triggerWeight > triggerWeightThreshold
            else -> triggerWeight > 0f
        }
    }

    /**
     * Prefers the stored snapshot's sampleTime and otherwise derives the time from its raw time
     * and its own animationLength.
     */
    private fun currentSampleTime(state: PlayerState): Float {
        val snapshot = state.snapshot
        return snapshot.safeSampleTime(snapshot.animationLength)
    }

    private fun endMissingActiveStates(
        entity: Entity?,
        state: PlayerState,
        snapshot: AnimationNotifyPlayerSnapshot,
        collectedGameTime: Long,
        currentSampleTime: Float
    ): List<ServerAnimationNotifyEmission> {
        if (state.activeStates.isEmpty()) return emptyList()
        val currentKeys = snapshot.currentStateNotifyKeys()
        // Returns early when every open key is still authored.
        if (currentKeys.containsAll(state.activeStates.keys)) return emptyList()
        val emissions = mutableListOf<ServerAnimationNotifyEmission>()
        val iterator = state.activeStates.entries.iterator()
        while (iterator.hasNext()) {
            val (key, active) = iterator.next()
            if (key in currentKeys) continue
            // Removing through the iterator lets entries leave during the walk without a
            // ConcurrentModificationException.
            iterator.remove()
            emissions += buildActiveEndEmission(
                entity = entity,
                snapshot = snapshot,
                active = active,
                collectedGameTime = collectedGameTime,
                currentSampleTime = currentSampleTime
            )
        }
        return emissions
    }

    /**
     * Uses the same filter and key function that updatePlayer applies to state notifies, so open
     * keys match the authored ones.
     */
    private fun AnimationNotifyPlayerSnapshot.currentStateNotifyKeys(): Set<String> {
        return notifies.asSequence()
            .filter { it.isServerEventBusNotify() && it.isStateNotify() }
            .map { activeStateKey(this, it) }
            .toSet()
    }

    private fun playbackRanges(
        previousRaw: Float,
        currentRaw: Float,
        length: Float,
        loop: AnimationLoop
    ): List<NotifyRange> {
        if (!length.isFinite() || !previousRaw.isFinite() || !currentRaw.isFinite() || length <= 0f) return emptyList()
        if (loop != AnimationLoop.TRUE) {
            // Non-looping spans are clamped to length. Example with length 2: moving from 1.5 to 3
            // gives (1.5, 2], and a later move from 3 to 3.5 gives (2, 2], which holds no point.
            if (currentRaw <= previousRaw) return emptyList()
            return listOf(
                NotifyRange(
                    start = previousRaw.coerceAtMost(length),
                    end = currentRaw.coerceAtMost(length)
                )
            )
        }
        if (currentRaw <= previousRaw) return emptyList()
        // Loop indices tell whether the span wrapped. Example with length 2, moving from 1.5 to
        // 4.5: the indices are 0 and 2, and the spans are (1.5, 2], [0, 2] for the full middle
        // pass and [0, 0.5].
        val previousLoop = floor(previousRaw / length).toLong()
        val currentLoop = floor(currentRaw / length).toLong()
        val previousSample = previousRaw.modLength(length)
        val currentSample = currentRaw.modLength(length)
        // Inside one pass a single span is enough. Example with length 2, moving from 0.5 to 1.5,
        // gives (0.5, 1.5].
        if (currentLoop <= previousLoop) {
            return listOf(NotifyRange(previousSample, currentSample))
        }
        // The advanced span wrapped around: split it at the loop boundaries.
        return buildList {
            if (previousSample < length) add(NotifyRange(previousSample, length))
            if (currentLoop - previousLoop > 1) add(NotifyRange(0f, length))
            // Landing exactly on a boundary, such as 4.0 with length 2, adds no tail span. A
            // notify at 0 is then caught on the next update, whose span starts at 0.
            if (currentSample > 0f) add(NotifyRange(0f, currentSample))
        }
    }

    private fun sampleTime(rawTime: Float, length: Float, loop: AnimationLoop): Float {
        return if (length <= 0f) 0f else if (loop == AnimationLoop.TRUE) rawTime.modLength(length) else rawTime.coerceIn(0f, length)
    }

    private fun Float.modLength(length: Float): Float {
        // Float % keeps the sign of the dividend, so -0.5 % 2 is -0.5, which becomes 1.5.
        val value = this % length
        return if (value < 0f) value + length else value
    }

    /**
     * Spans are half-open (start, end] by default, so a point on a boundary fires once across
     * consecutive updates. Including the start is requested when playback began at or before 0,
     * or for point notifies when a span starts at 0, so a notify at time 0 can fire on each pass.
     */
    private fun Float.isInPointRange(range: NotifyRange, includeStart: Boolean): Boolean {
        return if (includeStart) this >= range.start && this <= range.end else this > range.start && this <= range.end
    }

    private fun activeStateKey(
        snapshot: AnimationNotifyPlayerSnapshot,
        notify: AnimationNotify
    ): String {
        // Keys are per player and per sample source, so the same notify is tracked separately for
        // each. Example: player "p1" with no sample source, instance id "n" and no track, start or
        // duration gives "p1|sample|n|_|_|_".
        return listOf(
            snapshot.playerKey,
            snapshot.sampleSource ?: "sample",
            notify.notifyInstanceId ?: notify.notifyKey,
            notify.trackIndex ?: "_",
            notify.startTime ?: "_",
            notify.duration ?: "_"
        ).joinToString("|")
    }
}
