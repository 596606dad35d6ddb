/*
 * Pairs a prediction mode with a free-text reason for choosing it.
 */
package cn.velvatec.action.trigger.input

data class ActionInputPredictionAdvice(
    val mode: ActionInputPredictionMode,
    val reason: String
)
