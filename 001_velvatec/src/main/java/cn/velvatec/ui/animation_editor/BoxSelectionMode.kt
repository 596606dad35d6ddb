/*
 * Three ways a box selection combines with the existing selection.
 */
package cn.velvatec.ui.animation_editor

internal enum class BoxSelectionMode {
    REPLACE,
    ADD,
    REMOVE
}
