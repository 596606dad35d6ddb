/*
 * Collects validation error messages; valid is true exactly when the list is empty.
 */
package cn.velvatec.action.notifications.asset

data class NotificationLibraryValidationResult(
    val errors: List<String>,
) {
    val valid: Boolean
        get() = errors.isEmpty()
}
