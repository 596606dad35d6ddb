// Stand-in for Minecraft (the host, not served here): HitResult.
package net.minecraft.world.phys;

public abstract class HitResult {
    public enum Type {
        MISS, BLOCK, ENTITY;
    }
}
