/*
 * Builds box-shaped blade trails that follow an entity bone, and draws them as textured,
 * full-bright quads. A payload reaches start, which stores a State keyed by entity id and trail
 * id. Each tick samples the bone of every active trail into its BoxTrailMesh, ages that mesh, and
 * drops a stopped trail once its mesh is empty. renderMeshes hands back the meshes that have at
 * least two points. Those meshes go to renderBoxTrailMesh for camera-relative drawing or to
 * renderBoxTrailMeshInShadow for the shadow pass.
 */
package cn.velvatec.effect.visual.trail

import cn.velvatec.model.renderer.shadow.ModelShadowRenderContext
import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.client.renderer.LightTexture
import net.minecraft.client.renderer.texture.OverlayTexture
import org.joml.Vector3f

/**
 * UVs are picked by corner index, so corners 0 and 1 sit at v=0 and corners 2 and 3 at v=1.
 */
private val QUAD_UVS = listOf(
    0.0f to 0.0f,
    1.0f to 0.0f,
    1.0f to 1.0f,
    0.0f to 1.0f
)

/**
 * Squared-length threshold; a normal or bone axis at or below it is treated as degenerate.
 */
private const val DIRECTION_EPSILON = 1.0e-8f

fun renderBoxTrailMesh(mesh: BoxTrailMesh, camPos: Vector3f, buffer: VertexConsumer, partialTicks: Float) {
    // Makes each vertex camera-relative by subtracting the camera position, and accepts every
    // vertex.
    renderBoxTrailMeshTransformed(mesh, buffer, partialTicks) { src, dest ->
        dest.set(src).sub(camPos)
        true
    }
}

fun renderBoxTrailMeshInShadow(mesh: BoxTrailMesh, buffer: VertexConsumer, partialTicks: Float) {
    // The shadow transform decides per vertex, and a false result drops the whole quad.
    renderBoxTrailMeshTransformed(mesh, buffer, partialTicks, ModelShadowRenderContext::transformShadowPosition)
}

/**
 * Shared drawing path: transform writes its result into dest and returns whether that vertex can
 * be drawn.
 */
private fun renderBoxTrailMeshTransformed(
    mesh: BoxTrailMesh,
    buffer: VertexConsumer,
    partialTicks: Float,
    transform: (Vector3f, Vector3f) -> Boolean
) {
    for (quad in boxTrailSurfaceQuads(mesh.renderPoints())) {
        val vertices = quad.vertices
        val edgeA = Vector3f(vertices[1]).sub(vertices[0])
        val edgeB = Vector3f(vertices[3]).sub(vertices[0])
        // The normal is the cross product of edge 0→1 and edge 0→3; for example, (1,0,0) × (0,0,1)
        // gives (0,-1,0).
        val normal = edgeA.cross(edgeB)
        // Zero-area or non-finite quads are skipped before normalize, which would otherwise divide
        // by a zero length.
        if (!normal.lengthSquared().isFinite() || normal.lengthSquared() <= DIRECTION_EPSILON) continue
        normal.normalize()
        val startColor = quad.startPoint.getColor(partialTicks)
        val endColor = quad.endPoint.getColor(partialTicks)
        // Each corner gets a fresh vector, and mapNotNull keeps it only when transform returned
        // true.
        val renderedVertices = vertices.mapNotNull { vertex ->
            val transformed = Vector3f()
            transformed.takeIf { transform(vertex, transformed) }
        }
        // Skip the quad if any of its corners could not be transformed
        if (renderedVertices.size != vertices.size) continue
        renderedVertices.forEachIndexed { index, vertex ->
            val color = if (index < 2) startColor else endColor
            val uv = QUAD_UVS[index]
            buffer.addVertex(vertex.x, vertex.y, vertex.z)
                .setColor(color.red, color.green, color.blue, color.alpha)
                .setUv(uv.first, uv.second)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(normal.x, normal.y, normal.z)
        }
    }
}

/**
 * The running box-shaped blade trails of the client: each follows a bone of an entity and leaves
 * a box behind every tick. A stopped trail is kept until its last box has aged out.
 */
class BladeBoxTrailRuntime {
    /**
     * Trail ids are scoped per entity, so two entities can each have a "default" trail.
     */
    private data class Key(val entityId: Int, val trailId: String)

    private class State(
        var bone: String,
        var length: Float,
        var width: Float,
        var height: Float,
        var offsetForward: Float,
        var offsetRight: Float,
        var offsetUp: Float,
        val mesh: BoxTrailMesh,
        var active: Boolean = true,
    )

    /**
     * Entries are removed from inside tick through entries.removeIf while the map is being
     * iterated.
     */
    private val trails = java.util.concurrent.ConcurrentHashMap<Key, State>()

    fun start(payload: BladeTrailPayload) {
        /**
         * A blank id becomes "default", the same rule stop uses, so start and stop address the
         * same entry.
         */
        val key = Key(payload.entityId, payload.trailId.trim().ifBlank { "default" })
        /**
         * A texture string that fails to parse falls back to textures/test.png in the dbe
         * namespace.
         */
        val texture = net.minecraft.resources.ResourceLocation.tryParse(payload.texture.trim())
            ?: net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dbe", "textures/test.png")
        /**
         * Lifetime is clamped to 1..60; for example, 0 becomes 1 and 200 becomes 60.
         */
        val lifeTime = payload.lifeTime.coerceIn(1, 60)
        val existing = trails[key]
        /**
         * The old mesh is kept only when texture and lifetime are unchanged, so restarting keeps
         * its boxes. Otherwise a fresh mesh with translucent white colour replaces it, and the old
         * boxes vanish with the replaced State.
         */
        val mesh = existing?.mesh
            ?.takeIf { it.info.textureLocation == texture && it.info.lifeTime == lifeTime }
            ?: BoxTrailMesh(TrailInfo(texture, lifeTime, java.awt.Color(255, 255, 255, 160)))
        /**
         * A new State is always stored with active=true, which also revives a stopped trail that
         * is still fading.
         */
        trails[key] = State(
            bone = payload.bone.trim().ifBlank { "rightItem" },
            length = payload.length.takeIf { it.isFinite() && it > 0f } ?: 1.2f,
            width = payload.width.takeIf { it.isFinite() && it > 0f } ?: 0.25f,
            height = payload.height.takeIf { it.isFinite() && it > 0f } ?: 0.1f,
            offsetForward = payload.offsetForward.takeIf { it.isFinite() } ?: 0f,
            offsetRight = payload.offsetRight.takeIf { it.isFinite() } ?: 0f,
            offsetUp = payload.offsetUp.takeIf { it.isFinite() } ?: 0f,
            mesh = mesh,
        )
    }

    fun stop(entityId: Int, trailId: String) {
        // Only marks the trail inactive, and an unknown key does nothing; tick removes the entry
        // after the mesh empties.
        trails[Key(entityId, trailId.trim().ifBlank { "default" })]?.active = false
    }

    fun clear() {
        trails.clear()
    }

    fun tick() {
        // When level is null, no entity is found, so every active trail is stopped.
        val level = net.minecraft.client.Minecraft.getInstance().level
        trails.entries.removeIf { (key, state) ->
            if (state.active) {
                val animatable = level?.getEntity(key.entityId) as? cn.velvatec.animation.AnimationAnimatable<*>
                // A missing or non-animatable entity stops the trail, and its existing boxes then
                // age out.
                if (animatable == null) state.active = false else capture(animatable, state)
            }
            // The mesh ages on every tick, even while active, so old boxes expire by lifetime.
            state.mesh.tick()
            // Returning true removes the entry: the trail is stopped and its mesh has no points
            // left.
            !state.active && state.mesh.isDead()
        }
    }

    /**
     * Meshes with fewer than two points cannot form a segment, so they are not returned.
     */
    fun renderMeshes(): List<BoxTrailMesh> = trails.values.map { it.mesh }.filter { it.points.size >= 2 }

    private fun capture(animatable: cn.velvatec.animation.AnimationAnimatable<*>, state: State) {
        // Any missing model or bone skips only this tick's sample; the trail stays active.
        val model = animatable.modelController.model ?: return
        val boneName = model.origin.findBoneName(state.bone) ?: return
        val bone = model.origin.getBone(boneName) ?: return
        // Copies the world bone matrix taken at partial tick 1.
        val boneMatrix = org.joml.Matrix4f(model.pose.getBonePose(boneName).getWorldBoneMatrix(1f))
        val boneCenter = boneMatrix.transformPosition(
            Vector3f(bone.pivot.x.toFloat(), bone.pivot.y.toFloat(), bone.pivot.z.toFloat()),
            Vector3f(),
        )
        // Maps a bone-local axis into world space and normalizes it, falling back to the local
        // axis when the mapped result is degenerate.
        fun axis(local: Vector3f): Vector3f {
            val direction = boneMatrix.transformDirection(local, Vector3f())
            return if (direction.lengthSquared() > DIRECTION_EPSILON) direction.normalize() else Vector3f(local)
        }
        val center = bladeTrailOffsetCenter(boneCenter, boneMatrix, state.offsetForward, state.offsetRight, state.offsetUp)
        // Forward is local -Z, right is +X and up is +Y; the eight corners are stored as one
        // point.
        state.mesh.addPoint(
            boxTrailCorners(
                center,
                axis(Vector3f(0f, 0f, -1f)),
                axis(Vector3f(1f, 0f, 0f)),
                axis(Vector3f(0f, 1f, 0f)),
                state.length,
                state.width,
                state.height,
            )
        )
    }
}
