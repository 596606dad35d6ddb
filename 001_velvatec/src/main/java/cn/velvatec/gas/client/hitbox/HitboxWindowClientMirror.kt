package cn.velvatec.gas.client.hitbox

import cn.velvatec.gas.sync.HitboxWindowDebugSyncPayload
import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.collision.shapes.CollisionShape
import com.jme3.bullet.objects.PhysicsGhostObject
import com.jme3.math.Vector3f
import net.minecraft.client.Minecraft
import net.minecraft.world.phys.Vec3
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import org.joml.Matrix4f
import org.joml.Quaternionf
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The client's copy of the server's active hitbox windows, fed by [HitboxWindowDebugSyncPayload] and
 * drawn by the debug shape renderer. A window leaves the mirror when the server reports it inactive,
 * when its owner entity is gone, or when the client leaves the level.
 */
object HitboxWindowClientMirror {

    data class DebugRenderEntry(
        val body: PhysicsCollisionObject,
        val shape: CollisionShape,
        val transform: Matrix4f,
    )

    /**
     * A window is identified by entity, owner, scope and window id together, so the same window id
     * under another scope or owner is a separate entry.
     */
    private data class MirrorKey(
        val entityId: Int,
        val ownerUuid: UUID,
        val scopeId: String,
        val windowId: String,
    )

    /**
     * A state keeps one generation for its whole life; a newer generation replaces the state
     * instead of updating it.
     */
    private class MirrorState(
        val generation: Long,
        var previousCenter: Vec3,
        var center: Vec3,
        var half: Vec3,
        var rotation: Quaternionf,
    ) {
        /**
         * The half extents that the cached shape and body were built for; shapeOf rebuilds both
         * when half no longer equals this.
         */
        var shapeHalf: Vec3? = null
        var shape: CollisionShape? = null
        var body: PhysicsCollisionObject? = null
    }

    private val windows = ConcurrentHashMap<MirrorKey, MirrorState>()

    fun accept(payload: HitboxWindowDebugSyncPayload) {
        val key = MirrorKey(payload.entityId, payload.ownerUuid, payload.scopeId, payload.windowId)
        if (!payload.active) {
            // Only the generation that is shown may close it; a late close of an older window is ignored.
            windows.computeIfPresent(key) { _, state -> if (state.generation <= payload.generation) null else state }
            return
        }
        val state = windows[key]
        // A first sample or a newer generation starts a fresh state with previous and current
        // centre equal, so its first frame does not slide in from an older window's position.
        if (state == null || state.generation < payload.generation) {
            windows[key] = MirrorState(payload.generation, payload.center, payload.center, payload.half, Quaternionf(payload.rotation))
            return
        }
        // A sample from an older generation is dropped, so a late update cannot move a newer
        // window.
        if (state.generation > payload.generation) return
        // Same generation: the last centre becomes the previous one, so rendering interpolates
        // between the two latest samples.
        state.previousCenter = state.center
        state.center = payload.center
        state.half = payload.half
        // Copied into a new quaternion, so the mirror does not share the payload's instance.
        state.rotation = Quaternionf(payload.rotation)
    }

    fun clear() = windows.clear()

    /** One entry a mirrored window, its centre interpolated from the previous sample to the latest. */
    fun debugRenderEntries(partialTicks: Float): List<DebugRenderEntry> =
        windows.values.mapNotNull { state ->
            val shape = shapeOf(state) ?: return@mapNotNull null
            // shapeOf sets body together with shape, so this is present whenever a shape was
            // built.
            val body = state.body ?: return@mapNotNull null
            // Clamped so the centre never extrapolates past either sample.
            val t = partialTicks.toDouble().coerceIn(0.0, 1.0)
            val center = state.previousCenter.lerp(state.center, t)
            val transform = Matrix4f()
                .translation(center.x.toFloat(), center.y.toFloat(), center.z.toFloat())
                .rotate(state.rotation)
            DebugRenderEntry(body, shape, transform)
        }

    private fun shapeOf(state: MirrorState): CollisionShape? {
        // The cached shape is reused only while the half extents still compare equal to the ones
        // it was built with.
        if (state.shape != null && state.shapeHalf == state.half) return state.shape
        // If building fails, null is returned, the window is skipped this frame and the cached
        // fields keep their previous values.
        return runCatching {
            val half = state.half
            // Each half extent is floored at 0.001, so a zero or negative size still gives a box.
            val shape = BoxCollisionShape(
                Vector3f(half.x.toFloat().coerceAtLeast(0.001f), half.y.toFloat().coerceAtLeast(0.001f), half.z.toFloat().coerceAtLeast(0.001f))
            )
            state.shape = shape
            state.shapeHalf = half
            state.body = PhysicsGhostObject(shape)
            shape
        }.getOrNull()
    }

    @SubscribeEvent
    fun onClientTick(event: ClientTickEvent.Post) {
        val level = Minecraft.getInstance().level
        if (level == null) {
            // Without a level the client has left the world, and every window is dropped.
            windows.clear()
            return
        }
        // Windows whose owner entity the client no longer has are dropped each tick.
        windows.keys.removeIf { key -> level.getEntity(key.entityId) == null }
    }
}
