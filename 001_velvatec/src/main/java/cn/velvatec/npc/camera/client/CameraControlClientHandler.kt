/*
 * Keeps the newest camera control state per entity id on the client; accepted syncs also refresh
 * the service cache and the camera, and clearing discards those ids from the service.
 */
package cn.velvatec.npc.camera.client

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.camera.CameraControlService
import cn.velvatec.npc.camera.CameraControlState
import cn.velvatec.npc.network.camera.CameraControlSyncPayload
import java.util.concurrent.ConcurrentHashMap

object CameraControlClientHandler {
    private val states = ConcurrentHashMap<Int, CameraControlState>()

    fun applySync(payload: CameraControlSyncPayload) {
        val state = payload.state
        val previous = states[state.entityId]
        // A sync with an equal version is still applied; only a strictly older one is dropped.
        if (previous != null && previous.version > state.version) {
            DbeNpc.LOGGER.debug(
                "[CameraControl] client ignored stale state: entityId={}, version={}, currentVersion={}",
                state.entityId,
                state.version,
                previous.version
            )
            return
        }

        states[state.entityId] = state
        CameraControlService.cacheClientState(state)
        CameraController.applyState(state)
    }

    fun lastState(entityId: Int): CameraControlState? = states[entityId]

    fun clearAll() {
        // The ids are copied before clearing so the service discards exactly the entities held
        // here.
        val entityIds = states.keys.toList()
        states.clear()
        for (entityId in entityIds) {
            CameraControlService.discard(entityId)
        }
    }
}
