/*
 * Draws debug shapes for client-level physics bodies and for hitbox-window entries, and only while
 * the hitbox overlay is on. render filters the world's collision objects, takes a world matrix for
 * each from debugTransform, and passes each shape, or each child of a compound shape, to the
 * visualizer registered for that shape. Shapes with no registered visualizer are skipped silently.
 * Entries from the hitbox window mirror are drawn afterwards with their own transforms. Per-tick
 * and physics-tick hooks do nothing.
 */
package cn.velvatec.effect.visual.shape

import cn.velvatec.effect.visual.VisualEffectRenderer
import cn.velvatec.gas.client.hitbox.HitboxWindowClientMirror
import cn.velvatec.physics.body.stateOf
import cn.velvatec.physics.level.PhysicsClientLevel
import cn.velvatec.physics.level.PhysicsLevel
import cn.velvatec.physics.model.PhysicsModelCollisionBinder
import cn.velvatec.physics.visualizer.PhysicsShapeVisualizerRegistry
import cn.velvatec.tools.util.math.lerp
import cn.velvatec.tools.util.math.toMatrix4f
import cn.velvatec.physics.body.name
import cn.velvatec.physics.body.shouldRenderDebugShape
import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.collision.shapes.CompoundCollisionShape
import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f

/**
 * ShapeRenderer — renders debug shapes for client level collision objects and hitbox window entries
 * while hitbox rendering is enabled.
 *
 * Model collision bodies use the binder's render transform; other bodies are interpolated between
 * their last and current transform by the partial ticks.
 */
class ShapeRenderer : VisualEffectRenderer() {
    override fun tick() {}

    override fun physTick(physLevel: PhysicsLevel) {}

    override fun render(
        mc: Minecraft,
        camPos: Vec3,
        poseStack: PoseStack,
        bufferSource: MultiBufferSource,
        partialTicks: Float
    ) {
        val level = mc.level ?: return
        if (!mc.entityRenderDispatcher.shouldRenderHitBoxes()) return
        // The cast requires the level's physics level to be a PhysicsClientLevel; any other type
        // throws ClassCastException.
        val physLevel = level.physicsLevel as PhysicsClientLevel
        for (pco in physLevel.world.pcoList) {
            // Bodies with this name prefix are never drawn by this loop.
            if (pco.name.startsWith("hitbox-debug:")) continue
            if (!isDebugShapeRenderable(pco)) continue
            val localShape = pco.collisionShape ?: continue

            // 获取 transform
            val matrixWorld = debugTransform(pco, partialTicks) ?: continue

            if (localShape is CompoundCollisionShape) {
                // 复合形状逐个子形状渲染
                for (child in localShape.listChildren()) {
                    val visualizer = PhysicsShapeVisualizerRegistry.getVisualizer(child.shape) ?: continue
                    // A child's transform is relative to its compound parent.
                    val childMatrix = child.copyTransform(null).toTransformMatrix().toMatrix4f()
                    // Writing into a fresh Matrix4f keeps matrixWorld unchanged for the next
                    // child. For example, a child offset of (0, 1, 0) is drawn one unit along the
                    // parent's own up axis.
                    val finalMatrix = matrixWorld.mul(childMatrix, Matrix4f())

                    visualizer.render(
                        physLevel, pco, finalMatrix, child.shape,
                        mc, camPos, poseStack, bufferSource, partialTicks,
                    )
                }
            } else {
                val visualizer = PhysicsShapeVisualizerRegistry.getVisualizer(localShape) ?: continue
                visualizer.render(
                    physLevel, pco, matrixWorld, localShape,
                    mc, camPos, poseStack, bufferSource, partialTicks,
                )
            }
        }

        // These transforms are used as given and are not multiplied by any body matrix.
        for (entry in HitboxWindowClientMirror.debugRenderEntries(partialTicks)) {
            val visualizer = PhysicsShapeVisualizerRegistry.getVisualizer(entry.shape) ?: continue
            visualizer.render(
                physLevel, entry.body, entry.transform, entry.shape,
                mc, camPos, poseStack, bufferSource, partialTicks,
            )
        }
    }

    private fun isDebugShapeRenderable(pco: PhysicsCollisionObject): Boolean {
        // A body with no collision group bits is never drawn, whatever its debug flag says.
        if (pco.collisionGroup == 0) {
            return false
        }
        return pco.shouldRenderDebugShape()
    }

    private fun isModelCollisionBody(pco: PhysicsCollisionObject): Boolean = pco.name.startsWith("omodel:")

    private fun debugTransform(
        pco: PhysicsCollisionObject,
        partialTicks: Float,
    ): Matrix4f? {
        if (isModelCollisionBody(pco)) {
            // When this returns null, the body is skipped for the frame.
            return PhysicsModelCollisionBinder.renderTransformOf(pco)
        }

        // 其他物体在上一帧与当前帧的 transform 之间插值
        val state = pco.stateOf()
        // partialTicks 0 gives the last transform and 1 the current one. For example, translations
        // x=0 and x=2 at 0.25 give x=0.5.
        return lerp(state.lastTransform, state.transform, partialTicks).toTransformMatrix().toMatrix4f()
    }
}
