// Stand-in for NeoForge (the host, not served here): extra stream codecs.
package net.neoforged.neoforge.network.codec;

import java.util.function.Supplier;
import net.minecraft.network.codec.StreamCodec;

public final class NeoForgeStreamCodecs {
    private NeoForgeStreamCodecs() {}

    /** A codec made on first use (for codecs that refer to themselves or to late registries). */
    public static <B, V> StreamCodec<B, V> lazy(Supplier<StreamCodec<B, V>> supplier) {
        return new StreamCodec<>() {
            private StreamCodec<B, V> codec;

            private StreamCodec<B, V> codec() {
                if (codec == null) codec = supplier.get();
                return codec;
            }

            @Override public V decode(B buffer) { return codec().decode(buffer); }
            @Override public void encode(B buffer, V value) { codec().encode(buffer, value); }
        };
    }
}
