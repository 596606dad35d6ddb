// Stand-in for Minecraft (the host, not served here): Items.
package net.minecraft.world.item;

public class Items {
}
