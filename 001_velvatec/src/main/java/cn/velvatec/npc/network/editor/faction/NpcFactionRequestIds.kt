package cn.velvatec.npc.network.editor.faction

import java.util.concurrent.atomic.AtomicLong

object NpcFactionRequestIds {

    /**
     * Starts at 0, so the first id handed out is 1.
     */
    private val next = AtomicLong()

    // Always positive, also after the counter wraps around
    fun next(): Long = next.incrementAndGet().coerceAtLeast(1L)
}
