// Stand-in for Minecraft (the host, not served here): an arrow.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    /**
     * The pickup item and weapon are ignored here, where the game keeps both.
     */
    public Arrow(Level level, LivingEntity owner, ItemStack pickupItem, ItemStack firedFromWeapon) {
        this(EntityType.ARROW, level);
        setOwner(owner);
        setPos(owner.getX(), owner.getEyeY() - 0.1F, owner.getZ());
    }
}
