// Stand-in for the MGMC blueprint mod (ltd.opens.mg, not served here): the definition of a node type: its id, name, category, colour, ports and properties.
package ltd.opens.mg.mc.core.blueprint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NodeDefinition {
    /** The value types of ports. */
    public enum PortType {
        EXEC, STRING, BOOLEAN, INT, FLOAT, ENTITY, ANY, LIST, ENUM, XYZ, UUID, OBJECT
    }

    /**
     * One input or output port. hasInput says whether an unlinked input takes a value typed in the editor; options are
     * the choices of an ENUM port; customTypeId names the value type added by another mod (null for the built-in types).
     */
    public record PortDefinition(String id, String displayName, PortType type, int color, boolean hasInput, Object defaultValue,
            String customTypeId, String[] options) {
        public PortDefinition(String id, String displayName, PortType type, int color, boolean hasInput, Object defaultValue) {
            this(id, displayName, type, color, hasInput, defaultValue, null, new String[0]);
        }
    }

    private final String id;
    private final String name;
    private final String category;
    private final int color;
    private final List<PortDefinition> inputs;
    private final List<PortDefinition> outputs;
    private final Map<String, Object> properties;

    public NodeDefinition(String id, String name, String category, int color, List<PortDefinition> inputs,
            List<PortDefinition> outputs, Map<String, Object> properties) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.color = color;
        this.inputs = Collections.unmodifiableList(new ArrayList<>(inputs));
        this.outputs = Collections.unmodifiableList(new ArrayList<>(outputs));
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String category() {
        return category;
    }

    public int color() {
        return color;
    }

    public List<PortDefinition> inputs() {
        return inputs;
    }

    public List<PortDefinition> outputs() {
        return outputs;
    }

    public Map<String, Object> properties() {
        return properties;
    }

    public PortDefinition input(String portId) {
        for (PortDefinition port : inputs) {
            if (port.id().equals(portId)) {
                return port;
            }
        }
        return null;
    }

    public PortDefinition output(String portId) {
        for (PortDefinition port : outputs) {
            if (port.id().equals(portId)) {
                return port;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "NodeDefinition[" + id + "]";
    }
}
