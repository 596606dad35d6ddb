/*
 * Bundles the built PathQuery with the world, the fully adjusted filter and the agent read from
 * that filter, as returned by PathRequestBuilder.prepare.
 */
package cn.velvatec.npc.ai.navigation.request

import cn.velvatec.npc.ai.navigation.core.LevelNavWorld
import cn.velvatec.npc.ai.navigation.core.NavAgentProfile
import cn.velvatec.npc.ai.navigation.core.NavFilter
import cn.velvatec.npc.ai.navigation.core.PathQuery

data class PreparedPathRequest(
    val query: PathQuery,
    val world: LevelNavWorld,
    val filter: NavFilter,
    val agent: NavAgentProfile,
)
