// Stand-in for Minecraft (the host, not served here): a chat text that more text can be appended to.
// A translatable text has no language file here, so it reads as its fallback with the arguments put in
// (%s, %1$s), or, without a fallback, as its key followed by its arguments.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final String fallback;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this(text, key, null, args);
    }

    MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }
    public Object[] getArgs() { return args; }
    public List<Component> getSiblings() { return siblings; }

    public String getFallback() { return fallback; }

    @Override
    public Style getStyle() { return style; }

    public MutableComponent setStyle(Style newStyle) {
        this.style = newStyle;
        return this;
    }

    public MutableComponent withStyle(java.util.function.UnaryOperator<Style> modifier) {
        return setStyle(modifier.apply(style));
    }

    public MutableComponent withStyle(Style added) {
        return setStyle(added.applyTo(style));
    }

    public MutableComponent withColor(int rgb) {
        return withStyle(current -> current.withColor(rgb));
    }

    /** A copy of this text alone: same content and style, no siblings. */
    @Override
    public MutableComponent plainCopy() {
        // Minecraft's plainCopy keeps only the contents and leaves the style empty; this one also
        // carries the style over.
        return new MutableComponent(text, key, fallback, args).setStyle(style);
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = plainCopy();
        copy.siblings.addAll(siblings);
        return copy;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String sibling) {
        return append(Component.literal(sibling));
    }

    @Override
    public String getString() {
        StringBuilder builder = new StringBuilder();
        if (text != null) {
            builder.append(text);
        } else if (fallback != null) {
            builder.append(format(fallback, args));
        } else {
            // Without a fallback, this puts each argument after the key. Minecraft, with no
            // translation loaded, shows the key read as its own format, so arguments appear only
            // where the key holds %s.
            builder.append(key);
            for (Object arg : args) {
                builder.append(' ').append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
            }
        }
        for (Component sibling : siblings) builder.append(sibling.getString());
        return builder.toString();
    }

    private static String format(String pattern, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            char kind = pattern.charAt(i + 1);
            if (kind == '%') {
                out.append('%');
                i++;
            } else if (kind == 's') {
                out.append(argText(args, next++));
                i++;
            } else {
                int end = pattern.indexOf("$s", i);
                if (end > i + 1 && pattern.substring(i + 1, end).chars().allMatch(Character::isDigit)) {
                    out.append(argText(args, Integer.parseInt(pattern.substring(i + 1, end)) - 1));
                    i = end + 1;
                } else {
                    out.append(c);
                }
            }
        }
        return out.toString();
    }

    private static String argText(Object[] args, int index) {
        if (index < 0 || index >= args.length) return "";
        Object arg = args[index];
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }

    /**
     * Gives the plain string; Minecraft's toString describes the contents, style and siblings
     * instead.
     */
    @Override
    public String toString() { return getString(); }
}
