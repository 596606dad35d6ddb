package cn.velvatec.physics.visualizer

import cn.velvatec.physics.level.PhysicsLevel
import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.collision.shapes.CollisionShape
import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f

/** Draws one collision shape of [pco], placed in the world by [transform], for the debug view. */
fun interface PhysicsShapeVisualizer {
    /**
     * Called once per shape. transform maps shape space to world space, and the camera offset is
     * left to the implementation.
     */
    fun render(
        level: PhysicsLevel,
        pco: PhysicsCollisionObject,
        transform: Matrix4f,
        shape: CollisionShape,
        mc: Minecraft,
        camPos: Vec3,
        poseStack: PoseStack,
        bufferSource: MultiBufferSource,
        partialTicks: Float,
    )
}
