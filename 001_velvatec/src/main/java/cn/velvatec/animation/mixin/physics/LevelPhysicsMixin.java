package cn.velvatec.animation.mixin.physics;

import cn.velvatec.physics.PhysicsLevelPatch;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

/**
 * 为 {@link Level} 混入 {@link PhysicsLevelPatch}：每个维度世界都是物理宿主与物理任务队列。
 * <p>
 * The interface's defaults answer every member through the level's own physics level, so the
 * mixin adds nothing but the interface.
 */
@Mixin(Level.class)
public abstract class LevelPhysicsMixin implements PhysicsLevelPatch {
}
