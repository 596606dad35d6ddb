// Stand-in for NeoForge (the host, not served here): the client's handlers of NeoForge's own payloads.
package net.neoforged.neoforge.network.handlers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.payload.AdvancedOpenScreenPayload;

public final class ClientPayloadHandler {
    private ClientPayloadHandler() {}

    /**
     * The server opened a menu: the client makes its own menu of that type from the extra data, and opens the
     * screen registered for the type (RegisterMenuScreensEvent) on it, as the player's open container.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void handle(AdvancedOpenScreenPayload payload, IPayloadContext context) {
        Minecraft minecraft = Minecraft.getInstance();
        RegisterMenuScreensEvent.ScreenConstructor constructor = RegisterMenuScreensEvent.SCREENS.get(payload.menuType());
        if (constructor == null || minecraft.player == null) {
            org.slf4j.LoggerFactory.getLogger(ClientPayloadHandler.class).warn("Failed to create screen for menu type: {}",
                net.minecraft.core.registries.BuiltInRegistries.MENU.getKey(payload.menuType()));
            return;
        }
        RegistryFriendlyByteBuf extraData = new RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.wrappedBuffer(payload.additionalData()),
            minecraft.player.level().registryAccess());
        AbstractContainerMenu menu = payload.menuType().create(payload.windowId(), minecraft.player.getInventory(), extraData);
        Screen screen = (Screen) constructor.create(menu, minecraft.player.getInventory(), payload.name());
        minecraft.player.containerMenu = menu;
        minecraft.setScreen(screen);
    }
}
