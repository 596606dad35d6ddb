// Stand-in for Minecraft (the host, not served here): a zombie.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    private boolean baby;

    @Override
    public boolean isBaby() { return baby; }

    public void setBaby(boolean baby) { this.baby = baby; }

    public Zombie(Level level) {
        this(EntityType.ZOMBIE, level);
    }

    /**
     * Leaves out the reinforcement-spawn chance attribute that Minecraft's Zombie also adds.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes().add(Attributes.FOLLOW_RANGE, 35.0).add(Attributes.MOVEMENT_SPEED, 0.23F)
            .add(Attributes.ATTACK_DAMAGE, 3.0).add(Attributes.ARMOR, 2.0);
    }
}
