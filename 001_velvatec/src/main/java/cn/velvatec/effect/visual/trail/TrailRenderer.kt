/*
 * Drives sword-style trail effects on the client: start and stop requests create or update
 * per-entity trail state, or hand box-shaped trails to a separate runtime. Each client tick
 * samples the configured bone's world position to append a segment to that trail's mesh, then ages
 * and prunes every mesh. Render walks the same mesh queue to emit camera-relative quads, and
 * renderShadow replays them through the shadow transform. All trail state is dropped whenever the
 * client has no level loaded.
 */
package cn.velvatec.effect.visual.trail

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.effect.visual.VisualEffectRenderer
import cn.velvatec.model.pose.ModelBonePose
import cn.velvatec.model.renderer.shadow.ModelShadowRenderContext
import cn.velvatec.physics.level.PhysicsLevel
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import java.awt.Color
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Vector3f

class TrailRenderer : VisualEffectRenderer() {
    /**
     * Shared by bone trails and any mesh made through createMesh; tick() ages and prunes it, and a
     * bone trail's cached mesh counts as alive only while it is still in this queue.
     */
    val meshes = ConcurrentLinkedQueue<TrailMesh>()
    /**
     * Keyed by entity id plus the trimmed trail id, so " slash " and "slash" update the same
     * entry.
     */
    private val bladeTrails = ConcurrentHashMap<BladeTrailKey, BladeTrailState>()
    private val boxBladeTrails = BladeBoxTrailRuntime()

    fun createMesh(info: TrailInfo): TrailMesh {
        val mesh = TrailMesh(info)
        meshes.add(mesh)
        return mesh
    }

    fun startBladeTrail(payload: BladeTrailPayload) {
        // A box start evicts a bone trail with the same key, and a bone start stops the box trail
        // first, so a given trail id is driven by only one of the two systems at a time.
        val key = BladeTrailKey(payload.entityId, normalizeId(payload.trailId))
        if (payload.shape.equals("box", ignoreCase = true)) {
            bladeTrails.remove(key)
            boxBladeTrails.start(payload)
            return
        }

        boxBladeTrails.stop(payload.entityId, payload.trailId)
        val bone = normalizeId(payload.bone, "rightItem")
        val texture = parseTexture(payload.texture)
        // Non-finite or non-positive values fall back to defaults, and large ones are capped:
        // length 20 becomes 16, NaN becomes 1.2, and width -1 becomes 0.25.
        val length = payload.length.takeIf { it.isFinite() && it > 0.0f }?.coerceAtMost(MAX_LENGTH) ?: 1.2f
        val width = payload.width.takeIf { it.isFinite() && it > 0.0f }?.coerceAtMost(MAX_WIDTH) ?: 0.25f
        val offsetForward = normalizeOffset(payload.offsetForward)
        val offsetRight = normalizeOffset(payload.offsetRight)
        val offsetUp = normalizeOffset(payload.offsetUp)
        val state = bladeTrails[key]
        // Updating in place keeps the cached mesh, so a restart with unchanged texture and
        // lifetime continues the existing ribbon. Resetting missingTicks restarts the grace period
        // for an entity that has not been found.
        if (state != null) {
            state.bone = bone
            state.texture = texture
            state.length = length
            state.width = width
            state.offsetForward = offsetForward
            state.offsetRight = offsetRight
            state.offsetUp = offsetUp
            state.lifeTime = payload.lifeTime.coerceIn(1, MAX_LIFETIME)
            state.missingTicks = 0
            return
        }

        bladeTrails[key] = BladeTrailState(
            entityId = payload.entityId,
            bone = bone,
            texture = texture,
            length = length,
            width = width,
            offsetForward = offsetForward,
            offsetRight = offsetRight,
            offsetUp = offsetUp,
            lifeTime = payload.lifeTime.coerceIn(1, MAX_LIFETIME)
        )
    }

    fun stopBladeTrail(entityId: Int, trailId: String) {
        boxBladeTrails.stop(entityId, trailId)
        val key = BladeTrailKey(entityId, normalizeId(trailId))
        bladeTrails.remove(key)
    }

    override fun physTick(physLevel: PhysicsLevel) {
    }

    /**
     * Order matters: new points are sampled before meshes tick, so a point added this tick is aged
     * together with the older ones before dead meshes are removed.
     */
    override fun tick() {
        val level = Minecraft.getInstance().level
        if (level == null) {
            bladeTrails.clear()
            boxBladeTrails.clear()
            meshes.clear()
            return
        }

        updateBladeTrails()
        boxBladeTrails.tick()

        meshes.forEach(TrailMesh::tick)
        meshes.removeIf(TrailMesh::isDead)
    }

    override fun render(
        mc: Minecraft,
        camPos: Vec3,
        poseStack: PoseStack,
        bufferSource: MultiBufferSource,
        partialTicks: Float
    ) {
        val camX = camPos.toVector3f()
        // frame(partialTicks) runs before drawing so the mesh can settle its interpolated state
        // for this frame. Each mesh is drawn on its own immediate draw with its own texture.
        meshes.forEach { mesh ->
            mesh.frame(partialTicks)
            drawTrailImmediate(mesh.info.textureLocation) { buffer ->
                renderMesh(mesh, camX, buffer, partialTicks)
            }
        }
        renderBoxBladeTrails(camX, partialTicks)
    }

    fun renderShadow(bufferSource: MultiBufferSource, partialTicks: Float) {
        // Only a shadow pass is handled, so calling this during normal rendering draws nothing.
        if (!ModelShadowRenderContext.isShadowPass()) {
            return
        }

        meshes.forEach { mesh ->
            mesh.frame(partialTicks)
            val buffer = bufferSource.getBuffer(shadowTrailRenderType(mesh.info.textureLocation))
            renderMeshInShadow(mesh, buffer, partialTicks)
        }
        boxBladeTrails.renderMeshes().forEach { mesh ->
            val buffer = bufferSource.getBuffer(shadowTrailRenderType(mesh.info.textureLocation))
            renderBoxTrailMeshInShadow(mesh, buffer, partialTicks)
        }
    }

    private fun renderBoxBladeTrails(
        camX: Vector3f,
        partialTicks: Float
    ) {
        boxBladeTrails.renderMeshes().forEach { mesh ->
            drawTrailImmediate(mesh.info.textureLocation) { buffer ->
                renderBoxTrailMesh(mesh, camX, buffer, partialTicks)
            }
        }
    }

    fun renderMesh(
        mesh: TrailMesh,
        camPos: Vector3f,
        buffer: VertexConsumer,
        partialTicks: Float
    ) {
        // Vertices are moved relative to the camera. The transform returns true, so no quad is
        // ever dropped here.
        renderMeshTransformed(mesh, buffer, partialTicks) { source, destination ->
            destination.set(source).sub(camPos)
            true
        }
    }

    private fun renderMeshInShadow(
        mesh: TrailMesh,
        buffer: VertexConsumer,
        partialTicks: Float
    ) {
        // The shadow transform can return false, and any quad with a rejected corner is skipped.
        renderMeshTransformed(mesh, buffer, partialTicks, ModelShadowRenderContext::transformShadowPosition)
    }

    private fun renderMeshTransformed(
        mesh: TrailMesh,
        buffer: VertexConsumer,
        partialTicks: Float,
        transform: (Vector3f, Vector3f) -> Boolean
    ) {
        // Every vertex uses the same packed light and a fixed upward normal, so trail brightness
        // does not follow the lighting where the trail is.
        val light = 0xF000F0
        val overlay = OverlayTexture.NO_OVERLAY

        // Each element joins two consecutive trail samples p1 and p2. Each corner's UV is taken
        // from the element.
        mesh.zipRenderPoints().forEach { element ->
            val v0 = transformPoint(transform, element.p1.start) ?: return@forEach
            val v1 = transformPoint(transform, element.p1.end) ?: return@forEach
            val v2 = transformPoint(transform, element.p2.start) ?: return@forEach
            val v3 = transformPoint(transform, element.p2.end) ?: return@forEach

            val uv0 = element.uv1
            val uv1 = element.uv2
            val uv2 = element.uv3
            val uv3 = element.uv4
            val normal = Vector3f(0f, 1f, 0f)

            val t1 = element.p1
            val c1 = t1.getColor(partialTicks)

            val t2 = element.p2
            val c2 = t2.getColor(partialTicks)

            // Corners are emitted as start1, end1, end2, start2 so they run around the edge of the
            // quad instead of crossing it. p1 vertices take c1 and p2 vertices take c2, which
            // gives a colour gradient along the trail.
            buffer.addVertex(v0.x, v0.y, v0.z).setColor(c1.rgb).setUv(uv0.x, uv0.y).setOverlay(overlay).setLight(light)
                .setNormal(normal.x, normal.y, normal.z)
            buffer.addVertex(v1.x, v1.y, v1.z).setColor(c1.rgb).setUv(uv1.x, uv1.y).setOverlay(overlay).setLight(light)
                .setNormal(normal.x, normal.y, normal.z)

            buffer.addVertex(v3.x, v3.y, v3.z).setColor(c2.rgb).setUv(uv3.x, uv3.y).setOverlay(overlay).setLight(light)
                .setNormal(normal.x, normal.y, normal.z)
            buffer.addVertex(v2.x, v2.y, v2.z).setColor(c2.rgb).setUv(uv2.x, uv2.y).setOverlay(overlay).setLight(light)
                .setNormal(normal.x, normal.y, normal.z)
        }
    }

    private fun shadowTrailRenderType(texture: ResourceLocation): RenderType {
        return RenderType.entityCutoutNoCull(texture)
    }

    private fun updateBladeTrails() {
        val level = Minecraft.getInstance().level ?: return
        val iterator = bladeTrails.entries.iterator()
        val expiredKeys = ArrayList<BladeTrailKey>()

        while (iterator.hasNext()) {
            val (key, state) = iterator.next()
            // An entity that is absent or not animatable counts as missing. Its trail is removed
            // on the 21st missing tick in a row, which gives the entity time to come back into
            // range.
            val animatable = level.getEntity(state.entityId) as? AnimationAnimatable<*>
            if (animatable == null) {
                state.missingTicks++
                if (state.missingTicks > 20) {
                    expiredKeys.add(key)
                }
                continue
            }

            state.missingTicks = 0
            captureBladeTrail(animatable, state)
        }

        // Expired keys are collected and then removed after the loop instead of being removed
        // while iterating.
        expiredKeys.forEach(bladeTrails::remove)
    }

    private fun captureBladeTrail(animatable: AnimationAnimatable<*>, state: BladeTrailState) {
        val model = animatable.modelController.model ?: return
        // The bone name is resolved through the model, so a name it cannot find skips sampling for
        // this tick and the state is kept.
        val resolvedBone = model.origin.findBoneName(state.bone) ?: return
        captureBoneTrail(animatable, state, resolvedBone)
    }

    private fun captureBoneTrail(
        animatable: AnimationAnimatable<*>,
        state: BladeTrailState,
        boneName: String
    ) {
        val model = animatable.modelController.model ?: return
        val bone = model.origin.getBone(boneName) ?: return
        val pose = model.pose.bonePoses[boneName] as? ModelBonePose ?: return

        // The bone matrix is copied so the position and direction math below cannot change the
        // pose's matrix.
        val boneMatrix = Matrix4f(pose.getWorldBoneMatrix(1f))
        val boneCenter = boneMatrix.transformPosition(
            Vector3f(bone.pivot.x.toFloat(), bone.pivot.y.toFloat(), bone.pivot.z.toFloat()),
            Vector3f()
        )
        // The blade runs along the bone's local -Z. This is also the fallback when the matrix
        // collapses that direction.
        val bladeAxis = safeDirection(boneMatrix, Vector3f(0f, 0f, -1f), Vector3f(0f, 0f, -1f))
        val center = bladeTrailOffsetCenter(
            boneCenter = boneCenter,
            boneMatrix = boneMatrix,
            offsetForward = state.offsetForward,
            offsetRight = state.offsetRight,
            offsetUp = state.offsetUp
        )
        val bladeLength = state.length.coerceAtLeast(0.01f)
        val bandWidth = state.width.coerceAtLeast(0.01f)
        // The band covers only the tip of the blade: with length 1.2 and width 0.25, end lies 1.2
        // along the axis from center and start lies 0.95 along it.
        val end = Vector3f(center).add(Vector3f(bladeAxis).mul(bladeLength))
        val start = Vector3f(end).sub(Vector3f(bladeAxis).mul(bandWidth))

        // The cached mesh is reused only if it is still alive and its texture and lifetime match.
        // Otherwise a new mesh is created and the old one stays in the queue until it dies on its
        // own.
        val mesh = state.mesh
            ?.takeIf { it in meshes && it.info.textureLocation == state.texture && it.info.lifeTime == state.lifeTime }
            ?: createMesh(TrailInfo(state.texture, state.lifeTime, Color(255, 255, 255, 160))).also {
                it.smoothingSubdivisions = 5
                state.mesh = it
            }
        // The lambdas return fresh copies, so the mesh cannot change start or end through a shared
        // vector.
        mesh.addPoint({ Vector3f(start) }, { Vector3f(end) })
    }

    private fun normalizeId(value: String, fallback: String = "default"): String {
        // Surrounding whitespace is trimmed, and a blank result becomes the fallback.
        return value.trim().ifBlank { fallback }
    }

    private fun parseTexture(value: String): ResourceLocation {
        // An id that fails to parse falls back to the default texture instead of throwing.
        return ResourceLocation.tryParse(value.trim()) ?: DEFAULT_TRAIL_TEXTURE
    }

    private fun normalizeOffset(value: Float): Float {
        // NaN or infinity becomes 0. Finite values are clamped to plus or minus 16, so 40 becomes
        // 16.
        return if (value.isFinite()) value.coerceIn(-MAX_OFFSET, MAX_OFFSET) else 0.0f
    }

    private fun safeDirection(matrix: Matrix4f, local: Vector3f, fallback: Vector3f): Vector3f {
        // transformDirection ignores the matrix's translation, so only rotation and scale affect
        // the axis.
        val direction = matrix.transformDirection(local, Vector3f())
        // A squared length of 1e-6 or less is treated as degenerate, which avoids normalizing a
        // near-zero vector. A copy of the fallback is returned, so callers may change the result.
        return if (direction.lengthSquared() > 1.0E-6f) {
            direction.normalize()
        } else {
            Vector3f(fallback)
        }
    }

    /**
     * Returns null when the transform rejects the point, which lets callers skip the whole quad.
     */
    private fun transformPoint(transform: (Vector3f, Vector3f) -> Boolean, source: Vector3f): Vector3f? {
        val destination = Vector3f()
        return destination.takeIf { transform(source, destination) }
    }

    private data class BladeTrailKey(
        val entityId: Int,
        val trailId: String
    )

    /**
     * Mutable, so a repeated start can retune a live trail. mesh links to the ribbon currently
     * being extended.
     */
    private data class BladeTrailState(
        val entityId: Int,
        var bone: String,
        var texture: ResourceLocation,
        var length: Float,
        var width: Float,
        var offsetForward: Float,
        var offsetRight: Float,
        var offsetUp: Float,
        var lifeTime: Int,
        var mesh: TrailMesh? = null,
        var missingTicks: Int = 0
    )

    companion object {
        /**
         * Used when a payload's texture string cannot be parsed.
         */
        private val DEFAULT_TRAIL_TEXTURE = ResourceLocation.fromNamespaceAndPath("dbe", "textures/test.png")
        private const val MAX_LENGTH = 16.0f
        private const val MAX_WIDTH = 8.0f
        private const val MAX_OFFSET = 16.0f
        /**
         * Upper bound for lifeTime, which is also clamped to at least 1.
         */
        private const val MAX_LIFETIME = 60
    }
}
