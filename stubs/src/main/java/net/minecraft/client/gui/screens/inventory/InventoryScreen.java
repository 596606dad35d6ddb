// Stand-in for Minecraft (the host, not served here): InventoryScreen.
package net.minecraft.client.gui.screens.inventory;

public class InventoryScreen {
}
