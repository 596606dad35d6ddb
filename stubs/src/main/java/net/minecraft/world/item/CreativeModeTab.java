// Stand-in for Minecraft (the host, not served here): CreativeModeTab.
package net.minecraft.world.item;

public class CreativeModeTab {
}
