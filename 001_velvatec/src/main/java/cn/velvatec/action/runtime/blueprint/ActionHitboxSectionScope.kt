package cn.velvatec.action.runtime.blueprint

/** section 窗口使用的当前动画轮次与 section 坐标。 */
data class ActionHitboxSectionScope(
    val cycle: Long,
    val sectionName: String,
)
