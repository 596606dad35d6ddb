package cn.velvatec.animation.root_motion.runtime

/**
 * Why a source left its [RootMotionSourceGroup]: it finished, it was marked for removal, it was
 * removed by id, or the whole group was cleared.
 */
enum class RootMotionSourceRemovalReason {
    /**
     * FINISHED and MARKED_FOR_REMOVAL come from a step, the others from explicit calls.
     */
    FINISHED,
    MARKED_FOR_REMOVAL,
    EXPLICIT,
    CLEARED,
}
