package cn.velvatec.animation.playback.apply

/**
 * predictIkTakeoverOwnsHorizontal is accepted but does not affect the result; any of the other
 * three flags suppresses.
 */
internal fun shouldSuppressBufferedRootMotionHorizontal(
    freezeHorizontalForMeshRecoveryWait: Boolean,
    suppressOtherHorizontalForMeshRecoveryForwardPush: Boolean,
    predictIkTakeoverOwnsHorizontal: Boolean,
    suppressAirborneRootMotionHorizontal: Boolean,
): Boolean {
    return freezeHorizontalForMeshRecoveryWait ||
        suppressOtherHorizontalForMeshRecoveryForwardPush ||
        suppressAirborneRootMotionHorizontal
}
