// Stand-in for Minecraft (the host, not served here): Inventory.
package net.minecraft.world.entity.player;

public class Inventory implements net.minecraft.world.Container {
}
