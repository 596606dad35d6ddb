package cn.velvatec.animation_graph.data

/** How much of the animated head pose survives the head-look rotation (0 = head look only, 1 = animation only). */
data class HeadLookControlData(
    val animationWeight: Float
)
