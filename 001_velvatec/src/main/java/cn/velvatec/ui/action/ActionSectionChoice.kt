/*
 * A section marker's name and time, shown as a picker label.
 */
package cn.velvatec.ui.action

data class ActionSectionChoice(
    val name: String,
    val time: Double,
)
