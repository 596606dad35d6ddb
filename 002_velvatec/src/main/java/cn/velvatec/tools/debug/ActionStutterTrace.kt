/*
 * Keeps a bounded rolling history of timed updates and turns it into a rate-limited report string
 * when an update is flagged abnormal or arrives more than 100 ms after the previous one. Callers
 * feed record() nanosecond timestamps in increasing order. The companion's measure() wraps an
 * action with begin and end log lines only while the diagnostics switch is on, and emit() writes
 * any string to the shared logger.
 */
package cn.velvatec.tools.debug

import com.mojang.logging.LogUtils

class ActionStutterTrace internal constructor() {
    private val history = ArrayDeque<String>()
    private var lastSample = Long.MIN_VALUE
    private var lastReport = Long.MIN_VALUE
    private var previousUpdate = 0L

    fun record(
        now: Long,
        identity: String,
        details: String,
        abnormal: Boolean
    ): String? {
        // A previousUpdate of zero means no earlier call, so the first gap is 0.0; for example a
        // 150_000_000 ns gap gives 150.0 ms, which exceeds 100.0 and counts as an anomaly.
        val intervalMs = if (previousUpdate == 0L) 0.0 else (now - previousUpdate) / 1_000_000.0
        previousUpdate = now
        val isAnomaly = abnormal || intervalMs > MAX_SAMPLING_INTERVAL_MS

        // Sample at a fixed rate, but always keep anomalous updates.
        if (lastSample == Long.MIN_VALUE || now - lastSample >= SAMPLE_INTERVAL_NANOS || isAnomaly) {
            // Evicting the oldest entry caps the history at 24 samples.
            if (history.size == MAX_HISTORY_SIZE) {
                history.removeFirst()
            }
            history.addLast("nano=$now gapMs=$intervalMs $details")
            lastSample = now
        }
        // Reports are rate-limited so a burst of anomalies yields a single report.
        if (isAnomaly && (lastReport == Long.MIN_VALUE || now - lastReport >= REPORT_INTERVAL_NANOS)) {
            lastReport = now
            // The report includes the current update, because every anomaly was appended to the
            // history just above.
            return "$identity history=[${history.joinToString(" | ")}]"
        }
        return null
    }

    companion object {
        private val logger = LogUtils.getLogger()
        private const val SAMPLE_INTERVAL_NANOS = 100_000_000L
        private const val REPORT_INTERVAL_NANOS = 2_000_000_000L
        private const val MAX_SAMPLING_INTERVAL_MS = 100.0
        private const val MAX_HISTORY_SIZE = 24

        fun <T> measure(operation: String, identity: String, action: () -> T): T {
            // When tracing is off, the action runs with no timing or logging.
            if (!DbeRuntimeDiagnostics.actionStutterTraceEnabled()) return action()
            val start = System.nanoTime()
            emit("event=begin operation=$operation identity=$identity nano=$start")
            var success = false
            try {
                // success turns true only if the action returns normally; the finally block still
                // logs the end line when it throws, and the exception propagates.
                return action().also { _ -> success = true }
            } finally {
                emit(
                    "event=end operation=$operation identity=$identity nano=$start " +
                        "elapsedMs=${(System.nanoTime() - start) / 1_000_000.0} success=$success"
                )
            }
        }

        fun emit(report: String) {
            logger.info("[ActionStutter] {}", report)
        }
    }
}
