/*
 * One module's mirrored state. deepCopy gives new vars and declared collections, but the stored
 * values stay shared.
 */
package cn.velvatec.state_tree.mirror

data class StateTreeMirrorModuleSnapshot(
    val module: String,
    val vars: MutableMap<String, Any>,
    val declared: MutableSet<String>,
    var strict: Boolean,
    var lastSeen: Long
) {
    fun deepCopy(): StateTreeMirrorModuleSnapshot = copy(
        vars = vars.toMutableMap(),
        declared = declared.toMutableSet()
    )
}
