// Stand-in for Minecraft (the host, not served here): reads and writes NBT in the game's binary form
// (a type byte, a name for the root in files, then the payload), plain or gzip-compressed.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            return readCompressed(input, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
        // Leaves the gzip stream and the caller's stream open, unlike Minecraft, which reads
        // inside try-with-resources and so closes the stream it is given.
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input)));
        return read(data, accounter);
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        // Opens the file with default options, so writes are not synchronous, unlike Minecraft,
        // which opens with SYNC as well as create, truncate and write.
        try (OutputStream output = Files.newOutputStream(path)) {
            writeCompressed(tag, output);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(output)));
        write(tag, data);
        data.flush();
        data.close();
    }

    public static void write(CompoundTag tag, Path path) throws IOException {
        // Also opened without SYNC, unlike Minecraft.
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {
            write(tag, output);
        }
    }

    public static CompoundTag read(Path path) throws IOException {
        if (!Files.exists(path)) return null;
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
            return read(input, NbtAccounter.unlimitedHeap());
        }
    }

    public static CompoundTag read(DataInput input) throws IOException {
        return read(input, NbtAccounter.unlimitedHeap());
    }

    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        if (readUnnamedTag(input, accounter) instanceof CompoundTag compound) return compound;
        throw new IOException("Root tag must be a named compound tag");
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        writeUnnamedTag(tag, output);
    }

    /** A tag as files hold it: type byte, an empty name, payload. */
    public static void writeUnnamedTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            output.writeUTF("");
            tag.write(output);
        }
    }

    /** A tag as the network sends it: type byte, payload, no name. */
    public static void writeAnyTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) tag.write(output);
    }

    public static Tag readAnyTag(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        if (type == Tag.TAG_END) return EndTag.INSTANCE;
        return readTagPayload(type, input, accounter);
    }

    private static Tag readUnnamedTag(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        if (type == Tag.TAG_END) return EndTag.INSTANCE;
        input.readUTF();
        return readTagPayload(type, input, accounter);
    }

    /**
     * Payload IOExceptions reach the caller as they are, unlike Minecraft, which wraps them in a
     * ReportedException carrying a crash report.
     */
    static Tag readTagPayload(byte type, DataInput input, NbtAccounter accounter) throws IOException {
        switch (type) {
            case Tag.TAG_END: return EndTag.INSTANCE;
            case Tag.TAG_BYTE: accounter.accountBytes(9); return ByteTag.valueOf(input.readByte());
            case Tag.TAG_SHORT: accounter.accountBytes(10); return ShortTag.valueOf(input.readShort());
            case Tag.TAG_INT: accounter.accountBytes(12); return IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG: accounter.accountBytes(16); return LongTag.valueOf(input.readLong());
            case Tag.TAG_FLOAT: accounter.accountBytes(12); return FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE: accounter.accountBytes(16); return DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_STRING: {
                accounter.accountBytes(36);
                String text = input.readUTF();
                accounter.accountBytes(2L * text.length());
                return StringTag.valueOf(text);
            }
            case Tag.TAG_BYTE_ARRAY: {
                int length = input.readInt();
                accounter.accountBytes(24 + length);
                byte[] data = new byte[length];
                input.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_INT_ARRAY: {
                int length = input.readInt();
                accounter.accountBytes(24 + 4L * length);
                int[] data = new int[length];
                for (int i = 0; i < length; i++) data[i] = input.readInt();
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY: {
                int length = input.readInt();
                accounter.accountBytes(24 + 8L * length);
                long[] data = new long[length];
                for (int i = 0; i < length; i++) data[i] = input.readLong();
                return new LongArrayTag(data);
            }
            case Tag.TAG_LIST: {
                accounter.pushDepth();
                try {
                    accounter.accountBytes(37);
                    byte elementType = input.readByte();
                    int length = input.readInt();
                    if (elementType == Tag.TAG_END && length > 0) throw new IOException("Missing type on ListTag");
                    // Charges no extra 4 bytes per element, unlike Minecraft, which adds 4 ×
                    // length on top of the 37. A 100-element byte list costs 37 + 900 = 937 here
                    // but 1337 in the game.
                    List<Tag> items = new ArrayList<>(Math.min(length, 512));
                    for (int i = 0; i < length; i++) items.add(readTagPayload(elementType, input, accounter));
                    return new ListTag(items, elementType);
                } finally {
                    accounter.popDepth();
                }
            }
            case Tag.TAG_COMPOUND: {
                accounter.pushDepth();
                try {
                    accounter.accountBytes(48);
                    Map<String, Tag> tags = new HashMap<>();
                    byte entryType;
                    while ((entryType = input.readByte()) != Tag.TAG_END) {
                        String key = input.readUTF();
                        accounter.accountBytes(28 + 2L * key.length());
                        tags.put(key, readTagPayload(entryType, input, accounter));
                    }
                    return new CompoundTag(tags);
                } finally {
                    accounter.popDepth();
                }
            }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }
}
