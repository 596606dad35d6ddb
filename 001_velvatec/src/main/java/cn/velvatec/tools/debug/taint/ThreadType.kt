/*
 * Declares five thread categories, with UNKNOWN after the four named kinds.
 */
package cn.velvatec.tools.debug.taint

/**
 * 线程类型
 */
enum class ThreadType {
    GAME,
    PHYSICS,
    RENDER,
    NETWORK,
    UNKNOWN
}
