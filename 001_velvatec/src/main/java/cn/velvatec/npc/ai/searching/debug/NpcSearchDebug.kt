/*
 * Streams per-NPC search debug data (traced sight rays and the target score) to players who have
 * switched the debug view on. setEnabled fills enabledPlayers, and onServerTick walks that map
 * once per server tick, dropping removed or client-side players. For each remaining player, every
 * BlankNpcEntity near them is examined: when it has a live direct target in the same level with
 * trace samples, ray and score packets are sent, otherwise any previously shown data is cleared.
 * Send throttling and "was something shown" flags are kept per NPC UUID in rayStates and
 * scoreStates, and clear removes both entries.
 */
package cn.velvatec.npc.ai.searching.debug

import cn.velvatec.npc.ai.searching.core.NpcSearchCore
import cn.velvatec.npc.ai.searching.vision.NpcSearchVision
import cn.velvatec.npc.ai.targeting.NpcTargetService
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.network.debug.S2CNpcSearchRayDebugPayload
import cn.velvatec.npc.network.debug.S2CNpcSearchScoreDebugPayload
import java.lang.Integer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.LivingEntity
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.tick.ServerTickEvent
import net.neoforged.neoforge.network.PacketDistributor

object NpcSearchDebug {
    /**
     * Used as the half-width of the box scanned around each player on tick, and squared (9216) as
     * the distance limit in debugViewers.
     */
    private const val DEBUG_RANGE = 96.0
    /**
     * Client-side lifetimes of the ray and score displays; clear packets instead send a lifetime
     * of 1 with empty content.
     */
    private const val RAY_TTL_TICKS = 3
    private const val SCORE_TTL_TICKS = 20
    /**
     * Read from a system property with a default of 1, and raised to at least 1 so a zero or
     * negative setting still means every tick.
     */
    private val rayBroadcastIntervalTicks = Integer.getInteger("dbes.search.rayDebugBroadcastIntervalTicks", 1).coerceAtLeast(1)
    private val scoreBroadcastIntervalTicks = Integer.getInteger("dbes.search.scoreDebugBroadcastIntervalTicks", 1).coerceAtLeast(1)

    /**
     * Keyed by player UUID; the stored ServerPlayer is what onServerTick checks for removal.
     */
    private val enabledPlayers = ConcurrentHashMap<UUID, ServerPlayer>()
    private val rayStates = ConcurrentHashMap<UUID, BroadcastState>()
    private val scoreStates = ConcurrentHashMap<UUID, BroadcastState>()

    fun setEnabled(player: ServerPlayer, enabled: Boolean) {
        if (enabled) enabledPlayers[player.uuid] = player else enabledPlayers.remove(player.uuid)
    }

    /**
     * True when at least one enabled player within 96 blocks is in the NPC's server level, and
     * always false on the client side.
     */
    fun isActiveAround(npc: BlankNpcEntity): Boolean =
        debugViewers(npc).isNotEmpty()

    /**
     * Sends clear packets to nearby enabled viewers only where something was shown, then drops the
     * NPC's throttle state so a later broadcast counts as a first send again.
     */
    fun clear(npc: BlankNpcEntity) {
        val viewers = debugViewers(npc)
        clearRayIfHad(npc, viewers)
        clearScoreIfHad(npc, viewers)
        rayStates.remove(npc.uuid)
        scoreStates.remove(npc.uuid)
    }

    @SubscribeEvent
    fun onServerTick(event: ServerTickEvent.Post) {
        if (enabledPlayers.isEmpty()) return

        for ((playerId, player) in enabledPlayers.entries) {
            if (player.isRemoved || player.level().isClientSide) {
                // Two-argument remove only deletes the entry if it still maps to this same player
                // object.
                enabledPlayers.remove(playerId, player)
                continue
            }

            tickContinuousDisplay(player)
        }
    }

    private fun tickContinuousDisplay(player: ServerPlayer) {
        val worldTick = player.level().gameTime
        // Passing the player as the excluded entity keeps them out of the result; the box reaches
        // its corners farther than the spherical check in debugViewers.
        player.level().getEntities(player, player.boundingBox.inflate(DEBUG_RANGE)) { it is BlankNpcEntity }.forEach { entity ->
            val npc = entity as? BlankNpcEntity ?: return@forEach
            val target = NpcTargetService.getDirectTarget(npc)
            if (target == null || !isTargetValid(npc, target)) {
                clearRayIfHad(npc, listOf(player))
                clearScoreIfHad(npc, listOf(player))
                return@forEach
            }
            // A null result or null entries collapse to an empty list, which takes the same
            // clearing path as a missing target.
            val samples = NpcSearchVision.traceSamples(npc, target)?.filterNotNull().orEmpty()
            if (samples.isEmpty()) {
                clearRayIfHad(npc, listOf(player))
                clearScoreIfHad(npc, listOf(player))
                return@forEach
            }
            val viewers = listOf(player)
            // Rays whose sample is not blocked, e.g. 5 samples with 2 blocked give 3.
            val visibleRayCount = samples.count { !it.blocked }
            tickRay(npc, samples, worldTick, viewers)
            tickScore(
                npc,
                NpcSearchCore.getScore(npc, target),
                visibleRayCount,
                NpcSearchCore.isTargetScoreAllowed(npc, target),
                worldTick,
                viewers,
            )
        }
    }

    private fun tickRay(npc: BlankNpcEntity, samples: List<NpcSearchVision.TraceSample>, worldTick: Long, viewers: List<ServerPlayer>) {
        val state = rayStates.computeIfAbsent(npc.uuid) { BroadcastState() }
        // With an interval of 3 and the last send at tick 100, tick 102 gives 2 and is skipped,
        // while tick 103 sends.
        if (!shouldBroadcast(state, worldTick, rayBroadcastIntervalTicks)) return
        if (samples.isEmpty()) {
            if (state.lastHadPayload) {
                broadcastRayClear(npc, viewers)
                state.lastHadPayload = false
            }
            return
        }

        val rays = samples.map { sample ->
            S2CNpcSearchRayDebugPayload.Ray(
                sample.from.x,
                sample.from.y,
                sample.from.z,
                sample.to.x,
                sample.to.y,
                sample.to.z,
                sample.blocked,
            )
        }
        // Ray endpoints are sent as world coordinates together with the NPC's entity id, so the
        // client can tie them to that entity.
        val payload = S2CNpcSearchRayDebugPayload(npc.id, RAY_TTL_TICKS, rays)
        viewers.forEach { player -> PacketDistributor.sendToPlayer(player, payload) }
        state.lastHadPayload = true
        state.lastBroadcastTick = worldTick
    }

    private fun tickScore(npc: BlankNpcEntity, score: Double, visibleRayCount: Int, allowed: Boolean, worldTick: Long, viewers: List<ServerPlayer>) {
        val state = scoreStates.computeIfAbsent(npc.uuid) { BroadcastState() }
        if (!shouldBroadcast(state, worldTick, scoreBroadcastIntervalTicks)) return
        // The true flag marks a live score, in contrast to the clear packet, which sends false,
        // NaN and 0.
        val payload = S2CNpcSearchScoreDebugPayload(npc.id, SCORE_TTL_TICKS, true, score, visibleRayCount.coerceAtLeast(0), allowed)
        viewers.forEach { player -> PacketDistributor.sendToPlayer(player, payload) }
        state.lastHadPayload = true
        state.lastBroadcastTick = worldTick
    }

    private fun broadcastRayClear(npc: BlankNpcEntity, viewers: List<ServerPlayer>) {
        val payload = S2CNpcSearchRayDebugPayload(npc.id, 1, emptyList())
        viewers.forEach { player -> PacketDistributor.sendToPlayer(player, payload) }
    }

    private fun broadcastScoreClear(npc: BlankNpcEntity, viewers: List<ServerPlayer>) {
        val payload = S2CNpcSearchScoreDebugPayload(npc.id, 1, false, Double.NaN, 0, false)
        viewers.forEach { player -> PacketDistributor.sendToPlayer(player, payload) }
    }

    /**
     * lastHadPayload stops a clear packet from being sent every tick for NPCs that never showed
     * data.
     */
    private fun clearRayIfHad(npc: BlankNpcEntity, viewers: List<ServerPlayer>) {
        val state = rayStates[npc.uuid] ?: return
        if (!state.lastHadPayload) return
        broadcastRayClear(npc, viewers)
        state.lastHadPayload = false
    }

    private fun clearScoreIfHad(npc: BlankNpcEntity, viewers: List<ServerPlayer>) {
        val state = scoreStates[npc.uuid] ?: return
        if (!state.lastHadPayload) return
        broadcastScoreClear(npc, viewers)
        state.lastHadPayload = false
    }

    private fun debugViewers(npc: BlankNpcEntity): List<ServerPlayer> {
        if (npc.level().isClientSide || enabledPlayers.isEmpty()) return emptyList()
        val rangeSqr = DEBUG_RANGE * DEBUG_RANGE
        return npc.level().players()
            .asSequence()
            .filterIsInstance<ServerPlayer>()
            .filter { enabledPlayers.containsKey(it.uuid) }
            .filter { it.distanceToSqr(npc) <= rangeSqr }
            .toList()
    }

    private fun isTargetValid(npc: BlankNpcEntity, target: LivingEntity): Boolean =
        npc.isAlive && !npc.isRemoved && target.isAlive && !target.isRemoved && target.level() == npc.level()

    // Always broadcasts on the first send; afterwards waits at least intervalTicks between sends.
    private fun shouldBroadcast(state: BroadcastState, worldTick: Long, intervalTicks: Int): Boolean =
        state.lastBroadcastTick == Long.MIN_VALUE ||
            worldTick == Long.MIN_VALUE ||
            worldTick - state.lastBroadcastTick >= intervalTicks

    /**
     * lastBroadcastTick starts at Long.MIN_VALUE as the "never sent" marker that shouldBroadcast
     * checks before subtracting.
     */
    private class BroadcastState {
        var lastBroadcastTick: Long = Long.MIN_VALUE
        var lastHadPayload = false
    }
}
