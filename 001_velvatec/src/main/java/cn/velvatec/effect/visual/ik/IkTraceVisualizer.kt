package cn.velvatec.effect.visual.ik

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.ik.runtime.IkFootHitInfo
import cn.velvatec.animation_graph.debug.gizmo.DebugRenderTypes
import cn.velvatec.animation_graph.debug.overlay.DebugBridge
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.client.Minecraft
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.RenderLevelStageEvent
import net.neoforged.neoforge.common.NeoForge

/**
 * Renders IK foot trace diagnostics into the world for the currently targeted
 * animatable entity. Key visualization elements:
 *
 * - **Trace ray** (green/blue for left/right): line from `traceStart` to
 *   `traceEnd`, showing the vertical sweep used for ground detection.
 * - **Ground hit marker** (orange when grounded, red when airborne): a cross
 *   at the hit point when the sweep intersected terrain.
 * - **Target position marker** (white): a cross at the foot target position.
 * - **Offset line** (gold): line from the target position to the hit point,
 *   visible when the vertical offset is non-zero.
 */
@OnlyIn(Dist.CLIENT)
object IkTraceVisualizer {

    private const val DEFAULT_TRACE_START_OFFSET = 0.5
    private const val DEFAULT_TRACE_END_OFFSET = 1.5

    private const val COLOR_LEFT_TRACE = 0xFF22C55E.toInt()
    private const val COLOR_RIGHT_TRACE = 0xFF3B82F6.toInt()
    private const val COLOR_TARGET = 0xFFFFFFFF.toInt()
    private const val COLOR_HIT_GROUNDED = 0xFFF97316.toInt()
    private const val COLOR_HIT_AIRBORNE = 0xFFEF4444.toInt()
    private const val COLOR_OFFSET_LINE = 0xFFFFD700.toInt()

    @Volatile
    var enabled: Boolean = false
        private set

    fun enable() {
        // Guards keep the object from being registered or unregistered twice on the event bus.
        if (enabled) return
        enabled = true
        NeoForge.EVENT_BUS.register(this)
    }

    fun disable() {
        if (!enabled) return
        enabled = false
        NeoForge.EVENT_BUS.unregister(this)
    }

    fun toggle(): Boolean {
        if (enabled) disable() else enable()
        return enabled
    }

    @SubscribeEvent
    fun onRenderLevel(event: RenderLevelStageEvent) {
        // Checked again here because a render event already being dispatched can still arrive just
        // after disable() unregisters.
        if (!enabled) return
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return

        val mc = Minecraft.getInstance()
        if (mc.level == null) return

        val camPos = event.camera.position
        val poseStack = event.poseStack
        val bufferSource = mc.renderBuffers().bufferSource()
        // The no-depth line type draws traces through terrain, so buried feet stay visible.
        val buffer = bufferSource.getBuffer(DebugRenderTypes.linesNoDepth())

        // Nothing is drawn when no entity is targeted, the target is not animatable, or no IK
        // snapshot exists.
        val targetEntity = DebugBridge.targetEntity ?: return
        if (targetEntity !is AnimationAnimatable<*>) return

        val ikEnv = targetEntity.animController.ikEnvironmentSnapshot ?: return

        // Read trace distances from the animation controller
        val traceUp = targetEntity.animController.ikTraceUp.toDouble()
        val traceDown = targetEntity.animController.ikTraceDown.toDouble()

        poseStack.pushPose()
        // Vertices are given in world space; shifting by the negative camera position makes them
        // camera-relative, as the level renderer expects.
        poseStack.translate(-camPos.x, -camPos.y, -camPos.z)

        ikEnv.leftFoot?.let { foot ->
            drawFootTrace(poseStack, buffer, foot, traceUp, traceDown, isLeft = true)
        }
        ikEnv.rightFoot?.let { foot ->
            drawFootTrace(poseStack, buffer, foot, traceUp, traceDown, isLeft = false)
        }

        poseStack.popPose()
        // Flushes every pending batch, not only the no-depth lines.
        bufferSource.endBatch()
    }

    private fun drawFootTrace(
        poseStack: PoseStack,
        buffer: VertexConsumer,
        foot: IkFootHitInfo,
        traceUp: Double,
        traceDown: Double,
        isLeft: Boolean,
    ) {
        val target = foot.targetWorldPosition
        val hit = foot.worldHitPoint

        // Use the snapshot's trace endpoints, falling back to the controller's trace distances
        val traceStart = foot.traceStart ?: target.add(0.0, traceUp, 0.0)
        val traceEnd = foot.traceEnd ?: target.add(0.0, -traceDown, 0.0)

        val traceColor = if (isLeft) COLOR_LEFT_TRACE else COLOR_RIGHT_TRACE

        // Trace ray from traceStart to traceEnd
        drawLine(poseStack, buffer, traceStart, traceEnd, withAlpha(traceColor, 0.6f))

        // Trace start cap
        drawCross(poseStack, buffer, traceStart, 0.03, withAlpha(traceColor, 0.9f))

        // Target position
        drawCross(poseStack, buffer, target, 0.05, COLOR_TARGET)

        // Ground hit point
        if (hit != null) {
            val hitColor = if (foot.isGrounded) COLOR_HIT_GROUNDED else COLOR_HIT_AIRBORNE
            drawCross(poseStack, buffer, hit, 0.07, hitColor)

            // Offset line from target to hit point when there is a vertical offset
            if (foot.offsetY != 0f) {
                drawLine(poseStack, buffer, target, hit, COLOR_OFFSET_LINE)
            }

            // Normal direction indicator
            foot.groundNormal?.let { normal ->
                val normalEnd = hit.add(normal.scale(0.25))
                drawLine(poseStack, buffer, hit, normalEnd, withAlpha(hitColor, 0.9f))
            }
        }
    }

    private fun drawLine(poseStack: PoseStack, buffer: VertexConsumer, start: Vec3, end: Vec3, rgba: Int) {
        val (r, g, b, a) = rgbaToFloats(rgba)
        val matrix = poseStack.last().pose()
        val dx = (end.x - start.x).toFloat()
        val dy = (end.y - start.y).toFloat()
        val dz = (end.z - start.z).toFloat()
        // A line's normal is its own direction; the lines shader uses it to widen the line in
        // screen space.
        val len = Math.sqrt((dx * dx + dy * dy + dz * dz).toDouble()).toFloat()
        val nx = if (len > 1e-6f) dx / len else 0f
        // A zero-length line falls back to an up normal instead of dividing by zero.
        val ny = if (len > 1e-6f) dy / len else 1f
        val nz = if (len > 1e-6f) dz / len else 0f
        buffer.addVertex(matrix, start.x.toFloat(), start.y.toFloat(), start.z.toFloat())
            .setColor(r, g, b, a)
            .setNormal(poseStack.last(), nx, ny, nz)
        buffer.addVertex(matrix, end.x.toFloat(), end.y.toFloat(), end.z.toFloat())
            .setColor(r, g, b, a)
            .setNormal(poseStack.last(), nx, ny, nz)
    }

    private fun drawCross(poseStack: PoseStack, buffer: VertexConsumer, center: Vec3, size: Double, rgba: Int) {
        drawLine(poseStack, buffer, center.add(-size, 0.0, 0.0), center.add(size, 0.0, 0.0), rgba)
        drawLine(poseStack, buffer, center.add(0.0, -size, 0.0), center.add(0.0, size, 0.0), rgba)
        drawLine(poseStack, buffer, center.add(0.0, 0.0, -size), center.add(0.0, 0.0, size), rgba)
    }

    /**
     * Replaces the alpha byte and keeps RGB; 0.6 becomes (0.6*255+0.5).toInt() = 153, i.e. 0x99.
     */
    private fun withAlpha(argb: Int, alpha01: Float): Int {
        val clamped = alpha01.coerceIn(0f, 1f)
        val a = (clamped * 255f + 0.5f).toInt().coerceIn(0, 255)
        return (a shl 24) or (argb and 0xFFFFFF)
    }

    private fun rgbaToFloats(rgba: Int): FloatArray {
        // Input is packed ARGB with alpha in the top byte; output is ordered r, g, b, a to match
        // the destructuring in drawLine.
        val a = ((rgba ushr 24) and 0xFF) / 255f
        val r = ((rgba ushr 16) and 0xFF) / 255f
        val g = ((rgba ushr 8) and 0xFF) / 255f
        val b = (rgba and 0xFF) / 255f
        return floatArrayOf(r, g, b, a)
    }
}
