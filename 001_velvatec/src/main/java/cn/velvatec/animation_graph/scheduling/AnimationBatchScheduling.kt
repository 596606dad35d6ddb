/*
 * Runs per-item animation work on an executor or coroutine dispatcher and decides when batching
 * applies. Both mapping functions start one task per input and wrap each transform in the optional
 * stall probe's taskStarted and taskFinished calls. They return results in input order and close
 * the probe once mapping ends, whether it succeeds or fails. The three predicates combine
 * eligibility flags into yes-or-no answers for serial batching, batching at all, and running a
 * batch in parallel.
 */
package cn.velvatec.animation_graph.scheduling

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Results keep input order because the futures are joined in submission order, not in completion
 * order; an empty list gives an empty result.
 */
internal fun <I, O> List<I>.parallelMapOrdered(
    executor: Executor,
    diagnostic: AnimationBatchStageContext? = null,
    transform: (I) -> O
): List<O> {
    val inputs = this
    val probe = AnimationBatchStallDiagnostics.begin(diagnostic, inputs.size)
    val futures = ArrayList<CompletableFuture<O>>(inputs.size)
    try {
        for (input in inputs) {
            futures += CompletableFuture.supplyAsync({
                probe?.taskStarted()
                try {
                    transform(input)
                } finally {
                    probe?.taskFinished()
                }
            }, executor)
        }
        return futures.map(CompletableFuture<O>::join)
    } catch (exception: Throwable) {
        // Any failure, including one rethrown by join, cancels every future; cancel(true) does not
        // interrupt a CompletableFuture task that is already running.
        for (future in futures) {
            future.cancel(true)
        }
        // join wraps task failures in CompletionException, so its cause is rethrown and callers
        // see the exception that transform threw.
        throw ((exception as? CompletionException)?.cause ?: exception)
    } finally {
        probe?.close()
    }
}

internal suspend fun <I, O> parallelMapOrderedSuspend(
    inputs: List<I>,
    dispatcher: CoroutineDispatcher,
    diagnostic: AnimationBatchStageContext? = null,
    transform: suspend (I) -> O
): List<O> {
    val probe = AnimationBatchStallDiagnostics.begin(diagnostic, inputs.size)
    try {
        // coroutineScope waits for every child, so when one transform throws, its siblings are
        // cancelled and the probe closes only after all of them have ended.
        return coroutineScope {
            inputs.map { input ->
                async(dispatcher) {
                    probe?.taskStarted()
                    try {
                        transform(input)
                    } finally {
                        probe?.taskFinished()
                    }
                }
            }.awaitAll()
        }
    } finally {
        probe?.close()
    }
}

internal fun supportsSerialAnimationBatch(
    enabled: Boolean,
    isPlayer: Boolean,
    graphAvailable: Boolean,
    ikSnapshotEnabled: Boolean,
    rigPassEnabled: Boolean,
    rootMotionActive: Boolean,
    pendingTeleportReset: Boolean,
    graphSafe: Boolean
): Boolean = enabled &&
    !isPlayer &&
    graphAvailable &&
    !ikSnapshotEnabled &&
    !rigPassEnabled &&
    !rootMotionActive &&
    !pendingTeleportReset &&
    graphSafe

internal fun supportsAnimationBatch(
    batchEnabled: Boolean,
    directAnimationEnabled: Boolean,
    isAnimatable: Boolean,
    isPlayer: Boolean,
    requiresHighFrequency: Boolean,
    controllerSafe: Boolean
): Boolean = batchEnabled &&
    directAnimationEnabled &&
    isAnimatable &&
    !isPlayer &&
    !requiresHighFrequency &&
    controllerSafe

/**
 * One item or one worker gains nothing from splitting: size 1 with 8 workers gives false, and size
 * 2 with 2 workers gives true.
 */
internal fun shouldRunParallelBatch(
    batchSize: Int,
    workerCount: Int
): Boolean = batchSize >= 2 && workerCount >= 2
