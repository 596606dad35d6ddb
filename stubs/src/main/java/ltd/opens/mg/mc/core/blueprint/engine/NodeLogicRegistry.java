// Stand-in for the MGMC blueprint mod (ltd.opens.mg, not served here): the node logic by type id, and the two moves of a run: following an exec output to the nodes linked to it, and reading an input from the node linked to it (or its literal value).
package ltd.opens.mg.mc.core.blueprint.engine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeRegistry;

public final class NodeLogicRegistry {
    private static final Map<String, NodeHandler> HANDLERS = new ConcurrentHashMap<>();
    private static final int MAX_DEPTH = 512;

    private NodeLogicRegistry() {
    }

    public static void register(String typeId, NodeHandler handler) {
        HANDLERS.put(typeId, handler);
    }

    public static NodeHandler get(String typeId) {
        return typeId == null ? null : HANDLERS.get(typeId);
    }

    private static String type(JsonObject node) {
        JsonElement type = node.get("type");
        return type != null && type.isJsonPrimitive() ? type.getAsString() : null;
    }

    /** Runs the node with its registered logic; a node without logic passes straight on through "exec". */
    public static void execute(JsonObject node, NodeContext ctx) {
        if (ctx.enter() > MAX_DEPTH) {
            ctx.leave();
            throw new IllegalStateException("Blueprint run is too deep at node " + node.get("id"));
        }
        try {
            NodeHandler handler = get(type(node));
            if (handler != null) {
                handler.execute(node, ctx);
            } else {
                triggerExec(node, "exec", ctx);
            }
        } finally {
            ctx.leave();
        }
    }

    /** Runs every node linked to the given exec output of the node, in order. */
    public static void triggerExec(JsonObject node, String pinId, NodeContext ctx) {
        JsonObject outputs = node.has("outputs") && node.get("outputs").isJsonObject() ? node.getAsJsonObject("outputs") : null;
        if (outputs == null || !outputs.has(pinId) || !outputs.get(pinId).isJsonArray()) {
            return;
        }
        JsonArray links = outputs.getAsJsonArray(pinId);
        for (JsonElement link : links) {
            if (!link.isJsonObject() || !link.getAsJsonObject().has("nodeId")) {
                continue;
            }
            JsonObject target = ctx.getNode(link.getAsJsonObject().get("nodeId").getAsString());
            if (target != null) {
                execute(target, ctx);
            }
        }
    }

    /** The value of the node's input: the linked node's output, else the literal value, else the port's default. */
    public static Object evaluateInput(JsonObject node, String pinId, NodeContext ctx) {
        JsonObject inputs = node.has("inputs") && node.get("inputs").isJsonObject() ? node.getAsJsonObject("inputs") : null;
        JsonElement input = inputs == null ? null : inputs.get(pinId);
        if (input != null && input.isJsonObject()) {
            JsonObject in = input.getAsJsonObject();
            if (in.has("nodeId") && (!in.has("type") || "link".equals(in.get("type").getAsString()))) {
                JsonObject source = ctx.getNode(in.get("nodeId").getAsString());
                if (source == null) {
                    return null;
                }
                String socket = in.has("socket") ? in.get("socket").getAsString() : pinId;
                NodeHandler handler = get(type(source));
                return handler == null ? null : handler.getValue(source, socket, ctx);
            }
            if (in.has("value")) {
                return toJava(in.get("value"));
            }
        } else if (input != null) {
            return toJava(input);
        }
        NodeDefinition definition = NodeRegistry.get(type(node));
        NodeDefinition.PortDefinition port = definition == null ? null : definition.input(pinId);
        return port == null ? null : port.defaultValue();
    }

    private static Object toJava(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isNumber()) {
                double number = primitive.getAsDouble();
                return number == Math.rint(number) && Math.abs(number) < Integer.MAX_VALUE ? (Object) (int) number : (Object) number;
            }
            return primitive.getAsString();
        }
        return value;
    }
}
