// Stand-in for Minecraft (the host, not served here): BodyRotationControl.
package net.minecraft.world.entity.ai.control;

public class BodyRotationControl {
}
