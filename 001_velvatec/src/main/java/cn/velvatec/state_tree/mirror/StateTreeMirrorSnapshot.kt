/*
 * All mirrored modules plus custom data. deepCopy deep-copies each module, but custom only gets a
 * new map.
 */
package cn.velvatec.state_tree.mirror

data class StateTreeMirrorSnapshot(
    val version: Int,
    val modules: MutableMap<String, StateTreeMirrorModuleSnapshot>,
    var lastSeen: Long,
    val custom: MutableMap<String, Any>
) {
    fun deepCopy(): StateTreeMirrorSnapshot = copy(
        modules = modules.mapValues { it.value.deepCopy() }.toMutableMap(),
        custom = custom.toMutableMap()
    )
}
