// Stand-in for Minecraft (the host, not served here): InventoryMenu.
package net.minecraft.world.inventory;

public class InventoryMenu extends net.minecraft.world.inventory.AbstractContainerMenu {
}
