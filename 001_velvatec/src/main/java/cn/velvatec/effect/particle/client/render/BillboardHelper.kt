/*
 * Builds one quad's rotation from the billboard mode, the camera angles, the emitter transform and
 * the particle's motion, then writes four vertices through the pose's current matrix. Before
 * rotation the quad lies in the XY plane and faces +Z. orientation picks a base rotation, the
 * emitter rotation is optionally applied on top of it, and the roll about Z happens in the quad's
 * own plane. Colour channels are clamped to 0 to 1, and the normal every vertex carries is the
 * rotated +Z.
 */
package cn.velvatec.effect.particle.client.render

import cn.velvatec.effect.particle.common.data.ParticlePreset
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.client.renderer.texture.OverlayTexture
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f

/** Writes one particle quad, turned as its facing mode says, at the pose's origin. */
object BillboardHelper {
    /**
     * Degrees-to-radians factor, as a float.
     */
    private const val DEG = (Math.PI / 180.0).toFloat()

    /**
     * [halfWidth] and [halfHeight] are the particle's size (half extents, as in particle JSON);
     * [rotationDegrees] rolls the quad about its normal. With [applyEmitterRotation] the quad is
     * also turned by the emitter's rotation.
     */
    @JvmStatic
    fun renderBillboard(
        vc: VertexConsumer,
        pose: PoseStack,
        viewPose: Matrix4f,
        cameraYawDegrees: Float,
        cameraPitchDegrees: Float,
        emitterTransform: Matrix4f,
        applyEmitterRotation: Boolean,
        halfWidth: Float,
        halfHeight: Float,
        u0: Float, v0: Float, u1: Float, v1: Float,
        r: Float, g: Float, b: Float, a: Float,
        rotationDegrees: Float,
        mode: ParticlePreset.BillboardMode,
        velX: Float, velY: Float, velZ: Float,
        dirX: Float, dirY: Float, dirZ: Float,
        light: Int,
    ) {
        val rotation = orientation(mode, cameraYawDegrees, cameraPitchDegrees, emitterTransform, velX, velY, velZ, dirX, dirY, dirZ)
        // premul applies the emitter rotation after the mode's orientation, so it turns the
        // already oriented quad.
        if (applyEmitterRotation) rotation.premul(emitterTransform.getNormalizedRotation(Quaternionf()))
        // Post-multiplied, so the roll happens in the quad's own plane before the orientation
        // turns it.
        rotation.rotateZ(rotationDegrees * DEG)
        val matrix = pose.last().pose()
        // Left corners take u1 and right corners take u0, so the texture runs from +X to -X across
        // the quad. The top corners take v0.
        val corners = arrayOf(
            Vector3f(-halfWidth, -halfHeight, 0f) to floatArrayOf(u1, v1),
            Vector3f(-halfWidth, halfHeight, 0f) to floatArrayOf(u1, v0),
            Vector3f(halfWidth, halfHeight, 0f) to floatArrayOf(u0, v0),
            Vector3f(halfWidth, -halfHeight, 0f) to floatArrayOf(u0, v1),
        )
        // The quad is flat, so all four vertices share this one normal.
        val normal = rotation.transform(Vector3f(0f, 0f, 1f))
        for ((corner, uv) in corners) {
            // Rotates the corner in place; the pose matrix then adds the pose's own transform.
            rotation.transform(corner)
            vc.addVertex(matrix, corner.x, corner.y, corner.z)
                .setColor(r.coerceIn(0f, 1f), g.coerceIn(0f, 1f), b.coerceIn(0f, 1f), a.coerceIn(0f, 1f))
                .setUv(uv[0], uv[1])
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(normal.x, normal.y, normal.z)
        }
    }

    private fun orientation(
        mode: ParticlePreset.BillboardMode,
        yaw: Float, pitch: Float, emitterTransform: Matrix4f,
        velX: Float, velY: Float, velZ: Float,
        dirX: Float, dirY: Float, dirZ: Float,
    ): Quaternionf = when (mode) {
        // Camera-facing: yaw turns about Y and pitch tilts about X, with no roll.
        ParticlePreset.BillboardMode.ROTATE_XYZ, ParticlePreset.BillboardMode.LOOKAT_XYZ ->
            Quaternionf().rotationYXZ(-yaw * DEG, pitch * DEG, 0f)
        // Turns only about Y, so the quad stays upright.
        ParticlePreset.BillboardMode.ROTATE_Y, ParticlePreset.BillboardMode.LOOKAT_Y ->
            Quaternionf().rotationY(-yaw * DEG)
        ParticlePreset.BillboardMode.EMITTER_TRANSFORM_XY -> emitterTransform.getNormalizedRotation(Quaternionf())
        // Rotating -90° about X turns the quad's +Z normal into the emitter's +Y, which lays the
        // quad in the emitter's XZ plane.
        ParticlePreset.BillboardMode.EMITTER_TRANSFORM_XZ ->
            emitterTransform.getNormalizedRotation(Quaternionf()).rotateX(-90f * DEG)
        // Rotating 90° about Y turns the normal into the emitter's +X, so the quad lies in the
        // emitter's YZ plane.
        ParticlePreset.BillboardMode.EMITTER_TRANSFORM_YZ ->
            emitterTransform.getNormalizedRotation(Quaternionf()).rotateY(90f * DEG)
        ParticlePreset.BillboardMode.DIRECTION_X, ParticlePreset.BillboardMode.DIRECTION_Y,
        ParticlePreset.BillboardMode.DIRECTION_Z, ParticlePreset.BillboardMode.LOOKAT_DIRECTION -> {
            // Along the velocity when the particle moves, else along its facing direction.
            val dir = Vector3f(velX, velY, velZ)
            // Speeds below 1e-4 (a squared length under 1e-8) count as standing still.
            if (dir.lengthSquared() < 1.0e-8f) dir.set(dirX, dirY, dirZ)
            if (dir.lengthSquared() < 1.0e-8f) {
                // With neither a velocity nor a facing direction, falls back to the camera-facing
                // rotation.
                Quaternionf().rotationYXZ(-yaw * DEG, pitch * DEG, 0f)
            } else {
                dir.normalize()
                // Chooses which local axis is turned onto the direction. X lays the quad's width
                // along it; Z points the quad's face along it.
                val axis = when (mode) {
                    ParticlePreset.BillboardMode.DIRECTION_X, ParticlePreset.BillboardMode.LOOKAT_DIRECTION -> Vector3f(1f, 0f, 0f)
                    ParticlePreset.BillboardMode.DIRECTION_Y -> Vector3f(0f, 1f, 0f)
                    else -> Vector3f(0f, 0f, 1f)
                }
                val q = Quaternionf().rotationTo(axis, dir)
                if (mode == ParticlePreset.BillboardMode.LOOKAT_DIRECTION) {
                    // Roll about the direction so the quad's face turns toward the camera.
                    val toCamera = Quaternionf().rotationYXZ(-yaw * DEG, pitch * DEG, 0f).transform(Vector3f(0f, 0f, 1f))
                    val normal = q.transform(Vector3f(0f, 0f, 1f))
                    // Removes the part of the camera vector that lies along dir, leaving its
                    // direction in the plane the quad can roll in. When the camera looks straight
                    // along dir this is near zero, and no roll is applied.
                    val projected = Vector3f(toCamera).sub(Vector3f(dir).mul(toCamera.dot(dir)))
                    if (projected.lengthSquared() > 1.0e-8f) {
                        projected.normalize()
                        // Signed angle about dir from the current normal to that projected vector.
                        // Rotating by it after q turns the face toward the camera while X stays on
                        // dir.
                        val angle = normal.angleSigned(projected, dir)
                        Quaternionf().rotationAxis(angle, dir).mul(q)
                    } else q
                } else q
            }
        }
    }
}
