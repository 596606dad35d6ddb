// Stand-in for Minecraft (the host, not served here): MobEffects.
package net.minecraft.world.effect;

public class MobEffects {
}
