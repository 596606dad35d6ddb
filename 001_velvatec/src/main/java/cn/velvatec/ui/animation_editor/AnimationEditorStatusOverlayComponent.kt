/*
 * Draws the editor's status bar as an 18-pixel strip along the bottom of the host's area. The bar
 * shows the model name, then either a short-lived message or a footer with the animation name,
 * scrub time and dirty state. show stores a message with a deadline 2.4 seconds ahead, and
 * activeMessage returns it only until then. dismiss zeroes the deadline so the footer comes back
 * at once.
 */
package cn.velvatec.ui.animation_editor

import net.minecraft.client.gui.GuiGraphics

internal class AnimationEditorStatusOverlayComponent(
    private val host: Host,
) {
    /**
     * The ready text starts out hidden, because untilMs is zero until show is first called.
     */
    private var message: String = aeText("status.ready")
    private var untilMs: Long = 0L

    fun render(graphics: GuiGraphics) {
        val stateText = activeMessage() ?: aeText(
            "status.footer",
            host.statusAnimationName,
            host.formatFloat(host.statusScrubTime),
            aeText(if (host.statusDirty) "status.dirty" else "status.clean"),
        )
        val text = "${host.statusModelName}  |  $stateText"
        graphics.fill(0, host.statusHeight - 18, host.statusWidth, host.statusHeight, 0xFF2D2D30.toInt())
        host.drawUiString(graphics, host.fitText(text, host.statusWidth - 40), 8, host.statusHeight - 18 + 6, 0xFFA8A8A8.toInt(), false)
    }

    fun show(message: String) {
        this.message = message
        untilMs = System.currentTimeMillis() + 2400L
    }

    fun dismiss() {
        untilMs = 0L
    }

    fun activeMessage(now: Long = System.currentTimeMillis()): String? {
        return message.takeIf { it.isNotBlank() && now < untilMs }
    }

    fun borderColor(message: String): Int = animationEditorStatusBorderColor(message)

    interface Host {
        val statusWidth: Int
        val statusHeight: Int
        val statusModelName: String
        val statusAnimationName: String
        val statusScrubTime: Float
        val statusDirty: Boolean

        fun formatFloat(value: Float): String
        fun fitText(value: String, maxWidth: Int): String
        fun drawUiString(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int, shadow: Boolean)
    }
}
