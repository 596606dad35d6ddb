package cn.velvatec.sheet.reaction

/**
 * Outcome of validating a table; valid exactly when there are no errors.
 */
data class CombatReactionTableValidation(val errors: List<String>) {
    /**
     * Every message is an error; a single one makes the table invalid.
     */
    val valid: Boolean
        get() = errors.isEmpty()
}
