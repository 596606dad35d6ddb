// Stand-in for Minecraft (the host, not served here): MenuType.
package net.minecraft.world.inventory;

public class MenuType<T extends net.minecraft.world.inventory.AbstractContainerMenu> {
}
