// Stand-in for Minecraft (the host, not served here): TooltipFlag.
package net.minecraft.world.item;

public interface TooltipFlag {
}
