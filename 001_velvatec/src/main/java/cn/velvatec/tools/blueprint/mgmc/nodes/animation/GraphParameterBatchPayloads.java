/*
 * Turns a loosely shaped batch of parameter writes into a list of name/value pairs. Input may be a
 * Gson tree, a Java map or iterable, or text that parses as JSON. parameterWrites peels "params"
 * wrappers and value-typed wrappers, then recurses until it reaches a list-like input or a single
 * entry. Each entry goes through parameterWrite, which reads a name under one of three keys or
 * takes the key of a single-member object. JSON leaves become plain Java values, and entries
 * without a usable name or value are dropped rather than raising an error.
 */
package cn.velvatec.tools.blueprint.mgmc.nodes.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

final class GraphParameterBatchPayloads {
    private static final String PARAMS = "params";

    private GraphParameterBatchPayloads() {
    }

    /**
     * Example: the string {"params":[{"name":"speed","value":1.5}]} parses to an object, unwraps
     * to its array, and yields one write named speed with the Number 1.5.
     */
    static List<ParameterWrite> parameterWrites(Object params) {
        Object unwrapped = unwrapParameterWriteEnvelope(params);
        // unwrap returns the same reference when it finds no envelope, so this identity check
        // decides whether to recurse.
        if (unwrapped != params) {
            return parameterWrites(unwrapped);
        }
        if (params instanceof JsonObject object && object.get(PARAMS) instanceof JsonArray array) {
            return parameterWrites(array);
        }
        if (params instanceof JsonArray array) {
            ArrayList<ParameterWrite> writes = new ArrayList<>();
            for (JsonElement element : array) {
                parameterWrite(element).ifPresent(writes::add);
            }
            return writes;
        }
        // Text that is not JSON, or fails to parse, falls through the later checks and ends with
        // an empty list.
        if (params instanceof CharSequence text) {
            Optional<JsonElement> parsed = parseJsonElement(text);
            if (parsed.isPresent()) {
                return parameterWrites(parsed.get());
            }
        }
        if (params instanceof Iterable<?> iterable) {
            ArrayList<ParameterWrite> writes = new ArrayList<>();
            for (Object value : iterable) {
                parameterWrite(value).ifPresent(writes::add);
            }
            // If no element of the iterable is a usable write, the iterable's toString is tried as
            // JSON as a last resort.
            if (writes.isEmpty()) {
                Optional<JsonElement> parsed = parseJsonElement(params);
                if (parsed.isPresent()) {
                    return parameterWrites(parsed.get());
                }
            }
            return writes;
        }
        // A lone object or map is read as one write, giving a list of zero or one item.
        if (params instanceof JsonElement || params instanceof Map<?, ?>) {
            return parameterWrite(params).map(List::of).orElseGet(List::of);
        }
        // Any other object is tried as JSON through its toString.
        Optional<JsonElement> parsed = parseJsonElement(params);
        if (parsed.isPresent()) {
            return parameterWrites(parsed.get());
        }
        return List.of();
    }

    /**
     * A non-null params entry takes priority over a value envelope. For maps, a params entry that
     * points back at the map itself is ignored.
     */
    private static Object unwrapParameterWriteEnvelope(Object params) {
        if (params instanceof JsonObject object) {
            JsonElement nestedParams = object.get(PARAMS);
            if (nestedParams != null && !nestedParams.isJsonNull()) {
                return nestedParams;
            }
            JsonElement value = object.get("value");
            if (isValueEnvelope(object) && value != null && !value.isJsonNull()) {
                return value;
            }
        }
        if (params instanceof Map<?, ?> map) {
            Object nestedParams = map.get(PARAMS);
            if (nestedParams != null && nestedParams != params) {
                return nestedParams;
            }
            Object value = map.get("value");
            if (isValueEnvelope(map) && value != null && value != params) {
                return value;
            }
        }
        return params;
    }

    /**
     * An object is a value envelope only when none of the three name keys holds a name and its
     * type is the string "value", compared case-insensitively after trimming, e.g.
     * {"type":"Value","value":[...]}.
     */
    private static boolean isValueEnvelope(JsonObject object) {
        if (jsonString(object, "name", "parameter_name", "key") != null) {
            return false;
        }
        JsonElement type = object.get("type");
        return type instanceof JsonPrimitive primitive
                && primitive.isString()
                && "value".equalsIgnoreCase(primitive.getAsString().trim());
    }

    /**
     * Same test for maps, except type may be any non-null object, compared through its toString.
     */
    private static boolean isValueEnvelope(Map<?, ?> map) {
        if (firstMapValue(map, "name", "parameter_name", "key") != null) {
            return false;
        }
        Object type = firstMapValue(map, "type");
        return type != null && "value".equalsIgnoreCase(type.toString().trim());
    }

    /**
     * Example: {"speed":2} has no name key and one member, so its key becomes the name, giving
     * speed=2. {"name":"a","value":1} gives a=1, and ["a",true] uses index 0 as the name and index
     * 1 as the value, ignoring any extra elements.
     */
    private static Optional<ParameterWrite> parameterWrite(Object value) {
        if (value instanceof JsonObject object) {
            String name = jsonString(object, "name", "parameter_name", "key");
            JsonElement rawValue = object.get("value");
            // The single-member fallback applies only when no name was found, so an object with a
            // name but no value yields nothing.
            if ((name == null || name.isBlank()) && object.size() == 1) {
                Map.Entry<String, JsonElement> entry = object.entrySet().iterator().next();
                name = entry.getKey();
                rawValue = entry.getValue();
            }
            return parameterWrite(name, rawValue == null ? null : jsonValue(rawValue));
        }
        if (value instanceof JsonArray array && array.size() >= 2 && array.get(0).isJsonPrimitive()) {
            return parameterWrite(array.get(0).getAsString(), jsonValue(array.get(1)));
        }
        if (value instanceof CharSequence text) {
            Optional<JsonElement> parsed = parseJsonElement(text);
            if (parsed.isPresent()) {
                return parameterWrite(parsed.get());
            }
        }
        if (value instanceof Map<?, ?> map) {
            Object name = firstMapValue(map, "name", "parameter_name", "key");
            Object rawValue = map.get("value");
            if ((name == null || name.toString().isBlank()) && map.size() == 1) {
                Map.Entry<?, ?> entry = map.entrySet().iterator().next();
                name = entry.getKey();
                rawValue = entry.getValue();
            }
            return parameterWrite(name == null ? null : name.toString(), rawValue);
        }
        // Other JSON elements are not writes. Without this return, an array with fewer than two
        // items would reparse from its own toString and recurse forever.
        if (value instanceof JsonElement) {
            return Optional.empty();
        }
        Optional<JsonElement> parsed = parseJsonElement(value);
        if (parsed.isPresent()) {
            return parameterWrite(parsed.get());
        }
        return Optional.empty();
    }

    /**
     * Names are trimmed, and a blank name or a null value drops the entry. Values are kept as
     * given, so map entries keep their original Java types.
     */
    private static Optional<ParameterWrite> parameterWrite(String name, Object value) {
        String trimmedName = name == null ? "" : name.trim();
        if (trimmedName.isBlank() || value == null) {
            return Optional.empty();
        }
        return Optional.of(new ParameterWrite(trimmedName, value));
    }

    /**
     * Returns the first of the keys whose value is a non-blank JSON string, trimmed. Numbers or
     * objects under these keys are skipped.
     */
    private static String jsonString(JsonObject object, String... keys) {
        for (String key : keys) {
            JsonElement value = object.get(key);
            if (value instanceof JsonPrimitive primitive && primitive.isString()) {
                String text = primitive.getAsString().trim();
                if (!text.isBlank()) {
                    return text;
                }
            }
        }
        return null;
    }

    /**
     * Only text starting with { or [ after trimming is parsed, so bare scalars never become JSON.
     * A parse error gives an empty result.
     */
    private static Optional<JsonElement> parseJsonElement(Object value) {
        if (value == null) {
            return Optional.empty();
        }
        String text = value.toString().trim();
        if (!text.startsWith("{") && !text.startsWith("[")) {
            return Optional.empty();
        }
        try {
            return Optional.of(JsonParser.parseString(text));
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Unlike jsonString, accepts any non-null value whose text is not blank, and returns it
     * untrimmed and unconverted.
     */
    private static Object firstMapValue(Map<?, ?> map, String... keys) {
        for (String key : keys) {
            Object value = map.get(key);
            if (value != null && !value.toString().trim().isBlank()) {
                return value;
            }
        }
        return null;
    }

    /**
     * JSON null becomes Java null, which the named parameterWrite then rejects at the top level.
     * Nulls nested inside arrays and objects are kept as null elements.
     */
    private static Object jsonValue(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (value instanceof JsonPrimitive primitive) {
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isNumber()) {
                // Returned as the Number Gson holds, without choosing int or double.
                return primitive.getAsNumber();
            }
            return primitive.getAsString();
        }
        if (value.isJsonArray()) {
            ArrayList<Object> list = new ArrayList<>();
            for (JsonElement element : value.getAsJsonArray()) {
                list.add(jsonValue(element));
            }
            return list;
        }
        if (value.isJsonObject()) {
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            value.getAsJsonObject().entrySet().forEach(entry -> map.put(entry.getKey(), jsonValue(entry.getValue())));
            return map;
        }
        return value.toString();
    }

    /**
     * When built by this class, the name is trimmed and non-blank and the value is non-null.
     */
    record ParameterWrite(String name, Object value) {
    }
}
