/*
 * Validation outcome: valid depends only on errors, whatever conflicting bindings it lists.
 */
package cn.velvatec.input_mapping.asset

/** 校验结果。 */
data class InputMappingValidation(
    val errors: List<String> = emptyList(),
    val conflictingBindings: List<InputMappingBinding> = emptyList(),
) {
    val valid: Boolean get() = errors.isEmpty()
}
