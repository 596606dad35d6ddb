/*
 * Draws the polylines described by a JSON design onto this element's background, scaled so the
 * design fits the element. Each entry in "lines" gets its own pose, shifted right by the guide
 * dialog's inset for that line's "level". Each pair of consecutive points becomes filled
 * rectangles of the line's "weight".
 */
package cn.velvatec.ui.documentation

import com.google.gson.JsonObject
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal class EditorialCanvas(
    private val design: JsonObject,
    private val guideDialog: PlayerGuide.GuideDialog,
) : UIElement() {
    override fun drawBackgroundAdditional(context: GUIContext) {
        super.drawBackgroundAdditional(context)
        // Nothing is drawn until layout has given the element a positive size.
        if (sizeWidth <= 0F || sizeHeight <= 0F) return
        val frameScale = sizeHeight / design["height"].asFloat
        // The smaller of the width fit and the height fit is used, so the design fits both ways.
        // For example, a height of 100 against a design height of 50 gives 2. A width of 300,
        // minus a level-2 inset of 20, against a design width of 200 gives 1.4. The scale is then
        // 1.4.
        val scale = min(
            (sizeWidth - guideDialog.editorialInset(design, 2)) / design["width"].asFloat,
            frameScale,
        )
        val graphics = context.graphics
        design.getAsJsonArray("lines").forEach { stroke ->
            val line = stroke.asJsonObject
            graphics.pose().pushPose()
            graphics.pose().translate(
                positionX + guideDialog.editorialInset(design, line["level"].asInt),
                positionY,
                0F,
            )
            graphics.pose().scale(scale, scale, 1F)
            // Forces the alpha byte to opaque, so colors stored without alpha still show.
            val color = line["color"].asInt or 0xFF000000.toInt()
            line.getAsJsonArray("points").map { it.asJsonArray }.zipWithNext().forEach { (a, b) ->
                val dx = b[0].asFloat - a[0].asFloat
                val dy = b[1].asFloat - a[1].asFloat
                // A horizontal or vertical segment is one rectangle, widened by the weight on its
                // far edges.
                if (dx == 0F || dy == 0F) {
                    graphics.fill(
                        min(a[0].asFloat, b[0].asFloat).toInt(),
                        min(a[1].asFloat, b[1].asFloat).toInt(),
                        max(a[0].asFloat, b[0].asFloat).toInt() + line["weight"].asInt,
                        max(a[1].asFloat, b[1].asFloat).toInt() + line["weight"].asInt,
                        color,
                    )
                } else {
                    // Stamps one weight-sized square per unit along the longer axis. A dx of 3 and
                    // a dy of 10 give 10 steps and 11 squares, both ends included.
                    val steps = max(abs(dx), abs(dy)).toInt().coerceAtLeast(1)
                    for (i in 0..steps) {
                        val x = (a[0].asFloat + dx * i / steps).toInt()
                        val y = (a[1].asFloat + dy * i / steps).toInt()
                        graphics.fill(x, y, x + line["weight"].asInt, y + line["weight"].asInt, color)
                    }
                }
            }
            graphics.pose().popPose()
        }
    }
}
