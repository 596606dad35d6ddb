/*
 * Keeps one rotation core per NPC on the server and one synced display state per NPC on the
 * client, both keyed by UUID. The server core is created the first time a request is made,
 * starting from the entity's current pose. Request methods hand specs to that core. The server
 * tick asks the core for its active requests, builds the scene from them, advances the core,
 * writes only the axes that moved, then publishes a versioned frame. The client tick reads that
 * frame back and applies it only when the entity is not already there. Only clear removes entries
 * from either map.
 */
package cn.velvatec.npc.ai.rotation.runtime

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.ai.rotation.RotationAngles
import cn.velvatec.npc.ai.rotation.RotationAxis
import cn.velvatec.npc.ai.rotation.RotationAxisRequest
import cn.velvatec.npc.ai.rotation.RotationAxisSpeeds
import cn.velvatec.npc.ai.rotation.RotationCore
import cn.velvatec.npc.ai.rotation.RotationPose
import cn.velvatec.npc.ai.rotation.RotationRequest
import cn.velvatec.npc.ai.rotation.RotationRequestSpec
import cn.velvatec.npc.ai.rotation.RotationRequestType
import cn.velvatec.npc.ai.rotation.RotationScene
import cn.velvatec.npc.entity.BlankNpcEntity
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.atan2
import net.minecraft.world.phys.Vec3

/**
 * Per-NPC rotation state behind [NpcRotationCenter]: on the server one [RotationCore] per NPC
 * takes the requests, advances the pose each tick, writes the moved axes to the entity and
 * publishes the display frame; on the client the published frame is read back and applied.
 */
internal class NpcRotationRuntime {
    /**
     * The core is a var because setImmediateYaw and the idle resync replace it outright; version
     * counts published frames and wraps.
     */
    private class ServerState(var core: RotationCore) {
        var version: Int = 0
    }

    private val servers = ConcurrentHashMap<UUID, ServerState>()
    private val clients = ConcurrentHashMap<UUID, SyncedRotationState>()

    /**
     * Returns true only when this call wrote rotation to the entity.
     */
    fun tick(npc: BlankNpcEntity?): Boolean {
        if (npc == null || npc.isRemoved) return false
        return if (npc.level().isClientSide) tickClient(npc) else tickServer(npc)
    }

    fun clear(npc: BlankNpcEntity?) {
        if (npc == null) return
        servers.remove(npc.uuid)
        clients.remove(npc.uuid)
        NpcRotationStaring.clear(npc)
    }

    /** Puts every axis on [yawDegrees] at once and drops the pending requests. */
    fun setImmediateYaw(npc: BlankNpcEntity?, yawDegrees: Float): Boolean {
        // Replacing the core with a fresh one is what drops every pending request; passing all
        // axes to applyFrame writes each axis, not just those that changed.
        if (!canWrite(npc) || !yawDegrees.isFinite()) return false
        val safeNpc = requireNotNull(npc)
        val yaw = RotationAngles.wrap(yawDegrees)
        val pose = RotationPose(yaw, yaw, yaw)
        val state = state(safeNpc)
        state.core = RotationCore(pose)
        val frame = RotationEntityExecutor.applyFrame(safeNpc, state.core.frame, RotationAxis.values().toSet())
        publish(safeNpc, state, frame)
        return true
    }

    /**
     * Unlike the other request methods this one does not check canWrite; it throws
     * IllegalArgumentException on a null NPC and returns the request the core built.
     */
    fun submit(npc: BlankNpcEntity?, spec: RotationRequestSpec): RotationRequest {
        val safeNpc = requireNotNull(npc) { "Rotation request needs an NPC" }
        return state(safeNpc).core.submit(spec, gameTime(safeNpc))
    }

    /**
     * Keeps ROOT and BODY turning toward [yawDegrees] for [ttlTicks] ticks under [owner]; a newer
     * submission from the same owner replaces the older one.
     */
    fun submitRootBodyContinuous(
        npc: BlankNpcEntity?,
        yawDegrees: Float,
        owner: String,
        ttlTicks: Int,
        source: String,
        speedDegreesPerTick: Float? = null,
    ): Boolean {
        if (!canWrite(npc) || !yawDegrees.isFinite()) return false
        val safeNpc = requireNotNull(npc)
        val speeds = RotationAxisSpeeds.DEFAULT
        // A negative or non-finite override falls back to the per-axis default, so -1f gives ROOT
        // the root default and BODY the body default. A valid override is used for both axes.
        val rootSpeed = speedDegreesPerTick?.takeIf { it.isFinite() && it >= 0f } ?: speeds.rootDegreesPerTick
        val bodySpeed = speedDegreesPerTick?.takeIf { it.isFinite() && it >= 0f } ?: speeds.bodyDegreesPerTick
        // A negative ttlTicks is clamped to 0, so such a request expires at the current game time.
        val spec = RotationRequestSpec.Continuous(
            owner = owner,
            writes = mapOf(
                RotationAxis.ROOT to RotationAxisRequest.Continuous(yawDegrees, rootSpeed),
                RotationAxis.BODY to RotationAxisRequest.Continuous(yawDegrees, bodySpeed),
            ),
            expiresTick = gameTime(safeNpc) + ttlTicks.coerceAtLeast(0),
        )
        state(safeNpc).core.submit(spec, gameTime(safeNpc))
        debug(safeNpc, "continuous", owner, source, yawDegrees)
        return true
    }

    fun cancelContinuous(npc: BlankNpcEntity?, owner: String, source: String): Boolean {
        if (npc == null) return false
        // Does not create state: an NPC that never had a request has nothing to cancel. Only a
        // positive count from the core counts as removed.
        val state = servers[npc.uuid] ?: return false
        val removed = state.core.cancel(owner, RotationRequestType.CONTINUOUS) > 0
        if (removed) debug(npc, "cancel", owner, source, null)
        return removed
    }

    /** One-shot turn of every axis to [yawDegrees], reached within one tick. */
    fun submitFullOneShot(npc: BlankNpcEntity?, yawDegrees: Float, owner: String, source: String): Boolean {
        if (!canWrite(npc) || !yawDegrees.isFinite()) return false
        val safeNpc = requireNotNull(npc)
        val spec = RotationRequestSpec.OneShot(
            owner = owner,
            writes = RotationAxis.values().associateWith { RotationAxisRequest.OneShot(yawDegrees, 1) },
        )
        state(safeNpc).core.submit(spec, gameTime(safeNpc))
        debug(safeNpc, "one_shot", owner, source, yawDegrees)
        return true
    }

    fun snapshot(npc: BlankNpcEntity?): RotationDisplayFrame? {
        if (npc == null) return null
        return RotationEntityExecutor.snapshot(npc)
    }

    /** Refreshes the head's continuous look at [targetPos]; it lapses unless kept every few ticks. */
    fun keepContinuousLookAtPosition(npc: BlankNpcEntity?, targetPos: Vec3?): Boolean {
        if (!canWrite(npc) || targetPos == null) return false
        val safeNpc = requireNotNull(npc)
        val eye = safeNpc.eyePosition
        val dx = targetPos.x - eye.x
        val dz = targetPos.z - eye.z
        // When the target is almost straight above or below the eye, the horizontal offset is near
        // zero and the heading is undefined, so the request is refused.
        if (dx * dx + dz * dz <= 1.0e-7) return false
        // atan2 measures from +x, and subtracting 90 gives a yaw where 0 faces +z. A target at +z
        // gives atan2(1,0)=90, so yaw 0; a target at -x gives 180-90=90.
        val yaw = (Math.toDegrees(atan2(dz, dx)) - 90.0).toFloat()
        if (!yaw.isFinite()) return false
        val spec = RotationRequestSpec.Continuous(
            owner = CONTINUOUS_LOOK_OWNER,
            writes = mapOf(
                RotationAxis.HEAD to RotationAxisRequest.Continuous(yaw, RotationAxisSpeeds.DEFAULT.headDegreesPerTick),
            ),
            expiresTick = gameTime(safeNpc) + CONTINUOUS_LOOK_TTL_TICKS,
        )
        state(safeNpc).core.submit(spec, gameTime(safeNpc))
        return true
    }

    fun stopContinuousLook(npc: BlankNpcEntity?, source: String): Boolean =
        cancelContinuous(npc, CONTINUOUS_LOOK_OWNER, source)

    private fun tickServer(npc: BlankNpcEntity): Boolean {
        // NPCs with no server state have never had a request, so there is nothing to tick.
        val state = servers[npc.uuid] ?: return false
        val gameTime = gameTime(npc)
        val active = state.core.activeRequests(gameTime)
        if (active.isEmpty()) {
            // Idle: the core follows the entity again, so yaw written elsewhere meanwhile becomes
            // the base the next request turns from.
            val pose = RotationEntityExecutor.snapshot(npc).current
            // Only rebuilt when the entity's pose differs, so an unchanged idle NPC keeps its
            // core.
            if (pose != state.core.frame.current) state.core = RotationCore(pose)
            return false
        }
        // The NPC counts as moving exactly when the active requests yield a movement facing yaw.
        val movementYaw = RotationSceneFacts.movementFacingYaw(active)
        val scene = RotationScene(
            hasTarget = RotationSceneFacts.hasContinuousLookRequest(active),
            moving = movementYaw != null,
            movementYaw = movementYaw,
        )
        val result = state.core.tick(gameTime, scene)
        // Nothing moved, so there is nothing to write or publish.
        if (result.changedAxes.isEmpty()) return false
        val frame = RotationEntityExecutor.applyFrame(npc, result.frame, result.changedAxes)
        publish(npc, state, frame)
        return true
    }

    private fun tickClient(npc: BlankNpcEntity): Boolean {
        // Given the entity's current sync version; a null result leaves the client state and the
        // entity untouched.
        val incoming = RotationDisplaySync.readSyncedFrame(npc, npc.rotationSyncVersion) ?: return false
        // The first frame seen for an NPC resolves against version 0 and the entity's own pose.
        val current = clients[npc.uuid] ?: SyncedRotationState(0, RotationEntityExecutor.snapshot(npc))
        val resolved = RotationDisplaySync.resolveClientFrame(incoming, current)
        clients[npc.uuid] = resolved
        // Skips writing when the entity already matches, so the tick reports false.
        if (RotationDisplaySync.isEntityAtFrame(npc, resolved.frame)) return false
        RotationDisplaySync.applyEntityFrame(npc, resolved.frame)
        return true
    }

    /** A new version is published only when the frame differs from the one already synced. */
    private fun publish(npc: BlankNpcEntity, state: ServerState, frame: RotationDisplayFrame) {
        if (RotationDisplaySync.isSyncedFrame(npc, frame)) return
        // The version wraps from Int.MAX_VALUE to 1, never to 0 or a negative value; for example
        // MAX_VALUE becomes 1 and 5 becomes 6.
        state.version = if (state.version >= Int.MAX_VALUE) 1 else state.version + 1
        RotationDisplaySync.publishServerFrame(npc, frame, state.version)
    }

    private fun state(npc: BlankNpcEntity): ServerState =
        servers.computeIfAbsent(npc.uuid) {
            ServerState(RotationCore(RotationEntityExecutor.snapshot(npc).current)).also {
                // Seeding from the entity's current sync version, with negatives clamped to 0,
                // lets a recreated state (after clear, for example) publish versions that continue
                // from the value already on the entity.
                it.version = npc.rotationSyncVersion.coerceAtLeast(0)
            }
        }

    /** Requests are only taken on the server, for live NPCs. */
    private fun canWrite(npc: BlankNpcEntity?): Boolean =
        npc != null && !npc.level().isClientSide && !npc.isRemoved && npc.isAlive

    /**
     * Request expiry and activity are measured in the level's game time.
     */
    private fun gameTime(npc: BlankNpcEntity): Long = npc.level().gameTime

    private fun debug(npc: BlankNpcEntity, action: String, owner: String, source: String, yaw: Float?) {
        // The level check skips building the log call and boxing its arguments when debug logging
        // is off.
        if (DbeNpc.LOGGER.isDebugEnabled) {
            DbeNpc.LOGGER.debug("rotation.request action={} owner={} source={} npc={} yaw={}", action, owner, source, npc.uuid, yaw)
        }
    }

    private companion object {
        /** The owner [RotationSceneFacts] looks for when it asks whether a continuous look is held. */
        const val CONTINUOUS_LOOK_OWNER = "continuous_look_goal"
        /**
         * With a 4-tick lifetime the head stops tracking shortly after
         * keepContinuousLookAtPosition is no longer called.
         */
        const val CONTINUOUS_LOOK_TTL_TICKS = 4L
    }
}
