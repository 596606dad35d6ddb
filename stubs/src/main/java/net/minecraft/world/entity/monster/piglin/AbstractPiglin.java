// Stand-in for Minecraft (the host, not served here): the piglins' base.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public abstract class AbstractPiglin extends Monster {
    protected AbstractPiglin(EntityType<? extends AbstractPiglin> type, Level level) {
        super(type, level);
    }

    private boolean immuneToZombification;

    public boolean isImmuneToZombification() { return immuneToZombification; }

    public void setImmuneToZombification(boolean immune) { this.immuneToZombification = immune; }
}
