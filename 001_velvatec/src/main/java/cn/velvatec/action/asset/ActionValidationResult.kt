package cn.velvatec.action.asset

/**
 * Outcome of a validation: valid exactly when there are no errors.
 */
data class ActionValidationResult(val errors: List<String>) {
    /**
     * Computed on each read, so it always agrees with errors.
     */
    val valid: Boolean
        get() = errors.isEmpty()
}
