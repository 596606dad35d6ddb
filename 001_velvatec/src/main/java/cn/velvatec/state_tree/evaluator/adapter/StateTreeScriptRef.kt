/*
 * Holds a script's engine, reference, optional event, inherit value, output names and metadata.
 */
package cn.velvatec.state_tree.evaluator.adapter

data class StateTreeScriptRef(
    val engine: String,
    val ref: String,
    val event: String?,
    val inherit: String,
    val outputs: Set<String>,
    val metadata: Map<String, String>,
)
