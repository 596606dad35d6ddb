/*
 * Immutable record of one state change, whose source state and trigger may be null.
 */
package cn.velvatec.state_tree.model

data class TransitionRecord(
    val from: String?,
    val to: String,
    val trigger: String?,
    val timestamp: Long
)
