package cn.velvatec.animation.ik.virtual

/**
 * How a prepared segment endpoint is derived from source cube geometry.
 */
enum class VirtualIkCubeEndpoint {
    AXIS_START,
    AXIS_END,
    /**
     * Uses the axis end closest to the other segment's geometry.
     */
    AXIS_NEAR_OTHER,
    AXIS_FAR_FROM_OTHER,
    EXPLICIT_LOCAL,
}
