/*
 * Route selector choice whose label defaults to its value.
 */
package cn.velvatec.action.editor.animation

data class ActionRouteSelectorOption(
    val value: String,
    val label: String = value
)
