// Stand-in for Minecraft (the host, not served here): keeps a mob's body turned after its head.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

public class BodyRotationControl implements Control {
    private final Mob mob;

    public BodyRotationControl(Mob mob) {
        this.mob = mob;
    }

    public void clientTick() {
        mob.yBodyRot = mob.yHeadRot - Mth.clamp(Mth.degreesDifference(mob.yBodyRot, mob.yHeadRot), -(float) mob.getMaxHeadYRot(), (float) mob.getMaxHeadYRot());
    }
}
