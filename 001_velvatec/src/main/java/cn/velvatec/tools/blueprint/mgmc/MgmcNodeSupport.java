/*
 * Helpers that blueprint node code uses to read typed input pins, keep per-node runtime values and
 * fire the node's exec output. Each input reader evaluates the pin through NodeLogicRegistry and
 * then converts the value; when the value is missing or of the wrong type, the reader falls back
 * to the trigger entity, to null or to the converter's own default. Runtime values are stored in
 * the context under the node's id.
 */
package cn.velvatec.tools.blueprint.mgmc;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import ltd.opens.mg.mc.core.blueprint.data.XYZ;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry;
import ltd.opens.mg.mc.core.blueprint.engine.TypeConverter;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public final class MgmcNodeSupport {

    /**
     * Key names shared by node implementations; RESULT is the runtime key that setResult and
     * getResult write and read.
     */
    static final String RESULT = "result";
    static final String REQUEST_ID = "request_id";
    static final String ENTITY_UUID = "entity_uuid";
    static final String STATUS = "status";
    static final String REASON = "reason";
    static final String VALID = "valid";
    static final String HAS_VALUE = "has_value";
    static final String HAS_POSITION = "has_position";
    static final String LEVEL = "level";
    static final String MESSAGE = "message";

    private MgmcNodeSupport() {
    }

    public static Entity entityOrTrigger(JsonObject node, NodeContext ctx, String pinId) {
        return entityInput(node, ctx, pinId, ctx.triggerEntity);
    }

    /**
     * Any value that is not an Entity, null included, yields the fallback.
     */
    public static Entity entityInput(JsonObject node, NodeContext ctx, String pinId, Entity fallback) {
        Object value = NodeLogicRegistry.evaluateInput(node, pinId, ctx);
        return value instanceof Entity entity ? entity : fallback;
    }

    /**
     * Returns null when the resolved entity is not a Mob, for example a player trigger entity with
     * the pin left empty.
     */
    public static Mob mobOrTrigger(JsonObject node, NodeContext ctx, String pinId) {
        Entity entity = entityOrTrigger(node, ctx, pinId);
        return entity instanceof Mob mob ? mob : null;
    }

    public static XYZ xyzInput(JsonObject node, NodeContext ctx, String pinId) {
        return TypeConverter.toXYZ(NodeLogicRegistry.evaluateInput(node, pinId, ctx));
    }

    public static String stringInput(JsonObject node, NodeContext ctx, String pinId) {
        return TypeConverter.toString(NodeLogicRegistry.evaluateInput(node, pinId, ctx), ctx);
    }

    public static double doubleInput(JsonObject node, NodeContext ctx, String pinId) {
        return TypeConverter.toDouble(NodeLogicRegistry.evaluateInput(node, pinId, ctx));
    }

    public static float floatInput(JsonObject node, NodeContext ctx, String pinId) {
        return (float) doubleInput(node, ctx, pinId);
    }

    public static int intInput(JsonObject node, NodeContext ctx, String pinId) {
        return TypeConverter.toInt(NodeLogicRegistry.evaluateInput(node, pinId, ctx));
    }

    public static long longInput(JsonObject node, NodeContext ctx, String pinId) {
        return TypeConverter.toLong(NodeLogicRegistry.evaluateInput(node, pinId, ctx));
    }

    /**
     * Strings are compared after trimming and lower-casing, so " YES " gives true and "Off" gives
     * false. Any other string, and any non-string value, goes to TypeConverter.toBoolean.
     */
    public static boolean booleanInput(JsonObject node, NodeContext ctx, String pinId) {
        Object value = NodeLogicRegistry.evaluateInput(node, pinId, ctx);
        if (value instanceof String text) {
            String normalized = text.trim().toLowerCase(Locale.ROOT);
            if (normalized.equals("是") || normalized.equals("真") || normalized.equals("yes") || normalized.equals("y") || normalized.equals("on") || normalized.equals("1")) {
                return true;
            }
            if (normalized.equals("否") || normalized.equals("假") || normalized.equals("no") || normalized.equals("n") || normalized.equals("off") || normalized.equals("0")) {
                return false;
            }
        }
        return TypeConverter.toBoolean(value);
    }

    /**
     * Blank or unparsable text yields null instead of throwing, e.g. "abc" returns null.
     */
    public static UUID uuidInput(JsonObject node, NodeContext ctx, String pinId) {
        String value = stringInput(node, ctx, pinId);
        if (value.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A null value removes the key from this node's map instead of storing null. The map itself
     * stays, even when it becomes empty.
     */
    public static void setRuntime(JsonObject node, NodeContext ctx, String key, Object value) {
        String id = nodeId(node);
        if (value == null) {
            Map<String, Object> values = ctx.runtimeData.get(id);
            if (values != null) {
                values.remove(key);
            }
            return;
        }
        ctx.setRuntimeData(id, key, value);
    }

    public static Object getRuntime(JsonObject node, NodeContext ctx, String key, Object defaultValue) {
        return ctx.getRuntimeData(nodeId(node), key, defaultValue);
    }

    public static void setResult(JsonObject node, NodeContext ctx, boolean result) {
        setRuntime(node, ctx, RESULT, result);
    }

    /**
     * Returns false when no result has been stored for this node.
     */
    public static Object getResult(JsonObject node, NodeContext ctx) {
        return getRuntime(node, ctx, RESULT, false);
    }

    /**
     * Fires the output pin named "exec".
     */
    public static void trigger(JsonObject node, NodeContext ctx) {
        NodeLogicRegistry.triggerExec(node, "exec", ctx);
    }

    /**
     * Takes arguments as key, value, key, value. A trailing unpaired argument is dropped, a null
     * key skips its pair, and a later duplicate key overwrites an earlier one. For example,
     * mapOf("a", 1, null, 2, "b") gives {a=1}.
     */
    public static Map<String, Object> mapOf(Object... values) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i + 1 < values.length; i += 2) {
            if (values[i] != null) {
                map.put(values[i].toString(), values[i + 1]);
            }
        }
        return map;
    }

    /**
     * Nodes without an "id" field all share one fallback id, so their runtime values end up in the
     * same bucket.
     */
    private static String nodeId(JsonObject node) {
        return node.has("id") ? node.get("id").getAsString() : "";
    }
}
