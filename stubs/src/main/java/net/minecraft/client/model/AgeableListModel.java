// Stand-in for Minecraft (the host, not served here): AgeableListModel.
package net.minecraft.client.model;

public abstract class AgeableListModel<T extends net.minecraft.world.entity.Entity> extends net.minecraft.client.model.EntityModel<T> {
}
