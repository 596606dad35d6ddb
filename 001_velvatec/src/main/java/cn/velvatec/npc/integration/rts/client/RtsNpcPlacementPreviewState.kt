/*
 * Holds the client-side NPC placement preview: hover updates, a pending request and the server
 * reply move it between stages, and visual turns it into a frame for drawing. applyResult accepts
 * only the id last given to beginPending, and visual itself expires PENDING after 5 s and SUCCESS
 * after 220 ms, so it must keep being called for those stages to end.
 */
package cn.velvatec.npc.integration.rts.client

import kotlin.math.PI
import kotlin.math.sin
import net.minecraft.world.phys.Vec3

class RtsNpcPlacementPreviewState {
    private var kind = PlacementPreviewKind.IDLE
    private var target: Vec3? = null
    private var startedNanos = 0L
    private var pendingRequestId = 0L

    fun updateValid(next: Vec3?) {
        // Hover updates are ignored while a request awaits its reply or while the success flash is
        // showing.
        if (pendingRequestId != 0L || kind == PlacementPreviewKind.SUCCESS) return
        kind = if (next == null) PlacementPreviewKind.IDLE else PlacementPreviewKind.VALID
        target = next
    }

    fun beginPending(requestId: Long, next: Vec3, nowNanos: Long = System.nanoTime()) {
        pendingRequestId = requestId
        target = next
        startedNanos = nowNanos
        kind = PlacementPreviewKind.PENDING
    }

    fun applyResult(requestId: Long, ok: Boolean, nowNanos: Long = System.nanoTime()): Boolean {
        // Stale or unknown replies are dropped and return false; a failed reply falls back to
        // VALID and keeps the same target.
        if (requestId <= 0L || requestId != pendingRequestId) return false
        pendingRequestId = 0L
        startedNanos = nowNanos
        kind = if (ok) PlacementPreviewKind.SUCCESS else PlacementPreviewKind.VALID
        return true
    }

    fun visual(nowNanos: Long = System.nanoTime()): PlacementPreviewVisual {
        val elapsedMs = (nowNanos - startedNanos).coerceAtLeast(0L) / 1_000_000.0
        if (kind == PlacementPreviewKind.PENDING && elapsedMs >= 5_000.0) kind = PlacementPreviewKind.IDLE
        if (kind == PlacementPreviewKind.SUCCESS && elapsedMs >= 220.0) kind = PlacementPreviewKind.IDLE
        // Pending and success scale grows from 0 to 0.8 over 220 ms after startedNanos, with a
        // ±0.025 sine pulse while pending; e.g. at 55 ms, progress 0.25 gives 0.2, plus a pulse of
        // 0.025, for a scale of 0.225.
        val progress = (elapsedMs / 220.0).coerceIn(0.0, 1.0).toFloat()
        val pulse = if (kind == PlacementPreviewKind.PENDING) (sin(elapsedMs / 220.0 * PI * 2.0) * 0.025).toFloat() else 0f
        val scale = if (kind == PlacementPreviewKind.PENDING || kind == PlacementPreviewKind.SUCCESS) 0.8f * progress + pulse else 1f
        return PlacementPreviewVisual(kind, target, scale)
    }

    fun clear() {
        kind = PlacementPreviewKind.IDLE
        target = null
        startedNanos = 0L
        pendingRequestId = 0L
    }
}
