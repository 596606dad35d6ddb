// Stand-in for Minecraft (the host, not served here): a chat text.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

public interface Component extends Message {
    @Override
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(null, key, fallback, args);
    }

    default Style getStyle() { return Style.EMPTY; }

    /**
     * Flattens the text and its siblings into one literal; Minecraft keeps the contents and drops
     * the siblings.
     */
    default MutableComponent plainCopy() { return literal(getString()); }

    default MutableComponent copy() { return plainCopy(); }

    static MutableComponent empty() {
        return literal("");
    }
}
