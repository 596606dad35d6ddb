/*
 * Supplies the angle, smoothing and orientation helpers for the camera code. interpolatePose
 * converts yaw, pitch and roll to quaternions with toQuaternion, aligns their hemispheres, slerps,
 * and converts back through fromQuaternion and eulerFromBasis, which rebuild the same YXZ
 * convention. Angles are kept continuous in two ways: normalizeAngle wraps them into one turn,
 * while unwrapNear picks the representation nearest a previous value.
 */
package cn.velvatec.animation.camera.client

import org.joml.Quaternionf
import org.joml.Vector3f
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.exp

/** 动画相机共享的数学工具。 */
object CameraRuntimeMath {
    /**
     * 将角度规范化为 `[-180, 180)`。
     *
     * 非有限值原样返回。
     */
    fun normalizeAngle(value: Float): Float {
        if (!value.isFinite()) return value
        // Adding 360 before the second modulo makes negative remainders positive: -190 gives 170,
        // and 190 gives 190, which then maps to -170; exactly 180 maps to -180.
        val normalized = ((value % 360f) + 360f) % 360f
        return if (normalized >= 180f) normalized - 360f else normalized
    }

    /** 沿最短有向路径插值两个角度。 */
    fun lerpAngle(
        from: Float,
        to: Float,
        alpha: Float,
    ): Float = from + normalizeAngle(to - from) * alpha.coerceIn(0f, 1f)

    /** 将阻尼值转换为与帧率无关的指数平滑系数。 */
    fun exponentialAlpha(
        deltaSeconds: Double,
        dampingSeconds: Float,
    ): Float =
        if (!deltaSeconds.isFinite() || !dampingSeconds.isFinite() || dampingSeconds <= 0f) {
            // Non-finite input or non-positive damping snaps fully to the target; otherwise alpha
            // is 1 - e^(-delta/damping), e.g. 0.05 s over 0.1 s damping gives about 0.393.
            1f
        } else {
            (1.0 - exp(-deltaSeconds.coerceAtLeast(0.0) / dampingSeconds))
                .toFloat()
                .coerceIn(0f, 1f)
        }

    /**
     * 插值所有位姿字段，方向通过四元数球面插值求得。
     *
     * 两个方向都从其 Euler 角转换而来。点积为负时翻转目标四元数，
     * 以保持最短旋转路径。
     */
    fun interpolatePose(
        from: CameraClientRuntime.CameraPose,
        to: CameraClientRuntime.CameraPose,
        alpha: Float,
    ): CameraClientRuntime.CameraPose {
        // Every field below uses this clamped t, so alpha outside 0..1 cannot extrapolate.
        val t = alpha.coerceIn(0f, 1f)
        val sourceQuaternion = toQuaternion(from.yaw, from.pitch, from.roll)
        // q and -q describe the same rotation; aligning avoids slerping the long way round.
        val endQuaternion =
            alignHemisphere(
                sourceQuaternion,
                toQuaternion(to.yaw, to.pitch, to.roll),
            )
        val rotation =
            Quaternionf(sourceQuaternion)
                .slerp(endQuaternion, t)
                .normalize()
        // Angles are recovered from the blended quaternion, so they come back in atan2 and asin
        // ranges and may differ by whole turns from the inputs.
        val euler = fromQuaternion(rotation)
        // Position, fov and all weights are interpolated linearly with the same t.
        return CameraClientRuntime.CameraPose(
            x = lerpPosition(t, from.x, to.x),
            y = lerpPosition(t, from.y, to.y),
            z = lerpPosition(t, from.z, to.z),
            yaw = euler.yaw,
            pitch = euler.pitch,
            roll = euler.roll,
            fov = lerpFloat(t, from.fov, to.fov),
            weight = lerpFloat(t, from.weight, to.weight),
            positionWeight = lerpFloat(t, from.positionWeight, to.positionWeight),
            rotationWeight = lerpFloat(t, from.rotationWeight, to.rotationWeight),
            fovWeight = lerpFloat(t, from.fovWeight, to.fovWeight),
        )
    }

    /** 按 YXZ 顺序从 Euler 角构造仅描述方向的四元数。 */
    fun toQuaternion(
        yaw: Float,
        pitch: Float,
        roll: Float,
    ): Quaternionf =
        Quaternionf()
            .rotationYXZ(
                Math.PI.toFloat() - Math.toRadians(yaw.toDouble()).toFloat(),
                -Math.toRadians(pitch.toDouble()).toFloat(),
                -Math.toRadians(roll.toDouble()).toFloat(),
            ).normalize()

    /** 将目标四元数翻转到与起点相同的半球，以走最短路径。 */
    fun alignHemisphere(
        from: Quaternionf,
        target: Quaternionf,
    ): Quaternionf {
        // Copy so the caller's target quaternion is not modified.
        val aligned = Quaternionf(target)
        if (from.dot(aligned) < 0f) {
            aligned.set(-aligned.x, -aligned.y, -aligned.z, -aligned.w)
        }
        return aligned
    }

    /**
     * 从四元数的机体轴恢复 Euler 角。
     *
     * Yaw 与 pitch 取自前向轴 `-Z`；roll 通过比较上轴 `+Y` 与重构出的参考
     * 上轴得到，并借助前向轴判定符号。
     */
    fun fromQuaternion(orientation: Quaternionf): CameraEuler {
        // Copy before normalizing and transforming, leaving the argument untouched.
        val q = Quaternionf(orientation).normalize()
        val forward = q.transform(Vector3f(0f, 0f, -1f)).normalize()
        val up = q.transform(Vector3f(0f, 1f, 0f)).normalize()
        return eulerFromBasis(forward, up)
    }

    /**
     * Inverts the YXZ rotation used by toQuaternion: a forward axis of (0, 0, 1) gives yaw 0 and
     * pitch 0, and (-1, 0, 0) gives yaw 90.
     */
    fun eulerFromBasis(
        forward: Vector3f,
        up: Vector3f,
    ): CameraEuler {
        val yaw =
            Math
                .toDegrees(atan2(-forward.x.toDouble(), forward.z.toDouble()))
                .toFloat()
        // Clamping keeps rounding errors just past ±1 from making asin return NaN.
        val pitch =
            Math
                .toDegrees(asin((-forward.y).coerceIn(-1f, 1f).toDouble()))
                .toFloat()
        // Up axis the camera would have with the same yaw and pitch but zero roll.
        val reference =
            Quaternionf()
                .rotationYXZ(
                    Math.PI.toFloat() - Math.toRadians(yaw.toDouble()).toFloat(),
                    -Math.toRadians(pitch.toDouble()).toFloat(),
                    0f,
                ).transform(Vector3f(0f, 1f, 0f))
                .normalize()
        // The cross product projected on forward is the sine of the roll angle with its sign, and
        // the dot product below is its cosine.
        val crossDot =
            Vector3f(reference)
                .cross(up)
                .dot(forward)
        val xyDot = reference.dot(up).coerceIn(-1f, 1f)
        val roll =
            Math
                .toDegrees(atan2(crossDot.toDouble(), xyDot.toDouble()))
                .toFloat()
        return CameraEuler(yaw, pitch, roll)
    }

    /**
     * 展开一个 Euler，使其各分量与前一个输出相差不超过 180 度。
     *
     * 同一旋转可由相差 360 度的多个角度表示；选取最近的一个可避免输出
     * 出现整圈跳变。
     */
    fun unwrapNear(
        value: CameraEuler,
        previous: CameraEuler?,
    ): CameraEuler {
        // With no previous output the angles pass through unchanged.
        if (previous == null) return value
        return CameraEuler(
            unwrapAngleNear(value.yaw, previous.yaw),
            unwrapAngleNear(value.pitch, previous.pitch),
            unwrapAngleNear(value.roll, previous.roll),
        )
    }

    private fun unwrapAngleNear(
        value: Float,
        reference: Float,
    ): Float {
        // Returning early on infinite input keeps the loops below from running forever.
        if (!value.isFinite() || !reference.isFinite()) return value
        var result = value
        // Shifts by whole turns until within 180 of the reference: value 170 against reference
        // -170 becomes -190.
        while (result - reference > 180f) {
            result -= 360f
        }
        while (result - reference < -180f) {
            result += 360f
        }
        return result
    }

    /**
     * alpha is not clamped here; callers pass an already clamped value.
     */
    private fun lerpPosition(
        alpha: Float,
        from: Double,
        to: Double,
    ): Double = from + (to - from) * alpha

    private fun lerpFloat(
        alpha: Float,
        from: Float,
        to: Float,
    ): Float = from + (to - from) * alpha
}
