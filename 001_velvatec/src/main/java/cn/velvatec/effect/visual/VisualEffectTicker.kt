/*
 * Forwards client ticks, physics-level ticks and world render stages to visual effects and the
 * particle glow pipeline. On each client tick it first calls ParticleGlowPipeline.maintain, then
 * ticks every registered renderer. Each physics tick passes the ticking level to every renderer.
 * Rendering is split by stage: SPORT draws after entities, glow particles after particles, and the
 * glow composite after the level.
 */
package cn.velvatec.effect.visual

import cn.velvatec.effect.DbeEffects
import cn.velvatec.effect.particle.client.render.ParticleGlowPipeline
import cn.velvatec.physics.event.PhysicsLevelTickEvent
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.RenderType
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.RenderLevelStageEvent
import net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage

object VisualEffectTicker {
    @SubscribeEvent
    private fun tick(event: ClientTickEvent.Pre) {
        val mc = Minecraft.getInstance()
        ParticleGlowPipeline.maintain(mc)
        for (effect in VisualEffectRenderer.ALL_VISUAL_EFFECTS) {
            effect.tick()
        }
    }

    @SubscribeEvent
    private fun physTick(event: PhysicsLevelTickEvent.Pre) {
        for (effect in VisualEffectRenderer.ALL_VISUAL_EFFECTS) {
            effect.physTick(event.level)
        }
    }

    @SubscribeEvent
    private fun render(event: RenderLevelStageEvent) {
        val mc = Minecraft.getInstance()
        // Without a loaded level, no stage renders, including the glow composite.
        if (mc.level == null) return
        val stage = event.stage
        if (stage == Stage.AFTER_ENTITIES) {
            // SPORT is drawn only while hitbox rendering is on, and it is the only effect whose
            // render is called here.
            if (mc.entityRenderDispatcher.shouldRenderHitBoxes()) {
                val partialTicks = event.partialTick.getGameTimeDeltaPartialTick(true)
                val camPos = event.camera.position
                val bufferSource = mc.renderBuffers().bufferSource()
                DbeEffects.Client.SPORT.render(mc, camPos, event.poseStack, bufferSource, partialTicks)
                // Flushes only the buffered RenderType.lines() vertices, leaving other render
                // types in the shared buffer source pending.
                bufferSource.endBatch(RenderType.lines())
            }
        } else if (stage == Stage.AFTER_PARTICLES) {
            ParticleGlowPipeline.renderParticleStage(event)
        } else if (stage == Stage.AFTER_LEVEL) {
            ParticleGlowPipeline.compositeAfterLevel(event)
        }
    }
}
