/*
 * Holds one parser diagnostic as a code, a level, a message and an optional location and state id.
 * The secondary constructor accepts the code and level as names and falls back to defaults when a
 * name is unknown.
 */
package cn.velvatec.state_tree.model

/**
 * 解析警告/错误信息
 */
data class ParserWarning(
    val code: WarningCode,
    val level: WarningLevel = WarningLevel.WARN,
    val message: String,
    val location: String? = null,
    val stateId: String? = null
) {
    /**
     * 构造函数：从字符串创建警告
     */
    constructor(
        code: String,
        level: String = "WARN",
        message: String,
        location: String? = null,
        stateId: String? = null
    ) : this(
        try {
            WarningCode.valueOf(code)
        } catch (e: Exception) {
            // Any code name that does not match an enum constant becomes
            // LEAF_NO_COMPLETION_TRANSITION instead of throwing.
            WarningCode.LEAF_NO_COMPLETION_TRANSITION
        },
        try {
            WarningLevel.valueOf(level)
        } catch (e: Exception) {
            WarningLevel.WARN
        },
        message,
        location,
        stateId
    )

    override fun toString(): String {
        return "[${level.name}] ${code.name}: $message (${location ?: "unknown"})"
    }
}
