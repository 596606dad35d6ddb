// Stand-in for Minecraft (the host, not served here): a GUI element that takes mouse and key input.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

public interface GuiEventListener {
    default void mouseMoved(double mouseX, double mouseY) {}
    default boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }
    default boolean mouseReleased(double mouseX, double mouseY, int button) { return false; }
    default boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }
    default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }
    default boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }
    default boolean keyReleased(int keyCode, int scanCode, int modifiers) { return false; }
    default boolean charTyped(char codePoint, int modifiers) { return false; }

    default boolean mouseClicked(MouseButtonEvent event, boolean fromKeyboard) { return mouseClicked(event.x(), event.y(), event.button()); }
    default boolean mouseReleased(MouseButtonEvent event) { return mouseReleased(event.x(), event.y(), event.button()); }
    default boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) { return mouseDragged(event.x(), event.y(), event.button(), dragX, dragY); }
    default boolean keyPressed(KeyEvent event) { return keyPressed(event.key(), event.scancode(), event.modifiers()); }
    default boolean keyReleased(KeyEvent event) { return keyReleased(event.key(), event.scancode(), event.modifiers()); }
    default boolean charTyped(CharacterEvent event) { return charTyped((char) event.codepoint(), event.modifiers()); }

    default boolean isMouseOver(double mouseX, double mouseY) { return false; }
    default void setFocused(boolean focused) {}
    default boolean isFocused() { return false; }
}
