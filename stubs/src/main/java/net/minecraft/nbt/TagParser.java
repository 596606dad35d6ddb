// Stand-in for Minecraft (the host, not served here): reads NBT from its text form (SNBT), e.g.
// {name:"x",count:3b,items:[1,2],ids:[I;1,2]}.
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TagParser {
    private static final Pattern DOUBLE_PATTERN_NOSUFFIX = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE_PATTERN = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT_PATTERN = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE_PATTERN = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG_PATTERN = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT_PATTERN = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT_PATTERN = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final StringReader reader;

    public TagParser(StringReader reader) {
        this.reader = reader;
    }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        return new TagParser(new StringReader(text)).readSingleStruct();
    }

    CompoundTag readSingleStruct() throws CommandSyntaxException {
        CompoundTag tag = readStruct();
        reader.skipWhitespace();
        if (reader.canRead()) throw CommandSyntaxException.at(reader, "Unexpected trailing data");
        return tag;
    }

    public String readKey() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Expected key");
        return reader.readString();
    }

    public Tag readValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Expected value");
        char next = reader.peek();
        if (next == '{') return readStruct();
        if (next == '[') return readList();
        return readTypedValue();
    }

    protected Tag readTypedValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        int start = reader.getCursor();
        if (StringReader.isQuotedStringStart(reader.peek())) return StringTag.valueOf(reader.readQuotedString());
        String text = reader.readUnquotedString();
        if (text.isEmpty()) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Expected value");
        }
        return type(text);
    }

    private Tag type(String text) {
        try {
            if (FLOAT_PATTERN.matcher(text).matches()) return FloatTag.valueOf(Float.parseFloat(text.substring(0, text.length() - 1)));
            if (BYTE_PATTERN.matcher(text).matches()) return ByteTag.valueOf(Byte.parseByte(text.substring(0, text.length() - 1)));
            if (LONG_PATTERN.matcher(text).matches()) return LongTag.valueOf(Long.parseLong(text.substring(0, text.length() - 1)));
            if (SHORT_PATTERN.matcher(text).matches()) return ShortTag.valueOf(Short.parseShort(text.substring(0, text.length() - 1)));
            if (INT_PATTERN.matcher(text).matches()) return IntTag.valueOf(Integer.parseInt(text));
            if (DOUBLE_PATTERN.matcher(text).matches()) return DoubleTag.valueOf(Double.parseDouble(text.substring(0, text.length() - 1)));
            if (DOUBLE_PATTERN_NOSUFFIX.matcher(text).matches()) return DoubleTag.valueOf(Double.parseDouble(text));
            if ("true".equalsIgnoreCase(text)) return ByteTag.ONE;
            if ("false".equalsIgnoreCase(text)) return ByteTag.ZERO;
        } catch (NumberFormatException ignored) {
            // out of range for its suffix: read as a string, as the game does
        }
        return StringTag.valueOf(text);
    }

    public CompoundTag readStruct() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            int start = reader.getCursor();
            String key = readKey();
            if (key.isEmpty()) {
                reader.setCursor(start);
                throw CommandSyntaxException.at(reader, "Expected key");
            }
            expect(':');
            tag.put(key, readValue());
            if (!hasElementSeparator()) break;
            if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Expected key");
        }
        expect('}');
        return tag;
    }

    private Tag readList() throws CommandSyntaxException {
        if (reader.canRead(3) && !StringReader.isQuotedStringStart(reader.peek(1)) && reader.peek(2) == ';') {
            return readArrayTag();
        }
        expect('[');
        reader.skipWhitespace();
        if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Expected value");
        ListTag list = new ListTag();
        while (reader.peek() != ']') {
            int start = reader.getCursor();
            Tag value = readValue();
            if (!list.addTag(list.size(), value)) {
                reader.setCursor(start);
                throw CommandSyntaxException.at(reader, "Can't insert tag of type " + value.getId() + " into list of " + list.getElementType());
            }
            if (!hasElementSeparator()) break;
            if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Expected value");
        }
        expect(']');
        return list;
    }

    private Tag readArrayTag() throws CommandSyntaxException {
        expect('[');
        int start = reader.getCursor();
        char kind = reader.read();
        reader.read();
        reader.skipWhitespace();
        if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Expected value");
        List<Tag> items = new ArrayList<>();
        while (reader.peek() != ']') {
            Tag value = readValue();
            items.add(value);
            if (!hasElementSeparator()) break;
            if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Expected value");
        }
        expect(']');
        switch (kind) {
            case 'B': {
                byte[] data = new byte[items.size()];
                for (int i = 0; i < data.length; i++) data[i] = number(items.get(i)).getAsByte();
                return new ByteArrayTag(data);
            }
            case 'I': {
                int[] data = new int[items.size()];
                for (int i = 0; i < data.length; i++) data[i] = number(items.get(i)).getAsInt();
                return new IntArrayTag(data);
            }
            case 'L': {
                long[] data = new long[items.size()];
                for (int i = 0; i < data.length; i++) data[i] = number(items.get(i)).getAsLong();
                return new LongArrayTag(data);
            }
            default:
                reader.setCursor(start);
                throw CommandSyntaxException.at(reader, "Invalid array type '" + kind + "'");
        }
    }

    private NumericTag number(Tag tag) throws CommandSyntaxException {
        if (tag instanceof NumericTag numeric) return numeric;
        throw CommandSyntaxException.at(reader, "Expected a number in array, got " + tag);
    }

    private boolean hasElementSeparator() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private void expect(char expected) throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead() || reader.peek() != expected) throw CommandSyntaxException.at(reader, "Expected '" + expected + "'");
        reader.skip();
    }
}
