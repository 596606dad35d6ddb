/*
 * Emits an attack-prepare runtime event for a BlankNpcEntity, on the server only, when its current
 * target passes every readiness check and the melee interval has passed since the last emission.
 * On each tick, readyTarget runs the checks in a fixed order and returns a Readiness snapshot that
 * names the first failing reason. tick then applies the cooldown held in lastAttackPrepareTick,
 * and the goal either waits, emits or reports itself blocked. Every outcome goes through
 * traceReadiness, which uses lastTraceKey and lastTraceTick to drop repeated identical traces.
 */
package cn.velvatec.npc.ai.goal.combat

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.ai.access.NpcAiAccess
import cn.velvatec.npc.ai.diagnostics.AiTrace
import cn.velvatec.npc.ai.goal.IControllableGoal
import cn.velvatec.npc.ai.searching.core.NpcSearchCore
import cn.velvatec.npc.ai.searching.vision.NpcSearchVisionCache
import cn.velvatec.npc.ai.targeting.NpcTargetService
import cn.velvatec.npc.diagnostics.DbeRuntimeDiagnostics
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.event.runtime.NpcCombatRuntimeEvent
import cn.velvatec.npc.event.runtime.NpcRuntimeEvents
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.goal.Goal

class AttackPrepareEventGoal(
    private val mob: Mob,
) : Goal(), IControllableGoal {
    override val goalId: String = "attack_prepare_event"

    /**
     * Construction fails at once for any other Mob type, so every later use of npc can rely on the
     * cast.
     */
    private val npc: BlankNpcEntity = mob as? BlankNpcEntity
        ?: throw IllegalStateException("AttackPrepareEventGoal only supports BlankNpcEntity")
    /**
     * Long.MIN_VALUE means nothing has been emitted yet, and nextAttackPrepareAllowedTick turns it
     * into no wait at all.
     */
    private var lastAttackPrepareTick: Long = Long.MIN_VALUE
    private var lastTraceKey: String? = null
    private var lastTraceTick: Long = Long.MIN_VALUE

    override fun requiresUpdateEveryTick(): Boolean {
        return true
    }

    override fun canUse(): Boolean = isEnabled(mob) && mob.isAlive

    override fun canContinueToUse(): Boolean = isEnabled(mob) && mob.isAlive

    /**
     * Clearing the last emission tick lets the first ready tick after a restart emit at once,
     * without waiting out an old interval.
     */
    override fun stop() {
        lastAttackPrepareTick = Long.MIN_VALUE
    }

    override fun tick() {
        if (mob.level().isClientSide) {
            return
        }

        // 1. 检查目标
        val readiness = readyTarget(NpcTargetService.getCurrentTarget(npc))
        val target = readiness.target
        if (readiness.ready && target != null) {
            // 2. 检查冷却
            val tick = npc.level().gameTime
            val interval = readiness.attackIntervalTicks ?: 20
            // Example: if the last emission was at tick 100 and the interval normalizes to 20,
            // ticks 101 to 119 wait and tick 120 emits. Before any emission the result is
            // Long.MIN_VALUE, so the check below never waits.
            val nextAllowedTick = nextAttackPrepareAllowedTick(lastAttackPrepareTick, interval)
            if (tick < nextAllowedTick) {
                traceReadiness(
                    action = "interval_wait",
                    readiness = readiness.copy(
                        nextAllowedTick = nextAllowedTick,
                        ticksUntilReady = nextAllowedTick - tick,
                    ),
                )
                return
            }

            // 3. 发射事件
            lastAttackPrepareTick = tick
            // force skips the duplicate filter, so every emission is both traced and logged.
            traceReadiness(
                action = "emit",
                readiness = readiness.copy(
                    nextAllowedTick = tick + interval,
                ),
                force = true,
            )
            NpcRuntimeEvents.emit(
                NpcCombatRuntimeEvent.AttackPrepare(
                    npc.uuid,
                    target,
                    mob.distanceTo(target),
                ),
            )
            return
        }

        traceReadiness(action = "blocked", readiness = readiness)
    }

    /**
     * The checks stop at the first failure, so fields for later checks stay null in the result.
     * For example, a not_visible result carries no distance or range. Only the in-range case sets
     * ready.
     */
    private fun readyTarget(target: LivingEntity?): Readiness {
        if (target == null) {
            return Readiness(reason = "no_target")
        }
        if (!NpcTargetService.canUseTarget(npc, target)) {
            return Readiness(target = target, reason = "target_unusable", targetUsable = false)
        }
        if (!NpcSearchCore.isTargetScoreAllowed(npc, target)) {
            return Readiness(target = target, reason = "score_blocked", targetUsable = true, scoreAllowed = false)
        }
        if (!NpcSearchVisionCache.isVisible(npc, target, npc.level().gameTime)) {
            return Readiness(
                target = target,
                reason = "not_visible",
                targetUsable = true,
                scoreAllowed = true,
                visible = false,
            )
        }

        val profile = NpcAiAccess.getNpcCombatConfig(mob)
        val attackIntervalTicks = normalizeAttackPrepareIntervalTicks(profile.baseMeleeInterval)
        // Example: a distance of 2.5 with a melee range of 3 is ready, while 3.5 is out_of_range.
        // The out-of-range result still carries the interval, so its trace can show the next
        // allowed tick.
        val distance = mob.distanceTo(target).toDouble()
        return if (distance <= profile.meleeRange) {
            Readiness(
                target = target,
                reason = "ready",
                ready = true,
                distance = distance,
                meleeRange = profile.meleeRange.toDouble(),
                attackIntervalTicks = attackIntervalTicks,
                targetUsable = true,
                scoreAllowed = true,
                visible = true,
            )
        } else {
            Readiness(
                target = target,
                reason = "out_of_range",
                distance = distance,
                meleeRange = profile.meleeRange.toDouble(),
                attackIntervalTicks = attackIntervalTicks,
                targetUsable = true,
                scoreAllowed = true,
                visible = true,
            )
        }
    }

    private fun traceReadiness(action: String, readiness: Readiness, force: Boolean = false) {
        val tick = npc.level().gameTime
        val target = readiness.target
        val targetId = target?.uuid
        // A value set by tick wins. Otherwise the value is derived from the interval, and it stays
        // null when the checks stopped before the interval was read.
        val nextAllowedTick = readiness.nextAllowedTick
            ?: readiness.attackIntervalTicks?.let { nextAttackPrepareAllowedTick(lastAttackPrepareTick, it) }
        // Distance is cut to an int, so small movements leave the key unchanged: 3.2 and 3.9 both
        // give 3. ticksUntilReady is left out, so a countdown alone never makes a new key.
        val key = listOf(
            action,
            readiness.reason,
            targetId,
            readiness.distance?.toInt(),
            readiness.meleeRange,
            nextAllowedTick,
        ).joinToString("|")
        // An unchanged key is recorded at most once per TRACE_INTERVAL_TICKS, while a changed key
        // or force records at once.
        if (!force && key == lastTraceKey && tick - lastTraceTick < TRACE_INTERVAL_TICKS) {
            return
        }

        lastTraceKey = key
        lastTraceTick = tick
        val traceName = "attack_prepare.$action"
        AiTrace.record(
            domain = AiTrace.Domain.COMBAT,
            event = traceName,
            entityId = npc.uuid,
            details = mapOf(
                "reason" to readiness.reason,
                "targetId" to targetId?.toString(),
                "tick" to tick,
                "distance" to readiness.distance,
                "range" to readiness.meleeRange,
                "attackInterval" to readiness.attackIntervalTicks,
                "nextAllowedTick" to nextAllowedTick,
                "ticksUntilReady" to readiness.ticksUntilReady,
                "targetUsable" to readiness.targetUsable,
                "scoreAllowed" to readiness.scoreAllowed,
                "visible" to readiness.visible,
            ),
        )
        // Once past the filter, emit and interval_wait (which is ready) always log. Blocked and
        // out-of-range results log only when state-tree tracing is on.
        if (force || readiness.ready || DbeRuntimeDiagnostics.stateTreeTraceEnabled()) {
            DbeNpc.LOGGER.debug(
                "npc.attack_prepare {} entity={} target={} reason={} ready={} distance={} range={} interval={} nextAllowed={} wait={} targetUsable={} scoreAllowed={} visible={}",
                action,
                npc.uuid,
                targetId,
                readiness.reason,
                readiness.ready,
                readiness.distance,
                readiness.meleeRange,
                readiness.attackIntervalTicks,
                nextAllowedTick,
                readiness.ticksUntilReady,
                readiness.targetUsable,
                readiness.scoreAllowed,
                readiness.visible,
            )
        }
    }

    /**
     * Snapshot of one readiness check. A null optional field means that step was never reached,
     * not that it failed.
     */
    private data class Readiness(
        val target: LivingEntity? = null,
        val reason: String,
        val ready: Boolean = false,
        val distance: Double? = null,
        val meleeRange: Double? = null,
        val attackIntervalTicks: Int? = null,
        val nextAllowedTick: Long? = null,
        val ticksUntilReady: Long? = null,
        val targetUsable: Boolean? = null,
        val scoreAllowed: Boolean? = null,
        val visible: Boolean? = null,
    )

    private companion object {
        private const val TRACE_INTERVAL_TICKS = 20L
    }
}
