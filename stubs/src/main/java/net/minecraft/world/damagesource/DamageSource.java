// Stand-in for Minecraft (the host, not served here): DamageSource.
package net.minecraft.world.damagesource;

public class DamageSource {
}
