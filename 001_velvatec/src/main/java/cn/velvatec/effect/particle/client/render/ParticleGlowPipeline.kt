/*
 * Draws particle emitters whose glow override is active into offscreen half-float targets that
 * carry a copy of the main depth buffer, then blends them back over the world with screen-space
 * lights and per-profile bloom. In the world path, renderParticleStage draws ordinary emitters
 * directly, renders glow emitters into the core target and into one mask target per bloom profile,
 * and stores a Frame. compositeAfterLevel later consumes that Frame, blurs the masks and blends
 * everything onto the main target. renderPreview runs the same steps in a single call. Each of the
 * three rendering entry points captures a GlStateSnapshot and restores it in finally, and
 * fallbackReason records the latest failure for backendStatus.
 */
package cn.velvatec.effect.particle.client.render

import cn.velvatec.DbeCore
import cn.velvatec.effect.DbeEffects
import cn.velvatec.effect.client.DbeShaders
import cn.velvatec.effect.particle.api.ParticleGlowOverride
import cn.velvatec.effect.particle.client.ParticleEmitterManager
import cn.velvatec.effect.particle.common.ParticleEmitterInstance
import com.mojang.blaze3d.pipeline.RenderTarget
import com.mojang.blaze3d.platform.GlStateManager
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.BufferUploader
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.Tesselator
import com.mojang.blaze3d.vertex.VertexFormat
import java.util.EnumMap
import java.util.UUID
import kotlin.jvm.JvmStatic
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.LevelRenderer
import net.minecraft.client.renderer.LightTexture
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.ShaderInstance
import net.minecraft.core.BlockPos
import net.minecraft.world.phys.Vec3
import net.neoforged.fml.ModList
import net.neoforged.neoforge.client.GlStateBackup
import net.neoforged.neoforge.client.event.RenderLevelStageEvent
import org.joml.Matrix4f
import org.joml.Vector3f
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL13
import org.lwjgl.opengl.GL14
import org.lwjgl.opengl.GL20
import org.lwjgl.opengl.GL30
import org.lwjgl.system.MemoryStack

object ParticleGlowPipeline {
    /**
     * Sampler name shared by the copy and blur shaders for their input texture.
     */
    private const val INPUT_SAMPLER = "SparkInputSampler"

    /**
     * Upper bound on lights per frame; it also sizes the fixed uniform arrays filled in
     * drawScreenLights.
     */
    const val MAX_SCREEN_LIGHTS = 16
    /**
     * Screen-light radii are clamped into 0..MAX_LIGHT_RADIUS before they reach the shader.
     */
    const val MAX_LIGHT_RADIUS = 16.0f
    /**
     * Lights farther than this from the camera are dropped; the test is inclusive, so a distance
     * of exactly 64.0 is kept.
     */
    const val MAX_LIGHT_DISTANCE = 64.0

    /**
     * Input to selectLightGroups; several candidates may share a groupId, and the group's nearest
     * enabled member decides its rank.
     */
    data class LightCandidate(
        val groupId: UUID,
        val distance: Double,
        val enabled: Boolean
    )

    /**
     * Per-light data handed to the screen-light shader. The world path stores the position in
     * world space; the preview path stores it after the caller's pose transform.
     */
    private data class ScreenLight(
        val groupId: UUID,
        val emitterId: UUID,
        val position: Vector3f,
        val color: ParticleGlowOverride.Color,
        val intensity: Float,
        val radius: Float,
        val smooth: Boolean
    )

    /**
     * Snapshot reported by backendStatus; fallbackReason is null when the last attempt fully
     * succeeded.
     */
    data class BackendStatus(
        val backend: String,
        val irisLoaded: Boolean,
        val shaderPackActive: Boolean,
        val fallbackReason: String?
    )

    /**
     * State captured during the particle stage and consumed once by compositeAfterLevel. Its
     * inverse matrices and viewport let the screen-light shader rebuild positions from depth.
     */
    private data class Frame(
        val projection: Matrix4f,
        val view: Matrix4f,
        val inverseProjection: Matrix4f,
        val inverseView: Matrix4f,
        val lights: List<ScreenLight>,
        val activeProfiles: Set<ParticleGlowOverride.BloomProfile>,
        val viewport: IntArray
    )

    /**
     * Shared particle renderer used both for preview drawing and for each glow pass.
     */
    private val renderer = ParticleRenderer()
    /**
     * Full-resolution colour and depth target for the CORE pass; null means no targets exist,
     * which forces ensureTargets to rebuild.
     */
    private var coreTarget: HalfFloatRenderTarget? = null
    /**
     * One full-resolution target with depth per bloom profile, holding only that profile's
     * BLOOM-pass emitters.
     */
    private val maskTargets =
        EnumMap<ParticleGlowOverride.BloomProfile, HalfFloatRenderTarget>(ParticleGlowOverride.BloomProfile::class.java)
    /**
     * Downscaled per-profile targets. processBloom downsamples into these, and they also receive
     * the final vertical blur.
     */
    private val bloomTargets =
        EnumMap<ParticleGlowOverride.BloomProfile, HalfFloatRenderTarget>(ParticleGlowOverride.BloomProfile::class.java)
    /**
     * Same-size partners of bloomTargets that hold the intermediate horizontal blur.
     */
    private val blurTargets =
        EnumMap<ParticleGlowOverride.BloomProfile, HalfFloatRenderTarget>(ParticleGlowOverride.BloomProfile::class.java)
    /**
     * Size the targets were last built at; reset to 0 by destroyTargets so the next ensureTargets
     * call rebuilds.
     */
    private var width = 0
    private var height = 0
    private var stencilEnabled = false
    /**
     * Compared by reference in maintain to notice a level switch.
     */
    private var levelIdentity: Any? = null
    private var frame: Frame? = null
    /**
     * Limits logDepthFailure to one warning; nothing shown here resets it.
     */
    private var depthFailureLogged = false
    private var fallbackReason: String? = null

    /**
     * Drops disabled and too-far candidates, keeps each group's smallest distance, sorts ascending
     * and returns at most 16 ids. Example: A at 10, A at 3, B at 5 and a disabled C at 2 give [A,
     * B], because A ranks by 3 and C is filtered out. groupBy keeps first-seen order and sortedBy
     * is stable, so groups at equal distance stay in input order.
     */
    internal fun selectLightGroups(candidates: List<LightCandidate>): List<UUID> {
        return candidates
            .asSequence()
            .filter { it.enabled && it.distance <= MAX_LIGHT_DISTANCE }
            .groupBy { it.groupId }
            .mapValues { (_, members) -> members.minOf { it.distance } }
            .entries
            .sortedBy { it.value }
            .take(MAX_SCREEN_LIGHTS)
            .map { it.key }
    }

    /**
     * Any change of level object, including a switch to null, frees every offscreen target; the
     * next render rebuilds them through ensureTargets.
     */
    @JvmStatic
    fun maintain(mc: Minecraft) {
        if (mc.level !== levelIdentity) {
            destroyTargets()
            levelIdentity = mc.level
        }
    }

    /**
     * Called at the particle stage. It draws ordinary emitters now and prepares glow output for
     * compositeAfterLevel, which reads the Frame left in the frame field.
     */
    @JvmStatic
    fun renderParticleStage(event: RenderLevelStageEvent) {
        val mc = Minecraft.getInstance()
        if (mc.level == null) {
            return
        }
        maintain(mc)
        val emitters = ParticleEmitterManager.getInstance().activeEmitters
        // Emitters are split by whether their glow override is active; each emitter goes to
        // exactly one of the two lists.
        val glowEmitters = emitters.filter { it.glowOverride.isActive }
        val ordinaryEmitters = emitters.filterNot { it.glowOverride.isActive }
        val camPos = event.camera.position
        val partialTicks = event.partialTick.getGameTimeDeltaPartialTick(true)
        val buffers = mc.renderBuffers().bufferSource()
        // Ordinary emitters go straight to whatever target is currently bound, and endBatch
        // flushes them before any framebuffer switch below.
        DbeEffects.Client.PARTICLES.renderEmitters(
            mc,
            camPos,
            event.poseStack,
            buffers,
            partialTicks,
            ordinaryEmitters
        )
        buffers.endBatch()

        // A null frame makes the later compositeAfterLevel call return at once, so no stale Frame
        // from an earlier tick gets composited.
        if (glowEmitters.isEmpty()) {
            frame = null
            return
        }

        // Captured before any offscreen bind so finally can return the caller's framebuffers,
        // viewport, blend and texture bindings.
        val snapshot = GlStateSnapshot.capture()
        val main = mc.mainRenderTarget
        try {
            // Scissor is turned off so clears and draws cover the whole offscreen target.
            RenderSystem.disableScissor()
            ensureTargets(main.viewWidth, main.viewHeight, main.isStencilEnabled)
            val core = checkNotNull(coreTarget) { "Glow core target was not created" }
            val projection = Matrix4f(event.projectionMatrix)
            // The camera translation is folded into the view matrix so that its inverse maps
            // reconstructed depth back into world coordinates, matching the world-space light
            // positions from collectLights.
            val view = Matrix4f(event.modelViewMatrix).translate(-camPos.x.toFloat(), -camPos.y.toFloat(), -camPos.z.toFloat())

            // Without a depth copy the glow could not be occluded by the world, so this frame
            // draws the glow emitters through the ordinary path instead.
            if (!prepareTarget(core, main, "world_core")) {
                fallbackToFullbright(mc, event, glowEmitters, partialTicks)
                return
            }

            renderGlowList(event, glowEmitters, core, ParticleRenderer.GlowPass.CORE, partialTicks)

            // Only emitters with bloom enabled and a positive sampled bloom value feed the mask
            // targets.
            val bloomEmitters = glowEmitters.filter {
                it.glowOverride.bloom.enabled && it.sampleGlow().bloom > 0.0f
            }
            // Only profiles present here get a mask drawn and a bloom pass later;
            // maskTargets.getValue is safe because ensureTargets fills every profile.
            val byProfile = bloomEmitters.groupBy { it.glowOverride.bloom.profile }
            var bloomFailed = false
            for ((profile, profileEmitters) in byProfile) {
                val target = maskTargets.getValue(profile)
                if (prepareTarget(target, main, "world_mask_${profile.name.lowercase()}")) {
                    renderGlowList(event, profileEmitters, target, ParticleRenderer.GlowPass.BLOOM, partialTicks)
                } else {
                    // The profile is skipped, but its key stays in byProfile and so in
                    // activeProfiles. fallbackReason keeps the message prepareTarget wrote.
                    bloomFailed = true
                }
            }

            // The main target is rebound before the Frame is stored, so any drawing that follows
            // goes to the screen again.
            main.bindWrite(true)
            frame = Frame(
                projection,
                view,
                Matrix4f(projection).invert(),
                Matrix4f(view).invert(),
                collectLights(glowEmitters, camPos),
                byProfile.keys,
                snapshot.viewport.copyOf()
            )
            // A frame clears the stored reason only when no mask preparation failed.
            if (!bloomFailed) {
                fallbackReason = null
            }
        } catch (failure: Throwable) {
            fallbackReason = failure.javaClass.simpleName
            logDepthFailure(failure)
            fallbackToFullbright(mc, event, glowEmitters, partialTicks)
        } finally {
            snapshot.restore(mc.mainRenderTarget)
        }
    }

    /**
     * Consumes the Frame from renderParticleStage. Screen lights are drawn first, then the core
     * colour is alpha-blended, then each bloom result is added, all onto the main target.
     */
    @JvmStatic
    fun compositeAfterLevel(event: RenderLevelStageEvent) {
        val captured = frame ?: return
        val mc = Minecraft.getInstance()
        val main = mc.mainRenderTarget
        val core = coreTarget ?: return
        val snapshot = GlStateSnapshot.capture()
        try {
            RenderSystem.disableScissor()
            // Runs the downsample and two-pass blur for each profile that had bloom emitters;
            // profiles whose targets are missing are skipped.
            val bloomTargets = captured.activeProfiles.mapNotNull { processBloom(it) }
            main.bindWrite(true)
            RenderSystem.viewport(0, 0, main.viewWidth, main.viewHeight)
            // Depth testing is off because occlusion was already applied offscreen against the
            // copied depth; these are plain fullscreen passes.
            RenderSystem.disableDepthTest()
            RenderSystem.depthMask(false)
            RenderSystem.disableCull()
            // Screen lights sample the core target's depth, which is the world depth copied in
            // prepareTarget, to place light on visible surfaces.
            if (captured.lights.isNotEmpty()) {
                RenderSystem.enableBlend()
                applyScreenLightBlendPreservingDestinationAlpha()
                drawScreenLights(core.depthTextureId, captured)
            }
            RenderSystem.enableBlend()
            applyAlphaBlendPreservingDestinationAlpha()
            drawCopy(core.colorTextureId, 1.0f)
            applyAdditiveBlendPreservingDestinationAlpha()
            for (target in bloomTargets) {
                drawCopy(target.colorTextureId, 1.0f)
            }
        } catch (failure: Throwable) {
            fallbackReason = failure.javaClass.simpleName
            logDepthFailure(failure)
        } finally {
            // Cleared in finally so a Frame is composited at most once, even after an exception.
            frame = null
            snapshot.restore(main)
        }
    }

    /**
     * One-shot variant that renders, blooms and composites immediately into the caller's viewport.
     * It uses the current RenderSystem matrices and the caller's pose, and it never touches the
     * frame field.
     */
    @JvmStatic
    fun renderPreview(
        emitters: List<ParticleEmitterInstance>,
        pose: PoseStack,
        buffers: MultiBufferSource.BufferSource,
        cameraYawDegrees: Float,
        cameraPitchDegrees: Float,
        partialTicks: Float,
        light: Int
    ) {
        val mc = Minecraft.getInstance()
        maintain(mc)
        val glowEmitters = emitters.filter { it.glowOverride.isActive }
        val ordinaryEmitters = emitters.filterNot { it.glowOverride.isActive }
        renderer.renderPreviewAll(ordinaryEmitters, pose, buffers, cameraYawDegrees, cameraPitchDegrees, partialTicks, light)
        buffers.endBatch()

        if (glowEmitters.isEmpty()) {
            return
        }

        val snapshot = GlStateSnapshot.capture()
        // The caller's viewport is kept so every offscreen pass draws into the same screen region
        // that the composite later reads.
        val previewViewport = snapshot.viewport.copyOf()
        val main = mc.mainRenderTarget
        try {
            RenderSystem.disableScissor()
            ensureTargets(main.viewWidth, main.viewHeight, main.isStencilEnabled)
            // If no targets exist, finally still restores state and the glow emitters are not
            // drawn.
            val core = coreTarget ?: return
            // Unlike the world path, no camera translation is added; the view matrix is used
            // exactly as RenderSystem currently holds it.
            val projection = Matrix4f(RenderSystem.getProjectionMatrix())
            val view = Matrix4f(RenderSystem.getModelViewMatrix())

            // error throws IllegalStateException, so the catch below turns a failed depth copy
            // into the fullbright fallback with reason "preview:IllegalStateException", replacing
            // the detail prepareTarget recorded.
            if (!prepareTarget(core, main, "preview_core")) {
                error("preview depth copy failed")
            }

            renderPreviewGlowList(
                glowEmitters,
                core,
                pose,
                buffers,
                cameraYawDegrees,
                cameraPitchDegrees,
                partialTicks,
                light,
                ParticleRenderer.GlowPass.CORE,
                previewViewport
            )

            val bloomEmitters = glowEmitters.filter {
                it.glowOverride.bloom.enabled && it.sampleGlow().bloom > 0.0f
            }
            val byProfile = bloomEmitters.groupBy { it.glowOverride.bloom.profile }
            var bloomFailed = false
            for ((profile, profileEmitters) in byProfile) {
                val target = maskTargets.getValue(profile)
                if (prepareTarget(target, main, "preview_mask_${profile.name.lowercase()}")) {
                    renderPreviewGlowList(
                        profileEmitters,
                        target,
                        pose,
                        buffers,
                        cameraYawDegrees,
                        cameraPitchDegrees,
                        partialTicks,
                        light,
                        ParticleRenderer.GlowPass.BLOOM,
                        previewViewport
                    )
                } else {
                    bloomFailed = true
                }
            }

            // Kept local: the preview composites within this call rather than handing state to
            // compositeAfterLevel.
            val previewFrame = Frame(
                projection,
                view,
                Matrix4f(projection).invert(),
                Matrix4f(view).invert(),
                collectPreviewLights(glowEmitters, pose),
                byProfile.keys,
                previewViewport.copyOf()
            )
            val bloomTargets = byProfile.keys.mapNotNull { processBloom(it) }
            main.bindWrite(true)
            RenderSystem.viewport(0, 0, main.viewWidth, main.viewHeight)
            // The caller's scissor is reapplied so the composite stays clipped to the preview
            // area; the world composite keeps scissor disabled.
            snapshot.applyScissor()
            RenderSystem.disableDepthTest()
            RenderSystem.depthMask(false)
            if (previewFrame.lights.isNotEmpty()) {
                RenderSystem.enableBlend()
                applyScreenLightBlendPreservingDestinationAlpha()
                drawScreenLights(core.depthTextureId, previewFrame)
            }
            RenderSystem.enableBlend()
            applyAlphaBlendPreservingDestinationAlpha()
            drawCopy(core.colorTextureId, 1.0f)
            applyAdditiveBlendPreservingDestinationAlpha()
            for (target in bloomTargets) {
                drawCopy(target.colorTextureId, 1.0f)
            }
            if (!bloomFailed) {
                fallbackReason = null
            }
        } catch (failure: Throwable) {
            // Preview failures carry a "preview:" prefix to tell them apart from world-path
            // reasons.
            fallbackReason = "preview:${failure.javaClass.simpleName}"
            logDepthFailure(failure)
            mc.mainRenderTarget.bindWrite(true)
            // The caller's viewport and scissor are restored before the fallback draw so the glow
            // emitters land inside the preview region.
            RenderSystem.viewport(
                previewViewport[0],
                previewViewport[1],
                previewViewport[2],
                previewViewport[3]
            )
            snapshot.applyScissor()
            renderer.renderPreviewAll(glowEmitters, pose, buffers, cameraYawDegrees, cameraPitchDegrees, partialTicks, LightTexture.FULL_BRIGHT)
            buffers.endBatch()
        } finally {
            snapshot.restore(mc.mainRenderTarget)
        }
    }

    /**
     * The shader-pack check goes through reflection so this works with or without the mod whose id
     * is iris; any reflective failure counts as no pack in use.
     */
    @JvmStatic
    fun backendStatus(): BackendStatus {
        val irisLoaded = ModList.get().isLoaded("iris")
        val shaderPackActive = if (!irisLoaded) {
            false
        } else {
            runCatching {
                val apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi")
                val api = apiClass.getMethod("getInstance").invoke(null)
                apiClass.getMethod("isShaderPackInUse").invoke(api) as Boolean
            }.getOrDefault(false)
        }
        return BackendStatus("Spark RGBA16F Post", irisLoaded, shaderPackActive, fallbackReason)
    }

    /**
     * Discards any captured Frame and draws the given emitters onto the main target with the same
     * call used for ordinary emitters.
     */
    private fun fallbackToFullbright(
        mc: Minecraft,
        event: RenderLevelStageEvent,
        emitters: List<ParticleEmitterInstance>,
        partialTicks: Float
    ) {
        frame = null
        mc.mainRenderTarget.bindWrite(true)
        DbeEffects.Client.PARTICLES.renderEmitters(
            mc,
            event.camera.position,
            event.poseStack,
            mc.renderBuffers().bufferSource(),
            partialTicks,
            emitters
        )
        mc.renderBuffers().bufferSource().endBatch()
    }

    /**
     * Clears the target to transparent black, copies the main depth, checks for a GL error and
     * binds the target with a full viewport. On failure it returns false with a reason like
     * "depth-copy:world_core:depth copy failed with OpenGL error 0x502" when glGetError returns
     * 1282.
     */
    private fun prepareTarget(target: HalfFloatRenderTarget, main: RenderTarget, label: String): Boolean {
        val result = runCatching {
            RenderSystem.disableScissor()
            target.setClearColor(0.0f, 0.0f, 0.0f, 0.0f)
            target.clear(Minecraft.ON_OSX)
            // Clearing errors first means the check below reports only what copyDepthFrom raised.
            clearGlErrors()
            target.copyDepthFrom(main)
            val copyError = GL11.glGetError()
            if (copyError != GL11.GL_NO_ERROR) {
                error("depth copy failed with OpenGL error 0x${copyError.toString(16)}")
            }
            target.bindWrite(true)
            RenderSystem.viewport(0, 0, target.viewWidth, target.viewHeight)
        }
        result.exceptionOrNull()?.let { failure ->
            fallbackReason = "depth-copy:$label:${failure.message ?: failure.javaClass.simpleName}"
            logDepthFailure(failure)
        }
        return result.isSuccess
    }

    /**
     * Renders emitters into an already prepared target for one pass. The pose is shifted by the
     * negated camera position so emitter world coordinates become camera-relative.
     */
    private fun renderGlowList(
        event: RenderLevelStageEvent,
        emitters: List<ParticleEmitterInstance>,
        target: HalfFloatRenderTarget,
        pass: ParticleRenderer.GlowPass,
        partialTicks: Float
    ) {
        val mc = Minecraft.getInstance()
        val level = mc.level ?: return
        val buffers = mc.renderBuffers().bufferSource()
        target.bindWrite(false)
        RenderSystem.viewport(0, 0, target.viewWidth, target.viewHeight)
        event.poseStack.pushPose()
        val camPos = event.camera.position
        event.poseStack.translate(-camPos.x, -camPos.y, -camPos.z)
        try {
            for (emitter in emitters) {
                // Emitters that force fullbright ignore world light; all others take the packed
                // light at the block holding their position.
                val light = if (emitter.glowOverride.emissive.forceFullbright) {
                    LightTexture.FULL_BRIGHT
                } else {
                    LevelRenderer.getLightColor(level, BlockPos.containing(emitter.position))
                }
                renderer.renderGlowEmitter(emitter, event.poseStack, buffers, event.camera, partialTicks, light, pass)
            }
            // Flushed inside try so the batch is drawn while this target is still bound and before
            // the pose is popped.
            buffers.endBatch()
        } finally {
            event.poseStack.popPose()
        }
    }

    /**
     * Preview counterpart of renderGlowList: every emitter uses the caller's light value, and
     * drawing goes to the caller's viewport inside the target.
     */
    private fun renderPreviewGlowList(
        emitters: List<ParticleEmitterInstance>,
        target: HalfFloatRenderTarget,
        pose: PoseStack,
        buffers: MultiBufferSource.BufferSource,
        cameraYawDegrees: Float,
        cameraPitchDegrees: Float,
        partialTicks: Float,
        light: Int,
        pass: ParticleRenderer.GlowPass,
        viewport: IntArray
    ) {
        target.bindWrite(false)
        RenderSystem.viewport(
            viewport[0],
            viewport[1],
            viewport[2],
            viewport[3]
        )
        for (emitter in emitters) {
            renderer.renderGlowEmitter(emitter, pose, buffers, cameraYawDegrees, cameraPitchDegrees, partialTicks, light, pass)
        }
        buffers.endBatch()
    }

    /**
     * Picks at most one light per effect group: the first member with the light enabled and a
     * positive sampled intensity. Lights beyond 64 units are dropped, the rest are sorted nearest
     * first and the closest 16 are kept.
     */
    private fun collectLights(emitters: List<ParticleEmitterInstance>, camera: Vec3): List<ScreenLight> {
        return emitters
            .asSequence()
            .groupBy { it.effectGroupId }
            .values
            .asSequence()
            .mapNotNull { group ->
                group.firstOrNull { it.glowOverride.screenLight.enabled && it.sampleGlow().screenLight > 0.0f }
            }
            .mapNotNull { emitter ->
                val glow = emitter.glowOverride
                val light = glow.screenLight
                val local = light.localOffset
                // The local offset goes through the emitter transform to get a world-space
                // position, which the distance test and the shader's world reconstruction both
                // rely on.
                val position = emitter.transform.transformPosition(Vector3f(local.x(), local.y(), local.z()))
                val distance = camera.distanceTo(Vec3(position.x.toDouble(), position.y.toDouble(), position.z.toDouble()))
                if (distance > MAX_LIGHT_DISTANCE) {
                    return@mapNotNull null
                }
                // EMISSIVE light colour takes the emissive colour only when that colour is CUSTOM;
                // every other combination uses the light's own colour.
                val color = if (
                    light.colorMode == ParticleGlowOverride.ColorMode.EMISSIVE
                    && glow.emissive.colorMode == ParticleGlowOverride.ColorMode.CUSTOM
                ) {
                    glow.emissive.color
                } else {
                    light.color
                }
                ScreenLight(
                    emitter.effectGroupId,
                    emitter.instanceId,
                    position,
                    color,
                    emitter.sampleGlow().screenLight,
                    light.radius.coerceIn(0.0f, MAX_LIGHT_RADIUS),
                    light.falloff == ParticleGlowOverride.Falloff.SMOOTHSTEP
                ) to distance
            }
            .sortedBy { it.second }
            .take(MAX_SCREEN_LIGHTS)
            .map { it.first }
            .toList()
    }

    /**
     * Same per-group choice as collectLights, but without distance culling or sorting: the first
     * 16 groups in input order are kept. Positions are also passed through the caller's current
     * pose matrix.
     */
    private fun collectPreviewLights(emitters: List<ParticleEmitterInstance>, pose: PoseStack): List<ScreenLight> {
        return emitters
            .asSequence()
            .groupBy { it.effectGroupId }
            .values
            .asSequence()
            .mapNotNull { group ->
                group.firstOrNull { it.glowOverride.screenLight.enabled && it.sampleGlow().screenLight > 0.0f }
            }
            .take(MAX_SCREEN_LIGHTS)
            .map { emitter ->
                val glow = emitter.glowOverride
                val light = glow.screenLight
                val local = light.localOffset
                val emitterLocal = emitter.transform.transformPosition(
                    Vector3f(local.x(), local.y(), local.z())
                )
                val position = pose.last().pose().transformPosition(emitterLocal)
                val color = if (
                    light.colorMode == ParticleGlowOverride.ColorMode.EMISSIVE
                    && glow.emissive.colorMode == ParticleGlowOverride.ColorMode.CUSTOM
                ) {
                    glow.emissive.color
                } else {
                    light.color
                }
                ScreenLight(
                    emitter.effectGroupId,
                    emitter.instanceId,
                    position,
                    color,
                    emitter.sampleGlow().screenLight,
                    light.radius.coerceIn(0.0f, MAX_LIGHT_RADIUS),
                    light.falloff == ParticleGlowOverride.Falloff.SMOOTHSTEP
                )
            }
            .toList()
    }

    /**
     * Downsamples a profile's mask into its small target, blurs horizontally into the blur target,
     * then blurs vertically back into the small target, which it returns. Example: WIDE at
     * 1920x1080 works at 240x135 with radius 3.0.
     */
    private fun processBloom(profile: ParticleGlowOverride.BloomProfile): HalfFloatRenderTarget? {
        val source = maskTargets[profile] ?: return null
        val down = bloomTargets[profile] ?: return null
        val blur = blurTargets[profile] ?: return null

        down.setClearColor(0.0f, 0.0f, 0.0f, 0.0f)
        down.clear(Minecraft.ON_OSX)
        down.bindWrite(true)
        RenderSystem.viewport(0, 0, down.viewWidth, down.viewHeight)
        // Blending is off so the copy replaces the cleared target; the blur passes keep this
        // state.
        RenderSystem.disableBlend()
        drawCopy(source.colorTextureId, 1.0f)

        blur.setClearColor(0.0f, 0.0f, 0.0f, 0.0f)
        blur.clear(Minecraft.ON_OSX)
        blur.bindWrite(true)
        RenderSystem.viewport(0, 0, blur.viewWidth, blur.viewHeight)
        // Direction (1, 0) with texel size taken from the source, for example 1/240 horizontally
        // for a 240-wide target.
        drawBlur(down.colorTextureId, down.width, down.height, 1.0f, 0.0f, blurRadius(profile))

        down.setClearColor(0.0f, 0.0f, 0.0f, 0.0f)
        down.clear(Minecraft.ON_OSX)
        down.bindWrite(true)
        RenderSystem.viewport(0, 0, down.viewWidth, down.viewHeight)
        // The small target is cleared and reused as the output, so no extra target is needed for
        // the vertical pass.
        drawBlur(blur.colorTextureId, blur.width, blur.height, 0.0f, 1.0f, blurRadius(profile))
        return down
    }

    private fun clearGlErrors() {
        while (GL11.glGetError() != GL11.GL_NO_ERROR) {
            // Drain pending errors so the following check only sees the depth copy's own error.
        }
    }

    /**
     * Draws a texture over the whole bound viewport; the Strength uniform is set only if the
     * shader declares it.
     */
    private fun drawCopy(texture: Int, strength: Float) {
        val shader = DbeShaders.PARTICLE_GLOW_COPY
        shader.setSampler(INPUT_SAMPLER, texture)
        shader.getUniform("Strength")?.set(strength)
        drawFullscreen(shader)
    }

    private fun drawBlur(texture: Int, textureWidth: Int, textureHeight: Int, x: Float, y: Float, radius: Float) {
        val shader = DbeShaders.PARTICLE_GLOW_BLUR
        shader.setSampler(INPUT_SAMPLER, texture)
        // Sizes are clamped to at least 1 so the texel size never divides by zero.
        shader.getUniform("TexelSize")?.set(1.0f / textureWidth.coerceAtLeast(1), 1.0f / textureHeight.coerceAtLeast(1))
        shader.getUniform("Direction")?.set(x, y)
        shader.getUniform("Radius")?.set(radius)
        drawFullscreen(shader)
    }

    /**
     * The alpha channel uses ZERO and ONE, so destination alpha stays unchanged while colour is
     * alpha-blended.
     */
    private fun applyAlphaBlendPreservingDestinationAlpha() {
        RenderSystem.blendFuncSeparate(
            GL11.GL_SRC_ALPHA,
            GL11.GL_ONE_MINUS_SRC_ALPHA,
            GL11.GL_ZERO,
            GL11.GL_ONE
        )
    }

    /**
     * Colour is added after scaling by source alpha; destination alpha again stays unchanged.
     */
    private fun applyAdditiveBlendPreservingDestinationAlpha() {
        RenderSystem.blendFuncSeparate(
            GL11.GL_SRC_ALPHA,
            GL11.GL_ONE,
            GL11.GL_ZERO,
            GL11.GL_ONE
        )
    }

    /**
     * Light colours arrive already multiplied by intensity, so they are added unscaled.
     */
    private fun applyScreenLightBlendPreservingDestinationAlpha() {
        RenderSystem.blendFuncSeparate(
            GL11.GL_ONE,
            GL11.GL_ONE,
            GL11.GL_ZERO,
            GL11.GL_ONE
        )
    }

    /**
     * Packs the lights into fixed-size uniform arrays, three floats per position and colour and
     * two per light params. Light index 2, for example, fills positions[6..8] and params[4..5].
     * Unused slots stay zero, and LightCount tells the shader how many slots are valid.
     */
    private fun drawScreenLights(depthTexture: Int, captured: Frame) {
        val shader = DbeShaders.PARTICLE_GLOW_SCREEN_LIGHT
        shader.setSampler("DepthSampler", depthTexture)
        shader.getUniform("InvProjection")?.set(captured.inverseProjection)
        shader.getUniform("InvView")?.set(captured.inverseView)
        shader.getUniform("Viewport")?.set(
            captured.viewport[0],
            captured.viewport[1],
            captured.viewport[2],
            captured.viewport[3]
        )
        shader.getUniform("LightCount")?.set(captured.lights.size)
        // Both collectors cap their lists at MAX_SCREEN_LIGHTS, which these arrays depend on; a
        // longer list would index past their end.
        val positions = FloatArray(MAX_SCREEN_LIGHTS * 3)
        val colors = FloatArray(MAX_SCREEN_LIGHTS * 3)
        val params = FloatArray(MAX_SCREEN_LIGHTS * 2)
        captured.lights.forEachIndexed { index, light ->
            positions[index * 3] = light.position.x
            positions[index * 3 + 1] = light.position.y
            positions[index * 3 + 2] = light.position.z
            colors[index * 3] = light.color.red() * light.intensity
            colors[index * 3 + 1] = light.color.green() * light.intensity
            colors[index * 3 + 2] = light.color.blue() * light.intensity
            params[index * 2] = light.radius
            params[index * 2 + 1] = if (light.smooth) 1.0f else 0.0f
        }
        shader.getUniform("LightPositions")?.set(positions)
        shader.getUniform("LightColors")?.set(colors)
        shader.getUniform("LightParams")?.set(params)
        drawFullscreen(shader)
    }

    /**
     * Draws one quad whose corners span -1..1 directly, with UVs 0..1, so the shader covers the
     * full viewport.
     */
    private fun drawFullscreen(shader: ShaderInstance) {
        RenderSystem.setShader { shader }
        val builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX)
        builder.addVertex(-1.0f, -1.0f, 0.0f).setUv(0.0f, 0.0f)
        builder.addVertex(1.0f, -1.0f, 0.0f).setUv(1.0f, 0.0f)
        builder.addVertex(1.0f, 1.0f, 0.0f).setUv(1.0f, 1.0f)
        builder.addVertex(-1.0f, 1.0f, 0.0f).setUv(0.0f, 1.0f)
        val mesh = builder.buildOrThrow()
        shader.setDefaultUniforms(
            VertexFormat.Mode.QUADS,
            RenderSystem.getModelViewMatrix(),
            RenderSystem.getProjectionMatrix(),
            Minecraft.getInstance().window
        )
        shader.apply()
        BufferUploader.draw(mesh)
        shader.clear()
    }

    /**
     * Blur radius per profile, passed straight to the blur shader's Radius uniform.
     */
    private fun blurRadius(profile: ParticleGlowOverride.BloomProfile): Float = when (profile) {
        ParticleGlowOverride.BloomProfile.TIGHT -> 0.75f
        ParticleGlowOverride.BloomProfile.SOFT -> 1.75f
        ParticleGlowOverride.BloomProfile.WIDE -> 3.0f
    }

    /**
     * Downscale factor for each profile's bloom targets; wider profiles blur at lower resolution.
     */
    private fun divisor(profile: ParticleGlowOverride.BloomProfile): Int = when (profile) {
        ParticleGlowOverride.BloomProfile.TIGHT -> 2
        ParticleGlowOverride.BloomProfile.SOFT -> 4
        ParticleGlowOverride.BloomProfile.WIDE -> 8
    }

    /**
     * Rebuilds all targets only when the size or stencil flag changes or the core target is
     * missing. Example: SOFT at 1280x720 gets 1280x720 mask targets and 320x180 bloom and blur
     * targets.
     */
    private fun ensureTargets(nextWidth: Int, nextHeight: Int, nextStencilEnabled: Boolean) {
        if (
            nextWidth == width
            && nextHeight == height
            && nextStencilEnabled == stencilEnabled
            && coreTarget != null
        ) {
            return
        }
        destroyTargets()
        width = nextWidth.coerceAtLeast(1)
        height = nextHeight.coerceAtLeast(1)
        stencilEnabled = nextStencilEnabled
        coreTarget = halfTarget(width, height, true, stencilEnabled)
        for (profile in ParticleGlowOverride.BloomProfile.entries) {
            maskTargets[profile] = halfTarget(width, height, true, stencilEnabled)
            val divisor = divisor(profile)
            val bloomWidth = (width / divisor).coerceAtLeast(1)
            val bloomHeight = (height / divisor).coerceAtLeast(1)
            bloomTargets[profile] = halfTarget(bloomWidth, bloomHeight, false, false)
            blurTargets[profile] = halfTarget(bloomWidth, bloomHeight, false, false)
        }
    }

    /**
     * Stencil is attached only to targets that also have depth.
     */
    private fun halfTarget(width: Int, height: Int, depth: Boolean, stencil: Boolean): HalfFloatRenderTarget {
        val target = HalfFloatRenderTarget(width, height, depth, Minecraft.ON_OSX)
        if (depth && stencil) {
            target.enableStencil()
        }
        target.setClearColor(0.0f, 0.0f, 0.0f, 0.0f)
        return target
    }

    /**
     * Frees every target and resets the size so ensureTargets rebuilds; clearing frame keeps
     * compositeAfterLevel from running until a new Frame is captured.
     */
    private fun destroyTargets() {
        coreTarget?.destroyBuffers()
        coreTarget = null
        maskTargets.values.forEach { it.destroyBuffers() }
        bloomTargets.values.forEach { it.destroyBuffers() }
        blurTargets.values.forEach { it.destroyBuffers() }
        maskTargets.clear()
        bloomTargets.clear()
        blurTargets.clear()
        width = 0
        height = 0
        stencilEnabled = false
        frame = null
    }

    /**
     * Only the first failure is written to the log; later failures update fallbackReason silently.
     */
    private fun logDepthFailure(failure: Throwable) {
        if (depthFailureLogged) {
            return
        }
        depthFailureLogged = true
        DbeCore.LOGGER.warn(
            "[粒子发光] 深度/离屏缓冲失败，本帧退回普通满亮粒子，禁用穿墙辉光",
            failure
        )
    }

    /**
     * Raw GL queries plus the platform GlStateBackup, letting the entry points hand back
     * framebuffers, viewport, blend equations, texture bindings and scissor as they found them.
     */
    private data class GlStateSnapshot(
        val drawFramebuffer: Int,
        val readFramebuffer: Int,
        val viewport: IntArray,
        val blend: Boolean,
        val depth: Boolean,
        val cull: Boolean,
        val depthMask: Boolean,
        val depthFunc: Int,
        val blendSrcRgb: Int,
        val blendDstRgb: Int,
        val blendSrcAlpha: Int,
        val blendDstAlpha: Int,
        val blendEquationRgb: Int,
        val blendEquationAlpha: Int,
        val activeTexture: Int,
        val texture0: Int,
        val texture1: Int,
        val scissor: Boolean,
        val scissorBox: IntArray,
        val cachedState: GlStateBackup
    ) {
        fun applyScissor() {
            if (scissor) {
                RenderSystem.enableScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3])
            } else {
                RenderSystem.disableScissor()
            }
        }

        /**
         * If the saved draw framebuffer is the main target, it is rebound through bindWrite so
         * that target's own binding path is used; otherwise the raw id is bound. Blend, depth and
         * cull flags come back through restoreGlState.
         */
        fun restore(main: RenderTarget? = null) {
            if (main != null && drawFramebuffer == main.frameBufferId) {
                main.bindWrite(false)
            } else {
                GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer)
            }
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer)
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3])
            RenderSystem.restoreGlState(cachedState)
            // A single blend equation is restored through RenderSystem; differing RGB and alpha
            // equations need the separate GL call.
            if (blendEquationRgb == blendEquationAlpha) {
                RenderSystem.blendEquation(blendEquationRgb)
            } else {
                GL20.glBlendEquationSeparate(blendEquationRgb, blendEquationAlpha)
            }
            // Units 0 and 1 are rebound one at a time, and the saved active unit is selected last
            // so it ends up current.
            RenderSystem.activeTexture(GL13.GL_TEXTURE0)
            RenderSystem.bindTexture(texture0)
            RenderSystem.activeTexture(GL13.GL_TEXTURE1)
            RenderSystem.bindTexture(texture1)
            RenderSystem.activeTexture(activeTexture)
            applyScissor()
        }

        companion object {
            /**
             * Query buffers come from the LWJGL memory stack and are copied into IntArrays before
             * the stack frame is popped.
             */
            fun capture(): GlStateSnapshot = MemoryStack.stackPush().use { stack ->
                val viewport = stack.mallocInt(4)
                GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport)
                val scissorBox = stack.mallocInt(4)
                GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissorBox)
                val activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE)
                // A unit's binding can be read only while that unit is active, so the code
                // switches to each unit and then restores the original one.
                GL13.glActiveTexture(GL13.GL_TEXTURE0)
                val texture0 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D)
                GL13.glActiveTexture(GL13.GL_TEXTURE1)
                val texture1 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D)
                GL13.glActiveTexture(activeTexture)
                val cachedState = GlStateBackup()
                RenderSystem.backupGlState(cachedState)
                GlStateSnapshot(
                    GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING),
                    GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING),
                    IntArray(4) { viewport.get(it) },
                    GL11.glIsEnabled(GL11.GL_BLEND),
                    GL11.glIsEnabled(GL11.GL_DEPTH_TEST),
                    GL11.glIsEnabled(GL11.GL_CULL_FACE),
                    GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK),
                    GL11.glGetInteger(GL11.GL_DEPTH_FUNC),
                    GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB),
                    GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
                    GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA),
                    GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA),
                    GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB),
                    GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA),
                    activeTexture,
                    texture0,
                    texture1,
                    GL11.glIsEnabled(GL11.GL_SCISSOR_TEST),
                    IntArray(4) { scissorBox.get(it) },
                    cachedState
                )
            }
        }
    }
}
