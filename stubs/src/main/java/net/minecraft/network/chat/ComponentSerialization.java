// Stand-in for Minecraft (the host, not served here): ComponentSerialization, the network form of a
// chat text. A translatable text travels as its key, fallback and arguments (as text); any other text
// travels as its plain string.
package net.minecraft.network.chat;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    private ComponentSerialization() {}

    /**
     * Uses its own layout here instead of Minecraft's NBT form. Style and argument types are lost,
     * a translatable text also loses its siblings, and any other text arrives as one flattened
     * literal.
     */
    public static final StreamCodec<ByteBuf, Component> TRUSTED_CONTEXT_FREE_STREAM_CODEC = StreamCodec.of(
        (buffer, value) -> {
            if (value instanceof MutableComponent mutable && mutable.getKey() != null) {
                buffer.writeBoolean(true);
                ByteBufCodecs.STRING_UTF8.encode(buffer, mutable.getKey());
                buffer.writeBoolean(mutable.getFallback() != null);
                if (mutable.getFallback() != null) ByteBufCodecs.STRING_UTF8.encode(buffer, mutable.getFallback());
                Object[] args = mutable.getArgs() == null ? new Object[0] : mutable.getArgs();
                ByteBufCodecs.VAR_INT.encode(buffer, args.length);
                for (Object arg : args) {
                    ByteBufCodecs.STRING_UTF8.encode(buffer, arg instanceof Component text ? text.getString() : String.valueOf(arg));
                }
            } else {
                buffer.writeBoolean(false);
                ByteBufCodecs.STRING_UTF8.encode(buffer, value.getString());
            }
        },
        buffer -> {
            if (!buffer.readBoolean()) return Component.literal(ByteBufCodecs.STRING_UTF8.decode(buffer));
            String key = ByteBufCodecs.STRING_UTF8.decode(buffer);
            String fallback = buffer.readBoolean() ? ByteBufCodecs.STRING_UTF8.decode(buffer) : null;
            int count = ByteBufCodecs.VAR_INT.decode(buffer);
            Object[] args = new Object[Math.max(0, count)];
            for (int i = 0; i < args.length; i++) args[i] = ByteBufCodecs.STRING_UTF8.decode(buffer);
            return fallback == null ? Component.translatable(key, args) : Component.translatableWithFallback(key, fallback, args);
        });
}
