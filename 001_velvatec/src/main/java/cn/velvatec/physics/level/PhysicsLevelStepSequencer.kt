/*
 * Assigns per-epoch sequence numbers to level step requests and tracks each one through
 * createRequest, accept, and then either complete or fail. Every method holds the instance monitor
 * through @Synchronized, so all counters change together. Each epoch change increments worldEpoch,
 * and requests stamped with an older epoch are then counted as stale and not processed. accept
 * lets a newer request replace the ones still waiting and counts the skipped sequences as
 * coalesced. complete adds substeps to a running physics step counter, and stats returns a
 * snapshot of every counter.
 */
package cn.velvatec.physics.level

class PhysicsLevelStepSequencer {
    private var worldEpoch = 0L
    private var epochOpen = false
    private var nextRequestSequence = 0L
    private var lastAcceptedRequestSequence = 0L
    private var lastCompletedRequestSequence = 0L
    private var physicsStepSequence = 0L
    private var coalescedRequestCount = 0L
    private var maxObservedRequestLagNanos = 0L
    private var staleRequestCount = 0L
    private var rejectedRequestCount = 0L
    private var failedBatchCount = 0L

    @Synchronized
    fun openEpoch(): Long {
        // Opening an epoch resets every counter, so stats cover only the current epoch and request
        // sequences start again at 1.
        worldEpoch++
        epochOpen = true
        nextRequestSequence = 0L
        lastAcceptedRequestSequence = 0L
        lastCompletedRequestSequence = 0L
        physicsStepSequence = 0L
        coalescedRequestCount = 0L
        maxObservedRequestLagNanos = 0L
        staleRequestCount = 0L
        rejectedRequestCount = 0L
        failedBatchCount = 0L
        return worldEpoch
    }

    @Synchronized
    fun closeEpoch(): Long {
        epochOpen = false
        // The epoch also increments on close, so opening after closing gives a new value, for
        // example open 1, close 2, open 3.
        worldEpoch++
        return worldEpoch
    }

    @Synchronized
    fun createRequest(gameTick: Long, requestedAtNanos: Long): PhysicsLevelStepRequest? {
        // Requests made while no epoch is open are counted as rejected and get null.
        if (!epochOpen) {
            rejectedRequestCount++
            return null
        }
        nextRequestSequence++
        return PhysicsLevelStepRequest(
            requestSequence = nextRequestSequence,
            gameTick = gameTick,
            requestedAtNanos = requestedAtNanos,
            worldEpoch = worldEpoch
        )
    }

    @Synchronized
    fun recordSendFailure(request: PhysicsLevelStepRequest) {
        // A failure from the current epoch counts as rejected, and one from an older epoch counts
        // as stale.
        if (request.worldEpoch == worldEpoch) {
            rejectedRequestCount++
        } else {
            staleRequestCount++
        }
    }

    @Synchronized
    fun accept(request: PhysicsLevelStepRequest, acceptedAtNanos: Long): PhysicsLevelAcceptedStepRequest? {
        if (!epochOpen || request.worldEpoch != worldEpoch) {
            staleRequestCount++
            return null
        }
        // A duplicate request, or one that arrives after a later request was accepted, is treated
        // as stale.
        if (request.requestSequence <= lastAcceptedRequestSequence) {
            staleRequestCount++
            return null
        }
        // If the last accepted sequence is 3 and request 7 arrives, coalescedBefore is 3, covering
        // requests 4, 5 and 6.
        val coalescedBefore = (request.requestSequence - lastAcceptedRequestSequence - 1L).coerceAtLeast(0L)
        coalescedRequestCount += coalescedBefore
        lastAcceptedRequestSequence = request.requestSequence
        maxObservedRequestLagNanos = maxOf(
            maxObservedRequestLagNanos,
            (acceptedAtNanos - request.requestedAtNanos).coerceAtLeast(0L)
        )
        return PhysicsLevelAcceptedStepRequest(
            request = request,
            acceptedAtNanos = acceptedAtNanos,
            coalescedBefore = coalescedBefore
        )
    }

    @Synchronized
    fun complete(
        accepted: PhysicsLevelAcceptedStepRequest,
        completedAtNanos: Long,
        substeps: Int
    ): PhysicsLevelStepCompletion? {
        require(substeps > 0) { "substeps must be positive" }
        val request = accepted.request
        if (!epochOpen || request.worldEpoch != worldEpoch) {
            staleRequestCount++
            return null
        }
        // This check uses its own completion watermark, so an accepted request can complete only
        // once and never after a later request has completed.
        if (request.requestSequence <= lastCompletedRequestSequence) {
            staleRequestCount++
            return null
        }
        // The value is cumulative within the epoch: completions with 2 and then 3 substeps report
        // 2 and then 5.
        physicsStepSequence += substeps
        lastCompletedRequestSequence = request.requestSequence
        return PhysicsLevelStepCompletion(
            requestSequence = request.requestSequence,
            gameTick = request.gameTick,
            worldEpoch = request.worldEpoch,
            completedAtNanos = completedAtNanos,
            physicsStepSequence = physicsStepSequence,
            substeps = substeps
        )
    }

    @Synchronized
    fun fail(accepted: PhysicsLevelAcceptedStepRequest) {
        if (accepted.request.worldEpoch == worldEpoch) {
            failedBatchCount++
        } else {
            staleRequestCount++
        }
    }

    @Synchronized
    fun stats(): PhysicsLevelStepSequenceStats {
        return PhysicsLevelStepSequenceStats(
            worldEpoch = worldEpoch,
            epochOpen = epochOpen,
            nextRequestSequence = nextRequestSequence,
            lastAcceptedRequestSequence = lastAcceptedRequestSequence,
            lastCompletedRequestSequence = lastCompletedRequestSequence,
            physicsStepSequence = physicsStepSequence,
            coalescedRequestCount = coalescedRequestCount,
            maxObservedRequestLagNanos = maxObservedRequestLagNanos,
            staleRequestCount = staleRequestCount,
            rejectedRequestCount = rejectedRequestCount,
            failedBatchCount = failedBatchCount
        )
    }
}
