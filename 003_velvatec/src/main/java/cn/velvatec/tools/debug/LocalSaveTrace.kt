/*
 * Brackets each local save phase with a begin log line and an end log line, sharing the begin
 * nanoTime value as the span id that pairs them. Tracing is off when the dbe.local_save_trace
 * property is set to anything but "true" (case ignored). In that case begin returns 0 and end then
 * logs nothing.
 */
package cn.velvatec.tools.debug

import com.mojang.logging.LogUtils

/**
 * 本地保存链路日志：记录阶段、span、线程、耗时和标识。
 */
object LocalSaveTrace {
    private val logger = LogUtils.getLogger()

    fun begin(phase: String, identity: String): Long {
        // The property defaults to "true", so tracing runs unless the property is set otherwise.
        if (!java.lang.Boolean.parseBoolean(System.getProperty("dbe.local_save_trace", "true"))) return 0L
        val start = System.nanoTime()
        logger.info("[LocalSave] event=begin phase={} span={} thread={} {}", phase, start, Thread.currentThread().name, identity)
        return start
    }

    fun end(phase: String, identity: String, start: Long, success: Boolean) {
        // A start of 0 is the disabled marker that begin returns, so no end line is logged.
        if (start == 0L) return
        logger.info(
            "[LocalSave] event=end phase={} span={} elapsedMs={} success={} thread={} {}",
            phase,
            start,
            (System.nanoTime() - start) / 1_000_000.0,
            success,
            Thread.currentThread().name,
            identity,
        )
    }

    inline fun <T> measure(phase: String, identity: String, action: () -> T): T {
        val span = begin(phase, identity)
        var success = false
        try {
            // success turns true only when action returns normally; if it throws, end still logs
            // success=false and the exception still propagates.
            return action().also { success = true }
        } finally {
            end(phase, identity, span, success)
        }
    }
}
