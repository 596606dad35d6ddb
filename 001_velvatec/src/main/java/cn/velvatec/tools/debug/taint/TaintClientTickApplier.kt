package cn.velvatec.tools.debug.taint

import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.ClientTickEvent

/**
 * The client's counterpart of [TaintTickApplier]: its own tick count and phase, since the client
 * ticks apart from the server.
 */
object TaintClientTickApplier {
    @Volatile
    var tickCount: Int = 0
        private set

    @Volatile
    var phase: TickPhase = TickPhase.POST_TICK
        private set

    @SubscribeEvent
    fun onClientTickPre(event: ClientTickEvent.Pre) {
        // The count rises at the start of each client tick, so writes during that tick carry its
        // number.
        tickCount++
        phase = TickPhase.PRE_TICK
    }

    @SubscribeEvent
    fun onClientTickPost(event: ClientTickEvent.Post) {
        phase = TickPhase.POST_TICK
    }
}
