package cn.velvatec.animation.root_motion.source

import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3

/**
 * RootMotion上下文（传递给RootMotionSource的step方法）
 */

data class RootMotionContext(
    val entity: Entity,                // 实体引用
    val currentPosWorld: Vec3,         // 当前世界坐标
    val currentVelocity: Vec3,         // 当前速度
    val bodyYawRad: Double,            // 当前身体朝向（弧度）
    val isInAir: Boolean,              // 是否在空中
    val deltaTime: Double              // 时间步长
)
