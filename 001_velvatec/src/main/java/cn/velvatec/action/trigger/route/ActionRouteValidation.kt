/*
 * An asset is valid only when no errors were recorded.
 */
package cn.velvatec.action.trigger.route

data class ActionRouteValidation(
    val errors: List<String> = emptyList(),
) {
    val valid: Boolean get() = errors.isEmpty()
}
