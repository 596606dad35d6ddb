// Stand-in for Minecraft (the host, not served here): HumanoidArm.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT;
}
