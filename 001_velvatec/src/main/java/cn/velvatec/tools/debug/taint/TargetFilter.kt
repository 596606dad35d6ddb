package cn.velvatec.tools.debug.taint

import kotlinx.serialization.Serializable

/**
 * 目标过滤
 */
@Serializable
data class TargetFilter(
    /** 类名模式 */
    val classPattern: String,
    /** 方法名模式 */
    val methodPattern: String,
    /** 条件表达式 */
    val condition: String?
)
