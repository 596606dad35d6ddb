/*
 * Process-wide mirror port, no-op until reassigned; volatile so other threads see swaps.
 */
package cn.velvatec.state_tree.mirror

object StateTreeMirrorPorts {
    @Volatile
    var runtime: StateTreeMirrorPort = NoopStateTreeMirrorPort
}
