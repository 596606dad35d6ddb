package cn.velvatec.state_tree.model

/**
 * 状态机执行记录数据类
 *
 * 用于存储和显示状态机的事件记录信息
 *
 * @property timestamp 事件发生的时间戳
 * @property eventType 事件类型
 * @property stateId 相关的状态ID
 * @property eventName 事件名称
 * @property data 额外的键值对数据
 */
data class StateTreeExecutionRecord(
    val timestamp: Long,
    val eventType: String,
    val stateId: String?,
    val eventName: String?,
    val data: Map<String, Any?> = emptyMap()
) {
    /**
     * 返回事件记录的简单描述字符串
     */
    override fun toString(): String {
        // The stateId is preferred, then the eventName. "unknown" is shown only when both are
        // null.
        return "[$timestamp] $eventType: ${stateId ?: eventName ?: "unknown"}"
    }
}
