// Stand-in for Minecraft (the host, not served here): Piglin.
package net.minecraft.world.entity.monster.piglin;

public class Piglin extends net.minecraft.world.entity.monster.piglin.AbstractPiglin {
}
