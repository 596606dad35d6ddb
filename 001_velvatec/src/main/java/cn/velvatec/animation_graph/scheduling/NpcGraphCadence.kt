package cn.velvatec.animation_graph.scheduling

import java.util.UUID

/**
 * Whether an NPC's graph may run on fewer game ticks than every one. Players, entities without a
 * graph, and graphs that need every tick (IK snapshots, rig pass, integrated root motion, a
 * pending teleport reset) may not.
 */
internal fun supportsNpcGraphCadence(
    isPlayer: Boolean,
    hasGraphController: Boolean,
    ikEnabled: Boolean,
    rigPassEnabled: Boolean,
    r63RootIntegrated: Boolean,
    pendingTeleportReset: Boolean,
): Boolean = !isPlayer &&
    hasGraphController &&
    !ikEnabled &&
    !rigPassEnabled &&
    !r63RootIntegrated &&
    !pendingTeleportReset

/**
 * The cadence the catch-up after a skipped run must cover: the larger of the previous and the
 * current cadence, so a change of cadence never shortens the window the graph has to catch up on.
 */
internal fun resolveNpcGraphCatchUpCadenceTicks(previousCadenceTicks: Int, cadenceTicks: Int): Int =
    maxOf(previousCadenceTicks.coerceAtLeast(1), cadenceTicks.coerceAtLeast(1))

/** A hash of the entity's UUID that is the same in every run, spreading NPCs over the cadence slots. */
internal fun npcGraphCadenceStableHash(uuid: UUID): Int {
    val mixed = uuid.mostSignificantBits xor uuid.leastSignificantBits
    // Folding the high half into the low half uses all 128 bits. The mask clears the sign bit, so
    // the hash is never negative.
    return ((mixed xor (mixed ushr 32)).toInt()) and Int.MAX_VALUE
}

/**
 * Whether an NPC graph with cadence [cadenceTicks] runs at [gameTime]: on its own slot
 * ([entityHash] modulo the cadence), and in any case once a whole cadence has passed since its
 * last run. A graph without a timeline yet, or an unknown time, always runs.
 */
internal fun shouldEvaluateNpcGraphAtGameTick(
    gameTime: Long,
    cadenceTicks: Int,
    entityHash: Int,
    hasPreviousTimeline: Boolean,
    lastExecutionGameTick: Long,
): Boolean {
    // Long.MIN_VALUE stands for an unknown game time here, and for a graph that has never run on
    // the next line.
    if (cadenceTicks <= 1 || !hasPreviousTimeline || gameTime == Long.MIN_VALUE) return true
    if (lastExecutionGameTick == Long.MIN_VALUE) return true
    if (gameTime - lastExecutionGameTick >= cadenceTicks) return true
    // floorMod keeps both slots in 0 until cadence-1, even for negative times. For example, with
    // cadence 4 and hash 6 the slot is 2. After a run at tick 10 the graph skips 11, then runs at
    // 12 both because 12 − 10 ≥ 4 and because 12 mod 4 = 0 is not needed: the elapsed rule alone
    // admits it.
    return Math.floorMod(gameTime, cadenceTicks.toLong()) == Math.floorMod(entityHash.toLong(), cadenceTicks.toLong())
}
