// Stand-in for Minecraft (the host, not served here): MobEffect.
package net.minecraft.world.effect;

public class MobEffect {
}
