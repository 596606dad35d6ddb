// Stand-in for the MGMC blueprint mod (ltd.opens.mg, not served here): the value types added by other mods, by namespace.
package ltd.opens.mg.mc.core.blueprint;

import java.util.LinkedHashSet;
import java.util.Set;

public final class CustomTypeRegistry {
    private static final Set<String> TYPES = new LinkedHashSet<>();

    private CustomTypeRegistry() {
    }

    public static synchronized void registerAddonType(String namespace, String name) {
        TYPES.add(namespace + ":" + name);
    }

    public static synchronized boolean isRegistered(String namespace, String name) {
        return TYPES.contains(namespace + ":" + name);
    }
}
