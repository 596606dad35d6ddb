/*
 * Keeps one camera-control state per entity id and changes it only by building a new immutable
 * CameraControlState with copy. Each change takes a fresh number from a per-entity counter, stores
 * the result through publish, and sends it to the player when running on the server. The receiving
 * side calls cacheClientState, which keeps the higher version when updates arrive out of order.
 * Clearing a state with discard leaves the counter in place, so later versions for the same id
 * keep increasing.
 */
package cn.velvatec.npc.camera

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.network.camera.CameraControlSyncPayload
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.neoforged.neoforge.network.PacketDistributor
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs

object CameraControlService {
    /**
     * Version counters per entity id; discard never removes entries here.
     */
    private val versions = ConcurrentHashMap<Int, AtomicLong>()
    private val states = ConcurrentHashMap<Int, CameraControlState>()
    /**
     * A locked facing yaw closer than this to the cached one is not sent again.
     */
    private const val MIN_ACTION_FACING_SYNC_DEGREES = 0.5f
    private const val MIN_ACTION_FACING_SPEED_SYNC_DEGREES = 0.01f

    @JvmStatic
    fun cachedState(entityId: Int): CameraControlState? {
        return states[entityId]
    }

    @JvmStatic
    fun reset(player: Player?): Boolean {
        // Returns false only for a null player; every non-null call returns true, including calls
        // that publish nothing.
        player ?: return false
        // Starts from the cached state, so yaw, pitch and the action-facing fields survive the
        // reset.
        publish(
            player,
            nextState(player).copy(
                directionLocked = false,
                actionFacingLocked = false,
                shoulderView = false,
                fov = 0f,
                offsetX = 0f,
                offsetY = 0f,
                offsetZ = 0f,
                targetLocked = false,
                targetEntityId = -1,
                maxDistance = 0.0,
            ),
            "reset",
        )
        return true
    }

    @JvmStatic
    fun lockDirection(player: Player?, yaw: Float, pitch: Float, fov: Float = 0f): Boolean {
        player ?: return false
        publish(
            player,
            nextState(player).copy(
                directionLocked = true,
                yaw = yaw,
                pitch = pitch.coerceIn(-90f, 90f),
                fov = fov.coerceAtLeast(0f),
                targetLocked = false,
                targetEntityId = -1,
                maxDistance = 0.0,
            ),
            "lock_direction",
        )
        return true
    }

    @JvmStatic
    fun lockActionFacing(
        player: Player?,
        yaw: Float,
        maxDegreesPerTick: Float,
    ): Boolean {
        player ?: return false
        // With no cached state, nextState supplies one; the copy below then draws a further
        // version.
        val current = states[player.id] ?: nextState(player)
        val safeYaw = yaw.takeIf { it.isFinite() } ?: player.yRot
        // NaN, infinite or negative speeds fall back to 24; larger values are capped at 180
        // degrees per tick.
        val safeDegreesPerTick = maxDegreesPerTick
            .takeIf { it.isFinite() && it >= 0f }
            ?.coerceAtMost(180f)
            ?: 24f
        // Skips publishing only when facing is already locked, the yaw moved less than 0.5 degrees
        // and the speed changed by less than 0.01.
        if (!shouldSyncActionFacing(current.actionFacingLocked, current.actionFacingYaw, safeYaw) &&
            abs(current.actionFacingDegreesPerTick - safeDegreesPerTick) < MIN_ACTION_FACING_SPEED_SYNC_DEGREES
        ) {
            return true
        }
        publish(
            player,
            current.copy(
                version = nextVersion(player.id),
                actionFacingLocked = true,
                actionFacingYaw = safeYaw,
                actionFacingDegreesPerTick = safeDegreesPerTick,
            ),
            "lock_action_facing",
            logAtInfo = !current.actionFacingLocked,
        )
        return true
    }

    @JvmStatic
    fun unlockActionFacing(player: Player?): Boolean {
        player ?: return false
        // With no cached state there is no facing lock to release.
        val current = states[player.id] ?: return true
        if (!current.actionFacingLocked) {
            return true
        }
        publish(
            player,
            current.copy(
                version = nextVersion(player.id),
                actionFacingLocked = false,
                actionFacingYaw = player.yBodyRot,
            ),
            "unlock_action_facing",
        )
        return true
    }

    @JvmStatic
    fun cacheClientState(state: CameraControlState) {
        // Keep whichever of the cached and incoming states is newer
        states.compute(state.entityId) { _, current ->
            if (current == null || state.version >= current.version) {
                state
            } else {
                current
            }
        }
    }

    @JvmStatic
    fun discard(player: Player?) {
        if (player != null) {
            discard(player.id)
        }
    }

    @JvmStatic
    fun discard(entityId: Int) {
        states.remove(entityId)
    }

    @JvmStatic
    fun setShoulderView(player: Player?, enabled: Boolean): Boolean {
        player ?: return false
        val current = states[player.id] ?: nextState(player)
        if (current.shoulderView == enabled) {
            return true
        }
        publish(
            player,
            current.copy(
                version = nextVersion(player.id),
                shoulderView = enabled,
            ),
            if (enabled) "shoulder_view_on" else "shoulder_view_off",
        )
        return true
    }

    @JvmStatic
    fun setFov(player: Player?, fov: Float): Boolean {
        player ?: return false
        val current = states[player.id] ?: nextState(player)
        // Unlike setShoulderView, this publishes even when the value is unchanged.
        publish(
            player,
            current.copy(
                version = nextVersion(player.id),
                fov = fov.coerceIn(0f, 170f),
            ),
            "set_fov",
        )
        return true
    }

    @JvmStatic
    fun setOffset(player: Player?, x: Float, y: Float, z: Float): Boolean {
        player ?: return false
        val current = states[player.id] ?: nextState(player)
        publish(
            player,
            current.copy(
                version = nextVersion(player.id),
                offsetX = x,
                offsetY = y,
                offsetZ = z,
            ),
            "set_offset",
        )
        return true
    }

    @JvmStatic
    fun lockTarget(player: Player?, target: LivingEntity?, radius: Double): Boolean {
        if (player == null || target == null) {
            return false
        }
        publish(
            player,
            nextState(player).copy(
                directionLocked = false,
                targetLocked = true,
                targetEntityId = target.id,
                maxDistance = radius.coerceIn(1.0, 128.0),
            ),
            "lock_target",
        )
        return true
    }

    @JvmStatic
    fun unlockTarget(player: Player?): Boolean {
        player ?: return false
        val current = states[player.id] ?: nextState(player)
        // Publishes even if no target was locked.
        publish(
            player,
            current.copy(
                version = nextVersion(player.id),
                targetLocked = false,
                targetEntityId = -1,
                maxDistance = 0.0,
            ),
            "unlock_target",
        )
        return true
    }

    private fun nextState(player: Player): CameraControlState {
        // A missing state starts at version 0, but the copy always gets the next counter value, so
        // it is at least 1.
        return (states[player.id] ?: CameraControlState(entityId = player.id, version = 0L))
            .copy(version = nextVersion(player.id))
    }

    private fun nextVersion(entityId: Int): Long {
        return versions.computeIfAbsent(entityId) { AtomicLong(0L) }.incrementAndGet()
    }

    internal fun shouldSyncActionFacing(
        currentLocked: Boolean,
        currentYaw: Float,
        nextYaw: Float,
    ): Boolean {
        // A missing lock or a non-finite yaw always counts as a change.
        if (!currentLocked || !currentYaw.isFinite() || !nextYaw.isFinite()) {
            return true
        }
        // Signed yaw difference wrapped into [-180, 180)
        val delta = ((nextYaw - currentYaw + 180f) % 360f + 360f) % 360f - 180f
        return abs(delta) >= MIN_ACTION_FACING_SYNC_DEGREES
    }

    private fun publish(
        player: Player,
        state: CameraControlState,
        reason: String,
        logAtInfo: Boolean = true,
    ) {
        // The state is cached before sending, so later calls start from it even when nothing is
        // sent.
        states[player.id] = state
        // Tracing needs both logAtInfo and the JVM system property dbe_npc.camera_control_trace
        // set to true.
        if (logAtInfo && java.lang.Boolean.getBoolean("dbe_npc.camera_control_trace")) {
            DbeNpc.LOGGER.info(
                "[CameraControl] publish: reason={}, player={}, entityId={}, version={}, directionLocked={}, targetLocked={}, targetId={}, fov={}",
                reason,
                player.name.string,
                state.entityId,
                state.version,
                state.directionLocked,
                state.targetLocked,
                state.targetEntityId,
                state.fov,
            )
        }
        val level = player.level()
        // Only a server-side ServerPlayer sends the payload; on the client the state is only
        // cached.
        if (!level.isClientSide && player is ServerPlayer) {
            PacketDistributor.sendToPlayer(player, CameraControlSyncPayload(state))
        }
    }
}
