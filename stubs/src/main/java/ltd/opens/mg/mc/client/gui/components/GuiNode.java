// Stand-in for the MGMC blueprint mod (ltd.opens.mg, not served here): a node placed in the blueprint editor: its definition, position, size, ports and input values.
package ltd.opens.mg.mc.client.gui.components;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import ltd.opens.mg.mc.core.blueprint.NodeDefinition;

public class GuiNode {
    /** One port of a placed node. */
    public static class NodePort {
        public final String id;
        public String displayName;
        public final NodeDefinition.PortType type;
        public final int color;
        public final boolean isInput;
        public final boolean hasInput;
        public final Object defaultValue;
        public final GuiNode owner;

        public NodePort(GuiNode owner, NodeDefinition.PortDefinition definition, boolean isInput) {
            this.owner = owner;
            this.id = definition.id();
            this.displayName = definition.displayName();
            this.type = definition.type();
            this.color = definition.color();
            this.isInput = isInput;
            this.hasInput = definition.hasInput();
            this.defaultValue = definition.defaultValue();
        }
    }

    public String id = UUID.randomUUID().toString();
    public final NodeDefinition definition;
    public final String typeId;
    public String name;
    public String title;
    public float headerHeight = 14f;
    public float x;
    public float y;
    public float width = 120f;
    public float height = 40f;
    public final List<NodePort> inputs = new ArrayList<>();
    public final List<NodePort> outputs = new ArrayList<>();
    public JsonObject inputValues = new JsonObject();
    public boolean isSelected;
    private boolean sizeDirty = true;

    public GuiNode(NodeDefinition definition, float x, float y) {
        this.definition = definition;
        this.typeId = definition.id();
        this.name = definition.name();
        this.title = definition.name();
        this.x = x;
        this.y = y;
        for (NodeDefinition.PortDefinition port : definition.inputs()) {
            inputs.add(new NodePort(this, port, true));
        }
        for (NodeDefinition.PortDefinition port : definition.outputs()) {
            outputs.add(new NodePort(this, port, false));
        }
    }

    public NodePort getPort(String portId, boolean isInput) {
        for (NodePort port : isInput ? inputs : outputs) {
            if (port.id.equals(portId)) {
                return port;
            }
        }
        return null;
    }

    /** Where a port is drawn, in canvas coordinates: inputs on the left edge, outputs on the right, one row each. */
    public float[] getPortPositionByName(String portId, boolean isInput) {
        List<NodePort> ports = isInput ? inputs : outputs;
        for (int i = 0; i < ports.size(); i++) {
            if (ports.get(i).id.equals(portId)) {
                return new float[] {isInput ? x : x + width, y + headerHeight + 10f + i * 12f};
            }
        }
        return new float[] {x, y};
    }

    public void markSizeDirty() {
        sizeDirty = true;
    }

    public boolean isSizeDirty() {
        return sizeDirty;
    }
}
