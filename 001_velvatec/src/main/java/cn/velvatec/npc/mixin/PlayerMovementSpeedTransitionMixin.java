/*
 * Replaces the travel vector argument of LivingEntity.travel at its head: players get the vector
 * returned by PlayerMovementSpeedTransitionControl.scaleTravel, while every other entity keeps it
 * unchanged.
 */
package cn.velvatec.npc.mixin;

import cn.velvatec.npc.player.PlayerMovementSpeedTransitionControl;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(LivingEntity.class)
public abstract class PlayerMovementSpeedTransitionMixin {
    /**
     * Because the argument is rewritten at the head, the rest of travel uses the scaled vector.
     */
    @ModifyVariable(method = "travel", at = @At("HEAD"), argsOnly = true)
    private Vec3 dbe_npc$scalePlayerTravel(Vec3 travelVector) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (self instanceof Player player) {
            return PlayerMovementSpeedTransitionControl.scaleTravel(player, travelVector);
        }
        return travelVector;
    }
}
