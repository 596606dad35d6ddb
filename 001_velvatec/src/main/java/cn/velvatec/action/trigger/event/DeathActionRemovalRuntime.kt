/*
 * Tracks, per dying entity, the request id of a submitted death action and decides on each call
 * whether removal should wait for it. begin must run first with the routing result; nextDecision
 * is then polled, each call counting as one tick. The weak map lets entries vanish with their
 * entities, and both methods lock the same map.
 */
package cn.velvatec.action.trigger.event

import cn.velvatec.action.runtime.playback.ActionPlaybackManager
import cn.velvatec.action.trigger.input.ActionInputRoutingDecision
import cn.velvatec.action.trigger.input.ActionInputRoutingResult
import java.util.Collections
import java.util.WeakHashMap
import net.minecraft.world.entity.LivingEntity

object DeathActionRemovalRuntime {
    private val tracked = Collections.synchronizedMap(WeakHashMap<LivingEntity, DeathActionHoldState>())

    /**
     * Only a submitted action with a non-blank request id is tracked; any other result clears
     * earlier state, so later polls return VANILLA.
     */
    fun begin(entity: LivingEntity, routing: ActionInputRoutingResult) {
        synchronized(tracked) {
            if (
                routing.decision == ActionInputRoutingDecision.ACTION_SUBMITTED &&
                routing.requestId.isNotBlank()
            ) {
                tracked[entity] = DeathActionHoldState(requestId = routing.requestId)
            } else {
                tracked.remove(entity)
            }
        }
    }

    @JvmStatic
    fun nextDecision(entity: LivingEntity): DeathActionCleanupDecision = synchronized(tracked) {
        val state = tracked[entity] ?: return DeathActionCleanupDecision.VANILLA
        val active = ActionPlaybackManager.isRequestActive(entity, state.requestId)
        val decision = resolveDeathActionCleanup(
            state = state,
            requestActive = active,
        )
        if (decision == DeathActionCleanupDecision.REMOVE_NOW) {
            tracked.remove(entity)
        }
        decision
    }
}
