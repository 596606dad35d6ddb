// Stand-in for Minecraft (the host, not served here): AbstractPiglin.
package net.minecraft.world.entity.monster.piglin;

public abstract class AbstractPiglin extends net.minecraft.world.entity.monster.Monster {
}
