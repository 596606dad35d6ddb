/*
 * Tracks locally predicted action requests for each owner object, keyed by trimmed request id,
 * together with a phase and an expiry time ten seconds out. `record` adds a submitted routing as
 * ROUTED. `markStarted` and `consumeAuthoritative` can then run in either order, and whichever
 * comes second removes the entry. A failed `resolve` moves the id into a separate rejection map
 * for ten seconds, and `isRejected` reads that map. Owners are weak keys, so tracked entries do
 * not keep an owner reachable. Every public method synchronizes on the object, so the maps are
 * only touched under that lock.
 */
package cn.velvatec.action.trigger.input

import java.util.WeakHashMap

internal object ActionInputPredictionRuntime {
    /**
     * Ten seconds in nanoseconds, added to the current time each time a prediction is recorded,
     * refreshed or changes phase.
     */
    private const val PREDICTION_TTL_NANOS = 10_000_000_000L
    private const val REJECTION_TTL_NANOS = 10_000_000_000L

    /**
     * ROUTED after `record`, STARTED after `markStarted`, and CONFIRMED_PENDING_START when the
     * authoritative confirmation arrives before the local start.
     */
    private enum class PredictionPhase {
        ROUTED, STARTED, CONFIRMED_PENDING_START
    }

    private data class PredictionState(val phase: PredictionPhase, val expiresAt: Long)

    /**
     * Owner to trimmed request id to state; empty inner maps are removed so no owner key lingers
     * without predictions.
     */
    private val predicted = WeakHashMap<Any, MutableMap<String, PredictionState>>()
    private val rejected = WeakHashMap<Any, MutableMap<String, Long>>()

    /**
     * Only ACTION_SUBMITTED routings with a non-blank id are tracked; recording an existing id
     * again resets it to ROUTED with a fresh expiry.
     */
    @Synchronized
    fun record(owner: Any, requestId: String, routing: ActionInputRoutingResult, nowNanoTime: Long = System.nanoTime()) {
        val clean = requestId.trim()
        if (clean.isEmpty() || routing.decision != ActionInputRoutingDecision.ACTION_SUBMITTED) return
        cleanExpiredPredictions(owner, nowNanoTime)
        predicted.getOrPut(owner) { mutableMapOf() }[clean] = PredictionState(PredictionPhase.ROUTED, nowNanoTime + PREDICTION_TTL_NANOS)
    }

    @Synchronized
    fun resolve(owner: Any, requestId: String, actionSubmitted: Boolean, nowNanoTime: Long = System.nanoTime()): Boolean {
        val clean = requestId.trim()
        cleanExpiredPredictions(owner, nowNanoTime)
        val ownerPredictions = predicted[owner] ?: return false
        if (actionSubmitted) {
            // Accepted: refresh the prediction and drop any stale rejection
            val current = ownerPredictions[clean] ?: return false
            // The phase is kept; only the expiry moves forward.
            ownerPredictions[clean] = current.copy(expiresAt = nowNanoTime + PREDICTION_TTL_NANOS)
            rejected[owner]?.remove(clean)
            return false
        }
        if (ownerPredictions.remove(clean) == null) return false
        if (ownerPredictions.isEmpty()) predicted.remove(owner)
        rejected.getOrPut(owner) { mutableMapOf() }[clean] = nowNanoTime + REJECTION_TTL_NANOS
        return true
    }

    @Synchronized
    fun markStarted(owner: Any, requestId: String, nowNanoTime: Long = System.nanoTime()): Boolean {
        val clean = requestId.trim()
        if (clean.isEmpty()) return false
        cleanExpiredPredictions(owner, nowNanoTime)
        val ownerPredictions = predicted[owner] ?: return false
        val current = ownerPredictions[clean] ?: return false
        // Already confirmed before the local start: nothing left to track
        if (current.phase == PredictionPhase.CONFIRMED_PENDING_START) {
            ownerPredictions.remove(clean)
            if (ownerPredictions.isEmpty()) predicted.remove(owner)
            return false
        }
        ownerPredictions[clean] = current.copy(phase = PredictionPhase.STARTED, expiresAt = nowNanoTime + PREDICTION_TTL_NANOS)
        return true
    }

    @Synchronized
    fun consumeAuthoritative(owner: Any, requestId: String, nowNanoTime: Long = System.nanoTime()): Boolean {
        val clean = requestId.trim()
        if (clean.isEmpty()) return false
        cleanExpiredPredictions(owner, nowNanoTime)
        val ownerPredictions = predicted[owner] ?: return false
        val current = ownerPredictions[clean] ?: return false
        // Confirmation arrived before the local start; keep it until markStarted sees it
        if (current.phase != PredictionPhase.STARTED) {
            ownerPredictions[clean] = current.copy(
                phase = PredictionPhase.CONFIRMED_PENDING_START,
                expiresAt = nowNanoTime + PREDICTION_TTL_NANOS
            )
            return true
        }
        ownerPredictions.remove(clean)
        if (ownerPredictions.isEmpty()) predicted.remove(owner)
        return true
    }

    @Synchronized
    fun discard(owner: Any?, requestId: String): Boolean {
        owner ?: return false
        val clean = requestId.trim()
        if (clean.isEmpty()) return false
        val ownerPredictions = predicted[owner] ?: return false
        val removed = ownerPredictions.remove(clean) != null
        if (ownerPredictions.isEmpty()) predicted.remove(owner)
        return removed
    }

    @Synchronized
    fun isRejected(owner: Any?, requestId: String, nowNanoTime: Long = System.nanoTime()): Boolean {
        owner ?: return false
        val clean = requestId.trim()
        if (clean.isEmpty()) return false
        val ownerRejections = rejected[owner] ?: return false
        // Rejections are pruned only here, on lookup; an expiry equal to `nowNanoTime` still
        // counts as live.
        ownerRejections.entries.removeIf { (_, expiresAt) -> expiresAt < nowNanoTime }
        if (ownerRejections.isEmpty()) {
            rejected.remove(owner)
            return false
        }
        return ownerRejections.containsKey(clean)
    }

    private fun cleanExpiredPredictions(owner: Any, nowNanoTime: Long) {
        val ownerPredictions = predicted[owner] ?: return
        // Strict less-than, so a prediction survives through its exact expiry instant.
        ownerPredictions.entries.removeIf { (_, state) -> state.expiresAt < nowNanoTime }
        if (ownerPredictions.isEmpty()) predicted.remove(owner)
    }

    @Synchronized
    internal fun clearForTests() {
        predicted.clear()
        rejected.clear()
    }
}
