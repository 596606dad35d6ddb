// Stand-in for Minecraft (the host, not served here): a villager.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * Age is a plain field here; in the game a villager's age also counts up toward adulthood over
 * time.
 */
public class Villager extends PathfinderMob {
    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    private int age;

    public int getAge() { return age; }

    public void setAge(int age) { this.age = age; }

    @Override
    public boolean isBaby() { return age < 0; }
}
