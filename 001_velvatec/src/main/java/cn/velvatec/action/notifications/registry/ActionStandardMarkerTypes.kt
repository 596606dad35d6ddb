package cn.velvatec.action.notifications.registry

/**
 * 标准时间轨道 marker 类型定义。
 *
 * marker 为单点语义，本实现只冻结 marker 的 ID 与展示名。
 */
object ActionStandardMarkerTypes {

    /** 段落标记类型 ID。 */
    const val SECTION: String = "dbe:section"

    /** 脚步标记类型 ID。 */
    const val FOOTSTEP: String = "dbe:footstep"

    /** 动作完成标记类型 ID。 */
    const val ACTION_FINISHED: String = "dbe:action_finished"

    /** 声音事件标记类型 ID。 */
    const val SOUND: String = "dbe:sound"

    /** 指令事件标记类型 ID。 */
    const val COMMAND: String = "dbe:command"

    /** 同步标记类型 ID。 */
    const val SYNC: String = "dbe:sync"

    /** 自定义标记类型 ID。 */
    const val CUSTOM_MARKER: String = "dbe:custom_marker"

    /** 标准标记类型集合（全部为 marker）。 */
    val ALL: List<ActionEntryTypeDefinition> = listOf(
        marker(SECTION, "Section"),
        marker(FOOTSTEP, "脚步"),
        marker(ACTION_FINISHED, "动作完成"),
        marker(SOUND, "声音事件"),
        marker(COMMAND, "指令事件"),
        marker(SYNC, "同步标记"),
        marker(CUSTOM_MARKER, "自定义标记"),
    )

    /**
     * 创建 marker 类型定义。
     *
     * @param id marker ID。
     * @param displayName 展示名称。
     * @return 动作条目类型定义。
     */
    private fun marker(id: String, displayName: String): ActionEntryTypeDefinition =
        ActionEntryTypeDefinition(
            id = id,
            kind = ActionEntryKind.MARKER,
            displayName = displayName,
        )

}
