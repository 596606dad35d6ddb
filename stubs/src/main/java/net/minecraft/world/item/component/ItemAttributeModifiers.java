// Stand-in for Minecraft (the host, not served here): ItemAttributeModifiers, the attribute changes an
// item gives while held; here only the attack damage and speed a weapon adds.
package net.minecraft.world.item.component;

public record ItemAttributeModifiers(double attackDamage, double attackSpeed) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(0.0, 0.0);
}
