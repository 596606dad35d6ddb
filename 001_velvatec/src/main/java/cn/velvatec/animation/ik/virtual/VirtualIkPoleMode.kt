package cn.velvatec.animation.ik.virtual

/**
 * Where the chain bends toward: the way the mid joint already bends ([FROM_MID]), a landmark
 * point ([LANDMARK]), or a fixed component-space direction ([FIXED_DIRECTION]).
 */
enum class VirtualIkPoleMode {
    /**
     * The default when a pole object is missing or its mode cannot be read.
     */
    FROM_MID,
    LANDMARK,
    FIXED_DIRECTION,
}
