// Stand-in for Minecraft (the host, not served here): EntityModel.
package net.minecraft.client.model;

public abstract class EntityModel<T extends net.minecraft.world.entity.Entity> {
}
