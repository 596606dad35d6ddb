// Stand-in for Minecraft (the host, not served here): BlockEntityType.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends net.minecraft.world.level.block.entity.BlockEntity> {
}
