// Stand-in for Minecraft (the host, not served here): Tier, the material level of a tool or weapon.
package net.minecraft.world.item;

public interface Tier {
    int getUses();

    float getSpeed();

    float getAttackDamageBonus();

    int getEnchantmentValue();
}
