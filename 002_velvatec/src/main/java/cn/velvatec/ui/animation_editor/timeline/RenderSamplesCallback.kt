/*
 * Adapts a curve lane session into a seven-argument function value, so rendering code can take it
 * as a callback.
 */
package cn.velvatec.ui.animation_editor
import cn.velvatec.ui.animation_editor.Rect
import net.minecraft.client.gui.GuiGraphics

internal class RenderSamplesCallback(
    private val receiver: AnimationEditorTypedCurveLaneSession
) : (GuiGraphics, Rect, String, Int, Int, Int, Boolean) -> Unit {
    override fun invoke(
        p1: GuiGraphics,
        p2: Rect,
        p3: String,
        p4: Int,
        p5: Int,
        p6: Int,
        p7: Boolean
    ) {
        // The arguments pass through unchanged and in the same order.
        receiver.renderSamples(p1, p2, p3, p4, p5, p6, p7)
    }
}
