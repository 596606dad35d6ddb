/*
 * Hands a finished plan to the mob's path follower and reports planning outcomes on the shared
 * event bus. On success the Planned event is emitted first, then the mob's following component is
 * fetched or created and started on the path. On failure only a Failed event carrying the reason
 * is emitted.
 */
package cn.velvatec.npc.ai.navigation.request

import cn.velvatec.npc.ai.navigation.core.NavAgentProfile
import cn.velvatec.npc.ai.navigation.core.NavFilter
import cn.velvatec.npc.ai.navigation.core.Path
import cn.velvatec.npc.ai.navigation.core.PathEventBus
import cn.velvatec.npc.ai.navigation.core.PathSmoothingConfig
import cn.velvatec.npc.ai.navigation.following.PathFollowingComponent
import cn.velvatec.npc.ai.navigation.provider.DefaultAutoProvider
import cn.velvatec.npc.ai.navigation.provider.SkillAvailabilityProvider
import net.minecraft.world.entity.Mob

object PathFollowOrchestrator {
    fun onPathPlanned(
        mob: Mob,
        path: Path,
        agent: NavAgentProfile,
        filter: NavFilter,
        provider: SkillAvailabilityProvider?,
        smoothingConfig: PathSmoothingConfig,
    ) {
        PathEventBus.emit(PathEventBus.PathEvent.Planned(mob.uuid, path))
        // A null provider is replaced by a new DefaultAutoProvider, so getOrCreate always receives
        // a non-null provider.
        val safeProvider = provider ?: DefaultAutoProvider()
        val following = PathFollowingComponent.getOrCreate(mob, safeProvider)
        following.startFollowing(path, agent, filter, smoothingConfig)
    }

    fun onPathFailed(mob: Mob, reason: String) {
        PathEventBus.emit(PathEventBus.PathEvent.Failed(mob.uuid, reason))
    }
}
