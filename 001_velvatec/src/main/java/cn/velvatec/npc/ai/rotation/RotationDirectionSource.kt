package cn.velvatec.npc.ai.rotation

/** Records which input determined the shared rotation direction. */
enum class RotationDirectionSource {
    NONE,
    REQUEST,
    MOTION,
    REQUEST_AND_MOTION,
    /**
     * Direction kept from an earlier plan.
     */
    RETAINED,
    FALLBACK,
    MOVING_HEAD_CROSSING,
    ONE_SHOT,
    ONE_SHOT_HEAD_CROSSING,
}
