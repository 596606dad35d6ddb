// Stand-in for Minecraft (the host, not served here): Villager.
package net.minecraft.world.entity.npc;

public class Villager extends net.minecraft.world.entity.PathfinderMob {
}
