// Stand-in for Minecraft (the host, not served here): how a chat text looks (colour, bold, italic,
// underlined, strikethrough, obfuscated). Immutable: each with... returns a changed copy.
package net.minecraft.network.chat;

import java.util.Objects;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    public TextColor getColor() { return color; }
    public boolean isBold() { return bold == Boolean.TRUE; }
    public boolean isItalic() { return italic == Boolean.TRUE; }
    public boolean isUnderlined() { return underlined == Boolean.TRUE; }
    public boolean isStrikethrough() { return strikethrough == Boolean.TRUE; }
    public boolean isObfuscated() { return obfuscated == Boolean.TRUE; }
    /**
     * Compares by value, so a copy with every part unset counts as empty; Minecraft checks
     * identity with EMPTY.
     */
    public boolean isEmpty() { return this.equals(EMPTY); }

    public Style withColor(TextColor newColor) { return new Style(newColor, bold, italic, underlined, strikethrough, obfuscated); }
    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }
    public Style withBold(Boolean value) { return new Style(color, value, italic, underlined, strikethrough, obfuscated); }
    public Style withItalic(Boolean value) { return new Style(color, bold, value, underlined, strikethrough, obfuscated); }
    public Style withUnderlined(Boolean value) { return new Style(color, bold, italic, value, strikethrough, obfuscated); }
    public Style withStrikethrough(Boolean value) { return new Style(color, bold, italic, underlined, value, obfuscated); }
    public Style withObfuscated(Boolean value) { return new Style(color, bold, italic, underlined, strikethrough, value); }
    /** Fonts are not drawn here, so the style is returned unchanged. */
    public Style withFont(net.minecraft.resources.ResourceLocation font) { return this; }

    /** This style, with the other style's unset parts filled in from this one. */
    public Style applyTo(Style other) {
        if (this == EMPTY) return other;
        if (other == EMPTY) return this;
        // Here the argument's set parts win and this style only fills the gaps, the reverse of
        // Minecraft, where this style's set parts win: red.applyTo(blue) gives blue here but red
        // there, which also changes what MutableComponent.withStyle(Style) keeps.
        return new Style(other.color != null ? other.color : color,
            other.bold != null ? other.bold : bold,
            other.italic != null ? other.italic : italic,
            other.underlined != null ? other.underlined : underlined,
            other.strikethrough != null ? other.strikethrough : strikethrough,
            other.obfuscated != null ? other.obfuscated : obfuscated);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Style style && Objects.equals(color, style.color) && Objects.equals(bold, style.bold)
            && Objects.equals(italic, style.italic) && Objects.equals(underlined, style.underlined)
            && Objects.equals(strikethrough, style.strikethrough) && Objects.equals(obfuscated, style.obfuscated);
    }

    @Override
    public int hashCode() { return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated); }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
            + ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + "}";
    }
}
