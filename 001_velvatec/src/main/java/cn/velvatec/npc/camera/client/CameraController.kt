package cn.velvatec.npc.camera.client

import cn.velvatec.npc.camera.CameraControlState
import cn.velvatec.npc.network.camera.C2STargetLockSwitchPayload
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.sqrt
import net.minecraft.client.Minecraft
import net.minecraft.util.Mth
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.projectile.ProjectileUtil
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import net.neoforged.bus.api.IEventBus
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.client.event.ViewportEvent
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.network.PacketDistributor

internal fun interpolateShoulderPresetProgress(
    previous: Float,
    current: Float,
    partialTick: Float
): Float {
    // Both the blend factor and the result are clamped, so out-of-range inputs still yield
    // progress in 0..1.
    return Mth.lerp(partialTick.coerceIn(0f, 1f), previous, current).coerceIn(0f, 1f)
}

/**
 * Client camera for the camera control state the server sends for the local player: target lock
 * (aim, picking and the shoulder camera look at the locked target), locked direction, shoulder view
 * with its transition, field of view, and Tab / Shift+Tab to switch the locked target.
 */
object CameraController {
    private const val SHOULDER_TRANSITION_TICKS = 8
    private const val LOCK_ANGLE_SMOOTH_SECONDS = 0.12
    private const val LOCK_DISTANCE_SMOOTH_SECONDS = 0.25

    @Volatile
    private var state: CameraControlState? = null
    private var registered = false

    private var shoulderProgress = 0f
    private var previousShoulderProgress = 0f

    private var smoothedAngles: Pair<Float, Float>? = null
    private var smoothedDistance: Double? = null
    private var lastFrameNanos = 0L
    private var lastDistanceFrameNanos = 0L

    @JvmStatic
    fun register(modEventBus: IEventBus) {
        if (registered) return
        registered = true
        NeoForge.EVENT_BUS.register(this)
    }

    /** Takes a state the server sent; states for other entities than the local player are kept by the handler only. */
    @JvmStatic
    fun applyState(state: CameraControlState) {
        val player = Minecraft.getInstance().player ?: return
        if (state.entityId != player.id) return
        if (!state.targetLocked) {
            smoothedAngles = null
            smoothedDistance = null
        }
        this.state = state
    }

    @JvmStatic
    fun isTargetLocking(entity: Entity?): Boolean {
        val player = Minecraft.getInstance().player ?: return false
        return entity != null && entity === player && getLockedTargetForLocal() != null
    }

    /** The locked target while it is alive and in the local player's level. */
    @JvmStatic
    fun getLockedTargetForLocal(): LivingEntity? {
        val current = state ?: return null
        if (!current.targetLocked || current.targetEntityId < 0) return null
        val level = Minecraft.getInstance().level ?: return null
        val target = level.getEntity(current.targetEntityId) as? LivingEntity ?: return null
        return target.takeIf { it.isAlive && !it.isRemoved }
    }

    /** Yaw and pitch from the player's eyes to the middle of the locked target. */
    @JvmStatic
    fun getLockOnAngles(player: Entity): Pair<Float, Float>? {
        if (!isTargetLocking(player)) return null
        val target = getLockedTargetForLocal() ?: return null
        return anglesBetween(player.eyePosition, Vec3(target.x, target.getY(0.5), target.z))
    }

    /** The rotation the shoulder camera should take; null when no lock applies. */
    @JvmStatic
    fun lockDesiredAnglesFor(player: Entity?): Pair<Float, Float>? = player?.let(::getLockOnAngles)

    /** The shoulder camera offset while locked, widening as the target gets further away. */
    @JvmStatic
    fun lockCameraOffset(): Vec3 {
        val preset = TargetLockCameraPreset.DEFAULT
        val player = Minecraft.getInstance().player
        val target = getLockedTargetForLocal()
        val distance = if (player != null && target != null) player.distanceTo(target).toDouble() else 0.0
        val desired = targetLockCameraDistance(distance, preset)
        val previous = smoothedDistance ?: desired
        val next = approachTargetLockCameraDistance(previous, desired, distanceFrameSeconds(), LOCK_DISTANCE_SMOOTH_SECONDS)
        smoothedDistance = next
        return Vec3(targetLockShoulderOffsetX(distance, preset), preset.shoulderOffsetY, next)
    }

    /**
     * The camera rotation for this frame in shoulder view: eased toward the target while locked,
     * the locked direction when one is set, otherwise null (the camera keeps its own).
     */
    @JvmStatic
    fun resolveShoulderSurfingCameraFrame(player: Entity, partialTicks: Float, cameraYaw: Float): Pair<Float, Float>? {
        val current = state ?: return null
        val desired = getLockOnAngles(player)
        if (desired != null) {
            val delta = frameSeconds()
            val start = smoothedAngles ?: (cameraYaw to player.getViewXRot(partialTicks))
            val eased = approachTargetLockCameraAngles(start, desired, delta, LOCK_ANGLE_SMOOTH_SECONDS)
            val limited = limitTargetLockCameraAngleStep(start, eased, delta)
            smoothedAngles = limited
            return limited
        }
        smoothedAngles = null
        return if (current.directionLocked) current.yaw to current.pitch else null
    }

    /** True while the server keeps the shoulder view on. */
    @JvmStatic
    fun isShoulderPerspectiveNodeControlled(): Boolean = state?.shoulderView == true

    /** True while the shoulder view is blending in or out. */
    @JvmStatic
    fun isShoulderPerspectiveTransitionActive(): Boolean {
        val progress = interpolateShoulderPresetProgress(previousShoulderProgress, shoulderProgress, 1f)
        return progress > 0f && progress < 1f
    }

    /**
     * Picks along the lock-on aim: the nearer of the block within blockRange and the entity within
     * entityRange.
     */
    @JvmStatic
    fun pickHitInLockOn(player: Player, blockRange: Double, entityRange: Double): HitResult? {
        val angles = getLockOnAngles(player) ?: return null
        val eye = player.eyePosition
        val direction = Vec3.directionFromRotation(angles.second, angles.first)
        val blockHit = player.level().clip(
            ClipContext(eye, eye.add(direction.scale(blockRange)), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player)
        )
        val entityEnd = eye.add(direction.scale(entityRange))
        val entityHit = ProjectileUtil.getEntityHitResult(
            player,
            eye,
            entityEnd,
            player.boundingBox.expandTowards(direction.scale(entityRange)).inflate(1.0),
            { it.isPickable && !it.isSpectator },
            entityRange * entityRange,
        )
        if (entityHit != null && (blockHit.type == HitResult.Type.MISS ||
                eye.distanceToSqr(entityHit.location) < eye.distanceToSqr(blockHit.location))
        ) {
            return entityHit
        }
        return blockHit
    }

    @SubscribeEvent
    fun onClientTick(event: ClientTickEvent.Post) {
        val player = Minecraft.getInstance().player
        if (player == null) {
            state = null
            shoulderProgress = 0f
            previousShoulderProgress = 0f
            return
        }
        previousShoulderProgress = shoulderProgress
        val step = 1f / SHOULDER_TRANSITION_TICKS
        shoulderProgress = if (state?.shoulderView == true) {
            (shoulderProgress + step).coerceAtMost(1f)
        } else {
            (shoulderProgress - step).coerceAtLeast(0f)
        }
    }

    @SubscribeEvent
    fun onComputeFov(event: ViewportEvent.ComputeFov) {
        val fov = state?.fov ?: return
        if (fov > 0f) event.fov = fov.toDouble()
    }

    @SubscribeEvent
    fun onKey(event: InputEvent.Key) {
        val minecraft = Minecraft.getInstance()
        if (minecraft.screen != null || !isTargetLocking(minecraft.player)) return
        val direction = targetLockTabDirection(event.key, event.action, event.modifiers) ?: return
        PacketDistributor.sendToServer(C2STargetLockSwitchPayload(direction))
    }

    private fun anglesBetween(from: Vec3, to: Vec3): Pair<Float, Float> {
        val dx = to.x - from.x
        val dy = to.y - from.y
        val dz = to.z - from.z
        val horizontal = sqrt(dx * dx + dz * dz)
        val yaw = Mth.wrapDegrees((atan2(dz, dx) * (180.0 / PI)).toFloat() - 90f)
        val pitch = Mth.wrapDegrees((-(atan2(dy, horizontal) * (180.0 / PI))).toFloat())
        return yaw to pitch
    }

    /** Seconds since the last camera frame asked, 0 on the first frame. */
    private fun frameSeconds(): Double {
        val now = System.nanoTime()
        val last = lastFrameNanos
        lastFrameNanos = now
        return if (last == 0L) 0.0 else (now - last) / 1_000_000_000.0
    }

    /** Seconds since the camera distance was last eased, 0 on the first frame. */
    private fun distanceFrameSeconds(): Double {
        val now = System.nanoTime()
        val last = lastDistanceFrameNanos
        lastDistanceFrameNanos = now
        return if (last == 0L) 0.0 else (now - last) / 1_000_000_000.0
    }
}
