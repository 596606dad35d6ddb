// Stand-in for the MGMC blueprint mod (ltd.opens.mg, not served here): runs a blueprint: every node of its "execution" list whose type is the event type is run with its logic.
package ltd.opens.mg.mc.core.blueprint.engine;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.Level;

public final class BlueprintEngine {
    private BlueprintEngine() {
    }

    /**
     * Runs the event's nodes; returns the run's context (holding the value a return node set, see
     * NodeContext.getReturnValue), or null when the blueprint has no such event.
     */
    public static NodeContext executeWithReturn(Level level, JsonObject blueprint, String eventType, NodeContext.Builder builder) {
        if (blueprint == null || !blueprint.has("execution") || !blueprint.get("execution").isJsonArray()) {
            return null;
        }
        List<JsonObject> nodes = new ArrayList<>();
        for (JsonElement element : blueprint.getAsJsonArray("execution")) {
            if (element.isJsonObject()) {
                nodes.add(element.getAsJsonObject());
            }
        }
        List<JsonObject> events = new ArrayList<>();
        for (JsonObject node : nodes) {
            if (node.has("type") && eventType.equals(node.get("type").getAsString())) {
                events.add(node);
            }
        }
        if (events.isEmpty()) {
            return null;
        }
        NodeContext ctx = builder.build();
        ctx.setNodes(nodes);
        for (JsonObject event : events) {
            NodeLogicRegistry.execute(event, ctx);
        }
        return ctx;
    }

    public static void execute(Level level, JsonObject blueprint, String eventType, NodeContext.Builder builder) {
        executeWithReturn(level, blueprint, eventType, builder);
    }
}
