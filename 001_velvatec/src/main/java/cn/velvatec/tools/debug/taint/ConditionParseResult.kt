/*
 * Outcome of parsing a condition, holding a nullable evaluator and a nullable error message.
 */
package cn.velvatec.tools.debug.taint

data class ConditionParseResult(
    val evaluator: ConditionEvaluator?,
    val error: String?
)
