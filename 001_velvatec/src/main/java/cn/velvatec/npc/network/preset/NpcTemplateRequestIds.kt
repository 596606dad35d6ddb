package cn.velvatec.npc.network.preset

import java.util.concurrent.atomic.AtomicLong

/** 各 NPC 模板网络请求共用的 requestId 生成器；返回值始终 ≥ 1，0 表示无请求。 */
internal object NpcTemplateRequestIds {
    private val ids = AtomicLong()

    /**
     * The first call returns 1, so 0 is never handed out as an id.
     */
    fun next(): Long = ids.incrementAndGet().coerceAtLeast(1L)
}
