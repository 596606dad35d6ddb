package cn.velvatec.input_mapping.asset

/**
 * Modifier keys that must be held together with a binding's key.
 */
data class InputModifiers(
    val control: Boolean = false,
    val shift: Boolean = false,
    val alt: Boolean = false,
)
