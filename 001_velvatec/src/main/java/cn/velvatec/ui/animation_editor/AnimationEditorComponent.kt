/*
 * Defines the handlers an editor panel can receive. Each one has a default that does nothing or
 * returns false, so an implementation overrides only the events it cares about.
 */
package cn.velvatec.ui.animation_editor

import net.minecraft.client.gui.GuiGraphics

interface AnimationEditorComponent {
    /**
     * Mouse handlers get the current EditorLayout so a component can hit-test against its own
     * area.
     */
    fun render(graphics: GuiGraphics, layout: EditorLayout, mouseX: Int, mouseY: Int, partialTick: Float) {}

    fun mouseClicked(layout: EditorLayout, mouseX: Double, mouseY: Double, button: Int): Boolean = false

    fun mouseDragged(
        layout: EditorLayout,
        mouseX: Double,
        mouseY: Double,
        button: Int,
        dragX: Double,
        dragY: Double
    ): Boolean = false

    fun mouseReleased(layout: EditorLayout, mouseX: Double, mouseY: Double, button: Int): Boolean = false

    fun mouseScrolled(layout: EditorLayout, mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean = false

    /**
     * Keyboard handlers take no layout and return false by default, so the key is left for other
     * handlers.
     */
    fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean = false

    fun charTyped(codePoint: Char, modifiers: Int): Boolean = false
}
