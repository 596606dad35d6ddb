/*
 * Wraps a root condition node and evaluates it against a target on demand.
 */
package cn.velvatec.tools.debug.taint

class ConditionEvaluator(private val root: ConditionNode) {
    fun matches(target: Any?): Boolean = root.eval(target)
}
