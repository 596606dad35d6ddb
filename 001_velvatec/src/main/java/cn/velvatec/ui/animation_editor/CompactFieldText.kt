/*
 * Pairs display text with an optional, nullable cursor offset.
 */
package cn.velvatec.ui.animation_editor

internal data class CompactFieldText(val text: String, val cursorOffset: Int?)
