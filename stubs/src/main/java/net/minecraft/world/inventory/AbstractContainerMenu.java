// Stand-in for Minecraft (the host, not served here): AbstractContainerMenu.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
}
