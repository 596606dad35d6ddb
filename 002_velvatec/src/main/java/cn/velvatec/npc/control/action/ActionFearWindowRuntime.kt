/*
 * Makes nearby pathfinding mobs flee from the owner while keyed windows are open. Each update call
 * rescans the radius for one key, drops the flee goal from mobs that left it and attaches a
 * FleeGoal to newcomers, so update must be called repeatedly to stay current. close and clear
 * detach the stored goals from the mobs' goal selectors.
 */
package cn.velvatec.npc.control.action

import java.util.EnumSet
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.PathfinderMob
import net.minecraft.world.entity.ai.goal.Goal
import net.minecraft.world.entity.ai.util.DefaultRandomPos

class ActionFearWindowRuntime(private val owner: LivingEntity) {
    /**
     * Maps each window key to the mobs fleeing for it, so one mob can hold a separate goal under
     * each key.
     */
    private val windows = LinkedHashMap<ActionWindowEffectKey, MutableMap<PathfinderMob, FleeGoal>>()

    fun update(key: ActionWindowEffectKey, radius: Double, speed: Double) {
        // Goals are only managed on the server, so client-side calls change nothing.
        if (owner.level().isClientSide) return
        if (!owner.isAlive || radius <= 0.0 || speed <= 0.0) {
            close(key)
            return
        }
        val activeGoals = windows.getOrPut(key) { LinkedHashMap() }
        // The box query is a coarse cube, and the squared-distance check trims it to a sphere;
        // with radius 4, mobs up to distanceToSqr 16 are kept.
        val entities = owner.level()
            .getEntitiesOfClass(PathfinderMob::class.java, owner.boundingBox.inflate(radius)) { candidate ->
                candidate !== owner &&
                    candidate.isAlive &&
                    !candidate.isNoAi &&
                    !candidate.isPassenger &&
                    candidate.distanceToSqr(owner) <= radius * radius
            }
            .toSet()
        val iterator = activeGoals.entries.iterator()
        while (iterator.hasNext()) {
            val (mob, goal) = iterator.next()
            if (mob !in entities) {
                mob.goalSelector.removeGoal(goal)
                iterator.remove()
            }
        }
        for (mob in entities) {
            val goal = activeGoals.getOrPut(mob) {
                // Priority -1 sorts ahead of goals registered at 0 or above, so fleeing takes the
                // MOVE, LOOK and JUMP flags from them.
                FleeGoal(mob, owner, radius, speed).also { mob.goalSelector.addGoal(-1, it) }
            }
            goal.radius = radius
            goal.speed = speed
        }
    }

    fun close(key: ActionWindowEffectKey) {
        windows.remove(key)?.forEach { (mob, goal) -> mob.goalSelector.removeGoal(goal) }
    }

    fun clear() {
        // The keys are copied first because close removes entries from the map being walked.
        windows.keys.toList().forEach(::close)
    }

    private class FleeGoal(
        private val mob: PathfinderMob,
        private val source: LivingEntity,
        var radius: Double,
        var speed: Double,
    ) : Goal() {
        private var nextPathTick = 0

        init {
            flags = EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP)
        }

        override fun canUse(): Boolean {
            return source.isAlive &&
                mob.isAlive &&
                !mob.isNoAi &&
                !mob.isPassenger &&
                mob.level() === source.level() &&
                mob.distanceToSqr(source) <= radius * radius
        }

        override fun canContinueToUse(): Boolean = canUse()

        override fun requiresUpdateEveryTick(): Boolean = true

        override fun start() {
            mob.navigation.stop()
            nextPathTick = 0
        }

        override fun tick() {
            // Repaths at most every 10 ticks, and start resets the counter so the first tick paths
            // at once.
            if (mob.tickCount < nextPathTick) return
            nextPathTick = mob.tickCount + 10
            val target = DefaultRandomPos.getPosAway(mob, 16, 7, source.position()) ?: return
            // Rejects spots that are no farther from the source than the mob already is; a mob at
            // squared distance 16 ignores a target at 9.
            if (target.distanceToSqr(source.position()) <= mob.distanceToSqr(source)) return
            mob.navigation.moveTo(target.x, target.y, target.z, speed)
        }

        override fun stop() {
            mob.navigation.stop()
        }
    }
}
