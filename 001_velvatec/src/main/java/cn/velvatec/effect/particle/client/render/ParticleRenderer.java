/*
 * Draws every alive particle in an emitter's render buffer as a camera-facing quad through
 * BillboardHelper. Every public entry point ends in renderEmitterTinted. Plain renders pass a unit
 * tint and no material override. Glow renders derive a color scale, an alpha scale, a blend
 * material and a light value from the emitter's glow override and its current glow sample.
 * renderAll and renderPreviewAll choose each emitter's light before drawing. The PoseStack is
 * pushed and popped around each particle, so callers get it back unchanged.
 */
package cn.velvatec.effect.particle.client.render;

import cn.velvatec.effect.particle.api.ParticleGlowOverride;
import cn.velvatec.effect.particle.client.ParticleArray;
import cn.velvatec.effect.particle.client.ParticleDoubleBuffer;
import cn.velvatec.effect.particle.common.ParticleEmitterInstance;
import cn.velvatec.effect.particle.common.data.ParticlePreset;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * 粒子渲染器
 *
 * 将粒子实例渲染为 billboard。
 */
public class ParticleRenderer {

    /**
     * Selects how renderGlowEmitter scales brightness and treats alpha: CORE for the emissive
     * body, BLOOM for the bloom contribution.
     */
    public enum GlowPass {
        CORE,
        BLOOM
    }

    /**
     * Takes the camera's yaw and pitch in degrees and delegates, so the Camera itself is not
     * passed further.
     */
    public void renderEmitter(ParticleEmitterInstance emitter, PoseStack pose, MultiBufferSource bufferSource,
                              Camera camera, float partialTick, int light) {
        renderEmitter(
                emitter,
                pose,
                bufferSource,
                camera.getYRot(),
                camera.getXRot(),
                partialTick,
                light
        );
    }

    public void renderEmitter(ParticleEmitterInstance emitter, PoseStack pose, MultiBufferSource bufferSource,
                              float cameraYawDegrees, float cameraPitchDegrees,
                              float partialTick, int light) {
        // White tint with alpha scale 1 leaves particle colors untouched, and a null material
        // falls back to the definition's material.
        renderEmitterTinted(
                emitter,
                pose,
                bufferSource,
                cameraYawDegrees,
                cameraPitchDegrees,
                partialTick,
                light,
                1.0f,
                1.0f,
                1.0f,
                1.0f,
                null
        );
    }

    public void renderGlowEmitter(ParticleEmitterInstance emitter, PoseStack pose, MultiBufferSource bufferSource,
                                  Camera camera, float partialTick, int environmentLight, GlowPass pass) {
        renderGlowEmitter(
                emitter,
                pose,
                bufferSource,
                camera.getYRot(),
                camera.getXRot(),
                partialTick,
                environmentLight,
                pass
        );
    }

    public void renderGlowEmitter(ParticleEmitterInstance emitter, PoseStack pose, MultiBufferSource bufferSource,
                                  float cameraYawDegrees, float cameraPitchDegrees,
                                  float partialTick, int environmentLight, GlowPass pass) {
        ParticleGlowOverride glow = emitter.getGlowOverride();
        ParticleGlowOverride.Sample sample = emitter.sampleGlow();
        ParticleGlowOverride.Emissive emissive = glow.emissive();
        // Example: BLOOM with bloom 0.5 and emissive 3 gives 1.5, and emissive 0.4 is raised to 1,
        // giving 0.5. CORE with emissive 2 gives 2, and emissive 0 or below gives 1.
        float factor = pass == GlowPass.BLOOM
                ? sample.bloom() * Math.max(sample.emissive(), 1.0f)
                : sample.emissive() > 0.0f ? sample.emissive() : 1.0f;
        // Only CUSTOM mode uses the configured color; otherwise white is used, so only the factor
        // scales the particle colors.
        ParticleGlowOverride.Color color = emissive.colorMode() == ParticleGlowOverride.ColorMode.CUSTOM
                ? emissive.color()
                : ParticleGlowOverride.Color.WHITE;
        // An alpha scale of 0 is read downstream as a signal: renderEmitterTinted then draws the
        // particle at alpha 1 instead of its own alpha. Bloom passes that ignore alpha therefore
        // come out opaque rather than invisible.
        float alpha = pass == GlowPass.BLOOM && !emissive.alphaAffectsGlow() ? 0.0f : 1.0f;
        // INHERIT yields null, which makes renderEmitterTinted use the material from the emitter
        // definition.
        String material = switch (emissive.blendMode()) {
            case ADDITIVE -> "particles_add";
            case ALPHA -> "particles_alpha";
            case INHERIT -> null;
        };
        // Forced fullbright replaces the environment light with the packed full-brightness value.
        int light = emissive.forceFullbright() ? 0x00F000F0 : environmentLight;
        renderEmitterTinted(
                emitter,
                pose,
                bufferSource,
                cameraYawDegrees,
                cameraPitchDegrees,
                partialTick,
                light,
                color.red() * factor,
                color.green() * factor,
                color.blue() * factor,
                alpha,
                material
        );
    }

    private void renderEmitterTinted(ParticleEmitterInstance emitter, PoseStack pose, MultiBufferSource bufferSource,
                                     float cameraYawDegrees, float cameraPitchDegrees,
                                     float partialTick, int light,
                                     float redScale, float greenScale, float blueScale, float alphaScale,
                                     String materialOverride) {
        // Draws from the render side of the emitter's double buffer.
        ParticleDoubleBuffer db = emitter.getDoubleBuffer();
        ParticleArray buf = db.getRender();

        int count = buf.getCount();
        // Returns before asking bufferSource for a vertex consumer, so an empty emitter requests
        // no buffer.
        if (count == 0) {
            return;
        }

        ResourceLocation texture = emitter.getTexture();
        String material = materialOverride != null
                ? materialOverride
                : emitter.getDefinition().getDescription().getMaterial();
        ParticlePreset.BillboardMode mode = emitter.getDefinition().getParticlePreset().getFaceCameraMode();

        Vec3 emitterScale = emitter.getScale();
        // One uniform texture scale is taken from the largest absolute emitter scale axis; for
        // example, scale (2, -3, 1) gives 3, which multiplies both width and height.
        float emitterTextureScale = (float) Math.max(
                Math.max(Math.abs(emitterScale.x), Math.abs(emitterScale.y)),
                Math.abs(emitterScale.z)
        );

        // The render type is chosen once per emitter from material and texture, so every particle
        // shares one vertex consumer.
        RenderType renderType = ParticleRenderType.fromMaterial(material, texture);
        VertexConsumer vc = bufferSource.getBuffer(renderType);
        Matrix4f emitterTransform = emitter.getTransform();
        // The view pose is copied before any per-particle translation, so the billboard always
        // sees the untranslated matrix.
        Matrix4f viewPose = new Matrix4f(pose.last().pose());

        for (int i = 0; i < count; i++) {
            if (!buf.isAlive(i)) {
                continue;
            }

            float rx = buf.getRenderX(i, partialTick);
            float ry = buf.getRenderY(i, partialTick);
            float rz = buf.getRenderZ(i, partialTick);

            // Only particles with both relative position and relative rotation are moved into
            // world space through the emitter transform. Using w = 1 makes the transform's
            // translation apply. All other particles use their positions as stored.
            boolean localParticleSpace = buf.isRelativePosition(i) && buf.isRelativeRotation(i);
            if (localParticleSpace) {
                Vector4f world = emitterTransform.transform(new Vector4f(rx, ry, rz, 1.0f));
                rx = world.x;
                ry = world.y;
                rz = world.z;
            }

            float particleTextureScale = emitterTextureScale;

            // Push and pop keep each particle's translation from carrying over to the next
            // particle.
            pose.pushPose();
            pose.translate(rx, ry, rz);

            BillboardHelper.renderBillboard(
                vc,
                pose,
                viewPose,
                    cameraYawDegrees, cameraPitchDegrees,
                emitterTransform,
                false,
                buf.getRenderWidth(i, partialTick) * particleTextureScale,
                buf.getRenderHeight(i, partialTick) * particleTextureScale,
                buf.getU0(i), buf.getV0(i), buf.getU1(i), buf.getV1(i),
                buf.getR(i) * redScale,
                buf.getG(i) * greenScale,
                buf.getB(i) * blueScale,
                alphaScale == 0.0f ? 1.0f : buf.getA(i) * alphaScale,
                buf.getRot(i),
                mode,
                buf.getVelX(i), buf.getVelY(i), buf.getVelZ(i),
                buf.getFacingDirX(i), buf.getFacingDirY(i), buf.getFacingDirZ(i),
                light
            );

            pose.popPose();
        }
    }

    public void renderAll(List<ParticleEmitterInstance> emitters, PoseStack pose, MultiBufferSource bufferSource,
                          Camera camera, float partialTick, int light) {
        for (ParticleEmitterInstance emitter : emitters) {
            // The value is read as (glow active and forceFullbright) or no lighting; either case
            // gives full brightness. An emitter with lighting and no active forced glow keeps the
            // supplied light.
            int emitterLight = emitter.getGlowOverride().isActive()
                    && emitter.getGlowOverride().emissive().forceFullbright()
                    || !emitter.getDefinition().getParticlePreset().hasLighting()
                    ? 0x00F000F0
                    : light;
            renderEmitter(emitter, pose, bufferSource, camera, partialTick, emitterLight);
        }
    }

    /**
     * Renders emitters with an explicit camera yaw and pitch instead of a {@link Camera}.
     */
    public void renderPreviewAll(List<ParticleEmitterInstance> emitters, PoseStack pose,
                                 MultiBufferSource bufferSource, float cameraYawDegrees,
                                 float cameraPitchDegrees, float partialTick, int light) {
        for (ParticleEmitterInstance emitter : emitters) {
            // The preview path ignores the glow override and checks only whether the preset has
            // lighting.
            int emitterLight = emitter.getDefinition().getParticlePreset().hasLighting()
                    ? light
                    : 0x00F000F0;
            renderEmitter(emitter, pose, bufferSource, cameraYawDegrees, cameraPitchDegrees, partialTick, emitterLight);
        }
    }
}
