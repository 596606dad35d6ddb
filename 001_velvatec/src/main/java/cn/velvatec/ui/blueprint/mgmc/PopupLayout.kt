/*
 * Popup position and size as floats, compared by value.
 */
package cn.velvatec.ui.blueprint.mgmc

internal data class PopupLayout(val x: Float, val y: Float, val width: Float, val height: Float)
