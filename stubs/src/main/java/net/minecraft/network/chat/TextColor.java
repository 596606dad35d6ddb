// Stand-in for Minecraft (the host, not served here): a text colour, 0xRRGGBB.
package net.minecraft.network.chat;

public final class TextColor {
    private final int value;

    private TextColor(int value) { this.value = value & 0xFFFFFF; }

    public static TextColor fromRgb(int color) { return new TextColor(color); }

    public int getValue() { return value; }

    /**
     * Always gives hex here; Minecraft gives a named colour's name instead.
     */
    public String serialize() { return String.format("#%06X", value); }

    @Override public boolean equals(Object other) { return other instanceof TextColor color && color.value == value; }
    @Override public int hashCode() { return value; }
    @Override public String toString() { return serialize(); }
}
