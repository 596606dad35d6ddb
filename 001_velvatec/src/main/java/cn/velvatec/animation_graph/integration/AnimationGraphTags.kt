package cn.velvatec.animation_graph.integration

/** Gameplay tag paths the animation graph sends to the ability system. */
object AnimationGraphTags {
    /** A foot touched down (either side). */
    const val FOOT_PLANTED = "anim.foot_planted"
    /**
     * Per-side tags, sent together with the general tag.
     */
    const val FOOT_PLANTED_LEFT = "anim.foot_planted.left"
    const val FOOT_PLANTED_RIGHT = "anim.foot_planted.right"
}
