// Stand-in for Minecraft (the host, not served here): the stock network codecs (numbers, VarInts,
// UTF-8 strings, byte arrays, NBT) and the ones that build lists, maps, optionals and id lookups.
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

public interface ByteBufCodecs {
    int MAX_INITIAL_COLLECTION_SIZE = 65536;

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buffer, value) -> buffer.writeByte(value), ByteBuf::readByte);
    StreamCodec<ByteBuf, Short> SHORT = StreamCodec.of((buffer, value) -> buffer.writeShort(value), ByteBuf::readShort);
    StreamCodec<ByteBuf, Integer> UNSIGNED_SHORT = StreamCodec.of((buffer, value) -> buffer.writeShort(value), ByteBuf::readUnsignedShort);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of((buffer, value) -> VarInt.write(buffer, value), VarInt::read);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of((buffer, value) -> VarLong.write(buffer, value), VarLong::read);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = byteArray(Integer.MAX_VALUE);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    StreamCodec<ByteBuf, Vector3f> VECTOR3F = StreamCodec.of(
        (buffer, value) -> {
            buffer.writeFloat(value.x());
            buffer.writeFloat(value.y());
            buffer.writeFloat(value.z());
        },
        buffer -> new Vector3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()));

    StreamCodec<ByteBuf, Quaternionf> QUATERNIONF = StreamCodec.of(
        (buffer, value) -> {
            buffer.writeFloat(value.x());
            buffer.writeFloat(value.y());
            buffer.writeFloat(value.z());
            buffer.writeFloat(value.w());
        },
        buffer -> new Quaternionf(buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat()));

    StreamCodec<ByteBuf, Tag> TAG = tagCodec(() -> NbtAccounter.create(2097152L));
    StreamCodec<ByteBuf, Tag> TRUSTED_TAG = tagCodec(NbtAccounter::unlimitedHeap);
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = compoundTagCodec(() -> NbtAccounter.create(2097152L));
    StreamCodec<ByteBuf, CompoundTag> TRUSTED_COMPOUND_TAG = compoundTagCodec(NbtAccounter::unlimitedHeap);
    StreamCodec<ByteBuf, Optional<CompoundTag>> OPTIONAL_COMPOUND_TAG = StreamCodec.of(
        (buffer, value) -> TAG.encode(buffer, value.isPresent() ? value.get() : EndTag.INSTANCE),
        buffer -> TAG.decode(buffer) instanceof CompoundTag compound ? Optional.of(compound) : Optional.empty());

    /** A tag as its type byte and payload, read within the accounter's quota. */
    static StreamCodec<ByteBuf, Tag> tagCodec(Supplier<NbtAccounter> accounter) {
        return StreamCodec.of(
            (buffer, value) -> {
                try {
                    NbtIo.writeAnyTag(value, new ByteBufOutputStream(buffer));
                } catch (IOException e) {
                    throw new EncoderException("Failed to write NBT: " + e, e);
                }
            },
            buffer -> {
                try {
                    return NbtIo.readAnyTag(new ByteBufInputStream(buffer), accounter.get());
                } catch (IOException e) {
                    throw new DecoderException("Failed to read NBT: " + e, e);
                }
            });
    }

    static StreamCodec<ByteBuf, CompoundTag> compoundTagCodec(Supplier<NbtAccounter> accounter) {
        return tagCodec(accounter).map(
            tag -> {
                if (tag instanceof CompoundTag compound) return compound;
                throw new DecoderException("Not a compound tag: " + tag);
            },
            compound -> compound);
    }

    /** Sends a value as the NBT its codec encodes it to. */
    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        return fromCodec(codec, () -> NbtAccounter.create(2097152L));
    }

    static <T> StreamCodec<ByteBuf, T> fromCodecTrusted(Codec<T> codec) {
        return fromCodec(codec, NbtAccounter::unlimitedHeap);
    }

    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec, Supplier<NbtAccounter> accounter) {
        return tagCodec(accounter).map(
            tag -> codec.parse(NbtOps.INSTANCE, tag).getOrThrow(message -> new DecoderException("Failed to decode: " + message + " " + tag)),
            value -> codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow(message -> new EncoderException("Failed to encode: " + message + " " + value)));
    }

    static <B extends ByteBuf, T> StreamCodec<B, T> fromCodecWithRegistries(Codec<T> codec) {
        // Uses plain NbtOps and ignores the buffer's registries, unlike Minecraft, which encodes
        // through the buffer's registry access.
        StreamCodec<ByteBuf, T> plain = fromCodec(codec);
        return StreamCodec.of(plain::encode, plain::decode);
    }

    static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of(
            (buffer, value) -> {
                if (value.length > maxSize) throw new EncoderException("ByteArray with size " + value.length + " is bigger than allowed " + maxSize);
                VarInt.write(buffer, value.length);
                buffer.writeBytes(value);
            },
            buffer -> {
                int size = VarInt.read(buffer);
                if (size > maxSize) throw new DecoderException("ByteArray with size " + size + " is bigger than allowed " + maxSize);
                byte[] bytes = new byte[size];
                buffer.readBytes(bytes);
                return bytes;
            });
    }

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buffer, value) -> Utf8String.write(buffer, value, maxLength), buffer -> Utf8String.read(buffer, maxLength));
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return StreamCodec.of(
            (buffer, value) -> {
                if (value.isPresent()) {
                    buffer.writeBoolean(true);
                    codec.encode(buffer, value.get());
                } else {
                    buffer.writeBoolean(false);
                }
            },
            buffer -> buffer.readBoolean() ? Optional.of(codec.decode(buffer)) : Optional.empty());
    }

    static int readCount(ByteBuf buffer, int maxSize) {
        int count = VarInt.read(buffer);
        if (count > maxSize) throw new DecoderException(count + " elements exceeded max size of: " + maxSize);
        return count;
    }

    static void writeCount(ByteBuf buffer, int count, int maxSize) {
        if (count > maxSize) throw new EncoderException(count + " elements exceeded max size of: " + maxSize);
        VarInt.write(buffer, count);
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> codec) {
        return collection(factory, codec, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> codec, int maxSize) {
        return new StreamCodec<>() {
            @Override
            public C decode(B buffer) {
                int count = readCount(buffer, maxSize);
                C result = factory.apply(Math.min(count, MAX_INITIAL_COLLECTION_SIZE));
                for (int i = 0; i < count; i++) result.add(codec.decode(buffer));
                return result;
            }

            @Override
            public void encode(B buffer, C value) {
                writeCount(buffer, value.size(), maxSize);
                for (V item : value) codec.encode(buffer, item);
            }
        };
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec.CodecOperation<B, V, C> collection(IntFunction<C> factory) {
        return codec -> collection(factory, codec);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> collection(ArrayList::new, codec);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> collection(ArrayList::new, codec, maxSize);
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(
            IntFunction<? extends M> factory, StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec) {
        return map(factory, keyCodec, valueCodec, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(
            IntFunction<? extends M> factory, StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec, int maxSize) {
        return new StreamCodec<>() {
            @Override
            public M decode(B buffer) {
                int count = readCount(buffer, maxSize);
                M result = factory.apply(Math.min(count, MAX_INITIAL_COLLECTION_SIZE));
                for (int i = 0; i < count; i++) {
                    K key = keyCodec.decode(buffer);
                    V value = valueCodec.decode(buffer);
                    result.put(key, value);
                }
                return result;
            }

            @Override
            public void encode(B buffer, M value) {
                writeCount(buffer, value.size(), maxSize);
                value.forEach((key, item) -> {
                    keyCodec.encode(buffer, key);
                    valueCodec.encode(buffer, item);
                });
            }
        };
    }

    /** Writes a registry entry as its id; the registry is looked up by key (in the root registry) when used. */
    @SuppressWarnings("unchecked")
    static <T> StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, T> registry(
            net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>> registryKey) {
        return new StreamCodec<>() {
            private net.minecraft.core.Registry<T> registry() {
                Object registry = net.minecraft.core.registries.BuiltInRegistries.REGISTRY.get(registryKey.location());
                if (registry == null) throw new IllegalStateException("Missing registry: " + registryKey);
                return (net.minecraft.core.Registry<T>) registry;
            }

            @Override
            public T decode(net.minecraft.network.RegistryFriendlyByteBuf buffer) {
                // Sends the entry's resource location and looks it up in the built-in root
                // registry, while Minecraft sends a VarInt network id resolved through the
                // buffer's registry access, so the two byte layouts differ.
                net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.STREAM_CODEC.decode(buffer);
                T value = registry().get(id);
                if (value == null) throw new DecoderException("Unknown registry entry in " + registryKey + ": " + id);
                return value;
            }

            @Override
            public void encode(net.minecraft.network.RegistryFriendlyByteBuf buffer, T value) {
                net.minecraft.resources.ResourceLocation id = registry().getKey(value);
                if (id == null) throw new EncoderException("Unknown registry element in " + registryKey + ": " + value);
                net.minecraft.resources.ResourceLocation.STREAM_CODEC.encode(buffer, id);
            }
        };
    }

    /** Writes a value as the VarInt id the given function assigns it, and looks it up by id on read. */
    static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, ToIntFunction<T> toId) {
        return new StreamCodec<>() {
            @Override public T decode(ByteBuf buffer) { return byId.apply(VarInt.read(buffer)); }
            @Override public void encode(ByteBuf buffer, T value) { VarInt.write(buffer, toId.applyAsInt(value)); }
        };
    }
}
