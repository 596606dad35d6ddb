package cn.velvatec.animation_graph.integration

import org.slf4j.LoggerFactory
import java.util.concurrent.atomic.AtomicLong

/**
 * Counters for two batching paths while the system property `dbe.animation_r5r6_trace` is true:
 * R5, world queries answered from a captured physics snapshot (admitted, rejected, invalidated,
 * ray hits), and R6, the prepared network sync of graph parameters (prepared, discarded, empty,
 * full, no delta, committed). A summary is logged every [REPORT_EVERY] events.
 */
object AnimationR5R6Diagnostics {
    private const val PROPERTY = "dbe.animation_r5r6_trace"
    private const val REPORT_EVERY = 1000L

    private val logger = LoggerFactory.getLogger(AnimationR5R6Diagnostics::class.java)

    private val r5Admitted = AtomicLong()
    private val r5RejectedSerial = AtomicLong()
    private val r5RejectedNotReady = AtomicLong()
    private val r5Invalidated = AtomicLong()
    private val r5RayHits = AtomicLong()
    private val r5RayMisses = AtomicLong()
    private val r6Prepared = AtomicLong()
    private val r6Discarded = AtomicLong()
    private val r6Empty = AtomicLong()
    private val r6FullSync = AtomicLong()
    private val r6NoDelta = AtomicLong()
    private val r6Committed = AtomicLong()
    private val events = AtomicLong()

    private fun enabled(): Boolean = java.lang.Boolean.parseBoolean(System.getProperty(PROPERTY, "false"))

    fun recordR5Admitted() = count(r5Admitted)
    fun recordR5RejectedSerial() = count(r5RejectedSerial)
    fun recordR5RejectedNotReady() = count(r5RejectedNotReady)
    fun recordR5Invalidated() = count(r5Invalidated)
    fun recordR5RayResult(hit: Boolean) = count(if (hit) r5RayHits else r5RayMisses)
    fun recordR6Prepared() = count(r6Prepared)
    fun recordR6Discarded() = count(r6Discarded)
    fun recordR6Empty() = count(r6Empty)
    fun recordR6FullSync() = count(r6FullSync)
    fun recordR6NoDelta() = count(r6NoDelta)
    fun recordR6Committed() = count(r6Committed)

    private fun count(counter: AtomicLong) {
        if (!enabled()) return
        counter.incrementAndGet()
        if (events.incrementAndGet() % REPORT_EVERY != 0L) return
        logger.info(
            "[AnimationR5R6] r5 admitted={} rejectedSerial={} rejectedNotReady={} invalidated={} rayHits={} rayMisses={} | " +
                "r6 prepared={} discarded={} empty={} fullSync={} noDelta={} committed={}",
            r5Admitted.get(), r5RejectedSerial.get(), r5RejectedNotReady.get(), r5Invalidated.get(),
            r5RayHits.get(), r5RayMisses.get(),
            r6Prepared.get(), r6Discarded.get(), r6Empty.get(), r6FullSync.get(), r6NoDelta.get(), r6Committed.get()
        )
    }
}
