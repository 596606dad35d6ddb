/*
 * Outcome of a tag reference scan, turned into a user message when not safe.
 */
package cn.velvatec.action.tag

data class ActionTagReferenceScan(
    val usages: Set<String> = emptySet(),
    val errors: List<String> = emptyList(),
) {
    val safe: Boolean get() = usages.isEmpty() && errors.isEmpty()

    fun failureMessage(): String =
        when {
            // Errors take precedence over usages; at most three errors or five usages are shown.
            errors.isNotEmpty() -> "无法检查标签引用：${errors.take(3).joinToString("；")}"
            usages.isNotEmpty() -> "标签仍被 Action 使用：${usages.take(5).joinToString("、")}"
            else -> ""
        }
}
