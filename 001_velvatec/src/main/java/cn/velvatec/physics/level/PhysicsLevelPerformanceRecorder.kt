/*
 * Keeps batch and solve timings for physics steps in a fixed-size ring that holds only the latest
 * samples, after ignoring a set number of warmup calls, and summarizes them as averages and
 * percentiles. Callers call record once per step and can ask shouldLogAt whether the stored count
 * has reached a logging multiple. snapshot gives a summary, and reset restores the state set at
 * construction.
 */
package cn.velvatec.physics.level

import kotlin.math.floor

/**
 * 在固定容量的环形窗口中记录最近若干次物理 step 的耗时。
 */
internal class PhysicsLevelPerformanceRecorder(private val capacity: Int, private val warmupSamples: Int) {
    /**
     * This array runs parallel to solveSamples, so both timings from one record call share the
     * same slot.
     */
    private val batchSamples = LongArray(capacity)
    private val solveSamples = LongArray(capacity)
    private var nextIndex = 0
    private var storedSamples = 0
    /**
     * This counts every record call, warmup included, while recordedBatches counts only the stored
     * ones.
     */
    private var observedBatches = 0L
    private var recordedBatches = 0L
    private var warmupRemaining = warmupSamples
    private var peakBodies = 0

    init {
        require(capacity > 0) { "capacity must be positive" }
        require(warmupSamples >= 0) { "warmupSamples must not be negative" }
    }

    fun reset() {
        nextIndex = 0
        storedSamples = 0
        observedBatches = 0L
        recordedBatches = 0L
        warmupRemaining = warmupSamples
        peakBodies = 0
    }

    fun record(batchNanos: Long, solveNanos: Long, bodies: Int) {
        observedBatches++

        // 预热阶段的样本只计数，不写入窗口。
        if (warmupRemaining > 0) {
            warmupRemaining--
            return
        }

        batchSamples[nextIndex] = batchNanos.coerceAtLeast(0L)
        solveSamples[nextIndex] = solveNanos.coerceAtLeast(0L)
        // The index wraps to overwrite the oldest slot; for example, with capacity 4 it goes from
        // 3 back to 0.
        nextIndex = (nextIndex + 1) % capacity
        // The count stops at capacity, so before the first wrap only slots 0 up to storedSamples
        // hold data.
        storedSamples = (storedSamples + 1).coerceAtMost(capacity)
        recordedBatches++
        peakBodies = maxOf(peakBodies, bodies.coerceAtLeast(0))
    }

    /**
     * With interval 100 this is true at 100, 200 and so on stored samples; warmup calls never
     * count.
     */
    fun shouldLogAt(interval: Long): Boolean = interval > 0L && recordedBatches > 0L && recordedBatches % interval == 0L

    fun snapshot(): PhysicsLevelPerformanceSnapshot? {
        if (storedSamples == 0) return null

        // Sorting works on copies, so the ring order that record relies on stays intact.
        val batchSortedSamples = batchSamples.copyOf(storedSamples)
        batchSortedSamples.sort()
        val solveSortedSamples = solveSamples.copyOf(storedSamples)
        solveSortedSamples.sort()
        return PhysicsLevelPerformanceSnapshot(
            observedBatches = observedBatches,
            warmupSkipped = warmupSamples - warmupRemaining,
            recordedBatches = recordedBatches,
            windowSamples = storedSamples,
            capacity = capacity,
            peakBodies = peakBodies,
            batchAverageNanos = batchSortedSamples.averageNanos(),
            batchP50Nanos = batchSortedSamples.percentileNanos(0.50),
            batchP95Nanos = batchSortedSamples.percentileNanos(0.95),
            batchP99Nanos = batchSortedSamples.percentileNanos(0.99),
            batchMaxNanos = batchSortedSamples.last(),
            solveAverageNanos = solveSortedSamples.averageNanos(),
            solveP50Nanos = solveSortedSamples.percentileNanos(0.50),
            solveP95Nanos = solveSortedSamples.percentileNanos(0.95),
            solveP99Nanos = solveSortedSamples.percentileNanos(0.99),
            solveMaxNanos = solveSortedSamples.last(),
        )
    }

    private fun LongArray.averageNanos(): Long = sum() / size

    private fun LongArray.percentileNanos(percentile: Double): Long {
        // 数组需已升序排列，按 (size - 1) * percentile 向下取整的下标取值。
        val index = floor((size - 1) * percentile).toInt()
        // With 20 samples, p95 reads index floor(18.05) = 18 and p50 reads index 9.
        return this[index]
    }

}
