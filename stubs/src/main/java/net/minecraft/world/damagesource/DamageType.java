// Stand-in for Minecraft (the host, not served here): a kind of damage.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
    public DamageType(String msgId) { this(msgId, 0.1F); }
}
