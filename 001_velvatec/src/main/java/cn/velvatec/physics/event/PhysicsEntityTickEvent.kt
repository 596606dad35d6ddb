package cn.velvatec.physics.event

import net.minecraft.world.entity.Entity
import net.neoforged.neoforge.event.entity.EntityEvent

/**
 * Entity tick event for one physics substep: [substepIndex] out of [substepCount].
 */
class PhysicsEntityTickEvent(
    entity: Entity,
    val substepIndex: Int = 0,
    val substepCount: Int = 1,
) : EntityEvent(entity)
