// Stand-in for Minecraft (the host, not served here): the illagers' base (the game's sits under
// Raider and PatrollingMonster, which nothing here uses).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractIllager extends Monster {
    protected AbstractIllager(EntityType<? extends AbstractIllager> type, Level level) {
        super(type, level);
    }
}
