package cn.velvatec.tools.debug.taint

/** Several writes to the same target and method within one tick; the last writer wins. */
data class TaintConflict(
    val tickCount: Int,
    val targetHash: String,
    val methodName: String,
    val writers: List<TaintWriter>,
    val winningWriter: TaintWriter,
    val severity: ConflictSeverity,
)
