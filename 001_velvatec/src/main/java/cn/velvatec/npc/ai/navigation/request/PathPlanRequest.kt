/*
 * Carries the caller's inputs for one planning request. PathRequestBuilder.prepare resolves a null
 * filter and the skipDefaultModifiers flag.
 */
package cn.velvatec.npc.ai.navigation.request

import cn.velvatec.npc.ai.navigation.core.NavFilter
import cn.velvatec.npc.ai.navigation.core.PathSmoothingConfig
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Mob

data class PathPlanRequest(
    val mob: Mob,
    val targetPos: BlockPos,
    val filter: NavFilter?,
    val skipDefaultModifiers: Boolean,
    val smoothingConfig: PathSmoothingConfig,
    val allowPartialPath: Boolean,
)
