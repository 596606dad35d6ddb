/*
 * Keeps particle previews for an animation editor timeline in step with the editor's playback time
 * and draws them. Each tick turns the particle-window notify nodes that apply at the current time
 * into previews. Custom emitter previews go in active and vanilla particle previews go in
 * vanillaActive. An unchanged preview is kept, and one whose window ended moves to a tail list,
 * where its leftover particles play out according to the window's end mode. When time jumps
 * instead of advancing forward, all state is dropped and each preview is rebuilt by simulating
 * 0.05 s steps from its window start, up to 5 s. Bone-relative windows use samplePoseAt to pose
 * the model at past times, and the pose is always restored to the current time afterwards. render
 * reads the maps and tails that tick filled and draws custom emitters through the glow pipeline
 * and vanilla particles through the game's particle shaders.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.notifications.particle.ActionParticleWindowConfig
import cn.velvatec.action.notifications.particle.ActionParticleWindowPlayback
import cn.velvatec.effect.particle.client.ParticleCollisionResolver
import cn.velvatec.effect.particle.client.ParticleDefinitionLoader
import cn.velvatec.effect.particle.client.render.ParticleGlowPipeline
import cn.velvatec.effect.particle.common.ParticleEffectGroupLayout
import cn.velvatec.effect.particle.common.ParticleEmitterInstance
import cn.velvatec.effect.particle.internal.createParticleByString
import cn.velvatec.model.ModelInstance
import cn.velvatec.npc.mixin.client.ParticleEngineAccessor
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.BufferUploader
import com.mojang.blaze3d.vertex.Tesselator
import java.util.Random
import java.util.UUID
import java.util.function.Consumer
import kotlin.math.abs
import net.minecraft.client.Camera
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.particle.Particle
import net.minecraft.client.particle.ParticleRenderType
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.core.particles.ParticleOptions
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f

class AnimationEditorParticlePreviewController {

    /**
     * Custom emitter previews for windows active now, keyed by notify node guid. Each guid lives
     * in at most one of active and vanillaActive, because each branch of tick removes the guid
     * from the other map.
     */
    private val active = LinkedHashMap<UUID, ActivePreview>()
    private val vanillaActive = LinkedHashMap<UUID, ActiveVanillaPreview>()
    /**
     * Previews whose window has ended but whose particles are still alive. They keep ticking
     * during forward playback and are dropped once every emitter has expired.
     */
    private val tails = mutableListOf<ActivePreview>()
    private val vanillaTails = mutableListOf<ActiveVanillaPreview>()

    /**
     * Editor time seen by the previous tick. It is null before the first tick and after clear, and
     * a null value forces shouldRebuild to return true.
     */
    private var lastTime: Float? = null
    private var lastMode = AnimationEditorPlaybackMode.STOPPED

    fun tick(
        entity: Entity,
        level: Level,
        model: ModelInstance,
        nodes: List<AnimationEditorNotifyNode>,
        time: Float,
        mode: AnimationEditorPlaybackMode,
        samplePoseAt: (Float) -> Boolean
    ) {
        // For example, going from 1.20 to 1.25 gives a delta of 0.05. On the first call the delta
        // is 0.
        val deltaTime = lastTime?.let { time - it } ?: 0f
        val rebuilt = shouldRebuild(lastTime, time, mode, lastMode)
        // A rebuild also discards tails, because the loop below reconstructs them from each
        // window's start time.
        if (rebuilt) {
            active.clear()
            vanillaActive.clear()
            tails.clear()
            vanillaTails.clear()
        }

        // Maps each node guid to the window that should have a preview now. Nodes are sorted by
        // track and then by start time, so the map's order is fixed. If two nodes share a guid,
        // associateBy keeps the later one.
        val desired = nodes
            .asSequence()
            .filter {
                it.typedNotifyType == "dbe:particle_effect_window"
                    || it.typedNotifyType == "dbe:vanilla_particle_window"
            }
            .sortedWith(compareBy<AnimationEditorNotifyNode> { it.trackIndex }.thenBy { it.startTime })
            .mapNotNull { node ->
                val expectedSource = node.typedNotifyType == "dbe:vanilla_particle_window"
                // The vanilla notify type forces the VANILLA source, and the other type passes
                // null. Fields that fromFields cannot turn into a config drop the node.
                val config = ActionParticleWindowConfig.fromFields(
                    node.typedFields,
                    if (expectedSource) ActionParticleWindowConfig.Source.VANILLA else null
                ) ?: return@mapNotNull null
                val activeNow = isActiveAt(node.startTime, node.duration, time)
                // After a rebuild, windows that already ended may still have a visible tail to reconstruct.
                val needsCatchUp = rebuilt && shouldReconstructTail(node.startTime, node.duration, time, config.endMode)
                // During normal playback an ended window is left out here, so the pass below moves
                // its existing preview into the tails.
                if (!activeNow && !needsCatchUp) return@mapNotNull null
                DesiredPreview(node, config, activeNow)
            }
            .associateBy { it.node.guid }

        // On a rebuild this pass is skipped, because both maps were already emptied.
        if (!rebuilt) {
            active.keys.filter { it !in desired }.forEach { guid ->
                active.remove(guid)?.let { finish(it) }
            }
            // finishVanilla returns false for the REMOVE end mode, after clearing the particles,
            // so the preview is dropped instead of becoming a tail.
            vanillaActive.keys.filter { it !in desired }.forEach { guid ->
                vanillaActive.remove(guid)?.let { preview ->
                    if (finishVanilla(preview)) vanillaTails += preview
                }
            }
        }

        // Guids created this tick have already been simulated up to the current time. The forward
        // advance below skips them so they do not move twice.
        val startedNow = mutableSetOf<UUID>()
        desired.forEach { (guid, desiredPreview) ->
            val node = desiredPreview.node
            val config = desiredPreview.config
            if (config.vanilla) {
                // Removing the guid from the other map handles a window whose source changed
                // between ticks.
                active.remove(guid)
                val existing = vanillaActive[guid]
                // With an equal config the preview is kept. A following window only updates the
                // transform used for its later spawns, and the particles already spawned stay
                // where they are.
                if (existing != null && existing.config == config) {
                    if (config.follow) resolveTransform(config, model)?.let { existing.transform = it }
                    return@forEach
                }
                vanillaActive.remove(guid)
                // A null transform, for example when the bone is missing, skips the window for
                // this tick. It is tried again on the next tick.
                val transform = resolveCreationTransform(config, node.startTime, time, model, samplePoseAt) ?: return@forEach
                val preview = createVanillaPreview(guid, level, config, transform) ?: return@forEach
                // Example: a window starts at 1.0 with duration 1.0, and time is 3.5. The total is
                // 2.5 s, and since the window has ended the active part is capped at 1.0 and the
                // remaining 1.5 s runs as tail.
                val totalElapsed = previewCatchUpSeconds(time - node.startTime)
                val activeElapsed = if (desiredPreview.activeNow) totalElapsed else totalElapsed.coerceAtMost(node.duration.coerceAtLeast(0f))
                simulateVanilla(preview, activeElapsed, config, node.startTime, time, model, samplePoseAt)
                if (desiredPreview.activeNow) {
                    vanillaActive[guid] = preview
                    startedNow += guid
                } else {
                    // Emission stops before the tail part is simulated. Because
                    // shouldReconstructTail rejects REMOVE, this case only happens for end modes
                    // that keep their particles.
                    finishVanilla(preview)
                    val tailElapsed = (totalElapsed - activeElapsed).coerceAtLeast(0f)
                    if (tailElapsed > TIME_EPSILON) {
                        // The enter time is moved past the active part, but tickVanilla only
                        // samples poses for following windows, and those are not tails.
                        tickVanilla(preview, tailElapsed, config, node.startTime + activeElapsed, time, model, samplePoseAt)
                    }
                    if (!preview.isExpired) vanillaTails += preview
                }
                return@forEach
            }
            vanillaActive.remove(guid)
            val existing = active[guid]
            // With an equal config the emitters keep running. A following window moves the
            // top-level emitters to the current pose, and a bone-relative window reports the bone
            // diagnostic on each tick.
            if (existing != null && existing.config == config) {
                if (config.follow) {
                    resolveTransform(config, model)?.let {
                        applyTransform(existing, it)
                        if (config.boneRelative) {
                            firstEmitter(existing)?.reportBoneRotationDiagnostic(
                                aeText("particle.action_preview"),
                                "bone:${config.bone}",
                                true,
                                true,
                                false
                            )
                        }
                    }
                }
                return@forEach
            }
            if (existing != null) {
                active.remove(guid)
            }
            val transform = resolveCreationTransform(config, node.startTime, time, model, samplePoseAt) ?: return@forEach
            val preview = createPreview(guid, entity, level, config, transform, node.duration) ?: return@forEach
            val totalElapsed = previewCatchUpSeconds(time - node.startTime)
            val activeElapsed = if (desiredPreview.activeNow) totalElapsed else totalElapsed.coerceAtMost(node.duration.coerceAtLeast(0f))
            // This runs the active part from the window start with initialization, sampling past
            // poses for bone-relative windows that follow.
            simulate(preview, level, activeElapsed, node.startTime, time, config, model, samplePoseAt)
            if (desiredPreview.activeNow) {
                active[guid] = preview
                startedNow += guid
            } else {
                // The end mode is applied first. The tail then continues the same simulation clock
                // from activeElapsed without ticking the emitters at zero again.
                applyNaturalEnd(preview)
                val tailElapsed = (totalElapsed - activeElapsed).coerceAtLeast(0f)
                if (tailElapsed > TIME_EPSILON && !isExpired(preview)) {
                    simulate(preview, level, tailElapsed, node.startTime, time, config, model, samplePoseAt, activeElapsed, false)
                }
                if (!isExpired(preview)) tails += preview
            }
        }

        // Previews only move forward in FORWARD mode after a small forward step. In STOPPED or
        // REVERSE without a rebuild nothing advances, so particles stay as they are.
        if (!rebuilt && mode == AnimationEditorPlaybackMode.FORWARD && deltaTime > TIME_EPSILON) {
            active.forEach { (guid, preview) ->
                if (guid !in startedNow) tickPreview(preview, level, deltaTime)
            }
            vanillaActive.forEach { (guid, preview) ->
                if (guid !in startedNow) preview.tick(deltaTime, if (preview.config.follow) resolveTransform(preview.config, model) else null)
            }
            // Custom tails still follow their bone. Vanilla tails get null and keep their last
            // transform.
            tails.forEach { preview ->
                if (preview.config.follow) resolveTransform(preview.config, model)?.let { applyTransform(preview, it) }
                tickPreview(preview, level, deltaTime)
            }
            vanillaTails.forEach { it.tick(deltaTime, null) }
        }

        // Pruning also runs on rebuild ticks, removing tails that were reconstructed but have
        // already expired.
        tails.removeIf { isExpired(it) }
        vanillaTails.removeIf { it.isExpired }
        lastTime = time
        lastMode = mode
    }

    /**
     * Collects the emitters of both active and tail previews, keeps those still active, and draws
     * them first. It then draws live vanilla particles from both active and tail previews.
     */
    fun render(graphics: GuiGraphics, viewYawRadians: Float, viewPitchRadians: Float, partialTick: Float, mode: AnimationEditorPlaybackMode) {
        val emitters = (active.values.flatMap { preview -> preview.members.map { it.emitter } } +
            tails.flatMap { preview -> preview.members.map { it.emitter } })
            .filter { it.isActive }
        if (emitters.isNotEmpty()) {
            // The view angles are converted from radians to degrees, and full-bright light is used
            // so the preview does not depend on level lighting.
            ParticleGlowPipeline.renderPreview(
                emitters,
                graphics.pose(),
                graphics.bufferSource(),
                Math.toDegrees(viewYawRadians.toDouble()).toFloat(),
                Math.toDegrees(viewPitchRadians.toDouble()).toFloat(),
                renderPartialTick(mode, partialTick),
                net.minecraft.client.renderer.LightTexture.FULL_BRIGHT
            )
        }
        val vanillaParticles = (vanillaActive.values + vanillaTails).flatMap { it.particles }.filter { it.isAlive }
        if (vanillaParticles.isEmpty()) return
        // Pending GUI batches are drawn first, because the vanilla particles below are drawn
        // immediately and would otherwise be drawn out of order with them.
        graphics.flush()
        // The GUI pose is loaded into the model-view stack so vanilla particles use the same
        // transform as the preview. The finally block pops and reapplies the stack even if
        // rendering throws.
        val modelView = RenderSystem.getModelViewStack()
        modelView.pushMatrix()
        modelView.set(graphics.pose().last().pose())
        RenderSystem.applyModelViewMatrix()
        try {
            renderVanillaParticles(
                vanillaParticles,
                Math.toDegrees(viewYawRadians.toDouble()).toFloat(),
                Math.toDegrees(viewPitchRadians.toDouble()).toFloat(),
                renderPartialTick(mode, partialTick)
            )
        } finally {
            modelView.popMatrix()
            RenderSystem.applyModelViewMatrix()
        }
    }

    /**
     * Resets everything, including lastTime, so the next tick counts as a first call and rebuilds.
     */
    fun clear() {
        active.clear()
        vanillaActive.clear()
        tails.clear()
        vanillaTails.clear()
        lastTime = null
        lastMode = AnimationEditorPlaybackMode.STOPPED
    }

    /**
     * Returns nothing. Whether the preview survives as a tail depends on applyNaturalEnd.
     */
    private fun finish(preview: ActivePreview) {
        if (applyNaturalEnd(preview)) tails += preview
    }

    /**
     * Returns whether the preview should go on as a tail. In all cases it stops new spawns.
     */
    private fun finishVanilla(preview: ActiveVanillaPreview): Boolean {
        preview.emitting = false
        if (preview.config.endMode == ActionParticleWindowPlayback.EndMode.REMOVE) {
            preview.particles.clear()
            return false
        }
        return true
    }

    /**
     * Returns whether the preview should be kept as a tail. REMOVE drops it at once. STOP_EMITTING
     * stops every emitter. LET_FINISH stops only continuous emitters and leaves the others running
     * untouched.
     */
    private fun applyNaturalEnd(preview: ActivePreview): Boolean {
        return when (preview.config.endMode) {
            ActionParticleWindowPlayback.EndMode.REMOVE -> false
            ActionParticleWindowPlayback.EndMode.STOP_EMITTING -> {
                preview.members.forEach { it.emitter.stopEmitting() }
                true
            }

            ActionParticleWindowPlayback.EndMode.LET_FINISH -> {
                if (preview.config.continuous) preview.members.forEach { it.emitter.stopEmitting() }
                true
            }
        }
    }

    /**
     * Returns null when no particle definition exists for the effect id. Otherwise it builds one
     * emitter per effect slot, placed at the window transform times that slot's group offset.
     */
    private fun createPreview(
        groupId: UUID,
        entity: Entity,
        level: Level,
        config: ActionParticleWindowConfig,
        transform: PreviewTransform,
        windowDurationSeconds: Float
    ): ActivePreview? {
        val definition = ParticleDefinitionLoader.getInstance().getDefinition(config.effectId) ?: return null
        val baseTransform = transform.toMatrix()
        val preview = ActivePreview(config)
        // Preview particles collide with a horizontal plane at height 0, and world block queries
        // are disabled for them.
        val previewCollision = ParticleCollisionResolver.horizontalPlane(0.0)
        // Child emitters created while a parent ticks are collected in pendingMembers and added to
        // members after each pass. They get an identity offset and followsGroupTransform false, so
        // applyTransform leaves them alone.
        val childSink = Consumer<ParticleEmitterInstance> { child ->
            child.setCollisionStrategy(previewCollision)
            child.setWorldBlockQueriesEnabled(false)
            preview.pendingMembers += PreviewMember(child, Matrix4f(), false)
        }
        // The number of emitters comes from config.count. Each offset is computed from groupId,
        // the slot index and config.range.
        val effectCount = ParticleEffectGroupLayout.effectCount(config.count)
        for (index in 0 until effectCount) {
            val offset = ParticleEffectGroupLayout.offset(groupId, index, config.range)
            val groupOffset = Matrix4f().translate(offset.x.toFloat(), offset.y.toFloat(), offset.z.toFloat())
            val emitter = ParticleEmitterInstance(
                definition,
                level,
                ParticleEffectGroupLayout.memberId(groupId, index),
                groupId,
                childSink
            )
            // Because the offset is multiplied on the right, it is applied in the window's rotated
            // local frame.
            emitter.setTransform(Matrix4f(baseTransform).mul(groupOffset))
            emitter.setCollisionStrategy(previewCollision)
            emitter.setWorldBlockQueriesEnabled(false)
            emitter.setAllowLooping(config.continuous)
            // A negative window duration is clamped to 0 before it is passed as the glow duration.
            emitter.setGlowOverride(config.glowOverride, windowDurationSeconds.coerceAtLeast(0f))
            emitter.bindQueriesToEntity(entity)
            emitter.triggerInitialManualEmission()
            preview.members += PreviewMember(emitter, groupOffset, true)
        }
        // Children created by the initial manual emission are added before the preview is
        // returned.
        flushPendingMembers(preview)
        if (config.boneRelative) {
            preview.members.firstOrNull()?.emitter?.reportBoneRotationDiagnostic(
                aeText("particle.action_preview"),
                "bone:${config.bone}",
                true,
                config.follow,
                true
            )
        }
        return preview
    }

    /**
     * Returns null when the level is not a ClientLevel, or when the particle string fails to parse
     * or throws. The seed is the XOR of the guid's two halves, so a recreated preview of the same
     * node produces the same random spread. The first burst is spawned at once.
     */
    private fun createVanillaPreview(groupId: UUID, level: Level, config: ActionParticleWindowConfig, transform: PreviewTransform): ActiveVanillaPreview? {
        val clientLevel = level as? ClientLevel ?: return null
        val options = runCatching { createParticleByString(clientLevel.registryAccess(), config.effectId.toString(), config.vanillaOptions) }.getOrNull() ?: return null
        return ActiveVanillaPreview(config, options, level, groupId.mostSignificantBits xor groupId.leastSignificantBits).also { it.spawn(transform) }
    }

    /**
     * A window that is not bone-relative returns its local position and rotation unchanged. A
     * bone-relative window returns null when the bone is missing. Otherwise the position passes
     * through the bone's space pivot matrix, and the rotation is the bone rotation times the local
     * rotation, so the local rotation applies in the bone frame.
     */
    private fun resolveTransform(config: ActionParticleWindowConfig, model: ModelInstance): PreviewTransform? {
        val localPosition = config.finalPosition
        val localRotation = config.finalRotation()
        if (!config.boneRelative) return PreviewTransform(localPosition, localRotation)
        model.origin.getBone(config.bone) ?: return null
        val spacePivot = Matrix4f(model.pose.getBonePose(config.bone).getSpaceBonePivotMatrix(1f))
        val worldPosition = spacePivot.transformPosition(Vector3f(localPosition.x.toFloat(), localPosition.y.toFloat(), localPosition.z.toFloat()))
        val boneRotation = spacePivot.getUnnormalizedRotation(Quaternionf()).normalize()
        return PreviewTransform(
            Vec3(worldPosition.x.toDouble(), worldPosition.y.toDouble(), worldPosition.z.toDouble()),
            boneRotation.mul(localRotation)
        )
    }

    /**
     * For a bone-relative window the model is posed at the window start to get its spawn
     * transform, and the finally block restores the current time's pose. If sampling fails, the
     * current pose is used.
     */
    private fun resolveCreationTransform(
        config: ActionParticleWindowConfig,
        enterTime: Float,
        currentTime: Float,
        model: ModelInstance,
        samplePoseAt: (Float) -> Boolean
    ): PreviewTransform? {
        if (!config.boneRelative) return resolveTransform(config, model)
        if (!samplePoseAt(enterTime)) return resolveTransform(config, model)
        return try {
            resolveTransform(config, model)
        } finally {
            samplePoseAt(currentTime)
        }
    }

    /**
     * Translation comes first, so the rotation turns the window around its own position.
     */
    private fun PreviewTransform.toMatrix(): Matrix4f =
        Matrix4f().translate(position.x.toFloat(), position.y.toFloat(), position.z.toFloat()).rotate(rotation)

    /**
     * Only top-level emitters are moved. Child emitters keep the transforms they were given.
     */
    private fun applyTransform(preview: ActivePreview, transform: PreviewTransform) {
        val baseTransform = transform.toMatrix()
        preview.members.forEach { member ->
            if (member.followsGroupTransform) {
                member.emitter.setFollowTransform(Matrix4f(baseTransform).mul(member.groupOffset))
            }
        }
    }

    private fun flushPendingMembers(preview: ActivePreview) {
        if (preview.pendingMembers.isEmpty()) return
        preview.members += preview.pendingMembers
        preview.pendingMembers.clear()
    }

    private fun firstEmitter(preview: ActivePreview): ParticleEmitterInstance? =
        preview.members.firstOrNull()?.emitter

    /**
     * all() is true for an empty list, so a preview with no members counts as expired.
     */
    private fun isExpired(preview: ActivePreview): Boolean =
        preview.members.all { it.emitter.isExpired }

    private fun simulateVanilla(
        preview: ActiveVanillaPreview,
        elapsedSeconds: Float,
        config: ActionParticleWindowConfig,
        enterTime: Float,
        currentTime: Float,
        model: ModelInstance,
        samplePoseAt: (Float) -> Boolean
    ) {
        tickVanilla(preview, elapsedSeconds, config, enterTime, currentTime, model, samplePoseAt)
    }

    /**
     * Clamps the elapsed time to 0 through 5 s and advances in steps of at most 0.05 s. For
     * example, 0.12 s runs as 0.05, 0.05 and 0.02. Only bone-relative windows that follow sample
     * the pose at each step. The finally block always restores the current time's pose.
     */
    private fun tickVanilla(
        preview: ActiveVanillaPreview,
        elapsedSeconds: Float,
        config: ActionParticleWindowConfig,
        enterTime: Float,
        currentTime: Float,
        model: ModelInstance,
        samplePoseAt: (Float) -> Boolean
    ) {
        var remaining = elapsedSeconds.coerceIn(0f, MAX_PREVIEW_CATCH_UP_SECONDS)
        var simulated = 0f
        try {
            while (remaining > TIME_EPSILON) {
                val step = remaining.coerceAtMost(PREVIEW_TICK_SECONDS)
                simulated += step
                val transform = if (config.boneRelative && config.follow && samplePoseAt(enterTime + simulated)) {
                    resolveTransform(config, model)
                } else {
                    null
                }
                preview.tick(step, transform)
                remaining -= step
            }
        } finally {
            // Restore the pose for the current editor time after sampling past poses.
            samplePoseAt(currentTime)
        }
    }

    /**
     * Uses a fixed camera at the origin turned by the view angles. Particles are drawn in batches
     * by render type, and the types that do not render, or whose begin returns null, are skipped.
     * The finally block resets the depth mask, blending and the light layer.
     */
    private fun renderVanillaParticles(particles: List<Particle>, cameraYaw: Float, cameraPitch: Float, partialTick: Float) {
        val minecraft = Minecraft.getInstance()
        val camera = PreviewParticleCamera().also { it.configure(cameraYaw, cameraPitch) }
        val lightTexture = minecraft.gameRenderer.lightTexture()
        lightTexture.turnOnLightLayer()
        try {
            RenderSystem.enableDepthTest()
            // Selecting texture unit 2 and then unit 0 leaves unit 0 active for the particle
            // draws.
            RenderSystem.activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE2)
            RenderSystem.activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0)
            RenderSystem.enableBlend()
            particles.groupBy { it.renderType }.forEach { (renderType, group) ->
                if (renderType == ParticleRenderType.NO_RENDER) return@forEach
                RenderSystem.setShader(GameRenderer::getParticleShader)
                val builder = renderType.begin(Tesselator.getInstance(), minecraft.textureManager) ?: return@forEach
                group.forEach { it.render(builder, camera, partialTick) }
                builder.build()?.let { BufferUploader.drawWithShader(it) }
            }
        } finally {
            RenderSystem.depthMask(true)
            RenderSystem.disableBlend()
            lightTexture.turnOffLightLayer()
        }
    }

    /**
     * Moves a custom preview forward by elapsedSeconds, clamped to 5 s. It stops early once every
     * emitter has expired. elapsedOffset lets a tail's sample times continue after the active
     * part. For example, an offset of 1.0 samples at enterTime + 1.05 first.
     */
    private fun simulate(
        preview: ActivePreview,
        level: Level,
        elapsedSeconds: Float,
        enterTime: Float,
        currentTime: Float,
        config: ActionParticleWindowConfig,
        model: ModelInstance,
        samplePoseAt: (Float) -> Boolean,
        elapsedOffset: Float = 0f,
        initialize: Boolean = true
    ) {
        var remaining = elapsedSeconds.coerceIn(0f, MAX_PREVIEW_CATCH_UP_SECONDS)
        var simulated = elapsedOffset.coerceAtLeast(0f)
        if (initialize) {
            // Each emitter is ticked with zero time to set it up before any real step. The list is
            // copied because the child sink can add members.
            preview.members.toList().forEach { it.emitter.tick(level, 0f) }
            flushPendingMembers(preview)
        }
        // A zero catch-up returns here, before the try block, so no pose is sampled and none needs
        // restoring.
        if (remaining <= TIME_EPSILON) return
        try {
            while (remaining > TIME_EPSILON && !isExpired(preview)) {
                val step = remaining.coerceAtMost(PREVIEW_TICK_SECONDS)
                simulated += step
                if (config.boneRelative && config.follow && samplePoseAt(enterTime + simulated)) {
                    resolveTransform(config, model)?.let { applyTransform(preview, it) }
                }
                preview.members.toList().forEach { if (!it.emitter.isExpired) it.emitter.tick(level, step) }
                flushPendingMembers(preview)
                remaining -= step
            }
        } finally {
            samplePoseAt(currentTime)
        }
    }

    /**
     * Used during normal forward playback. It samples no poses, because tick sets the follow
     * transform before calling it.
     */
    private fun tickPreview(preview: ActivePreview, level: Level, deltaTime: Float) {
        var remaining = deltaTime.coerceAtLeast(0f)
        while (remaining > TIME_EPSILON && !isExpired(preview)) {
            val step = remaining.coerceAtMost(PREVIEW_TICK_SECONDS)
            preview.members.toList().forEach { if (!it.emitter.isExpired) it.emitter.tick(level, step) }
            flushPendingMembers(preview)
            remaining -= step
        }
    }

    /**
     * A position and rotation in preview space, turned into a matrix by toMatrix.
     */
    private data class PreviewTransform(
        val position: Vec3,
        val rotation: Quaternionf
    )

    private data class DesiredPreview(
        val node: AnimationEditorNotifyNode,
        val config: ActionParticleWindowConfig,
        val activeNow: Boolean
    )

    /**
     * groupOffset is the emitter's fixed offset inside its group. followsGroupTransform is true
     * only for emitters that createPreview builds directly.
     */
    private data class PreviewMember(
        val emitter: ParticleEmitterInstance,
        val groupOffset: Matrix4f,
        val followsGroupTransform: Boolean
    )

    /**
     * members is what gets ticked and rendered. pendingMembers holds children created during a
     * tick until flushPendingMembers adds them.
     */
    private class ActivePreview(
        val config: ActionParticleWindowConfig,
        val members: MutableList<PreviewMember> = mutableListOf()
    ) {
        val pendingMembers: MutableList<PreviewMember> = mutableListOf()
    }

    private class PreviewParticleCamera : Camera() {
        fun configure(yaw: Float, pitch: Float) {
            setPosition(0.0, 0.0, 0.0)
            // The camera sits at the origin with its yaw offset by 180 degrees and no roll.
            setRotation(yaw + 180f, pitch, 0f)
        }
    }

    /**
     * A window of game particles that it spawns and ticks itself with a seeded random source. It
     * keeps spawning every 0.05 s of simulated time while emitting is set and the window is
     * continuous.
     */
    private class ActiveVanillaPreview(
        val config: ActionParticleWindowConfig,
        val options: ParticleOptions,
        val level: Level,
        private val seed: Long
    ) {
        val particles = mutableListOf<Particle>()
        var emitting = true
        var transform = PreviewTransform(Vec3.ZERO, Quaternionf())
        private val random = Random(seed)
        /**
         * Collects simulated time so that continuous emission fires one burst per 0.05 s, however
         * a delta is split into steps.
         */
        private var emissionRemainder = 0f

        val isExpired: Boolean
            get() = particles.isEmpty() && !emitting

        /**
         * Spawns config.count particles. Each is placed at a random point in a box of plus or
         * minus spread times range on each axis. The offset and the velocity (0, 0, speed) are
         * both rotated by the window rotation, so particles move along the local +Z axis. Null
         * particles from the engine are skipped.
         */
        fun spawn(transform: PreviewTransform) {
            this.transform = transform
            val clientLevel = level as? ClientLevel ?: return
            val engine = Minecraft.getInstance().particleEngine as ParticleEngineAccessor
            val rotation = Quaternionf(transform.rotation)
            val spread = Vector3f(
                (config.spread.x * config.range.x).toFloat(),
                (config.spread.y * config.range.y).toFloat(),
                (config.spread.z * config.range.z).toFloat()
            )
            repeat(config.count) {
                val lp = Vector3f(
                    ((random.nextDouble() * 2.0 - 1.0) * spread.x).toFloat(),
                    ((random.nextDouble() * 2.0 - 1.0) * spread.y).toFloat(),
                    ((random.nextDouble() * 2.0 - 1.0) * spread.z).toFloat()
                )
                rotation.transform(lp)
                val velocity = rotation.transform(Vector3f(0f, 0f, config.speed.toFloat()))
                val particle = engine.`dbe_npc$makeParticle`(
                    options,
                    transform.position.x + lp.x,
                    transform.position.y + lp.y,
                    transform.position.z + lp.z,
                    velocity.x.toDouble(),
                    velocity.y.toDouble(),
                    velocity.z.toDouble()
                )
                if (particle != null) particles += particle
            }
        }

        /**
         * Each step gives every live particle one tick of its own, whatever the step length, then
         * removes dead particles, then emits. Example: a delta of 0.12 gives steps of 0.05, 0.05
         * and 0.02. The first two steps each spawn a burst, and the last leaves 0.02 in
         * emissionRemainder.
         */
        fun tick(delta: Float, nextTransform: PreviewTransform?) {
            if (nextTransform != null) transform = nextTransform
            var remaining = delta.coerceAtLeast(0f)
            while (remaining > TIME_EPSILON) {
                val step = remaining.coerceAtMost(PREVIEW_TICK_SECONDS)
                particles.toList().forEach { if (it.isAlive) it.tick() }
                particles.removeIf { !it.isAlive }
                if (emitting && config.continuous) {
                    emissionRemainder += step
                    while (emissionRemainder >= PREVIEW_TICK_SECONDS) {
                        emissionRemainder -= PREVIEW_TICK_SECONDS
                        spawn(transform)
                    }
                }
                remaining -= step
            }
        }
    }

    companion object {
        /**
         * Fixed simulation step in seconds. Longer spans are split into steps of this size.
         */
        private const val PREVIEW_TICK_SECONDS = 0.05f
        private const val TIME_EPSILON = 0.0001f
        /**
         * The largest forward step, in seconds, that still counts as continuous playback.
         */
        private const val MAX_CONTINUOUS_STEP = 0.26f
        private const val MAX_PREVIEW_CATCH_UP_SECONDS = 5f

        /**
         * The window end has a minimum length of 0.033333335 s, and TIME_EPSILON lets a time just
         * before the start count. Example: start 1.0 with duration 0 is active from 0.9999 up to,
         * but not including, 1.0333.
         */
        internal fun isActiveAt(startTime: Float, duration: Float, time: Float): Boolean {
            val endTime = startTime + duration.coerceAtLeast(0.033333335f)
            return time + TIME_EPSILON >= startTime && time < endTime
        }

        internal fun previewCatchUpSeconds(elapsedSeconds: Float): Float =
            elapsedSeconds.coerceIn(0f, MAX_PREVIEW_CATCH_UP_SECONDS)

        /**
         * True only for end modes that keep particles, when the window has ended and at most 5 s
         * have passed since its start. Example: start 1, duration 1, time 4.5 gives true, while
         * time 7 gives false.
         */
        internal fun shouldReconstructTail(
            startTime: Float,
            duration: Float,
            time: Float,
            endMode: ActionParticleWindowPlayback.EndMode
        ): Boolean {
            if (endMode == ActionParticleWindowPlayback.EndMode.REMOVE) return false
            val elapsed = time - startTime
            return elapsed >= duration.coerceAtLeast(0f) && elapsed <= MAX_PREVIEW_CATCH_UP_SECONDS
        }

        // A rebuild is needed whenever the time jumps instead of advancing continuously forward.
        internal fun shouldRebuild(
            previousTime: Float?,
            time: Float,
            mode: AnimationEditorPlaybackMode,
            previousMode: AnimationEditorPlaybackMode
        ): Boolean {
            val previous = previousTime ?: return true
            val delta = time - previous
            // While stopped with no change in time, nothing is rebuilt. A change counts as
            // continuous only if the previous mode was FORWARD and the step is between
            // -TIME_EPSILON and 0.26 s, for example the last 0.05 s step as playback stops.
            // Scrubbing while stopped rebuilds.
            if (mode == AnimationEditorPlaybackMode.STOPPED) {
                if (abs(delta) <= TIME_EPSILON) return false
                return previousMode != AnimationEditorPlaybackMode.FORWARD ||
                    delta < -TIME_EPSILON ||
                    delta > MAX_CONTINUOUS_STEP
            }
            // In reverse any movement rebuilds, because previews only simulate forward.
            if (mode == AnimationEditorPlaybackMode.REVERSE) return abs(delta) > TIME_EPSILON
            // Forward steps rebuild when they go backwards or exceed 0.26 s. For example, 1.00 to
            // 1.30 rebuilds, while 1.00 to 1.05 does not.
            return delta < -TIME_EPSILON || delta > MAX_CONTINUOUS_STEP
        }

        /**
         * While stopped, a partial tick of 1 draws particles at their latest ticked state.
         * Otherwise the value is clamped to the range 0 to 1.
         */
        internal fun renderPartialTick(mode: AnimationEditorPlaybackMode, partialTick: Float): Float =
            if (mode == AnimationEditorPlaybackMode.STOPPED) 1f else partialTick.coerceIn(0f, 1f)
    }
}
