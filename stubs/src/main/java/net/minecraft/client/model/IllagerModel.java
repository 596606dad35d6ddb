// Stand-in for Minecraft (the host, not served here): IllagerModel.
package net.minecraft.client.model;

public class IllagerModel<T extends net.minecraft.world.entity.LivingEntity> extends net.minecraft.client.model.HierarchicalModel<T> implements net.minecraft.client.model.ArmedModel {
}
