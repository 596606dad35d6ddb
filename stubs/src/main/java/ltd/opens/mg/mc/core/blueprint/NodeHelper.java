// Stand-in for the MGMC blueprint mod (ltd.opens.mg, not served here): the builder of a node type: its ports and look, then its logic. Registering puts the definition in NodeRegistry and the logic in NodeLogicRegistry.
package ltd.opens.mg.mc.core.blueprint;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;
import ltd.opens.mg.mc.core.blueprint.engine.NodeHandler;
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry;

public class NodeHelper {
    /** Logic that does nothing and has no values; node types override what they use. */
    public abstract static class NodeHandlerAdapter implements NodeHandler {
        @Override
        public void execute(JsonObject node, NodeContext ctx) {
        }

        @Override
        public Object getValue(JsonObject node, String portId, NodeContext ctx) {
            return null;
        }
    }

    /** The value logic of a node type without exec ports. */
    @FunctionalInterface
    public interface ValueHandler {
        Object getValue(JsonObject node, String portId, NodeContext ctx);
    }

    private final String id;
    private final String name;
    private String category = "";
    private int color = 0xFFFFFFFF;
    private final List<NodeDefinition.PortDefinition> inputs = new ArrayList<>();
    private final List<NodeDefinition.PortDefinition> outputs = new ArrayList<>();
    private final Map<String, Object> properties = new LinkedHashMap<>();

    protected NodeHelper(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** A path that already names its namespace (e.g. "sparkcore:final_pose") is the node id as given. */
    public static NodeHelper setup(String namespace, String path, String nameKey) {
        return new NodeHelper(path.contains(":") ? path : namespace + ":" + path, nameKey);
    }

    public NodeHelper category(String category) {
        this.category = category;
        return this;
    }

    public NodeHelper color(int color) {
        this.color = color;
        return this;
    }

    public NodeHelper description(String description) {
        properties.put("description", description);
        return this;
    }

    public NodeHelper property(String key, Object value) {
        properties.put(key, value);
        return this;
    }

    public NodeHelper execIn() {
        inputs.add(new NodeDefinition.PortDefinition("exec", "node.mgmc.port.exec_in", NodeDefinition.PortType.EXEC, 0xFFFFFFFF, false, null));
        return this;
    }

    public NodeHelper execOut() {
        outputs.add(new NodeDefinition.PortDefinition("exec", "node.mgmc.port.exec_out", NodeDefinition.PortType.EXEC, 0xFFFFFFFF, false, null));
        return this;
    }

    public NodeHelper input(String portId, String displayName, NodeDefinition.PortType type, int color) {
        inputs.add(new NodeDefinition.PortDefinition(portId, displayName, type, color, false, null));
        return this;
    }

    public NodeHelper input(String portId, String displayName, NodeDefinition.PortType type, int color, Object defaultValue) {
        inputs.add(new NodeDefinition.PortDefinition(portId, displayName, type, color, true, defaultValue));
        return this;
    }

    public NodeHelper input(String portId, String displayName, NodeDefinition.PortType type, int color, boolean hasInput, Object defaultValue) {
        inputs.add(new NodeDefinition.PortDefinition(portId, displayName, type, color, hasInput, defaultValue));
        return this;
    }

    public NodeHelper input(String portId, String displayName, NodeDefinition.PortType type, int color, boolean hasInput, Object defaultValue,
            String[] options) {
        inputs.add(new NodeDefinition.PortDefinition(portId, displayName, type, color, hasInput, defaultValue, null, options));
        return this;
    }

    /** An input of a value type added by another mod (see CustomTypeRegistry). */
    public NodeHelper customInput(String portId, String displayName, String customTypeId, int color, boolean hasInput, Object defaultValue) {
        inputs.add(new NodeDefinition.PortDefinition(portId, displayName, NodeDefinition.PortType.OBJECT, color, hasInput, defaultValue,
                customTypeId, new String[0]));
        return this;
    }

    public NodeHelper customOutput(String portId, String displayName, String customTypeId, int color) {
        outputs.add(new NodeDefinition.PortDefinition(portId, displayName, NodeDefinition.PortType.OBJECT, color, false, null,
                customTypeId, new String[0]));
        return this;
    }

    public NodeHelper output(String portId, String displayName, NodeDefinition.PortType type, int color) {
        outputs.add(new NodeDefinition.PortDefinition(portId, displayName, type, color, false, null));
        return this;
    }

    public NodeDefinition build() {
        return new NodeDefinition(id, name, category, color, inputs, outputs, properties);
    }

    public NodeDefinition register(NodeHandler handler) {
        NodeDefinition definition = build();
        NodeRegistry.register(definition);
        NodeLogicRegistry.register(id, handler);
        return definition;
    }

    /** Registers the definition alone, for node types whose logic runs elsewhere. */
    public NodeDefinition registerMetadataOnly() {
        NodeDefinition definition = build();
        NodeRegistry.register(definition);
        return definition;
    }

    public NodeDefinition registerValue(ValueHandler handler) {
        return register(new NodeHandlerAdapter() {
            @Override
            public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                return handler.getValue(node, portId, ctx);
            }
        });
    }
}
