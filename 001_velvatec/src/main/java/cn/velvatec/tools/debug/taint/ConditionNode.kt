/*
 * Sealed contract for condition tree nodes, each deciding whether a target matches.
 */
package cn.velvatec.tools.debug.taint

sealed interface ConditionNode {
    fun eval(target: Any?): Boolean
}
