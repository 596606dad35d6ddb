package cn.velvatec.physics;

import cn.velvatec.physics.level.PhysicsTaskQueue;

/**
 * 为 {@link net.minecraft.world.level.Level} 暴露物理宿主与任务队列。
 */
public interface PhysicsLevelPatch extends PhysicsHost, PhysicsTaskQueue {
}
