// Stand-in for Minecraft (the host, not served here): Slot.
package net.minecraft.world.inventory;

public class Slot {
}
