package cn.velvatec.tools.debug.taint

import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.tick.ServerTickEvent

/**
 * Keeps the server's tick count and phase for taint tracking, so each recorded write can be placed
 * on the tick timeline that [TaintAnalyzer] groups by.
 */
object TaintTickApplier {
    @Volatile
    var tickCount: Int = 0
        private set

    @Volatile
    var phase: TickPhase = TickPhase.POST_TICK
        private set

    @SubscribeEvent
    fun onServerTickPre(event: ServerTickEvent.Pre) {
        tickCount++
        phase = TickPhase.PRE_TICK
        // Traces end right after the count rises, so one with end tick 120 records no write made
        // in tick 120.
        TaintMcpTools.endTraces(tickCount)
    }

    @SubscribeEvent
    fun onServerTickPost(event: ServerTickEvent.Post) {
        phase = TickPhase.POST_TICK
    }
}
