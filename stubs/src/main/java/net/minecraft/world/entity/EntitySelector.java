// Stand-in for Minecraft (the host, not served here): EntitySelector.
package net.minecraft.world.entity;

public class EntitySelector {
}
