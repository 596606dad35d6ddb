// Stand-in for Minecraft (the host, not served here): MobEffectInstance.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
