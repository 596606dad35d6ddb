package cn.velvatec.animation_graph.execution

import cn.velvatec.animation_graph.data.CapsuleSnapshot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/** [capsule] (the entity's own body when null) moved from [start] by [delta]. */
data class ShapeCastRequest(
    val entity: LivingEntity?,
    val capsule: CapsuleSnapshot?,
    val start: Vec3,
    val delta: Vec3,
    val collisionMask: Int = 3,
    val debugLabel: String = ""
)
