// Stand-in for Minecraft (the host, not served here): slots holding item stacks.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The game's interface also offers defaults such as canPlaceItem, which are absent here.
 */
public interface Container {
    int getContainerSize();
    boolean isEmpty();
    ItemStack getItem(int slot);
    ItemStack removeItem(int slot, int amount);
    ItemStack removeItemNoUpdate(int slot);
    void setItem(int slot, ItemStack stack);
    void setChanged();
    boolean stillValid(Player player);
    void clearContent();

    default int getMaxStackSize() { return 99; }
    default void startOpen(Player player) {}
    default void stopOpen(Player player) {}
}
