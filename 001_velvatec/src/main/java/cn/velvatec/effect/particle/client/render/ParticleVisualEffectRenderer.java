/*
 * Connects the particle system to the visual-effect renderer lifecycle through the
 * ParticleEmitterManager singleton. tick advances all emitters with a fixed step of 0.05 whenever
 * a level is loaded. render collects the active emitters and draws them relative to the camera,
 * each with light sampled at its position. physTick does nothing.
 */
package cn.velvatec.effect.particle.client.render;

import cn.velvatec.effect.particle.client.ParticleEmitterManager;
import cn.velvatec.effect.particle.common.ParticleEmitterInstance;
import cn.velvatec.effect.visual.VisualEffectRenderer;
import cn.velvatec.physics.level.PhysicsLevel;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * 粒子视觉效果渲染器
 */
public class ParticleVisualEffectRenderer extends VisualEffectRenderer {

    private final ParticleRenderer renderer = new ParticleRenderer();

    @Override
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        // The step is a fixed 0.05 per call, regardless of frame timing.
        ParticleEmitterManager.getInstance().tick(mc.level, 0.05f);
    }

    @Override
    public void physTick(PhysicsLevel physLevel) {
        // 粒子物理已在 tick() 中处理
    }

    @Override
    public void render(Minecraft mc, Vec3 camPos, PoseStack pose, MultiBufferSource bufferSource, float partialTicks) {
        mc.gameRenderer.getMainCamera();
        if (mc.level == null) return;

        ParticleEmitterManager manager = ParticleEmitterManager.getInstance();
        List<ParticleEmitterInstance> emitters = manager.getActiveEmitters();
        renderEmitters(mc, camPos, pose, bufferSource, partialTicks, emitters);
    }

    /**
     * Renders an explicit emitter subset.
     */
    public void renderEmitters(Minecraft mc, Vec3 camPos, PoseStack pose, MultiBufferSource bufferSource,
                               float partialTicks, List<ParticleEmitterInstance> emitters) {
        // Returns before pushing the pose, so the stack stays balanced when there is no level or
        // no emitter.
        if (mc.level == null || emitters.isEmpty()) return;
        Camera camera = mc.gameRenderer.getMainCamera();
        pose.pushPose();
        // Subtracting the camera position makes emitter world coordinates relative to the camera
        // for the rest of this pass.
        pose.translate(-camPos.x, -camPos.y, -camPos.z);

        for (ParticleEmitterInstance emitter : emitters) {
            // 获取发射器位置的光照
            int light = LevelRenderer.getLightColor(mc.level,
                BlockPos.containing(emitter.getPosition()));
            // Each emitter is wrapped in a one-element list so renderAll uses that emitter's own
            // light, which renderAll may still raise to full brightness.
            renderer.renderAll(List.of(emitter), pose, bufferSource, camera, partialTicks, light);
        }

        // Matches the earlier pushPose and undoes the camera translation.
        pose.popPose();
    }
}
