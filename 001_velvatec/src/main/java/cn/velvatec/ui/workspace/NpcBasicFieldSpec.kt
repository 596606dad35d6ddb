/*
 * Holds one NPC basic field's id, label key, optional bounds, step and digits.
 */
package cn.velvatec.ui.workspace

internal data class NpcBasicFieldSpec(
    val id: String,
    val labelKey: String,
    val minimum: Float? = null,
    val maximum: Float? = null,
    val step: Float = 1f,
    val digits: Int = 2
)
