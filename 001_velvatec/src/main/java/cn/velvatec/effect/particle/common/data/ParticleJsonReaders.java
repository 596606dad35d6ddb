/*
 * Reads particle JSON fields with fallbacks rather than failures, except for required, which
 * throws on a missing or null field. Values that feed MoLang come back as strings: the molang
 * readers turn primitives into text and booleans into "1" or "0". The vector readers build two- or
 * three-element string arrays, using the defaults for the whole vector when the array is short and
 * per component when an element is not a primitive. bool accepts booleans, numbers and the strings
 * true or false.
 */
package cn.velvatec.effect.particle.common.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/** Shared helpers for particle JSON field lookup and MoLang-friendly values. */
public final class ParticleJsonReaders {
    private ParticleJsonReaders() {
    }

    /**
     * A null object counts as a missing field, so this also throws.
     */
    public static JsonElement required(JsonObject obj, String key) {
        JsonElement element = obj == null ? null : obj.get(key);
        if (element == null || element.isJsonNull()) {
            throw new IllegalArgumentException("Missing required particle JSON field: " + key);
        }
        return element;
    }

    /**
     * Numbers keep their text, so 2.5 becomes "2.5" and true becomes "1"; arrays and objects
     * return the fallback.
     */
    public static String molang(JsonElement element, String fallback) {
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean() ? "1" : "0";
            }
            return primitive.getAsString();
        }
        return fallback;
    }

    public static String molang(JsonObject obj, String key, String fallback) {
        if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) {
            return fallback;
        }
        return molang(obj.get(key), fallback);
    }

    /**
     * Needs at least two elements; extra elements are ignored, and a one-element array yields both
     * defaults.
     */
    public static String[] molangVec2(JsonObject obj, String key, String defaultX, String defaultY) {
        JsonElement element = obj == null ? null : obj.get(key);
        if (element != null && element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            if (array.size() >= 2) {
                return new String[]{
                        molang(array.get(0), defaultX),
                        molang(array.get(1), defaultY)
                };
            }
        }
        return new String[]{defaultX, defaultY};
    }

    public static String[] molangVec3(JsonObject obj, String key, String defaultX, String defaultY, String defaultZ) {
        JsonElement element = obj == null ? null : obj.get(key);
        if (element != null && element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            if (array.size() >= 3) {
                return new String[]{
                        molang(array.get(0), defaultX),
                        molang(array.get(1), defaultY),
                        molang(array.get(2), defaultZ)
                };
            }
        }
        return new String[]{defaultX, defaultY, defaultZ};
    }

    /**
     * Follows the same rule as the keyed form, but for an array already in hand; null or fewer
     * than three elements gives all defaults.
     */
    public static String[] molangVec3(JsonArray array, String defaultX, String defaultY, String defaultZ) {
        if (array == null || array.size() < 3) {
            return new String[]{defaultX, defaultY, defaultZ};
        }
        return new String[]{
                molang(array.get(0), defaultX),
                molang(array.get(1), defaultY),
                molang(array.get(2), defaultZ)
        };
    }

    public static boolean bool(JsonObject obj, String key, boolean fallback) {
        JsonElement element = obj == null ? null : obj.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            // Any nonzero number is true, so 0.5 is true and 0 is false.
            return primitive.getAsDouble() != 0.0;
        }
        // Matching ignores case after trimming, so " TRUE " is true; other text such as "yes"
        // falls back.
        if (primitive.isString()) {
            String value = primitive.getAsString().trim();
            if (value.equalsIgnoreCase("true")) {
                return true;
            }
            if (value.equalsIgnoreCase("false")) {
                return false;
            }
        }
        return fallback;
    }
}
