// Stand-in for Minecraft (the host, not served here): VillagerModel.
package net.minecraft.client.model;

public class VillagerModel<T extends net.minecraft.world.entity.Entity> extends net.minecraft.client.model.HierarchicalModel<T> {
}
