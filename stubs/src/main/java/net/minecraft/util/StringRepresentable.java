// Stand-in for Minecraft (the host, not served here): a value with a serialized name.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();

    /** A codec reading and writing the constants by their serialized names. */
    static <E extends Enum<E> & StringRepresentable> com.mojang.serialization.Codec<E> fromEnum(java.util.function.Supplier<E[]> values) {
        return com.mojang.serialization.Codec.STRING.comapFlatMap(name -> {
            for (E value : values.get()) {
                if (value.getSerializedName().equals(name)) {
                    return com.mojang.serialization.DataResult.success(value);
                }
            }
            return com.mojang.serialization.DataResult.error(() -> "Unknown enum name: " + name);
        }, StringRepresentable::getSerializedName);
    }
}
