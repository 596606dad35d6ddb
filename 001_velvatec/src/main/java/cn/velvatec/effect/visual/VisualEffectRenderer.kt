/*
 * Defines a base for effects driven by a client tick, a physics-level tick and a world render
 * call, and enrolls every constructed instance in one shared global list.
 */
package cn.velvatec.effect.visual

import cn.velvatec.physics.level.PhysicsLevel
import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.world.phys.Vec3

abstract class VisualEffectRenderer {
    abstract fun tick()

    abstract fun physTick(physLevel: PhysicsLevel)

    abstract fun render(
        mc: Minecraft,
        camPos: Vec3,
        poseStack: PoseStack,
        bufferSource: MultiBufferSource,
        partialTicks: Float,
    )

    /**
     * This runs during base-class construction, so the object is in the list before any subclass
     * fields are initialised.
     */
    init {
        ALL_VISUAL_EFFECTS += this
    }

    companion object {
        @JvmStatic
        val ALL_VISUAL_EFFECTS = mutableListOf<VisualEffectRenderer>()
    }
}
