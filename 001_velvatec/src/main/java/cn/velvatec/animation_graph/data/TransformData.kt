package cn.velvatec.animation_graph.data

import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf

/** A position, rotation and scale, in the space named by [space]. */
data class TransformData(
    val position: Vec3 = Vec3.ZERO,
    val rotation: Quaternionf = Quaternionf(),
    val scale: Vec3 = Vec3(1.0, 1.0, 1.0),
    val space: String = "world"
)
