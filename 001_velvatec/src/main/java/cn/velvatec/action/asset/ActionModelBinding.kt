/*
 * Pairs a model identifier with its model type string.
 */
package cn.velvatec.action.asset

data class ActionModelBinding(
    val modelId: String,
    val modelType: String
)
