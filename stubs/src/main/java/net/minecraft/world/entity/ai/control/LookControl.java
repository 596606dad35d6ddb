// Stand-in for Minecraft (the host, not served here): LookControl.
package net.minecraft.world.entity.ai.control;

public class LookControl {
}
