package cn.velvatec.tools.debug.taint

/** Any part must match; an empty list matches nothing. */
data class OrCondition(val parts: List<ConditionNode>) : ConditionNode {
    /**
     * Stops at the first matching part; later parts are not evaluated.
     */
    override fun eval(target: Any?): Boolean = parts.any { it.eval(target) }
}
