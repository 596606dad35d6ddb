/*
 * Contract for the mirror runtime that an entity's state trees use, covering snapshot capture and
 * restore, event logging and broadcasts. snapshot may return null, and restore reports success as
 * a Boolean.
 */
package cn.velvatec.state_tree.mirror

import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity

interface StateTreeMirrorPort {
    fun refreshPersistentEnvs(entity: Entity)
    fun snapshot(entity: Entity): StateTreeMirrorSnapshot?
    fun restore(entity: Entity, snapshot: StateTreeMirrorSnapshot): Boolean
    fun logEvent(entity: Entity, eventName: String, hit: Boolean, detail: Map<String, Any?> = emptyMap())
    fun broadcastMirror(entity: Entity, stateTreeIds: List<ResourceLocation>, reason: String)
}
