/*
 * Reads the target graph's predicted stair path each frame after entities render and draws it.
 * readPoint turns each raw entry into a Vec3, neighbouring points are joined by lines, the start
 * and end ground get a small three-axis cross, and the line batch is flushed. Nothing is drawn
 * while the flag is off, when no controller is targeted, or when the path has no readable point.
 */
package cn.velvatec.animation_graph.debug.overlay

import cn.velvatec.animation_graph.debug.gizmo.drawGizmoLine
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.RenderType
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.RenderLevelStageEvent

/**
 * Draws the predicted stair path of the debug target's graph (its `spark.stair_path.path`
 * parameter) as a line through its points, with its start and end ground marked, while
 * [DebugBridge.predictIkTrajectoryVisible] is on.
 */
@OnlyIn(Dist.CLIENT)
object PredictIkTrajectoryRenderer {
    /**
     * ARGB colours. The hex literals exceed Int range, so toInt keeps their bits as a negative
     * Int.
     */
    private const val PATH_COLOR = 0xFF38BDF8.toInt()
    private const val START_COLOR = 0xFF22C55E.toInt()
    private const val END_COLOR = 0xFFF97316.toInt()
    /**
     * Half-length of each cross arm in blocks, so a mark spans 0.16 along each axis.
     */
    private const val MARK_SIZE = 0.08

    @SubscribeEvent
    fun onRenderLevel(event: RenderLevelStageEvent) {
        if (!DebugBridge.predictIkTrajectoryVisible) return
        // The event fires once per stage, so this check keeps the path to one draw per frame.
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return
        val controller = DebugBridge.getTargetGraphController() ?: return
        val points = (controller.getGraphParameter("spark.stair_path.path") as? List<*>)
            ?.mapNotNull { readPoint(it) }
            .orEmpty()
        // Entries that readPoint cannot read are dropped. When no point is left, the start and end
        // marks are skipped too.
        if (points.isEmpty()) return

        // Points are world coordinates, and each one is drawn relative to the camera position.
        val camera = event.camera.position
        val poseStack = event.poseStack
        val bufferSource = Minecraft.getInstance().renderBuffers().bufferSource()
        val buffer = bufferSource.getBuffer(RenderType.lines())
        // n points give n - 1 segments. A single point draws no line but still gets its marks.
        points.zipWithNext { a, b ->
            drawGizmoLine(poseStack, buffer, a.subtract(camera), b.subtract(camera), PATH_COLOR)
        }
        readPoint(controller.getGraphParameter("spark.stair_path.start_ground"))?.let {
            drawMark(poseStack, buffer, it.subtract(camera), START_COLOR)
        }
        readPoint(controller.getGraphParameter("spark.stair_path.end_ground"))?.let {
            drawMark(poseStack, buffer, it.subtract(camera), END_COLOR)
        }
        bufferSource.endBatch(RenderType.lines())
    }

    private fun drawMark(
        poseStack: com.mojang.blaze3d.vertex.PoseStack,
        buffer: com.mojang.blaze3d.vertex.VertexConsumer,
        at: Vec3,
        color: Int,
    ) {
        // Three axis-aligned segments through the point form a 3D cross centred on it.
        drawGizmoLine(poseStack, buffer, at.add(-MARK_SIZE, 0.0, 0.0), at.add(MARK_SIZE, 0.0, 0.0), color)
        drawGizmoLine(poseStack, buffer, at.add(0.0, -MARK_SIZE, 0.0), at.add(0.0, MARK_SIZE, 0.0), color)
        drawGizmoLine(poseStack, buffer, at.add(0.0, 0.0, -MARK_SIZE), at.add(0.0, 0.0, MARK_SIZE), color)
    }

    /** A path point as the graph stores it: a vector, a list of three numbers, or a map holding one under a point key. */
    private fun readPoint(raw: Any?): Vec3? = when (raw) {
        is Vec3 -> raw
        is List<*> -> if (raw.size >= 3 && raw.all { it is Number }) {
            // Only the first three numbers are used, so [1, 2.5, 3, 9] reads as (1.0, 2.5, 3.0).
            Vec3((raw[0] as Number).toDouble(), (raw[1] as Number).toDouble(), (raw[2] as Number).toDouble())
        } else {
            null
        }
        is Map<*, *> -> readPoint(raw["point_world"] ?: raw["pointWorld"] ?: raw["point"])
        else -> null
    }
}
