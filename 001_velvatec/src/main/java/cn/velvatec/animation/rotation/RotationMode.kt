package cn.velvatec.animation.rotation

/**
 * Where the body turns to face. The ordinal is written into graph parameters and read back, so
 * the order is fixed.
 */
enum class RotationMode {
    /** Face the direction of movement. */
    VELOCITY_DIRECTION,

    /** Face where the view looks. */
    VIEW_DIRECTION,

    /** Face the aim direction, turning with the view at once. */
    AIMING,
}
