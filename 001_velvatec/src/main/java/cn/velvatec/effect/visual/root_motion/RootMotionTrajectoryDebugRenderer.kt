package cn.velvatec.effect.visual.root_motion

import cn.velvatec.effect.visual.DebugLines
import cn.velvatec.effect.visual.VisualEffectRenderer
import cn.velvatec.physics.level.PhysicsLevel
import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.world.phys.Vec3
import org.slf4j.LoggerFactory
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap

/**
 * While enabled, keeps the recent root-motion path of each entity and draws it: the raw clip motion
 * (blue, lifted by the raw Y offset) and the warped motion (orange, lifted by the warp Y offset).
 * Each entity keeps at most [maxSegments] segments; a jump longer than the reset distance starts a
 * new path. Samples are also logged at most once per log interval when the delta changed by more
 * than the log epsilon.
 */
class RootMotionTrajectoryDebugRenderer : VisualEffectRenderer() {
    private class Segment(val start: Vec3, val rawEnd: Vec3, val warpedEnd: Vec3, val warpActive: Boolean)

    private class Track {
        val segments = ArrayDeque<Segment>()
        var lastPos: Vec3? = null
        var lastLogNanos = 0L
        var lastLoggedDelta: Vec3 = Vec3.ZERO
    }

    private val logger = LoggerFactory.getLogger(RootMotionTrajectoryDebugRenderer::class.java)
    private val tracks = ConcurrentHashMap<Int, Track>()

    @Volatile
    var isEnabled: Boolean = false
        set(value) {
            field = value
            if (!value) tracks.clear()
        }

    @Volatile
    var maxSegments: Int = 200

    @Volatile
    var hideWarpWhenNoDifference: Boolean = true

    private var resetDistance = 4.0
    private var maxRenderDistance = 64.0
    private var rawYOffset = 0.05
    private var warpYOffset = 0.1
    private var warpHideEps = 1.0e-4
    private var logIntervalMs = 0L
    private var logDeltaEps = 1.0e-3

    @JvmName("readMaxSegments")
    fun getMaxSegments(): Int = maxSegments
    fun getResetDistance(): Double = resetDistance
    fun setResetDistance(value: Double) { resetDistance = value }
    fun getMaxRenderDistance(): Double = maxRenderDistance
    fun setMaxRenderDistance(value: Double) { maxRenderDistance = value }
    fun getRawYOffset(): Double = rawYOffset
    fun setRawYOffset(value: Double) { rawYOffset = value }
    fun getWarpYOffset(): Double = warpYOffset
    fun setWarpYOffset(value: Double) { warpYOffset = value }
    fun getWarpHideEps(): Double = warpHideEps
    fun setWarpHideEps(value: Double) { warpHideEps = value }
    fun getLogIntervalMs(): Long = logIntervalMs
    fun setLogIntervalMs(value: Long) { logIntervalMs = value }
    fun getLogDeltaEps(): Double = logDeltaEps
    fun setLogDeltaEps(value: Double) { logDeltaEps = value }

    fun clear() {
        tracks.clear()
    }

    fun recordSample(
        entityId: Int,
        entityPos: Vec3,
        rawWorldDelta: Vec3,
        warpedWorldDelta: Vec3,
        isWarpActive: Boolean,
        ownerDebugInfo: String?,
    ) {
        if (!isEnabled) return
        val track = tracks.computeIfAbsent(entityId) { Track() }
        synchronized(track) {
            val last = track.lastPos
            if (last != null && last.distanceTo(entityPos) > resetDistance) track.segments.clear()
            track.lastPos = entityPos
            track.segments.addLast(Segment(entityPos, entityPos.add(rawWorldDelta), entityPos.add(warpedWorldDelta), isWarpActive))
            while (track.segments.size > maxSegments.coerceAtLeast(1)) track.segments.removeFirst()
            val now = System.nanoTime()
            if (logIntervalMs > 0L && now - track.lastLogNanos >= logIntervalMs * 1_000_000L &&
                warpedWorldDelta.distanceTo(track.lastLoggedDelta) > logDeltaEps
            ) {
                track.lastLogNanos = now
                track.lastLoggedDelta = warpedWorldDelta
                logger.info(
                    "[RootMotionTraj] entity={} pos={} raw={} warped={} warpActive={} owner={}",
                    entityId, entityPos, rawWorldDelta, warpedWorldDelta, isWarpActive, ownerDebugInfo,
                )
            }
        }
    }

    override fun tick() {}

    override fun physTick(physLevel: PhysicsLevel) {}

    override fun render(mc: Minecraft, camPos: Vec3, poseStack: PoseStack, bufferSource: MultiBufferSource, partialTicks: Float) {
        if (!isEnabled || tracks.isEmpty()) return
        val buffer = bufferSource.getBuffer(RenderType.lines())
        poseStack.pushPose()
        poseStack.translate(-camPos.x, -camPos.y, -camPos.z)
        val maxDistanceSqr = maxRenderDistance * maxRenderDistance
        for (track in tracks.values) {
            val segments = synchronized(track) { track.segments.toList() }
            for (segment in segments) {
                if (segment.start.distanceToSqr(camPos) > maxDistanceSqr) continue
                DebugLines.line(poseStack, buffer, segment.start.add(0.0, rawYOffset, 0.0), segment.rawEnd.add(0.0, rawYOffset, 0.0), 0xFF3B82F6.toInt())
                val hidden = hideWarpWhenNoDifference && !segment.warpActive &&
                    segment.warpedEnd.distanceTo(segment.rawEnd) <= warpHideEps
                if (!hidden) {
                    DebugLines.line(poseStack, buffer, segment.start.add(0.0, warpYOffset, 0.0), segment.warpedEnd.add(0.0, warpYOffset, 0.0), 0xFFF97316.toInt())
                }
            }
        }
        poseStack.popPose()
    }
}
