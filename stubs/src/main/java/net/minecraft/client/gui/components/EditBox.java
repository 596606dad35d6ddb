// Stand-in for Minecraft (the host, not served here): a one-line text field; it keeps and edits its
// text (drawing does nothing).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private boolean editable = true;
    private Predicate<String> filter = s -> true;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        if (responder != null) responder.accept(value);
    }

    public String getValue() { return value; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; if (value.length() > maxLength) setValue(value); }
    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setBordered(boolean bordered) {}
    public void setTextColor(int color) {}
    public void setTextColorUneditable(int color) {}
    public void setTextShadow(boolean shadow) {}
    public int getCursorPosition() { return cursorPos; }
    public void setCursorPosition(int pos) { cursorPos = Math.max(0, Math.min(pos, value.length())); }
    public void moveCursorToEnd(boolean select) { cursorPos = value.length(); }
    public void moveCursorToStart(boolean select) { cursorPos = 0; }
    public void moveCursor(int delta, boolean select) { setCursorPosition(cursorPos + delta); }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    /** Deletes count characters after the cursor, or before it when count is negative. */
    public void deleteChars(int count) {
        if (!editable || count == 0) return;
        int from = Math.max(0, Math.min(cursorPos, cursorPos + count));
        int to = Math.min(value.length(), Math.max(cursorPos, cursorPos + count));
        if (from == to) return;
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        cursorPos = from;
        if (responder != null) responder.accept(value);
    }

    public void insertText(String text) {
        if (!editable) return;
        String next = value.substring(0, cursorPos) + text + value.substring(cursorPos);
        // Rejects the whole insert when the result would pass maxLength, where Minecraft cuts the
        // text to the room left: "abc" with maxLength 4 and "de" typed stays "abc" here but
        // becomes "abcd" there.
        if (next.length() > maxLength || !filter.test(next)) return;
        int pos = cursorPos + text.length();
        setValue(next);
        cursorPos = pos;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!isFocused() || !editable || Character.isISOControl(codePoint)) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || !editable) return false;
        // Only Backspace is handled here; Minecraft also handles arrows, Delete, Home, End and the
        // clipboard shortcuts, and returns true for Backspace even at the start of the text.
        if (keyCode == 259 && cursorPos > 0) {
            int pos = cursorPos - 1;
            setValue(value.substring(0, pos) + value.substring(cursorPos));
            cursorPos = pos;
            return true;
        }
        return false;
    }

    @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
}
