/*
 * Defines the render and input hooks that an editor part can implement. Every default does nothing
 * or returns false, so a part overrides only the events it handles, and false means it did not
 * consume the event. Mouse hooks get the current EditorLayout; key and char hooks do not.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.ui.animation_editor.shared.EditorLayout

import net.minecraft.client.gui.GuiGraphics

interface AnimationEditorComponent {
    fun render(graphics: GuiGraphics, layout: EditorLayout, mouseX: Int, mouseY: Int, partialTick: Float) {}

    fun mouseClicked(layout: EditorLayout, mouseX: Double, mouseY: Double, button: Int): Boolean = false

    fun mouseDragged(layout: EditorLayout, mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean = false

    fun mouseReleased(layout: EditorLayout, mouseX: Double, mouseY: Double, button: Int): Boolean = false

    fun mouseScrolled(layout: EditorLayout, mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean = false

    fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean = false

    fun charTyped(codePoint: Char, modifiers: Int): Boolean = false
}
