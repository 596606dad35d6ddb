/*
 * Produces one camera pose per render frame, blending the player's base pose toward an authored
 * pose while a target is active and easing back to the base pose after the target ends. resolve is
 * the entry point: it caches one result per frame key, chooses between blendTakeover, blendExit or
 * plain base, then updates the exit state. Both blends pass their angles through continuousEuler,
 * so lastEuler is shared by takeover and exit and keeps the output angles from jumping by whole
 * turns. reset puts every field back to its initial value.
 */
package cn.velvatec.animation.camera.client

import org.joml.Vector3d

/**
 * 渲染前的权威输出求解器。
 *
 * 它维护从基础玩家相机到动画相机的输出连续性。每个渲染帧至多推进一次状态；
 * 重复查询始终返回该帧的缓存结果。
 */
class CameraOutputSolver {
    /**
     * Long.MIN_VALUE marks that no frame has been resolved yet; a first query whose key is exactly
     * that value returns base without advancing.
     */
    private var lastFrameKey: Long = Long.MIN_VALUE
    private var activeTargetKey: String? = null
    /**
     * While exiting is true, exitFrom holds the output of the frame before the target was lost and
     * exitBase the base pose at that moment; their difference is the offset faded out during the
     * exit.
     */
    private var exiting = false
    private var exitFrom: CameraClientRuntime.CameraPose? = null
    private var exitBase: CameraClientRuntime.CameraPose? = null
    private var lastOutput: CameraClientRuntime.CameraPose? = null
    /**
     * Last angles emitted by either blend, used as the reference for the next unwrap.
     */
    private var lastEuler: CameraEuler? = null

    /**
     * 为匹配 [frameKey] 的一个渲染帧推进求解器，并存储最终输出。
     *
     * 第一次查询求值并缓存输出，相同 [frameKey] 的后续查询返回相同值而
     * 不重复推进状态。
     */
    fun resolve(
        frameKey: Long,
        base: CameraClientRuntime.CameraPose,
        authored: CameraClientRuntime.CameraPose,
        targetKey: String?,
        anchor: Vector3d?,
        transitionAlpha: Float = Float.NaN,
        transitionPhase: CameraTransitionPhase? = null,
    ): CameraClientRuntime.CameraPose {
        // A repeated query for the same key returns the cached pose, so the exit capture and
        // lastEuler advance at most once per frame.
        if (frameKey == lastFrameKey) return lastOutput ?: base
        // previous is the last frame's output, and becomes the exit start pose below.
        val previous = lastOutput ?: base
        val output =
            if (targetKey != null) {
                // Switching to a different target cancels any exit in progress; the new takeover
                // starts from base and authored, not from the old output.
                if (activeTargetKey != targetKey) {
                    activeTargetKey = targetKey
                    exiting = false
                    exitFrom = null
                    exitBase = null
                }
                blendTakeover(base, authored)
            } else {
                // Only the first frame without a target captures the exit poses; later frames
                // reuse them until the exit completes.
                if (activeTargetKey != null && !exiting) {
                    exitFrom = previous
                    exitBase = base
                    activeTargetKey = null
                    exiting = true
                }
                // Exit progress comes from transitionAlpha only in the EXIT phase with a finite
                // value; otherwise it is the authored weight still missing, e.g. weight 0.3 gives
                // t = 0.7.
                val transitionT =
                    if (transitionPhase == CameraTransitionPhase.EXIT &&
                        transitionAlpha.isFinite()
                    ) {
                        transitionAlpha.coerceIn(0f, 1f)
                    } else {
                        (1f - authored.weight).coerceIn(0f, 1f)
                    }
                val from = exitFrom
                val original = exitBase
                // If no exit poses were captured, either because no target was active or because
                // the exit finished, the output is the plain base pose.
                if (exiting && from != null && original != null) {
                    blendExit(base, from, original, transitionT)
                } else {
                    base
                }
            }
        lastOutput = output
        lastFrameKey = frameKey
        // The progress is checked after caching, so the frame that reaches t near 1 still outputs
        // its blend and only the following frames fall back to base.
        if (exiting) {
            val exitT =
                if (transitionPhase == CameraTransitionPhase.EXIT &&
                    transitionAlpha.isFinite()
                ) {
                    transitionAlpha.coerceIn(0f, 1f)
                } else {
                    (1f - authored.weight).coerceIn(0f, 1f)
                }
            if (exitT >= 1f - EPSILON) {
                exiting = false
                exitFrom = null
                exitBase = null
            }
        }
        return output
    }

    /**
     * Clears the frame cache, target, exit capture and angle history, so the next resolve behaves
     * as on a new solver.
     */
    fun reset() {
        lastFrameKey = Long.MIN_VALUE
        activeTargetKey = null
        exiting = false
        exitFrom = null
        exitBase = null
        lastOutput = null
        lastEuler = null
    }

    /**
     * Blends each channel by its own clamped weight: position and fov linearly, rotation by
     * quaternion slerp. With positionWeight 0.5, base.x 0 and authored.x 10 the output x is 5. The
     * reported weight is the largest channel weight; other authored fields are kept through copy.
     */
    private fun blendTakeover(
        base: CameraClientRuntime.CameraPose,
        authored: CameraClientRuntime.CameraPose,
    ): CameraClientRuntime.CameraPose {
        val position = authored.positionWeight.coerceIn(0f, 1f)
        val rotation = authored.rotationWeight.coerceIn(0f, 1f)
        val fov = authored.fovWeight.coerceIn(0f, 1f)
        val interpolatedX = base.x + (authored.x - base.x) * position
        val interpolatedY = base.y + (authored.y - base.y) * position
        val interpolatedZ = base.z + (authored.z - base.z) * position
        // Only the rotation of this interpolated pose is used; position and fov are blended here
        // with their own weights.
        val interpolatedRotation =
            CameraRuntimeMath.interpolatePose(
                base,
                authored,
                rotation,
            )
        val rotationEuler =
            continuousEuler(
                CameraEuler(
                    interpolatedRotation.yaw,
                    interpolatedRotation.pitch,
                    interpolatedRotation.roll,
                ),
            )
        return authored.copy(
            x = interpolatedX,
            y = interpolatedY,
            z = interpolatedZ,
            yaw = rotationEuler.yaw,
            pitch = rotationEuler.pitch,
            roll = rotationEuler.roll,
            fov = base.fov + (authored.fov - base.fov) * fov,
            weight = maxOf(position, maxOf(rotation, fov)),
            positionWeight = position,
            rotationWeight = rotation,
            fovWeight = fov,
        )
    }

    /**
     * Adds the offset captured when the target was lost to the live base pose, scaled by 1 - t, so
     * the camera follows base motion while easing back. Example: from.x 10, original.x 4, base.x 5
     * and t 0.25 give 5 + 6 * 0.75 = 9.5.
     */
    private fun blendExit(
        base: CameraClientRuntime.CameraPose,
        from: CameraClientRuntime.CameraPose,
        original: CameraClientRuntime.CameraPose,
        t: Float,
    ): CameraClientRuntime.CameraPose {
        val clamped = t.coerceIn(0f, 1f)
        val remaining = 1f - clamped
        // Angle offsets are normalized so the easing takes the short way round: from.yaw 175 and
        // original.yaw -175 give an offset of -10, not 350.
        val euler =
            continuousEuler(
                CameraEuler(
                    base.yaw + CameraRuntimeMath.normalizeAngle(from.yaw - original.yaw) * remaining,
                    base.pitch + CameraRuntimeMath.normalizeAngle(from.pitch - original.pitch) * remaining,
                    base.roll + CameraRuntimeMath.normalizeAngle(from.roll - original.roll) * remaining,
                ),
            )
        return base.copy(
            x = base.x + (from.x - original.x) * remaining,
            y = base.y + (from.y - original.y) * remaining,
            z = base.z + (from.z - original.z) * remaining,
            yaw = euler.yaw,
            pitch = euler.pitch,
            roll = euler.roll,
            fov = base.fov + (from.fov - original.fov) * remaining,
            weight = remaining,
            positionWeight = remaining,
            rotationWeight = remaining,
            fovWeight = remaining,
        )
    }

    /**
     * Unwraps against the previous output's angles and stores the result, so each call changes the
     * reference for the next.
     */
    private fun continuousEuler(value: CameraEuler): CameraEuler {
        val result = CameraRuntimeMath.unwrapNear(value, lastEuler)
        lastEuler = result
        return result
    }

    private companion object {
        /**
         * Tolerance for treating exit progress as complete, so 0.99995 already ends the exit.
         */
        const val EPSILON: Float = 1.0e-4f
    }
}
