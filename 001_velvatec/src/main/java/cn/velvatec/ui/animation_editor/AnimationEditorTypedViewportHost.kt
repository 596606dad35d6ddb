/*
 * Implements the viewport component's host with immediate drawing through Minecraft's GuiGraphics
 * and font. Panels and borders are filled rectangles, and every string path ends in
 * drawScaledString, which scales the pose stack around a single drawString call. All width checks
 * go through scaledTextWidth, so fitting, centring and plain measuring agree on one rounded-up
 * width. The only stored state is the document and the Minecraft instance.
 */
package cn.velvatec.ui.animation_editor

import java.util.Locale
import kotlin.math.ceil
import kotlin.math.roundToInt
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics

/**
 * The Minecraft instance defaults to the running client but can be passed in, and all font access
 * goes through it.
 */
internal class AnimationEditorTypedViewportHost(
    override val document: AnimationEditorDocument,
    override val viewportMinecraft: Minecraft = Minecraft.getInstance(),
) : AnimationEditorViewportComponent.Host {
    /**
     * This is a getter, so each use reads the font from viewportMinecraft again instead of holding
     * one.
     */
    private val font get() = viewportMinecraft.font

    override fun panel(graphics: GuiGraphics, rect: Rect) {
        graphics.fill(rect.x, rect.y, rect.right, rect.bottom, COLOR_PANEL)
        // The border is drawn after the fill, so its one-pixel edges sit on top of the panel
        // colour.
        border(graphics, rect, COLOR_BORDER)
    }

    override fun drawUiString(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int, shadow: Boolean) {
        drawScaledString(graphics, text, x, y, color, UI_TEXT_SCALE, shadow)
    }

    override fun drawCenteredUiString(graphics: GuiGraphics, text: String, centerX: Int, y: Int, color: Int) {
        // The text starts half its measured width left of centerX, using integer division, so a
        // 15-pixel text at centerX 100 starts at 93. It is always drawn without a shadow.
        drawUiString(graphics, text, centerX - uiTextWidth(text) / 2, y, color, false)
    }

    override fun drawScaledString(
        graphics: GuiGraphics,
        text: String,
        x: Int,
        y: Int,
        color: Int,
        scale: Float,
        shadow: Boolean,
    ) {
        // Empty text returns before the pose stack is touched.
        if (text.isEmpty()) return
        val pose = graphics.pose()
        pose.pushPose()
        pose.scale(scale, scale, 1f)
        // Coordinates are divided by scale so that, after the pose scaling, they land back on x
        // and y. At scale 0.5, x 100 becomes 200 in scaled space and 100 on screen, and rounding
        // can move it by less than one scaled unit.
        graphics.drawString(
            font,
            text,
            (x / scale).roundToInt(),
            (y / scale).roundToInt(),
            color,
            shadow,
        )
        // This pop must pair with the push above, so the scale does not carry into later draws.
        pose.popPose()
    }

    override fun fitText(value: String, maxWidth: Int): String = fitScaledText(value, maxWidth, UI_TEXT_SCALE)

    override fun fitScaledText(value: String, maxWidth: Int, scale: Float): String {
        // A zero or negative width gives an empty string.
        if (maxWidth <= 0) return ""
        if (scaledTextWidth(value, scale) <= maxWidth) return value
        val ellipsis = "..."
        // If even the ellipsis alone doesn't fit, nothing is shown rather than a clipped ellipsis.
        if (maxWidth <= scaledTextWidth(ellipsis, scale)) return ""
        var result = value
        // Each pass drops one trailing character and measures again with the ellipsis attached. If
        // value plus ellipsis measures 52 against a limit of 40, characters go until the total is
        // 40 or less.
        while (result.isNotEmpty() && scaledTextWidth(result + ellipsis, scale) > maxWidth) {
            result = result.dropLast(1)
        }
        // If nothing or only whitespace is left, the ellipsis stands alone.
        return if (result.isBlank()) ellipsis else result + ellipsis
    }

    override fun uiTextWidth(text: String): Int = scaledTextWidth(text, UI_TEXT_SCALE)

    /**
     * The result is rounded up, so a 13-pixel string at scale 0.75 (9.75) measures as 10.
     */
    override fun scaledTextWidth(text: String, scale: Float): Int = ceil(font.width(text) * scale).toInt()

    override fun border(graphics: GuiGraphics, rect: Rect, color: Int) {
        // Four one-pixel strips run along the inside of each edge, and the corners are painted
        // twice.
        graphics.fill(rect.x, rect.y, rect.right, rect.y + 1, color)
        graphics.fill(rect.x, rect.bottom - 1, rect.right, rect.bottom, color)
        graphics.fill(rect.x, rect.y, rect.x + 1, rect.bottom, color)
        graphics.fill(rect.right - 1, rect.y, rect.right, rect.bottom, color)
    }

    /**
     * Locale.ROOT keeps the dot as the decimal separator. Trailing zeros are trimmed, then the
     * dot, so 1.500 gives 1.5, 2.000 gives 2, and 10.000 gives 10, because trimming zeros stops at
     * the dot.
     */
    override fun formatFloat(value: Float): String =
        String.format(Locale.ROOT, "%.3f", value).trimEnd('0').trimEnd('.').ifBlank { "0" }
}
