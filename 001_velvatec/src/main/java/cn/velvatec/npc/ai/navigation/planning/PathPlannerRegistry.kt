/*
 * Keeps planners keyed by type string in a concurrent map, seeded with "grid", alongside a
 * separately held default planner.
 */
package cn.velvatec.npc.ai.navigation.planning

import java.util.concurrent.ConcurrentHashMap

object PathPlannerRegistry {

    private val planners = ConcurrentHashMap<String, PathPlanner>()
    /**
     * This is its own grid instance, distinct from the one registered under "grid".
     */
    private var defaultPlanner: PathPlanner = GridPathPlanner()

    init {
        register("grid", GridPathPlanner())
    }

    fun register(type: String, planner: PathPlanner) {
        planners[type] = planner
    }

    fun get(type: String): PathPlanner? = planners[type]

    fun getDefault(): PathPlanner = defaultPlanner

    fun setDefault(type: String) {
        // An unregistered type is ignored, so the previous default stays in place.
        planners[type]?.let { defaultPlanner = it }
    }
}
