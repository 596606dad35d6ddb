// Stand-in for NeoForge's mod loader (the host, not served here): one loaded mod.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    private final java.util.List<net.neoforged.fml.config.ModConfig> configs = new java.util.ArrayList<>();

    public String getModId() { return modId; }

    /** Registers a config of this mod; the stand-in keeps it with the mod (values stay in memory). */
    public void registerConfig(net.neoforged.fml.config.ModConfig.Type type, net.neoforged.neoforge.common.ModConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.extension() + ".toml");
    }

    public void registerConfig(net.neoforged.fml.config.ModConfig.Type type, net.neoforged.neoforge.common.ModConfigSpec spec, String fileName) {
        configs.add(new net.neoforged.fml.config.ModConfig(type, spec, this, fileName));
    }

    public java.util.List<net.neoforged.fml.config.ModConfig> getConfigs() { return java.util.Collections.unmodifiableList(configs); }
    public IEventBus getEventBus() { return eventBus; }
}
