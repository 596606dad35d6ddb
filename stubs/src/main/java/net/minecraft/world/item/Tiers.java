// Stand-in for Minecraft (the host, not served here): Tiers, the vanilla tool and weapon materials.
package net.minecraft.world.item;

public enum Tiers implements Tier {
    WOOD(59, 2.0F, 0.0F, 15),
    STONE(131, 4.0F, 1.0F, 5),
    IRON(250, 6.0F, 2.0F, 14),
    DIAMOND(1561, 8.0F, 3.0F, 10),
    GOLD(32, 12.0F, 0.0F, 22),
    NETHERITE(2031, 9.0F, 4.0F, 15);

    private final int uses;
    private final float speed;
    private final float damage;
    private final int enchantmentValue;

    /**
     * Unlike Minecraft's tiers, these hold no repair ingredient or tag of unmineable blocks.
     */
    Tiers(int uses, float speed, float damage, int enchantmentValue) {
        this.uses = uses;
        this.speed = speed;
        this.damage = damage;
        this.enchantmentValue = enchantmentValue;
    }

    @Override public int getUses() { return uses; }
    @Override public float getSpeed() { return speed; }
    @Override public float getAttackDamageBonus() { return damage; }
    @Override public int getEnchantmentValue() { return enchantmentValue; }
}
