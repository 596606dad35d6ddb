/*
 * Turns one frame of root-motion delta (a local translation plus a rotation quaternion) into a
 * world-space position delta, a yaw delta and a clamped weight, returned as a Triple. transform
 * first reads the yaw from the quaternion. It then lets the active modifiers of an optional
 * playback instance rewrite the delta in list order, and applies rotationScale only when no
 * modifier ran. Next it masks axes, flips X and Z, and rotates by the body yaw. Each transform
 * call, including the zero-weight return, replaces the snapshot exposed through debugInfo. step
 * builds the same delta from an Euler pose and forwards it to transform.
 */
package cn.velvatec.animation.root_motion.runtime

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation.root_motion.policy.RootMotionAxisMask
import cn.velvatec.animation.root_motion.warp.FullRootMotionModifier
import cn.velvatec.animation.root_motion.warp.RootMotionModifierState
import cn.velvatec.animation_graph.data.RootMotionData

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

import net.minecraft.world.phys.Vec3

import org.joml.Quaternionf

class RootMotionAccumulator {
    /**
     * Holds each stage of the latest transform call; the zero-weight early return stores all
     * defaults.
     */
    data class RootMotionDebugInfo(
        val inputDeltaPos: Vec3 = Vec3.ZERO,
        val inputDeltaYaw: Double = 0.0,
        val rawWorldDeltaPos: Vec3 = Vec3.ZERO,
        val warpedLocalDeltaPos: Vec3 = Vec3.ZERO,
        val warpedLocalDeltaYaw: Double = 0.0,
        val worldDeltaPos: Vec3 = Vec3.ZERO,
        val worldDeltaYaw: Double = 0.0,
        val weight: Double = 0.0
    )

    /**
     * Replaced, not mutated, by every transform call; starts as the all-default snapshot.
     */
    private var lastDebugInfo: RootMotionDebugInfo = RootMotionDebugInfo()

    val debugInfo: RootMotionDebugInfo
        get() = lastDebugInfo

    fun reset() {
    }

    /**
     * 新语义：消费 ClipNode 已提取好的逐帧增量 deltaLocal，不再重算首末差值。
     *
     * @param deltaLocal  ClipNode 提取的逐帧运动增量（局部空间，Quaternionf）
     * @param axisMask    轴向过滤遮罩
     * @param blendWeight 节点树传递的混合权重
     * @param rotationScale 旋转缩放
     * @param bodyYawRad  实体朝向（弧度，Minecraft 约定：0=南, π/2=西）
     * @param animInstance 可选的动画实例，用于获取参与 Root Motion 效果的修改器
     * @param currentAccumulatedBodyYaw 当前累积的体朝向（弧度），传给各修改器
     * @param useLocalSpace 保留参数，目前不影响坐标轴转换
     */
    fun transform(
        deltaLocal: cn.velvatec.animation_graph.data.RootMotionData,
        axisMask: RootMotionAxisMask,
        blendWeight: Double,
        rotationScale: Double,
        bodyYawRad: Double,
        animInstance: AnimationPlaybackInstance? = null,
        currentAccumulatedBodyYaw: Double = bodyYawRad,
        useLocalSpace: Boolean = false
    ): Triple<Vec3, Double, Double> {
        // The effective weight is the product of both weights clamped to 0..1, e.g. 0.5 × 0.8 =
        // 0.4 and 2.0 × 0.8 = 1.6 → 1.0. It is only returned and recorded; the deltas themselves
        // are not scaled by it here.
        val weight = (blendWeight * deltaLocal.blendWeight).coerceIn(0.0, 1.0)
        // A zero or negative weight skips all modifiers, returns zeros and clears the debug
        // snapshot.
        if (weight <= 0.0) {
            lastDebugInfo = RootMotionDebugInfo()
            return Triple(Vec3.ZERO, 0.0, 0.0)
        }

        // 1. 提取输入增量
        var deltaPosLocal = deltaLocal.translation
        var deltaYawLocal = extractYawFromQuaternion(deltaLocal.rotation)

        // Copies of the unmodified input, kept for the debug snapshot before the modifiers
        // reassign the vars.
        val inputDeltaPos = deltaPosLocal
        val inputDeltaYaw = deltaYawLocal

        // 2. 坐标轴转换（确定性，始终执行）
        val rawFilteredLocal = Vec3(
            if (axisMask.x) inputDeltaPos.x else 0.0,
            if (axisMask.y) inputDeltaPos.y else 0.0,
            if (axisMask.z) inputDeltaPos.z else 0.0
        )
        val rawCorrectedLocal = convertDccLocalToMinecraftLocal(rawFilteredLocal)
        // This unwarped, masked world delta feeds only the debug snapshot, never the returned
        // value.
        val rawWorldDeltaPos = rotateXZ(rawCorrectedLocal, bodyYawRad)

        // 3. 应用 RootMotion 修改器
        var isRotationWarped = false
        if (animInstance != null && animInstance.rootMotionModifiers.isNotEmpty()) {
            // One time value is read once and handed to every modifier in this frame.
            val t = animInstance.typedTime

            // FullRootMotionModifier 同时改写位移和朝向，其它修改器只改写朝向；按顺序链式作用
            for (mod in animInstance.rootMotionModifiers) {
                // Non-active modifiers are skipped; each active one receives the previous one's
                // output, so list order changes the result.
                if (mod.state != RootMotionModifierState.ACTIVE) continue

                // A full modifier replaces both position and yaw and bypasses the rotation-only
                // call below.
                if (mod is FullRootMotionModifier) {
                    val result = mod.processRootMotion(
                        deltaPosLocal, deltaYawLocal,
                        t, currentAccumulatedBodyYaw, animInstance
                    )
                    deltaPosLocal = result.first
                    deltaYawLocal = result.second
                    isRotationWarped = true
                    continue
                }

                deltaYawLocal = mod.processRotation(
                    deltaYawLocal, t, currentAccumulatedBodyYaw, animInstance
                )
                // Any active modifier, of either kind, marks the yaw as warped.
                isRotationWarped = true
            }
        }

        // 没有修改器改写朝向时，应用基础 rotationScale
        if (!isRotationWarped) {
            // rotationScale applies only when no active modifier ran, e.g. yaw 0.2 with scale 0.5
            // becomes 0.1.
            deltaYawLocal *= rotationScale
        }

        // 4. 应用轴向过滤遮罩
        val filteredLocal = Vec3(
            if (axisMask.x) deltaPosLocal.x else 0.0,
            if (axisMask.y) deltaPosLocal.y else 0.0,
            if (axisMask.z) deltaPosLocal.z else 0.0
        )
        // The mask is applied after warping, so a modifier's output on a masked axis or on yaw is
        // dropped; the warped debug fields keep the pre-mask values.
        val filteredYaw = if (axisMask.yaw) deltaYawLocal else 0.0

        // 5. 转换所有变量到步进空间
        val correctedLocal = convertDccLocalToMinecraftLocal(filteredLocal)
        // Same conversion as the raw path, rotated by bodyYawRad rather than the accumulated yaw
        // given to the modifiers.
        val worldDelta = rotateXZ(correctedLocal, bodyYawRad)

        lastDebugInfo = RootMotionDebugInfo(
            inputDeltaPos = inputDeltaPos,
            inputDeltaYaw = inputDeltaYaw,
            rawWorldDeltaPos = rawWorldDeltaPos,
            warpedLocalDeltaPos = deltaPosLocal,
            warpedLocalDeltaYaw = deltaYawLocal,
            worldDeltaPos = worldDelta,
            worldDeltaYaw = filteredYaw,
            weight = weight
        )

        return Triple(worldDelta, filteredYaw, weight)
    }

    /**
     * 从四元数中提取 Yaw 分量（绕 Y 轴旋转的角度，弧度）。
     * Minecraft 的 yaw 约定: 0=向南, π/2=向西。
     * 四元数绕 Y 轴旋转角度 θ 时: q = (0, y, 0, w) where y=sin(θ/2), w=cos(θ/2)
     */
    private fun extractYawFromQuaternion(q: Quaternionf): Double {
        // 对于绕 Y 轴的旋转四元数 (0, sin(θ/2), 0, cos(θ/2))
        // 可以直接使用简化公式提取角度
        val siny_cosp = 2.0 * (q.w * q.y + q.x * q.z)
        // For a pure Y rotation q = (0, sin(θ/2), 0, cos(θ/2)), the numerator becomes sin θ and
        // the denominator cos θ, so atan2 returns θ in [-π, π]; e.g. θ = π/2 gives atan2(1, 0) =
        // π/2.
        val cosy_cosp = 1.0 - 2.0 * (q.y * q.y + q.z * q.z)
        return atan2(siny_cosp, cosy_cosp)
    }

    /**
     * 兼容旧接口的 step 方法，内部转发到 transform()。
     * @deprecated 使用 transform() 代替，新语义下 Δ 计算已在 ClipNode 层完成
     */
    @Deprecated("使用 transform() 代替，新语义下 Δ 计算已在 ClipNode 层完成")
    fun step(
        currentPose: AnimationPlaybackKeyData,
        axisMask: RootMotionAxisMask,
        blendWeight: Double,
        rotationScale: Double,
        bodyYawRad: Double,
        animInstance: AnimationPlaybackInstance? = null,
        currentAccumulatedBodyYaw: Double = bodyYawRad
    ): Triple<Vec3, Double, Double> {
        // 将旧的 currentPose 转换为 RootMotionData 增量
        // 注意：此处假设 currentPose 已经是增量语义（调用方负责转换）
        val q = Quaternionf().rotateXYZ(
            currentPose.rotation.x.toFloat(),
            currentPose.rotation.y.toFloat(),
            currentPose.rotation.z.toFloat()
        )
        // The quaternion is built with rotateXYZ from the pose's three angles, and a block weight
        // of 1.0 makes the final weight equal the clamped blendWeight argument.
        val deltaData = RootMotionData(
            translation = currentPose.position,
            rotation = q,
            blendWeight = 1.0f
        )
        // useLocalSpace is passed as false.
        return transform(
            deltaData,
            axisMask,
            blendWeight,
            rotationScale,
            bodyYawRad,
            animInstance,
            currentAccumulatedBodyYaw,
            false
        )
    }

    /**
     * Rotates about the Y axis and leaves y unchanged; e.g. (1, 0, 0) with yaw π/2 gives (0, 0,
     * 1).
     */
    private fun rotateXZ(v: Vec3, yawRad: Double): Vec3 {
        val cos = cos(yawRad)
        val sin = sin(yawRad)
        val x = v.x * cos - v.z * sin
        val z = v.x * sin + v.z * cos
        return Vec3(x, v.y, z)
    }

    /**
     * 将 DCC (Pre-corrected bone) 本地坐标系转换到 Minecraft 本地坐标系
     * 映射: X -> -X, Y -> Y, Z -> -Z
     */
    private fun convertDccLocalToMinecraftLocal(v: Vec3): Vec3 {
        // Acts as a half turn about Y, e.g. (1, 2, 3) becomes (-1, 2, -3).
        return Vec3(
            -v.x,
            v.y,
            -v.z
        )
    }

    private fun normalizeRadians(a: Double): Double {
        var ang = a
        while (ang <= -kotlin.math.PI) ang += 2.0 * kotlin.math.PI
        while (ang > kotlin.math.PI) ang -= 2.0 * kotlin.math.PI
        return ang
    }
}
