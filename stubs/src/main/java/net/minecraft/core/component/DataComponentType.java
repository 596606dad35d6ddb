// Stand-in for Minecraft (the host, not served here): a kind of data an item stack carries.
package net.minecraft.core.component;

public interface DataComponentType<T> {
    static <T> Builder<T> builder() { return new Builder<>(); }

    class Builder<T> {
        private com.mojang.serialization.Codec<T> codec;
        private net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(com.mojang.serialization.Codec<T> codec) { this.codec = codec; return this; }
        public Builder<T> networkSynchronized(net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.RegistryFriendlyByteBuf, T> streamCodec) { this.streamCodec = streamCodec; return this; }
        public Builder<T> cacheEncoding() { return this; }
        /**
         * The built type keeps neither codec, unlike the game's, whose type exposes both.
         */
        public DataComponentType<T> build() { return new DataComponentType<>() {}; }
    }
}
