package cn.velvatec.animation.ik.virtual

/**
 * How the virtual chain's middle joint is found: at the mid landmark, bent there
 * ([BENT_FROM_MID]); at the mid landmark taken as an explicit point ([EXPLICIT_POINTS]); or on
 * the straight root-tip span at the profile's upper ratio ([STRAIGHT_FROM_SPAN]).
 */
enum class VirtualIkMode {
    BENT_FROM_MID,
    EXPLICIT_POINTS,
    /**
     * Only this mode places the joint from the root and tip span rather than from the mid
     * landmark.
     */
    STRAIGHT_FROM_SPAN,
}
