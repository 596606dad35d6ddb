/*
 * Declares three tick phases, whose ordinals follow their order here (0 to 2).
 */
package cn.velvatec.tools.debug.taint

/**
 * Tick 阶段
 */
enum class TickPhase {
    PRE_TICK,
    TICK,
    POST_TICK
}
