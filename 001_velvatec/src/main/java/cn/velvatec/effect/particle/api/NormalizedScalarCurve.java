/*
 * Holds a multiplier curve over time in [0, 1]. It is made of up to 16 keys, each clamped to time
 * [0, 1] and value [0, 16], and blended by linear, smoothstep or step interpolation. Every path
 * that builds a curve, including fromJson and read, goes through the compact constructor, so keys
 * are always sorted, unique by time and capped. The curve round-trips through JSON and through a
 * network buffer.
 */
package cn.velvatec.effect.particle.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;

/** Multiplier curve sampled over normalized time; a curve without keys is a constant one. */
public record NormalizedScalarCurve(Interpolation interpolation, List<Key> keys) {

    public static final int MAX_KEYS = 16;
    public static final float MAX_VALUE = 16.0F;
    public static final NormalizedScalarCurve CONSTANT_ONE = new NormalizedScalarCurve(Interpolation.SMOOTH, List.of());

    public NormalizedScalarCurve {
        interpolation = interpolation == null ? Interpolation.SMOOTH : interpolation;
        // normalizeKeys drops nulls, sorts by time and keeps one key per time, so sample can rely
        // on strictly increasing times.
        keys = normalizeKeys(keys);
    }

    public float sample(float normalizedTime) {
        if (keys.isEmpty()) {
            return 1.0F;
        }
        // NaN or infinite input samples at time 0; other times are clamped to [0, 1].
        float time = finite(normalizedTime, 0.0F, 0.0F, 1.0F);
        if (time <= keys.get(0).time()) {
            return keys.get(0).value();
        }
        if (time >= keys.get(keys.size() - 1).time()) {
            return keys.get(keys.size() - 1).value();
        }
        for (int index = 1; index < keys.size(); index++) {
            Key right = keys.get(index);
            if (time > right.time()) {
                continue;
            }
            Key left = keys.get(index - 1);
            float span = right.time() - left.time();
            // STEP holds the left key's value for times up to and including the right key's time.
            if (span <= 0.000001F || interpolation == Interpolation.STEP) {
                return left.value();
            }
            // Example with keys (0, 1) and (1, 3) at time 0.25: LINEAR gives alpha 0.25 and
            // returns 1.5. SMOOTH turns alpha into 0.25*0.25*2.5 = 0.15625 and returns 1.3125.
            // STEP returns 1.
            float alpha = (time - left.time()) / span;
            if (interpolation == Interpolation.SMOOTH) {
                alpha = alpha * alpha * (3.0F - 2.0F * alpha);
            }
            return left.value() + (right.value() - left.value()) * alpha;
        }
        return keys.get(keys.size() - 1).value();
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        // An empty SMOOTH curve serializes as {}, which fromJson reads back as an equal empty
        // SMOOTH curve.
        if (!keys.isEmpty() || interpolation != Interpolation.SMOOTH) {
            json.addProperty("interpolation", interpolation.name().toLowerCase(Locale.ROOT));
        }
        if (!keys.isEmpty()) {
            JsonArray array = new JsonArray();
            for (Key key : keys) {
                JsonObject keyJson = new JsonObject();
                keyJson.addProperty("time", key.time());
                keyJson.addProperty("value", key.value());
                array.add(keyJson);
            }
            json.add("keys", array);
        }
        return json;
    }

    public static NormalizedScalarCurve fromJson(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return CONSTANT_ONE;
        }
        JsonObject object = element.getAsJsonObject();
        Interpolation interpolation = Interpolation.parse(string(object, "interpolation", "smooth"));
        List<Key> keys = new ArrayList<>();
        JsonElement rawKeys = object.get("keys");
        if (rawKeys != null && rawKeys.isJsonArray()) {
            for (JsonElement rawKey : rawKeys.getAsJsonArray()) {
                // Only the first 16 object entries are kept; entries that are not objects are
                // skipped and do not count. A missing or unreadable time becomes 0, and a missing
                // or unreadable value becomes 1.
                if (rawKey.isJsonObject() && keys.size() < MAX_KEYS) {
                    JsonObject keyObject = rawKey.getAsJsonObject();
                    keys.add(new Key(number(keyObject, "time", 0.0F), number(keyObject, "value", 1.0F)));
                }
            }
        }
        return new NormalizedScalarCurve(interpolation, keys);
    }

    public void write(FriendlyByteBuf buffer) {
        // The layout is the interpolation ordinal as one byte, a VarInt count, then a time and a
        // value float per key. read must follow the same order, and reordering the enum changes
        // what the byte means.
        buffer.writeByte(interpolation.ordinal());
        buffer.writeVarInt(keys.size());
        for (Key key : keys) {
            buffer.writeFloat(key.time());
            buffer.writeFloat(key.value());
        }
    }

    public static NormalizedScalarCurve read(FriendlyByteBuf buffer) {
        int interpolationIndex = buffer.readUnsignedByte();
        // An ordinal past the end of the enum falls back to SMOOTH, and at most 16 key pairs are
        // read.
        Interpolation interpolation = interpolationIndex < Interpolation.values().length
                ? Interpolation.values()[interpolationIndex]
                : Interpolation.SMOOTH;
        int count = Math.min(buffer.readVarInt(), MAX_KEYS);
        List<Key> keys = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            keys.add(new Key(buffer.readFloat(), buffer.readFloat()));
        }
        return new NormalizedScalarCurve(interpolation, keys);
    }

    private static List<Key> normalizeKeys(List<Key> input) {
        if (input == null || input.isEmpty()) {
            return List.of();
        }
        // Sorting is stable, so among keys with equal time the last one in input order replaces
        // the earlier ones. put keeps the first insertion position, which preserves sorted order.
        // Key has already clamped the times, so times -2 and 0 both become 0 and collapse to one
        // key.
        LinkedHashMap<Float, Key> unique = new LinkedHashMap<>();
        input.stream()
                .filter(Objects::nonNull)
                .map(key -> new Key(key.time(), key.value()))
                .sorted(Comparator.comparingDouble(Key::time))
                .forEach(key -> unique.put(key.time(), key));
        return unique.values().stream().limit(MAX_KEYS).toList();
    }

    private static float number(JsonObject object, String name, float fallback) {
        JsonElement element = object.get(name);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return element.getAsFloat();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static String string(JsonObject object, String name, String fallback) {
        JsonElement element = object.get(name);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return element.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static float finite(float value, float fallback, float min, float max) {
        // Non-finite input takes the fallback before clamping, because Math.min and Math.max would
        // pass NaN through.
        if (!Float.isFinite(value)) {
            return fallback;
        }
        return Math.max(min, Math.min(max, value));
    }

    public enum Interpolation {
        LINEAR,
        SMOOTH,
        STEP;

        static Interpolation parse(String value) {
            if (value == null) {
                return SMOOTH;
            }
            try {
                // Trimmed and upper-cased, so " linear " parses as LINEAR; null or unknown names
                // give SMOOTH.
                return Interpolation.valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return SMOOTH;
            }
        }
    }

    public record Key(float time, float value) {
        public Key {
            // NaN or infinite time becomes 0 and value becomes 1. Finite values are clamped, so a
            // value of 20 is stored as 16.
            time = finite(time, 0.0F, 0.0F, 1.0F);
            value = finite(value, 1.0F, 0.0F, MAX_VALUE);
        }
    }
}
