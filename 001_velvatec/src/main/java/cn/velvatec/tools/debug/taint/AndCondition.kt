/*
 * Matches a target only when every part is true; empty parts match anything.
 */
package cn.velvatec.tools.debug.taint

data class AndCondition(val parts: List<ConditionNode>) : ConditionNode {
    override fun eval(target: Any?): Boolean = parts.all { it.eval(target) }
}
