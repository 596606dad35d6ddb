// Stand-in for Minecraft (the host, not served here): a part of a mob's movement control.
package net.minecraft.world.entity.ai.control;

public interface Control {
}
