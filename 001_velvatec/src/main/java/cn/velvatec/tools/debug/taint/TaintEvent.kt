package cn.velvatec.tools.debug.taint

/**
 * One tracked write: which target and method were written, when (tick, order within the tick,
 * time), from which thread and caller, and the value written. The analyzer marks events that a
 * later write in the same tick overwrote.
 */
class TaintEvent(
    val eventId: String,
    val tickCount: Int,
    val eventIndexInTick: Int,
    val timestamp: Long,
    val threadType: ThreadType,
    val threadName: String,
    val targetHash: String,
    val methodName: String,
    val shortCallPath: String,
    val callerModule: String,
    val newValue: String?,
) {
    /**
     * Mutable so the analyzer can mark an event after it was recorded; both start unset.
     */
    var overwritten: Boolean = false
    var overwrittenBy: String? = null
}
