/*
 * Gives a speed multiplier that slows a server-side mob when other mobs with active paths crowd
 * around it. The configuration sits in an atomic reference, so configure replaces it whole and
 * each speedFactor call reads one snapshot.
 */
package cn.velvatec.npc.ai.navigation.following

import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.Mob
import java.util.concurrent.atomic.AtomicReference

object PathCrowdManager {
    data class Config(
        val enable: Boolean = true,
        val senseRadius: Double = 1.8,
        val maxNeighbors: Int = 8,
        val minSpeedFactor: Double = 0.60,
        val densityPenalty: Double = 0.07
    )

    private val configRef = AtomicReference(Config())

    fun configure(config: Config) {
        configRef.set(config)
    }

    fun currentConfig(): Config = configRef.get()

    fun speedFactor(mob: Mob): Double {
        val cfg = configRef.get()
        if (!cfg.enable || mob.level().isClientSide) return 1.0
        val level = mob.level()
        val aabb = mob.boundingBox.inflate(cfg.senseRadius)
        val neighbors = level.getEntities(
            mob,
            aabb
        ) { entity: Entity ->
            (entity as? Mob)?.let { other -> other.uuid != mob.uuid && PathFollowingComponent.hasActivePath(other.uuid) } ?: false
        }
        if (neighbors.isEmpty()) return 1.0
        // With the defaults, three neighbours give 1 - 3 × 0.07 = 0.79, while eight or more give
        // 0.44, which is raised to the 0.60 floor.
        val count = neighbors.size.coerceAtMost(cfg.maxNeighbors)
        val penalty = count * cfg.densityPenalty
        return (1.0 - penalty).coerceAtLeast(cfg.minSpeedFactor)
    }
}
