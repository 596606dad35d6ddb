/*
 * Builds and draws a live preview of blade trail notifies in the animation editor. tick keeps only
 * nodes of type "dbe:blade_trail_window", ordered by track and then start time. For each node it
 * poses the model at a series of past times through samplePoseAt, captures one plane or box point
 * from the configured bone at each time, and ages those points into a mesh. The new meshes replace
 * the stored ones unless every eligible node failed to build, and render draws whatever is stored
 * under the GUI's current pose. Sampling leaves the model posed at an earlier time, so tick always
 * re-poses it at the current time in finally.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.notifications.visual.ActionBladeTrailWindowConfig
import cn.velvatec.effect.DbeEffects
import cn.velvatec.effect.visual.trail.BoxTrailMesh
import cn.velvatec.effect.visual.trail.BoxTrailPoint
import cn.velvatec.effect.visual.trail.TrailInfo
import cn.velvatec.effect.visual.trail.TrailMesh
import cn.velvatec.effect.visual.trail.TrailPoint
import cn.velvatec.effect.visual.trail.bladeTrailOffsetCenter
import cn.velvatec.effect.visual.trail.boxTrailCorners
import cn.velvatec.effect.visual.trail.drawTrailImmediate
import cn.velvatec.effect.visual.trail.renderBoxTrailMesh
import cn.velvatec.model.ModelInstance

import com.mojang.blaze3d.systems.RenderSystem

import java.awt.Color

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.resources.ResourceLocation

import org.joml.Matrix4f
import org.joml.Vector3f

internal class AnimationEditorBladeTrailPreviewController {
    /**
     * These are the meshes render draws. tick swaps them as a whole, so a rebuild in which no mesh
     * could be built keeps the previous preview on screen.
     */
    private val meshes = ArrayList<TrailMesh>()
    private val boxMeshes = ArrayList<BoxTrailMesh>()

    fun tick(
        model: ModelInstance,
        nodes: List<AnimationEditorNotifyNode>,
        time: Float,
        samplePoseAt: (Float) -> Boolean
    ) {
        // Results are collected into fresh lists and copied over only after the whole loop, so an
        // exception partway through leaves the stored meshes untouched.
        val nextMeshes = ArrayList<TrailMesh>()
        val nextBoxMeshes = ArrayList<BoxTrailMesh>()
        // This counts the nodes whose window yields at least two sample times. Such a node can
        // still build nothing if its bone is missing or all of its points expire.
        var expectedMeshCount = 0
        try {
            for (node in nodes.asSequence()
                .filter { it.typedNotifyType == "dbe:blade_trail_window" }
                .sortedWith(compareBy<AnimationEditorNotifyNode> { it.trackIndex }.thenBy { it.startTime })) {
                val config = ActionBladeTrailWindowConfig.fromFields(node.typedFields)
                // The builders recompute this same list. Skipping here keeps nodes outside their
                // window out of expectedMeshCount.
                if (bladeTrailPreviewSampleTimes(node.startTime, node.duration, config.lifetime, time).size < 2) {
                    continue
                }
                expectedMeshCount++
                when (config.shape) {
                    ActionBladeTrailWindowConfig.Shape.PLANE -> {
                        buildPlaneMesh(model, node, config, time, samplePoseAt)?.let(nextMeshes::add)
                    }

                    ActionBladeTrailWindowConfig.Shape.BOX -> {
                        buildBoxMesh(model, node, config, time, samplePoseAt)?.let(nextBoxMeshes::add)
                    }
                }
            }
            // Example: two eligible nodes that both fail gives 2 expected and 0 built, so the old
            // meshes stay. No eligible nodes gives 0 expected, so both lists are cleared.
            if (shouldReplaceBladeTrailPreview(expectedMeshCount, nextMeshes.size + nextBoxMeshes.size)) {
                meshes.clear()
                meshes.addAll(nextMeshes)
                boxMeshes.clear()
                boxMeshes.addAll(nextBoxMeshes)
            }
        } finally {
            // Restore the model pose to the current time after sampling past poses.
            samplePoseAt(time)
        }
    }

    fun render(graphics: GuiGraphics, partialTick: Float, mode: AnimationEditorPlaybackMode) {
        if (meshes.isEmpty() && boxMeshes.isEmpty()) return
        // Pending GUI draws are flushed first, so they are not drawn after the trails, which are
        // drawn immediately.
        graphics.flush()
        // While stopped, partialTick is forced to 0 so the frozen preview does not shift between
        // frames.
        val renderedPartialTick = if (mode == AnimationEditorPlaybackMode.STOPPED) 0f else partialTick
        val modelViewStack = RenderSystem.getModelViewStack()
        modelViewStack.pushMatrix()
        // The GUI's current pose becomes the model-view matrix, so trail vertices are drawn under
        // the same transform as the GUI content.
        modelViewStack.set(graphics.pose().last().pose())
        RenderSystem.applyModelViewMatrix()
        try {
            for (mesh in meshes) {
                drawTrailImmediate(mesh.info.textureLocation) { vc ->
                    DbeEffects.Client.TRAIL.renderMesh(mesh, Vector3f(), vc, renderedPartialTick)
                }
            }
            for (mesh in boxMeshes) {
                drawTrailImmediate(mesh.info.textureLocation) { vc ->
                    renderBoxTrailMesh(mesh, Vector3f(), vc, renderedPartialTick)
                }
            }
        } finally {
            // The pop runs in finally so an exception while drawing cannot leave the shared
            // model-view stack pushed.
            modelViewStack.popMatrix()
            RenderSystem.applyModelViewMatrix()
        }
    }

    fun clear() {
        meshes.clear()
        boxMeshes.clear()
    }

    private fun buildPlaneMesh(
        model: ModelInstance,
        node: AnimationEditorNotifyNode,
        config: ActionBladeTrailWindowConfig,
        currentTime: Float,
        samplePoseAt: (Float) -> Boolean
    ): TrailMesh? {
        val sampleTimes = bladeTrailPreviewSampleTimes(node.startTime, node.duration, config.lifetime, currentTime)
        if (sampleTimes.size < 2) return null
        val boneName = model.origin.findBoneName(config.bone) ?: return null
        // If config.texture does not parse as a resource location, a fixed fallback texture is
        // used.
        val texture = ResourceLocation.tryParse(config.texture) ?: ResourceLocation.parse("dbe:textures/test.png")
        val info = TrailInfo(texture, config.lifetime, Color(255, 255, 255, 160))
        val mesh = TrailMesh(info).apply { smoothingSubdivisions = 5 }
        for (sampleTime in sampleTimes) {
            // A false return means the pose could not be set for this time, so the sample is
            // dropped.
            if (!samplePoseAt(sampleTime)) continue
            val point = capturePlanePoint(model, boneName, config, info) ?: continue
            // Age the point as if it had been emitted at its sample time.
            val ageTicks = ((currentTime - sampleTime).coerceAtLeast(0f) * TICKS_PER_SECOND)
                .toInt()
                .coerceAtMost(config.lifetime)
            // Example: current time 1.0 s and sample time 0.8 s give 0.2 × 20 = 4 tick calls. The
            // count is capped at config.lifetime, so this loop stays bounded.
            repeat(ageTicks) {
                point.tick()
            }
            // Points already aged past their lifetime are left out, so the oldest samples
            // disappear from the preview.
            if (!point.isExpired) {
                mesh.addRenderPoint(point)
            }
        }
        // The mesh is returned only if at least two points survived. Otherwise it returns null and
        // tick adds nothing for this node.
        return mesh.takeIf { it.renderPoints.size >= 2 }
    }

    private fun capturePlanePoint(
        model: ModelInstance,
        boneName: String,
        config: ActionBladeTrailWindowConfig,
        info: TrailInfo
    ): TrailPoint? {
        val originBone = model.origin.getBone(boneName) ?: return null
        val pose = model.pose.bonePoses[boneName] ?: return null
        val boneMatrix = Matrix4f(pose.getSpaceBoneMatrix(1f))
        // The bone pivot is transformed by the bone's space matrix to get the bone's current
        // centre.
        val boneCenter = boneMatrix.transformPosition(
            Vector3f(
                originBone.pivot.x.toFloat(),
                originBone.pivot.y.toFloat(),
                originBone.pivot.z.toFloat()
            ),
            Vector3f()
        )
        // The blade runs along the bone's local -Z axis.
        val bladeAxis = boneMatrix.safeDirection(Vector3f(0f, 0f, -1f), Vector3f(0f, 0f, -1f))
        val center = bladeTrailOffsetCenter(
            boneCenter,
            boneMatrix,
            config.offsetForward,
            config.offsetRight,
            config.offsetUp
        )
        // Zero or negative config values are raised to 0.01 so the band keeps a positive size.
        val bladeLength = config.length.coerceAtLeast(0.01f)
        val bandWidth = config.width.coerceAtLeast(0.01f)
        val end = Vector3f(center).add(Vector3f(bladeAxis).mul(bladeLength))
        // The band spans the outer part of the blade. With length 1 and width 0.3, it runs from
        // 0.7 to 1.0 along the axis from the offset centre.
        val start = Vector3f(end).sub(Vector3f(bladeAxis).mul(bandWidth))
        return TrailPoint(start, end, info)
    }

    private fun buildBoxMesh(
        model: ModelInstance,
        node: AnimationEditorNotifyNode,
        config: ActionBladeTrailWindowConfig,
        currentTime: Float,
        samplePoseAt: (Float) -> Boolean
    ): BoxTrailMesh? {
        val sampleTimes = bladeTrailPreviewSampleTimes(node.startTime, node.duration, config.lifetime, currentTime)
        if (sampleTimes.size < 2) return null
        val boneName = model.origin.findBoneName(config.bone) ?: return null
        val texture = ResourceLocation.tryParse(config.texture) ?: ResourceLocation.parse("dbe:textures/test.png")
        val info = TrailInfo(texture, config.lifetime, Color(255, 255, 255, 160))
        val mesh = BoxTrailMesh(info, 3)
        for (sampleTime in sampleTimes) {
            if (!samplePoseAt(sampleTime)) continue
            val point = captureBoxPoint(model, boneName, config, info) ?: continue
            // Age the point as if it had been emitted at its sample time.
            val ageTicks = ((currentTime - sampleTime).coerceAtLeast(0f) * TICKS_PER_SECOND)
                .toInt()
                .coerceAtMost(config.lifetime)
            repeat(ageTicks) {
                point.tick()
            }
            if (!point.isExpired) {
                mesh.addPoint(point)
            }
        }
        // Like the plane mesh, this needs at least two surviving points or it yields null.
        return mesh.takeIf { it.points.size >= 2 }
    }

    private fun captureBoxPoint(
        model: ModelInstance,
        boneName: String,
        config: ActionBladeTrailWindowConfig,
        info: TrailInfo
    ): BoxTrailPoint? {
        val originBone = model.origin.getBone(boneName) ?: return null
        val pose = model.pose.bonePoses[boneName] ?: return null
        val boneMatrix = Matrix4f(pose.getSpaceBoneMatrix(1f))
        val boneCenter = boneMatrix.transformPosition(
            Vector3f(
                originBone.pivot.x.toFloat(),
                originBone.pivot.y.toFloat(),
                originBone.pivot.z.toFloat()
            ),
            Vector3f()
        )
        // The bone's local -Z, +X and +Y axes are transformed separately. Any axis that collapses
        // falls back to its untransformed direction.
        val forward = boneMatrix.safeDirection(Vector3f(0f, 0f, -1f), Vector3f(0f, 0f, -1f))
        val right = boneMatrix.safeDirection(Vector3f(1f, 0f, 0f), Vector3f(1f, 0f, 0f))
        val up = boneMatrix.safeDirection(Vector3f(0f, 1f, 0f), Vector3f(0f, 1f, 0f))
        val center = bladeTrailOffsetCenter(
            boneCenter,
            boneMatrix,
            config.offsetForward,
            config.offsetRight,
            config.offsetUp
        )
        return BoxTrailPoint(
            boxTrailCorners(center, forward, right, up, config.length, config.width, config.height),
            info
        )
    }

    /**
     * transformDirection ignores translation. A squared length that is NaN, infinite or at most
     * 1e-8 (for example under zero scale) yields a copy of fallback; otherwise the result is
     * normalized.
     */
    private fun Matrix4f.safeDirection(direction: Vector3f, fallback: Vector3f): Vector3f {
        val transformed = transformDirection(direction, Vector3f())
        val length = transformed.lengthSquared()
        return if (!length.isFinite() || length <= DIRECTION_EPSILON) Vector3f(fallback) else transformed.normalize()
    }

    private companion object {
        /**
         * This matches the 20 ticks per second used for tailSeconds in
         * bladeTrailPreviewSampleTimes.
         */
        const val TICKS_PER_SECOND = 20f
        const val DIRECTION_EPSILON = 1.0E-8f
    }
}
