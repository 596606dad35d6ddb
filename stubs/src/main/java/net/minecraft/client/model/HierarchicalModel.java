// Stand-in for Minecraft (the host, not served here): HierarchicalModel.
package net.minecraft.client.model;

public abstract class HierarchicalModel<T extends net.minecraft.world.entity.Entity> extends net.minecraft.client.model.EntityModel<T> {
}
