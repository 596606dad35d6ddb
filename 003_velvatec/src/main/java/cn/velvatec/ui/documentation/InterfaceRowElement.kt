/*
 * Draws leader lines for each leader pair. A pair gives a fraction of the picture's height where
 * its line starts on the picture's right edge, plus a target element. The line runs right to a
 * bend, vertically to the target's level, then right to 10 scaled units left of the target.
 */
package cn.velvatec.ui.documentation

import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext
import kotlin.math.max
import kotlin.math.min

/** Draws bent leader lines from the picture's right edge to each labelled element. */
internal class InterfaceRowElement(
    private val guideDialog: PlayerGuide.GuideDialog,
    private val leaders: List<Pair<Float, UIElement>>,
    private val colors: List<Int>,
) : UIElement() {
    /**
     * Must be assigned before the first draw, or the lateinit access throws.
     */
    lateinit var picture: UIElement

    override fun drawBackgroundAdditional(context: GUIContext) {
        super.drawBackgroundAdditional(context)
        if (picture.sizeWidth <= 0F) return
        // Coordinates are multiplied by scale and the pose is scaled by its inverse, so positions
        // are unchanged but the 2-unit thickness becomes 2 × unit / 4 on screen. A unit of 8 gives
        // a scale of 0.5 and a thickness of 4.
        val scale = 4F / guideDialog.unit
        val graphics = context.graphics
        graphics.pose().pushPose()
        graphics.pose().scale(1F / scale, 1F / scale, 1F)
        leaders.forEachIndexed { i, leader ->
            val x1 = ((picture.positionX + picture.sizeWidth) * scale).toInt()
            val y1 = ((picture.positionY + picture.sizeHeight * leader.first) * scale).toInt()
            val x2 = (leader.second.positionX * scale).toInt() - 10
            val y2 = (leader.second.positionY * scale).toInt() + 10
            // Each later leader bends 4 units further left, so their vertical segments sit side by
            // side.
            val bend = x2 - 20 - i * 4
            // Colors repeat cyclically when there are more leaders than colors.
            val color = colors[i % colors.size]
            graphics.fill(x1, y1, bend, y1 + 2, color)
            graphics.fill(bend, min(y1, y2), bend + 2, max(y1, y2) + 2, color)
            graphics.fill(bend, y2, x2, y2 + 2, color)
        }
        graphics.pose().popPose()
    }
}
