// Stand-in for Minecraft (the host, not served here): CollisionContext.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
}
