// Stand-in for NeoForge (the host, not served here): posted on the mod bus to load shaders; each
// registered shader is handed to its callback.
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;
import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterShadersEvent extends Event implements IModBusEvent {
    private final Object resourceProvider;

    public RegisterShadersEvent(Object resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    public Object getResourceProvider() { return resourceProvider; }

    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) { onLoaded.accept(shader); }
}
