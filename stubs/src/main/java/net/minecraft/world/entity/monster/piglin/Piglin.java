// Stand-in for Minecraft (the host, not served here): a piglin.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Piglin extends AbstractPiglin {
    public Piglin(EntityType<? extends AbstractPiglin> type, Level level) {
        super(type, level);
    }

    private boolean baby;

    @Override
    public boolean isBaby() { return baby; }

    public void setBaby(boolean baby) { this.baby = baby; }
}
