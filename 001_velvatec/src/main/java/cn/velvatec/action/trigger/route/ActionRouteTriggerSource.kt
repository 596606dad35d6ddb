/*
 * Defines how a route is triggered and parses its stored text.
 */
package cn.velvatec.action.trigger.route

enum class ActionRouteTriggerSource {
    INPUT,
    EVENT;

    companion object {
        fun fromSerialized(raw: String): ActionRouteTriggerSource {
            val normalized = raw.trim()
            // Blank text defaults to INPUT; other text must match a name, ignoring case.
            if (normalized.isEmpty()) {
                return INPUT
            }
            return entries.firstOrNull { it.name.equals(normalized, ignoreCase = true) }
                ?: throw IllegalArgumentException("不支持的 Action 路由触发方式")
        }
    }
}
