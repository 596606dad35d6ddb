// Stand-in for the MGMC blueprint mod (ltd.opens.mg, not served here): the state of one blueprint run: the level, what triggered it, named properties, per-node runtime data and the nodes of the blueprint by id.
package ltd.opens.mg.mc.core.blueprint.engine;

import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class NodeContext {
    public final Level level;
    public final String blueprintName;
    public final String eventName;
    public final String[] args;
    public final String triggerUuid;
    public final String triggerName;
    public final double triggerX;
    public final double triggerY;
    public final double triggerZ;
    public final double triggerSpeed;
    public final Entity triggerEntity;
    public final Map<String, Object> properties;
    public final Map<String, Map<String, Object>> runtimeData;
    public final NodeContext parent;
    private final Map<String, JsonObject> nodesById = new HashMap<>();
    private int depth;
    private Object returnValue;
    private boolean hasReturnValue;

    /** A context given field by field; the blueprint format version is not kept. */
    public NodeContext(Level level, String blueprintName, String[] args, String triggerUuid, String triggerName, Entity triggerEntity,
            double triggerX, double triggerY, double triggerZ, double triggerSpeed, String triggerBlockId, String triggerItemId,
            double triggerValue, String triggerExtraUuid, NodeContext parent, Map<String, Object> properties, int formatVersion) {
        this(new Builder(level).blueprintName(blueprintName).args(args).triggerUuid(triggerUuid).triggerName(triggerName)
                .triggerEntity(triggerEntity).triggerX(triggerX).triggerY(triggerY).triggerZ(triggerZ).triggerSpeed(triggerSpeed)
                .parentContext(parent).addProperties(properties)
                .addProperty("trigger_block_id", triggerBlockId).addProperty("trigger_item_id", triggerItemId)
                .addProperty("trigger_value", triggerValue).addProperty("trigger_extra_uuid", triggerExtraUuid));
    }

    protected NodeContext(Builder builder) {
        this.level = builder.level;
        this.blueprintName = builder.blueprintName;
        this.eventName = builder.eventName;
        this.args = builder.args;
        this.triggerUuid = builder.triggerUuid;
        this.triggerName = builder.triggerName;
        this.triggerX = builder.triggerX;
        this.triggerY = builder.triggerY;
        this.triggerZ = builder.triggerZ;
        this.triggerSpeed = builder.triggerSpeed;
        this.triggerEntity = builder.triggerEntity;
        this.parent = builder.parentContext;
        this.properties = new LinkedHashMap<>();
        this.runtimeData = new HashMap<>();
        if (parent != null) {
            properties.putAll(parent.properties);
            parent.runtimeData.forEach((node, values) -> runtimeData.put(node, new HashMap<>(values)));
        }
        properties.putAll(builder.properties);
    }

    public void setRuntimeData(String nodeId, String key, Object value) {
        runtimeData.computeIfAbsent(nodeId, id -> new HashMap<>()).put(key, value);
    }

    public Object getRuntimeData(String nodeId, String key, Object defaultValue) {
        Map<String, Object> values = runtimeData.get(nodeId);
        return values != null && values.containsKey(key) ? values.get(key) : defaultValue;
    }

    /** Makes the nodes of the blueprint being run known by id. */
    public void setNodes(List<JsonObject> nodes) {
        nodesById.clear();
        for (JsonObject node : nodes) {
            if (node.has("id")) {
                nodesById.put(node.get("id").getAsString(), node);
            }
        }
    }

    public JsonObject getNode(String id) {
        return nodesById.get(id);
    }

    /** The value a return node hands back to whoever ran the blueprint (see BlueprintEngine.executeWithReturn). */
    public void setReturnValue(Object value) {
        returnValue = value;
        hasReturnValue = true;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public boolean hasReturnValue() {
        return hasReturnValue;
    }

    int enter() {
        return ++depth;
    }

    void leave() {
        depth--;
    }

    /** Collects what triggered a run. */
    public static class Builder {
        private final Level level;
        private String blueprintName = "";
        private String eventName = "";
        private String[] args = new String[0];
        private String triggerUuid = "";
        private String triggerName = "";
        private double triggerX;
        private double triggerY;
        private double triggerZ;
        private double triggerSpeed;
        private Entity triggerEntity;
        private NodeContext parentContext;
        private final Map<String, Object> properties = new LinkedHashMap<>();

        public Builder(Level level) {
            this.level = level;
        }

        public Builder blueprintName(String blueprintName) {
            this.blueprintName = blueprintName;
            return this;
        }

        public Builder eventName(String eventName) {
            this.eventName = eventName;
            return this;
        }

        public Builder args(String[] args) {
            this.args = args;
            return this;
        }

        public Builder triggerUuid(String uuid) {
            this.triggerUuid = uuid;
            return this;
        }

        public Builder triggerUuid(UUID uuid) {
            return triggerUuid(uuid == null ? "" : uuid.toString());
        }

        public Builder triggerName(String name) {
            this.triggerName = name;
            return this;
        }

        public Builder triggerX(double x) {
            this.triggerX = x;
            return this;
        }

        public Builder triggerY(double y) {
            this.triggerY = y;
            return this;
        }

        public Builder triggerZ(double z) {
            this.triggerZ = z;
            return this;
        }

        public Builder triggerSpeed(double speed) {
            this.triggerSpeed = speed;
            return this;
        }

        public Builder triggerEntity(Entity entity) {
            this.triggerEntity = entity;
            return this;
        }

        public Builder parentContext(NodeContext parent) {
            this.parentContext = parent;
            return this;
        }

        public Builder addProperty(String key, Object value) {
            properties.put(key, value);
            return this;
        }

        public Builder addProperties(Map<String, Object> values) {
            if (values != null) {
                properties.putAll(values);
            }
            return this;
        }

        public NodeContext build() {
            return new NodeContext(this);
        }
    }
}
