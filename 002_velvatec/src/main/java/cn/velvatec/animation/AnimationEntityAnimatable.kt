/*
 * Resolves the root-motion delta an entity may move while predict IK has taken over. If the
 * entity's graph controller reports a generic stair descent, only the horizontal part is swept and
 * the requested downward Y is kept. Otherwise the normal sweep result is used unless a lift was
 * requested or the horizontal move was cut heavily. In those cases a step is probed, the entity is
 * swept upward, the horizontal move is swept again from the raised position, and the better of the
 * two results is merged. The helper functions are pure and receive epsilon and ratio as
 * parameters.
 */
package cn.velvatec.animation

import cn.velvatec.animation.locomotion.stairs.StairClimbDetector
import cn.velvatec.animation.root_motion.collision.RootMotionSweepSolver
import kotlin.ranges.coerceIn
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

private const val ROOT_MOTION_APPLY_STAGE_SLOW_NANOS = 30_000_000L
private const val CUSTOM_TAKEOVER_SWEEP_EPSILON = 0.0001
/**
 * Step assist starts when the swept horizontal length falls below this share of the request. For
 * example, a 0.4 request triggers it below about 0.3.
 */
private const val CUSTOM_TAKEOVER_SWEEP_PLANAR_RETAIN_RATIO = 0.75
/**
 * The forward probe distance is the planar length plus this padding, clamped by the next two
 * constants. A length of 0.5 gives 0.56, which is clamped to 0.45. A length of 0.01 gives 0.07,
 * which is raised to 0.08.
 */
private const val CUSTOM_TAKEOVER_SWEEP_FORWARD_PADDING = 0.06
private const val CUSTOM_TAKEOVER_SWEEP_MIN_FORWARD_PROBE = 0.08
private const val CUSTOM_TAKEOVER_SWEEP_MAX_FORWARD_PROBE = 0.45
private const val CUSTOM_TAKEOVER_SWEEP_MIN_STEP_HEIGHT = 0.05
private const val CUSTOM_TAKEOVER_SWEEP_MAX_STEP_HEIGHT = 0.6

/**
 * 解析预测 IK 接管期间的根运动位移。
 * 楼梯下降时只扫描水平位移并保留请求的下降 Y；请求抬升或水平位移被严重削减时，
 * 尝试台阶辅助：先竖直抬升，再从抬升后的位置扫描水平位移。
 */
fun resolvePredictIkTakeoverRootMotionDelta(
    entity: Entity,
    delta: Vec3,
): Vec3 {
    // Entities that are not AnimationEntityAnimatable, or have no graph controller, give false and
    // take the normal path.
    val controller = (entity as? AnimationEntityAnimatable)?.animController
    val awakeAwareDecision = controller?.graphAnimationController
        ?.shouldBypassRootMotionSweepForGenericStairDescent(delta.y)
        ?: false
    if (awakeAwareDecision) {
        // Y is zeroed so the sweep can only clip horizontally and the floor cannot stop the
        // requested drop.
        val defaultResolvedAwareDelta = RootMotionSweepSolver.resolveRootMotionDelta(
            entity = entity,
            delta = Vec3(delta.x, 0.0, delta.z),
        )
        return resolvePredictIkTakeoverDescentSweepDelta(
            requestedDelta = delta,
            defaultResolved = defaultResolvedAwareDelta,
            bypassDescentY = true,
        )
    }

    val defaultResolved = RootMotionSweepSolver.resolveRootMotionDelta(entity, delta)
    // Step assist needs a LivingEntity for the stair probe, so other entities keep the plain sweep
    // result.
    val living = entity as? net.minecraft.world.entity.LivingEntity ?: return defaultResolved
    val requestedPlanar = Vec3(delta.x, 0.0, delta.z)
    val requestedPlanarLength = requestedPlanar.length()
    // NaN, infinite or near-zero horizontal motion leaves nothing to assist.
    if (!requestedPlanarLength.isFinite() || requestedPlanarLength <= CUSTOM_TAKEOVER_SWEEP_EPSILON) {
        return defaultResolved
    }
    val defaultResolvedPlanar = Vec3(defaultResolved.x, 0.0, defaultResolved.z)
    if (!shouldAttemptPredictIkTakeoverStepAssist(
            requestedPlanarLength = requestedPlanarLength,
            requestedDeltaY = delta.y,
            defaultResolvedPlanarLength = defaultResolvedPlanar.length(),
            planarRetainRatio = CUSTOM_TAKEOVER_SWEEP_PLANAR_RETAIN_RATIO,
        )
    ) {
        return defaultResolved
    }
    val stepProbe = StairClimbDetector.detect(
        entity = living,
        level = living.level(),
        moveDirection = requestedPlanar,
        forwardDistance = (requestedPlanarLength + CUSTOM_TAKEOVER_SWEEP_FORWARD_PADDING).coerceIn(
            CUSTOM_TAKEOVER_SWEEP_MIN_FORWARD_PROBE,
            CUSTOM_TAKEOVER_SWEEP_MAX_FORWARD_PROBE,
        ),
        minStepHeight = CUSTOM_TAKEOVER_SWEEP_MIN_STEP_HEIGHT,
        maxStepHeight = CUSTOM_TAKEOVER_SWEEP_MAX_STEP_HEIGHT,
        debug = false,
    )
    // The lift is the larger of the requested Y and the detected step height, or 0 if neither is
    // positive.
    val requestedLift = resolvePredictIkTakeoverRequestedLift(
        requestedDeltaY = delta.y,
        detectedStepDeltaY = stepProbe?.stepDeltaY,
    )
    if (!requestedLift.isFinite() || requestedLift <= CUSTOM_TAKEOVER_SWEEP_EPSILON) {
        return defaultResolved
    }
    // The upward sweep runs first, so a low ceiling shortens the lift. If no lift survives, the
    // plain result is returned.
    val verticalResolved = RootMotionSweepSolver.resolveRootMotionDelta(
        entity = entity,
        delta = Vec3(0.0, requestedLift, 0.0),
    )
    if (verticalResolved.y <= CUSTOM_TAKEOVER_SWEEP_EPSILON) {
        return defaultResolved
    }
    // The second sweep starts from the bounding box centre raised by the lift actually achieved.
    val liftedStart = entity.boundingBox.center.add(verticalResolved)
    val liftedPlanarResolved = RootMotionSweepSolver.clampDeltaToFirstHitAt(
        entity = entity,
        start = liftedStart,
        delta = requestedPlanar,
    ).clampedDelta
    return resolvePredictIkTakeoverStepAssistResolvedDelta(
        defaultResolved = defaultResolved,
        liftedPlanarResolved = liftedPlanarResolved,
        verticalResolvedY = verticalResolved.y,
    )
}

/**
 * 楼梯下降时合并扫描结果：水平分量取扫描结果（非有限时退回请求值），竖直分量保留请求的下降 Y。
 * 未要求跳过或请求并非下降时原样返回扫描结果。
 */
fun resolvePredictIkTakeoverDescentSweepDelta(
    requestedDelta: Vec3,
    defaultResolved: Vec3,
    bypassDescentY: Boolean,
    epsilon: Double = CUSTOM_TAKEOVER_SWEEP_EPSILON,
): Vec3 {
    // Only a finite downward request with bypass enabled is changed. For example, y = -0.2 passes,
    // while y = -0.00005 is within epsilon and returns the sweep result.
    if (!bypassDescentY || !requestedDelta.y.isFinite() || requestedDelta.y >= -epsilon) {
        return defaultResolved
    }
    // A non-finite swept axis falls back to the requested value for that axis.
    val x = defaultResolved.x.takeIf { it.isFinite() } ?: requestedDelta.x
    val z = defaultResolved.z.takeIf { it.isFinite() } ?: requestedDelta.z
    return Vec3(x, requestedDelta.y, z)
}

/**
 * 判断接管期间是否应从普通根运动扫描切换到台阶辅助。
 * 条件：请求了向上位移，或扫描后的水平位移低于请求水平位移的保留比例。
 */
fun shouldAttemptPredictIkTakeoverStepAssist(
    requestedPlanarLength: Double,
    requestedDeltaY: Double,
    defaultResolvedPlanarLength: Double,
    planarRetainRatio: Double = CUSTOM_TAKEOVER_SWEEP_PLANAR_RETAIN_RATIO,
    epsilon: Double = CUSTOM_TAKEOVER_SWEEP_EPSILON,
): Boolean {
    if (!requestedPlanarLength.isFinite() || requestedPlanarLength <= epsilon) {
        return false
    }
    val hasRequestedLift = requestedDeltaY.isFinite() && requestedDeltaY > epsilon
    // With a request of 0.4 and ratio 0.75, a swept length of 0.29 gives 0.2901 < 0.3, so this is
    // true. A non-finite swept length never counts as clipped.
    val planarClippedHeavily = defaultResolvedPlanarLength.isFinite() &&
        defaultResolvedPlanarLength + epsilon < requestedPlanarLength * planarRetainRatio
    return hasRequestedLift || planarClippedHeavily
}

/**
 * 决定台阶辅助的竖直抬升量。
 * 取请求 Y 与检测到的台阶高度中的较大者（非有限值按 0 处理），不超过 epsilon 时返回 0。
 */
fun resolvePredictIkTakeoverRequestedLift(
    requestedDeltaY: Double,
    detectedStepDeltaY: Double?,
    epsilon: Double = CUSTOM_TAKEOVER_SWEEP_EPSILON,
): Double {
    val requestedLift = requestedDeltaY.takeIf { it.isFinite() } ?: 0.0
    val detectedLift = detectedStepDeltaY?.takeIf { it.isFinite() } ?: 0.0
    // With requested Y -0.1 and a detected step of 0.5, the result is 0.5. If both are non-finite
    // or negative, the result is 0.
    val bestLift = maxOf(0.0, requestedLift, detectedLift)
    return if (bestLift.isFinite() && bestLift > epsilon) {
        bestLift
    } else {
        0.0
    }
}

/**
 * 合并默认扫描结果与抬升后的水平扫描结果：竖直分量取较大者，水平分量取更长的一方。
 */
fun resolvePredictIkTakeoverStepAssistResolvedDelta(
    defaultResolved: Vec3,
    liftedPlanarResolved: Vec3,
    verticalResolvedY: Double,
    epsilon: Double = CUSTOM_TAKEOVER_SWEEP_EPSILON,
): Vec3 {
    // The lift is the larger of the default sweep's own Y and the vertical sweep result. If
    // neither exceeds epsilon, the step-assist result is dropped.
    val bestVerticalY = maxOf(defaultResolved.y, verticalResolvedY)
    if (!bestVerticalY.isFinite() || bestVerticalY <= epsilon) {
        return defaultResolved
    }

    val defaultPlanar = Vec3(defaultResolved.x, 0.0, defaultResolved.z)
    val liftedPlanar = Vec3(liftedPlanarResolved.x, 0.0, liftedPlanarResolved.z)
    val defaultPlanarLength = defaultPlanar.length()
    val liftedPlanarLength = liftedPlanar.length()
    // The lifted result wins only when it is longer by more than epsilon. Only its x and z are
    // used, so its y does not matter.
    val bestPlanar = if (liftedPlanarLength > defaultPlanarLength + epsilon) {
        liftedPlanarResolved
    } else {
        defaultPlanar
    }
    val bestPlanarLength = maxOf(defaultPlanarLength, liftedPlanarLength)
    // If neither horizontal result has length, only the lift is returned.
    return if (!bestPlanarLength.isFinite() || bestPlanarLength <= epsilon) {
        Vec3(0.0, bestVerticalY, 0.0)
    } else {
        Vec3(bestPlanar.x, bestVerticalY, bestPlanar.z)
    }
}
