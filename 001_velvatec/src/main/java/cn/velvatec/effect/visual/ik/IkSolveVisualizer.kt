package cn.velvatec.effect.visual.ik

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.ik.debug.IkSolveDebugSample
import cn.velvatec.animation.ik.debug.IkSolveDebugSink
import cn.velvatec.effect.visual.DebugLines
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.RenderType
import net.minecraft.world.phys.Vec3
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.RenderLevelStageEvent
import java.util.concurrent.ConcurrentHashMap

/**
 * Draws the latest IK solve of every chain while enabled: green is the pose before solving (FK),
 * blue after FABRIK, cyan after the pole, white the target and orange the pole target. Models with
 * a recorded solve are drawn half transparent so the lines inside them stay visible.
 */
object IkSolveVisualizer : IkSolveDebugSink {
    private const val COLOR_FK = 0xFF22C55E.toInt()
    private const val COLOR_SOLVED = 0xFF3B82F6.toInt()
    private const val COLOR_POLED = 0xFF06B6D4.toInt()
    private const val COLOR_TARGET = 0xFFFFFFFF.toInt()
    private const val COLOR_POLE = 0xFFF97316.toInt()
    private const val MODEL_ALPHA = 0x80

    @Volatile
    var enabled: Boolean = false
        private set

    /** The latest sample per animatable and chain. */
    private val samples = ConcurrentHashMap<AnimationAnimatable<*>, ConcurrentHashMap<String, IkSolveDebugSample>>()

    fun enable() {
        enabled = true
    }

    fun disable() {
        enabled = false
        samples.clear()
    }

    fun toggle(): Boolean {
        if (enabled) disable() else enable()
        return enabled
    }

    fun clear() {
        samples.clear()
    }

    fun status(): String =
        "enabled=$enabled animatables=${samples.size} chains=${samples.values.sumOf { it.size }}"

    override fun record(sample: IkSolveDebugSample) {
        if (!enabled) return
        samples.computeIfAbsent(sample.animatable) { ConcurrentHashMap() }["${sample.nodeId}/${sample.chainId}"] = sample
    }

    /** [default] made half transparent for an animatable whose IK solve is being shown. */
    fun modelDebugColor(animatable: AnimationAnimatable<*>, default: Int): Int {
        if (!enabled || samples[animatable].isNullOrEmpty()) return default
        return (default and 0x00FFFFFF) or (MODEL_ALPHA shl 24)
    }

    @SubscribeEvent
    fun onRenderLevel(event: RenderLevelStageEvent) {
        if (!enabled || event.stage != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return
        if (samples.isEmpty()) return
        val mc = Minecraft.getInstance()
        val camPos = event.camera.position
        val poseStack = event.poseStack
        val bufferSource = mc.renderBuffers().bufferSource()
        val buffer = bufferSource.getBuffer(RenderType.lines())
        poseStack.pushPose()
        poseStack.translate(-camPos.x, -camPos.y, -camPos.z)
        for (chains in samples.values) {
            for (sample in chains.values) {
                drawChain(poseStack, buffer, sample.base, sample.jointBefore, sample.effectorBefore, COLOR_FK)
                drawChain(poseStack, buffer, sample.base, sample.jointAfterSolve, sample.effectorAfterSolve, COLOR_SOLVED)
                drawChain(poseStack, buffer, sample.base, sample.jointAfterPole, sample.effectorAfterPole, COLOR_POLED)
                DebugLines.cross(poseStack, buffer, sample.target, 0.05, COLOR_TARGET)
                sample.poleTarget?.let { DebugLines.cross(poseStack, buffer, it, 0.05, COLOR_POLE) }
            }
        }
        poseStack.popPose()
        bufferSource.endBatch()
    }

    private fun drawChain(poseStack: PoseStack, buffer: VertexConsumer, base: Vec3, joint: Vec3?, effector: Vec3?, color: Int) {
        if (joint == null || effector == null) return
        DebugLines.line(poseStack, buffer, base, joint, color)
        DebugLines.line(poseStack, buffer, joint, effector, color)
    }
}
