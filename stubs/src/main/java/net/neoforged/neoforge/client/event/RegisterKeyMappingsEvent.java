// Stand-in for NeoForge (the host, not served here): posted on the mod bus to register key mappings.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    /** The key mappings registered (kept). */
    public static final List<KeyMapping> MAPPINGS = new ArrayList<>();

    /**
     * Collected in MAPPINGS here, whereas NeoForge adds the key to the game options.
     */
    public void register(KeyMapping key) { MAPPINGS.add(key); }
}
