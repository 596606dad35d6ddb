// Stand-in for Minecraft (the host, not served here): Zombie.
package net.minecraft.world.entity.monster;

public class Zombie extends net.minecraft.world.entity.monster.Monster {
}
