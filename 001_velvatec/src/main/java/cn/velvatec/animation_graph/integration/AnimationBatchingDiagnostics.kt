/*
 * Each record method funnels into count, which rereads the trace property on every call, so
 * setting it at runtime starts or stops counting without a restart. While it is off, nothing is
 * counted and the counters keep their last values.
 */
package cn.velvatec.animation_graph.integration

import org.slf4j.LoggerFactory
import java.util.concurrent.atomic.AtomicLong

/**
 * Counters for two batching paths while the system property `dbe.animation_r5r6_trace` is true:
 * world queries answered from a captured physics snapshot (admitted, rejected, invalidated,
 * ray hits; logged as r5), and the prepared network sync of graph parameters (prepared, discarded,
 * empty, full, no delta, committed; logged as r6). A summary is logged every [REPORT_EVERY] events.
 */
object AnimationBatchingDiagnostics {
    private const val PROPERTY = "dbe.animation_r5r6_trace"
    private const val REPORT_EVERY = 1000L

    private val logger = LoggerFactory.getLogger(AnimationBatchingDiagnostics::class.java)

    private val snapshotQueryAdmitted = AtomicLong()
    private val snapshotQueryRejectedSerial = AtomicLong()
    private val snapshotQueryRejectedNotReady = AtomicLong()
    private val snapshotQueryInvalidated = AtomicLong()
    private val snapshotRayHits = AtomicLong()
    private val snapshotRayMisses = AtomicLong()
    private val parameterSyncPrepared = AtomicLong()
    private val parameterSyncDiscarded = AtomicLong()
    private val parameterSyncEmpty = AtomicLong()
    private val parameterSyncFull = AtomicLong()
    private val parameterSyncNoDelta = AtomicLong()
    private val parameterSyncCommitted = AtomicLong()
    /**
     * Total of every counted event across all counters; report timing follows this total, not any
     * single counter.
     */
    private val events = AtomicLong()

    /**
     * parseBoolean is true only for "true" in any letter case; an absent property or any other
     * value means off.
     */
    private fun enabled(): Boolean = java.lang.Boolean.parseBoolean(System.getProperty(PROPERTY, "false"))

    fun recordSnapshotQueryAdmitted() = count(snapshotQueryAdmitted)
    fun recordSnapshotQueryRejectedSerial() = count(snapshotQueryRejectedSerial)
    fun recordSnapshotQueryRejectedNotReady() = count(snapshotQueryRejectedNotReady)
    fun recordSnapshotQueryInvalidated() = count(snapshotQueryInvalidated)
    /**
     * Every ray result lands in exactly one of the two counters, so hits plus misses gives the
     * number of ray results recorded.
     */
    fun recordSnapshotRayResult(hit: Boolean) = count(if (hit) snapshotRayHits else snapshotRayMisses)
    fun recordParameterSyncPrepared() = count(parameterSyncPrepared)
    fun recordParameterSyncDiscarded() = count(parameterSyncDiscarded)
    fun recordParameterSyncEmpty() = count(parameterSyncEmpty)
    fun recordParameterSyncFull() = count(parameterSyncFull)
    fun recordParameterSyncNoDelta() = count(parameterSyncNoDelta)
    fun recordParameterSyncCommitted() = count(parameterSyncCommitted)

    private fun count(counter: AtomicLong) {
        if (!enabled()) return
        counter.incrementAndGet()
        // With REPORT_EVERY 1000, the 1000th, 2000th and later multiples of the total log a
        // summary; the 999th event returns here.
        if (events.incrementAndGet() % REPORT_EVERY != 0L) return
        // Counters are never reset, so each summary shows cumulative totals since counting began,
        // not just the last 1000 events.
        logger.info(
            "[AnimationR5R6] r5 admitted={} rejectedSerial={} rejectedNotReady={} invalidated={} rayHits={} rayMisses={} | " +
                "r6 prepared={} discarded={} empty={} fullSync={} noDelta={} committed={}",
            snapshotQueryAdmitted.get(), snapshotQueryRejectedSerial.get(), snapshotQueryRejectedNotReady.get(), snapshotQueryInvalidated.get(),
            snapshotRayHits.get(), snapshotRayMisses.get(),
            parameterSyncPrepared.get(), parameterSyncDiscarded.get(), parameterSyncEmpty.get(), parameterSyncFull.get(), parameterSyncNoDelta.get(), parameterSyncCommitted.get()
        )
    }
}
