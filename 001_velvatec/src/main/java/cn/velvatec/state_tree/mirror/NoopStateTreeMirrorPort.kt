/*
 * Does nothing: snapshot gives null, restore reports false, and refresh, logging and broadcast
 * calls are ignored. StateTreeMirrorPorts starts with this as its runtime port.
 */
package cn.velvatec.state_tree.mirror

import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity

object NoopStateTreeMirrorPort : StateTreeMirrorPort {
    override fun refreshPersistentEnvs(entity: Entity) {}
    override fun snapshot(entity: Entity): StateTreeMirrorSnapshot? = null
    override fun restore(entity: Entity, snapshot: StateTreeMirrorSnapshot): Boolean = false
    override fun logEvent(entity: Entity, eventName: String, hit: Boolean, detail: Map<String, Any?>) {}
    override fun broadcastMirror(entity: Entity, stateTreeIds: List<ResourceLocation>, reason: String) {}
}
