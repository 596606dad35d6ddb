package cn.velvatec.animation.playback.notify

import cn.velvatec.animation.asset.AnimationLoop

private const val LEGACY_ORIGIN_NOTIFY_NAME = "fromOrigin"

/**
 * Uses rawTime if finite and non-negative, otherwise sampleTime under the same test, otherwise 0.
 */
internal fun AnimationNotifyPlayerSnapshot.safeRawTime(): Float =
    rawTime.takeIf { it.isFinite() && it >= 0f } ?: sampleTime.takeIf { it.isFinite() && it >= 0f } ?: 0f

/**
 * A valid sampleTime wins. Otherwise looping wraps raw time (5.5 with length 2 gives 1.5) and
 * non-looping clamps it to [0, length].
 */
internal fun AnimationNotifyPlayerSnapshot.safeSampleTime(length: Float): Float {
    if (sampleTime.isFinite() && sampleTime >= 0f) {
        return sampleTime
    }
    if (length <= 0f) {
        return 0f
    }
    return if (loop == AnimationLoop.TRUE) {
        safeRawTime().mod(length).let { if (it < 0f) it + length else it }
    } else {
        safeRawTime().coerceIn(0f, length)
    }
}

fun AnimationNotify.isPointNotify(): Boolean =
    this is AnimationNotify.Point || this is AnimationNotify.GameplayEventPoint

fun AnimationNotify.pointNotifyTime(): Float? =
    when (this) {
        is AnimationNotify.Point -> time
        is AnimationNotify.GameplayEventPoint -> time
        else -> null
    }

/**
 * Counts only when both start and end are non-null.
 */
fun AnimationNotify.isStateNotify(): Boolean =
    stateNotifyStart() != null && stateNotifyEnd() != null

/**
 * The legacy "fromOrigin" name and the IK-lock and root-motion warp types never go to the server
 * event bus.
 */
internal fun AnimationNotify.isServerEventBusNotify(): Boolean =
    notifyName != LEGACY_ORIGIN_NOTIFY_NAME &&
        this !is AnimationNotify.IkLockState &&
        this !is AnimationNotify.RootMotionWarp &&
        this !is AnimationNotify.RootMotionSkewWarp

/**
 * Only TICK is filtered, and only notifyType "ParticleEffectState" sends ticks.
 */
internal fun AnimationNotify.dispatchesServerPhase(phase: AnimationNotifyPhase): Boolean =
    phase != AnimationNotifyPhase.TICK || notifyType == "ParticleEffectState"

fun AnimationNotify.stateNotifyStart(): Float? =
    when (this) {
        is AnimationNotify.State -> start
        is AnimationNotify.IkLockState -> start
        is AnimationNotify.RootMotionWarp -> start
        is AnimationNotify.RootMotionSkewWarp -> start
        else -> null
    }

fun AnimationNotify.stateNotifyEnd(): Float? =
    when (this) {
        is AnimationNotify.State -> end
        is AnimationNotify.IkLockState -> end
        is AnimationNotify.RootMotionWarp -> end
        is AnimationNotify.RootMotionSkewWarp -> end
        else -> null
    }
