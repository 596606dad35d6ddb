// Stand-in for NeoForge (the host, not served here): posted on the mod bus for mods to add registries.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class NewRegistryEvent extends Event implements IModBusEvent {
    public <T> void register(Registry<T> registry) {
        BuiltInRegistries.addRegistry(registry);
    }
}
