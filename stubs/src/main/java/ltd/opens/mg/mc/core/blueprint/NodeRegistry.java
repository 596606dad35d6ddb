// Stand-in for the MGMC blueprint mod (ltd.opens.mg, not served here): the registered node definitions by id.
package ltd.opens.mg.mc.core.blueprint;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class NodeRegistry {
    private static final Map<String, NodeDefinition> DEFINITIONS = new LinkedHashMap<>();

    private NodeRegistry() {
    }

    public static synchronized void register(NodeDefinition definition) {
        DEFINITIONS.put(definition.id(), definition);
    }

    public static synchronized NodeDefinition get(String id) {
        return DEFINITIONS.get(id);
    }

    public static synchronized Collection<NodeDefinition> getAll() {
        return Collections.unmodifiableCollection(new java.util.ArrayList<>(DEFINITIONS.values()));
    }
}
