package cn.velvatec.action.notifications.registry

/**
 * 动作条目类别。
 */
enum class ActionEntryKind(
    /** 序列化名称。 */
    val serializedName: String,
) {
    /** 持续时间窗口。 */
    WINDOW("window"),

    /** 瞬时标记。 */
    MARKER("marker");

    companion object {
        /**
         * 从序列化名称读取条目类别。
         *
         * @param raw 条目类别名称。
         * @return 条目类别。
         * @throws IllegalStateException 未知名称时抛出。
         */
        fun fromSerializedName(raw: String): ActionEntryKind {
            // Matching ignores case and surrounding whitespace, so " Window " reads as WINDOW.
            val normalized = raw.trim().lowercase()
            // Any other name fails here instead of falling back to a default kind.
            return entries.firstOrNull { it.serializedName == normalized }
                ?: error("不支持的动作条目类型。")
        }
    }
}
