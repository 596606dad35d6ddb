/*
 * Contract for path planners: plan maps a world and a query to a path or null, and cancel defaults
 * to a no-op.
 */
package cn.velvatec.npc.ai.navigation.planning

import cn.velvatec.npc.ai.navigation.core.NavWorld
import cn.velvatec.npc.ai.navigation.core.Path
import cn.velvatec.npc.ai.navigation.core.PathQuery

interface PathPlanner {

    val type: String

    fun plan(world: NavWorld, query: PathQuery): Path?

    fun cancel() {}
}
