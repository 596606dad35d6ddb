// Stand-in for Minecraft (the host, not served here): DamageType.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
