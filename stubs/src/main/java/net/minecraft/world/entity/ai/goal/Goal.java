// Stand-in for Minecraft (the host, not served here): Goal.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
}
