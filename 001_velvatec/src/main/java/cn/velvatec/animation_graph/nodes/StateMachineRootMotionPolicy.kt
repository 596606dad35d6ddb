package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.definition.TransitionRootMotionSource

/** Which root motion a state machine transition passes on, by its root motion source. */
internal object StateMachineRootMotionPolicy {
    /** The chosen root motion, and whether it is the blend because the policy asked for it or its side had none. */
    data class Selection(val rootMotion: RootMotionData?, val fallbackToBlend: Boolean)

    /**
     * FROM_STATE and TO_STATE take that state's root motion, falling back to the blend when the
     * state has none; BLEND takes the blend; NONE takes no motion (zero).
     */
    fun selectWithFallback(
        sourcePolicy: TransitionRootMotionSource,
        fromStateRootMotion: RootMotionData?,
        toStateRootMotion: RootMotionData?,
        blendedRootMotion: RootMotionData?
    ): Selection = when (sourcePolicy) {
        /**
         * The fallback can still be null when the blend is null.
         */
        TransitionRootMotionSource.FROM_STATE ->
            fromStateRootMotion?.let { Selection(it, false) } ?: Selection(blendedRootMotion, true)
        TransitionRootMotionSource.TO_STATE ->
            toStateRootMotion?.let { Selection(it, false) } ?: Selection(blendedRootMotion, true)
        /**
         * The flag is true here too, so it means "the result is the blend" and not only "a
         * fallback happened".
         */
        TransitionRootMotionSource.BLEND -> Selection(blendedRootMotion, true)
        /**
         * NONE yields ZERO rather than null, so callers always get a motion value.
         */
        TransitionRootMotionSource.NONE -> Selection(RootMotionData.ZERO, false)
    }
}
