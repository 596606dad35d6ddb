// Stand-in for Minecraft (the host, not served here): BlockEntity.
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
}
