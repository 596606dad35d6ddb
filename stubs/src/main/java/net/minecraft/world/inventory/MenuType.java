// Stand-in for Minecraft (the host, not served here): a kind of menu, which makes its menus.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    public T create(int containerId, Inventory inventory) { return constructor.create(containerId, inventory); }

    /** NeoForge's form, on the client: a menu made from the extra data the server wrote when it opened the menu. */
    public T create(int containerId, Inventory inventory, net.minecraft.network.RegistryFriendlyByteBuf extraData) {
        if (constructor instanceof net.neoforged.neoforge.network.IContainerFactory<T> factory) return factory.create(containerId, inventory, extraData);
        return create(containerId, inventory);
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
