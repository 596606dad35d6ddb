// Stand-in for Minecraft (the host, not served here): an arrow-like projectile.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Only damage and pickup are kept here; the game's arrow also flies, hits and sticks.
 */
public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;
    public Pickup pickup = Pickup.DISALLOWED;
    public int shakeTime;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public double getBaseDamage() { return baseDamage; }
    public void setBaseDamage(double baseDamage) { this.baseDamage = baseDamage; }

    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
