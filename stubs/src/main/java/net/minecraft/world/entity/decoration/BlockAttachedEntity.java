// Stand-in for Minecraft (the host, not served here): BlockAttachedEntity.
package net.minecraft.world.entity.decoration;

public abstract class BlockAttachedEntity extends net.minecraft.world.entity.Entity {
}
