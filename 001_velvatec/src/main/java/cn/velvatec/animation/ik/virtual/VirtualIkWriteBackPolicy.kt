package cn.velvatec.animation.ik.virtual

/** How a solved virtual segment is written back to its bones. */
enum class VirtualIkWriteBackPolicy {
    /** Bones are only rotated toward the solved segment. */
    ROTATION_ONLY,

    /** Bones are also moved along the segment to match its solved length. */
    LINEAR,
}
