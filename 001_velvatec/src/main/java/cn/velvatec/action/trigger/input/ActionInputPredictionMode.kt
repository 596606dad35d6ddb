/*
 * Either predict locally or wait for the server.
 */
package cn.velvatec.action.trigger.input

enum class ActionInputPredictionMode {
    PREDICT,
    WAIT_FOR_SERVER
}
