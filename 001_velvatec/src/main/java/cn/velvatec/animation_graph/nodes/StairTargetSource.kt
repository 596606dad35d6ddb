/*
 * Each of the four logValue strings is its constant's name in lowercase.
 */
package cn.velvatec.animation_graph.nodes

/**
 * 区分阶梯目标来源，logValue 为其日志中的文本。
 */
internal enum class StairTargetSource(val logValue: String) {
    RAW("raw"),
    PREALIGN("prealign"),
    LATCHED("latched"),
    NONE("none")
}
