// Stand-in for NeoForge's mod loader (the host, not served here): posts events to every mod's bus.
package net.neoforged.fml;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.StandInLauncher;

public final class ModLoader {
    private ModLoader() {}

    public static <T extends Event & IModBusEvent> void postEvent(T event) {
        for (ModContainer mod : StandInLauncher.MODS) mod.getEventBus().post(event);
    }
}
