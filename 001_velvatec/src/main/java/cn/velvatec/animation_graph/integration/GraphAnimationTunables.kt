package cn.velvatec.animation_graph.integration

/** Fixed tuning values of the graph animation controller. */
object GraphAnimationTunables {
    /** Ticks a foot must stay planted before a plant event is sent. */
    const val FOOT_PLANT_DEBOUNCE_TICKS: Int = 2

    /** Horizontal speed (blocks per tick) below which the entity counts as standing still. */
    const val LOCOMOTION_MIN_HORIZONTAL_SPEED: Double = 0.02
}
