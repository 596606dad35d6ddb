/*
 * Carries collected error messages; the result is valid exactly when none were recorded.
 */
package cn.velvatec.action.authoring

data class ActionCategoryValidation(
    val errors: List<String> = emptyList()
) {
    val valid: Boolean get() = errors.isEmpty()
}
