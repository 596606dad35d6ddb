package cn.velvatec.tools.blueprint.client.state_tree.support

import kotlin.math.ceil
import kotlin.math.floor

/**
 * The state tree editor lays itself out in virtual units that stay the same size whatever the GUI
 * scale: one virtual unit is one GUI unit at the editor's own scale of 2 window pixels.
 */
object StateTreeEditorDisplayScale {
    /**
     * The editor is laid out for GUI scale 2. At GUI scale 4, forGuiScale gives 2 / 4 = 0.5, so a
     * 100 unit panel spans 50 GUI units, which is 200 pixels, as at scale 2.
     */
    private const val EDITOR_NATIVE_SCALE = 2.0

    /** GUI units per virtual unit when nothing is known about the window yet. */
    fun uiScale(): Double = 1.0

    /** GUI units per virtual unit for a window whose GUI scale is nativeScale pixels per GUI unit. */
    fun forGuiScale(nativeScale: Double): Double =
        if (nativeScale.isFinite() && nativeScale > 0.0) EDITOR_NATIVE_SCALE / nativeScale else uiScale()

    /**
     * For example, 300 GUI units at scale 0.5 are 600 virtual units.
     */
    fun toVirtual(value: Double, scale: Double): Double = value / safe(scale)

    /**
     * Floors so content never overruns the real size, and is at least 1 so callers never get a
     * zero size.
     */
    fun virtualSize(actual: Int, scale: Double): Int = floor(actual / safe(scale)).toInt().coerceAtLeast(1)

    /** A scissor's left or top edge, in GUI units, rounded outwards. */
    fun scissorStart(virtual: Int, scale: Double): Int = floor(virtual * safe(scale)).toInt()

    /** A scissor's right or bottom edge, in GUI units, rounded outwards. */
    fun scissorEnd(virtual: Int, scale: Double): Int = ceil(virtual * safe(scale)).toInt()

    /**
     * Zero, negative, NaN and infinite scales fall back to 1, which avoids division by zero.
     */
    private fun safe(scale: Double): Double = if (scale.isFinite() && scale > 0.0) scale else 1.0
}
