package cn.velvatec.npc.util.time

/**
 * Minecraft 游戏时间工具。
 *
 * Minecraft 游戏逻辑运行在 20 TPS（每 tick 50ms），统一由本工具完成
 * tick ↔ 毫秒 的转换。
 */
object GameClock {

    /** 游戏一帧（tick）所代表的毫秒数（20 TPS）。 */
    private const val MILLIS_PER_TICK: Long = 50L

    /**
     * 获取游戏时间锚点。
     *
     * 返回墙钟毫秒（System.currentTimeMillis）。
     */
    fun nowMs(): Long = System.currentTimeMillis()

    /**
     * 将游戏 tick 数换算为毫秒。
     *
     * [Int.MAX_VALUE]（表示无限）会被饱和为 [Long.MAX_VALUE]。
     *
     * @param ticks 游戏 tick 数（通常 20 tick = 1 秒）
     * @return 对应的毫秒数；输入 [Int.MAX_VALUE] 时饱和为 [Long.MAX_VALUE]
     */
    fun ticksToMs(ticks: Int): Long {
        // Int.MAX_VALUE is treated as "infinite" and mapped to Long.MAX_VALUE instead of being
        // multiplied out to a finite value.
        if (ticks == Int.MAX_VALUE) return Long.MAX_VALUE
        // MILLIS_PER_TICK is Long, so the product is computed in Long and cannot overflow; 20
        // ticks gives 1000 ms. Negative ticks give negative milliseconds.
        return ticks * MILLIS_PER_TICK
    }
}
