package cn.velvatec.gas.hitbox

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.npc.DbeNpc
import cn.velvatec.physics.body.attachToBone
import cn.velvatec.physics.body.attachToLocator
import cn.velvatec.physics.body.physicsAttachmentWorldMatrix
import cn.velvatec.physics.body.setOwner
import cn.velvatec.physics.level.PhysicsLevel
import cn.velvatec.tools.util.Subscription
import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.objects.PhysicsRigidBody
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf

object HitboxWindowRuntime {
    private val logger = DbeNpc.logger("HitboxWindow")
    private val windows = ConcurrentHashMap<WindowKey, WindowState>()

    private class WindowState(
        @Volatile private var config: WindowConfig,
        private val physicsLevel: PhysicsLevel,
        private val generation: Long,
        private val sensorOwner: HitboxSensorOwner
    ) {
        private val pendingContacts = ConcurrentLinkedQueue<PendingContact>()

        @Volatile
        private var sensor: PhysicsRigidBody? = null

        @Volatile
        private var subscription: Subscription? = null

        @Volatile
        private var closed: Boolean = false
        private var lastBounds: SensorBounds? = null
        @Volatile
        private var lastPhysicsBounds: SensorBounds? = null
        private var previousPhysicsBounds: SensorBounds? = null
        private var lastPoseSnapshotTick: Long = Long.MIN_VALUE

        // ── 链路诊断字段 ──
        @Volatile private var successfulPoseRefreshCount: Long = 0L
        @Volatile private var lastPoseRefreshNanos: Long = 0L
        @Volatile private var lastPoseRefreshTick: Long = 0L
        @Volatile
        private var lastRefreshDiagnosticNanos: Long = 0L

        // A closed window no longer claims its owner, so contacts reported after destroySensor are
        // not routed to it.
        fun ownsSensorOwner(owner: HitboxSensorOwner): Boolean = sensorOwner === owner && !closed

        fun refreshAttachedPose(
            owner: Entity,
            key: WindowKey
        ): SensorBounds? {
            if (!isAttachedToNotifySource()) return null
            // With no usable pose, the last physics bounds are returned unchanged so the caller
            // keeps testing against the previous sensor position instead of losing the hitbox for
            // that tick.
            val animatable = owner as? AnimationAnimatable ?: run {
                val fallback = lastPhysicsBounds
                logMissingPose(owner, key, "owner_not_animatable")
                return fallback
            }
            val worldMatrix = physicsAttachmentWorldMatrix(
                animatable = animatable,
                bone = config.sourceBone,
                socket = config.sourceSocket,
                offset = org.joml.Vector3f(
                    config.offset.x.toFloat(),
                    config.offset.y.toFloat(),
                    config.offset.z.toFloat()
                ),
                modelScale = 1f
            ) ?: run {
                val fallback = lastPhysicsBounds
                logMissingPose(owner, key, "attachment_pose_missing")
                return fallback
            }
            val worldCenter = worldMatrix.transformPosition(org.joml.Vector3f())
            val matrixScale = worldMatrix.getScale(org.joml.Vector3f())
            // Half extents take the matrix scale per axis and abs, so a mirrored bone (negative
            // scale) still yields positive extents; a 2×1×1 shape under scale (1, -2, 1) gives
            // half (1, 1, 0.5).
            val half = config.shape.scale(0.5).let {
                Vec3(
                    kotlin.math.abs(it.x * matrixScale.x),
                    kotlin.math.abs(it.y * matrixScale.y),
                    kotlin.math.abs(it.z * matrixScale.z)
                )
            }
            // The rotation is read unnormalized and then normalized because the matrix also
            // carries scale; a raw read would give a non-unit quaternion that Bullet and the AABB
            // math would misuse.
            val qj = worldMatrix.getUnnormalizedRotation(Quaternionf()).normalize()
            val rotation = Quaternion(qj.x, qj.y, qj.z, qj.w)
            val center = Vec3(worldCenter.x.toDouble(), worldCenter.y.toDouble(), worldCenter.z.toDouble())
            val bounds = SensorBounds(
                box = orientedWorldAabb(center, half, rotation),
                center = center,
                half = half,
                rotation = rotation
            )

            val gameTime = owner.level().gameTime
            val nowNanos = System.nanoTime()
            val prevBounds = lastPhysicsBounds
            val prevRefreshNanos = lastPoseRefreshNanos
            val prevRefreshTick = lastPoseRefreshTick
            // The previous snapshot advances once per game tick, so several refreshes in one tick
            // keep the pose from the prior tick as the sweep start instead of collapsing previous
            // and current into the same pose.
            if (gameTime != lastPoseSnapshotTick) {
                previousPhysicsBounds = lastPhysicsBounds
                lastPoseSnapshotTick = gameTime
            }
            lastBounds = bounds
            lastPhysicsBounds = bounds

            // ── 链路诊断：每次 refresh 计数 + 时间戳 ──
            successfulPoseRefreshCount += 1L
            lastPoseRefreshNanos = nowNanos
            lastPoseRefreshTick = gameTime
            // 本次 gap；prevRefreshNanos == 0 表示第一次刷新，跳过 diff。
            if (prevBounds != null && prevRefreshNanos > 0L) {
                val gapNanos = nowNanos - prevRefreshNanos
                // 刷新间隔至少 75 毫秒且距上次诊断日志至少 1 秒才输出，避免刷屏。
                if (gapNanos >= 75_000_000L && nowNanos - lastRefreshDiagnosticNanos >= 1_000_000_000L) {
                    lastRefreshDiagnosticNanos = nowNanos
                    val gapMs = gapNanos.toDouble() / 1_000_000.0
                    val posDelta = prevBounds.center.distanceTo(bounds.center)
                    val prevPose = prevBounds.toPoseSample()
                    val nowPose = bounds.toPoseSample()
                    val poseRotationDeltaDegrees = rotationDeltaDegrees(prevPose.rotation, nowPose.rotation)
                    val sampleCount = sampleHitboxPoses(prevPose, nowPose).size
                    logger.warn(
                        "[CombatHitboxTrace] phase=pose_gap side={} owner={} scope={} window={} generation={} gameTick={} tickGap={} gapMs={} distance={} rotationDegrees={} samples={} refreshes={}",
                        if (owner.level().isClientSide) "CLIENT" else "SERVER",
                        owner.id,
                        key.scopeId,
                        key.windowId,
                        generation,
                        gameTime,
                        if (prevRefreshTick == Long.MIN_VALUE) -1L else gameTime - prevRefreshTick,
                        gapMs,
                        posDelta,
                        poseRotationDeltaDegrees,
                        sampleCount,
                        successfulPoseRefreshCount
                    )
                }
            }
            physicsLevel.submitImmediateTask {
                // The queued task can run after the window was closed or replaced under the same
                // key, so it only writes when this exact state is still registered; otherwise a
                // stale window would move the live sensor.
                if (closed || windows[key] !== this) return@submitImmediateTask
                val body = sensor ?: return@submitImmediateTask
                body.setPhysicsLocation(vector3f(center))
                body.setPhysicsRotation(rotation)
                body.setPhysicsScale(Vector3f(matrixScale.x, matrixScale.y, matrixScale.z))
                body.activate()
            }
            return bounds
        }

        fun updateSensorBounds(
            owner: Entity,
            from: Vec3,
            to: Vec3,
            onPhysicsBoundsUpdated: (SensorBounds) -> Unit
        ): SensorBounds {
            val body = sensor
            val bounds = sensorBounds(from, to, config.shape, config.offset, owner)
            lastBounds = bounds
            physicsLevel.submitImmediateTask {
                if (closed) return@submitImmediateTask
                // Falls back to the body captured before queuing when the field was cleared in the
                // meantime; the closed check above still stops work after destroySensor.
                val sensor = sensor ?: body ?: return@submitImmediateTask
                sensor.setCollisionShape(BoxCollisionShape(bounds.half.x.toFloat(), bounds.half.y.toFloat(), bounds.half.z.toFloat()))
                // 未挂到骨骼/locator 时才直接写入位置
                if (config.sourceBone.isNullOrBlank() && config.sourceSocket.isNullOrBlank()) {
                    sensor.setPhysicsLocation(vector3f(bounds.center))
                }
                sensor.activate()
                // Bounds are read back from the body after the shape change, so lastPhysicsBounds
                // reflects what Bullet actually holds, not the requested values.
                captureSensorBounds(sensor)
                lastPhysicsBounds?.let(onPhysicsBoundsUpdated)
            }
            return bounds
        }

        private fun bindToNotifySource(owner: Entity, entry: PhysicsRigidBody) {
            val animatable = owner as? AnimationAnimatable ?: return
            val offset = org.joml.Vector3f(
                config.offset.x.toFloat(),
                config.offset.y.toFloat(),
                config.offset.z.toFloat()
            )
            // A socket takes precedence over a bone when both are set; blank names count as unset.
            val socket = config.sourceSocket?.takeIf(String::isNotBlank)
            val bone = config.sourceBone?.takeIf(String::isNotBlank)
            when {
                socket != null -> attachToLocator(entry, animatable, socket, offset)
                bone != null -> attachToBone(entry, animatable, bone, offset)
            }
        }

        fun drainContacts(): List<PendingContact> {
            val contacts = ArrayList<PendingContact>()
            while (true) {
                // Polls until empty; contacts added during the drain may land in this batch or the
                // next, but none are lost.
                contacts += pendingContacts.poll() ?: break
            }
            return contacts
        }

        fun enqueueContact(contact: PendingContact) {
            if (!closed) {
                pendingContacts += contact
            }
        }

        fun destroySensor() {
            // Closed is set first so enqueueContact and queued tasks stop touching this window
            // before the body is released.
            closed = true
            val body = sensor
            val sub = subscription
            sensor = null
            subscription = null
            // 在物理任务队列上释放订阅并移除 body。
            physicsLevel.submitImmediateTask {
                sub?.dispose()
                if (body != null) {
                    body.setOwner(null)
                    if (body.isInWorld()) {
                        physicsLevel.world.removeCollisionObject(body)
                    }
                }
                sensorOwner.allPhysicsBodies.clear()
            }
        }

        // Ready only once the body is in the physics world and at least one physics pose has been
        // captured.
        fun isReady(): Boolean = sensor?.isInWorld() == true && lastPhysicsBounds != null

        private fun captureSensorBounds(body: PhysicsRigidBody) {
            val center = body.getPhysicsLocation(null)
            val rotation = body.getPhysicsRotation(null)
            val shape = body.collisionShape as? BoxCollisionShape ?: return
            val half = shape.getHalfExtents(null)
            val centerVec = Vec3(center.x.toDouble(), center.y.toDouble(), center.z.toDouble())
            val halfVec = Vec3(half.x.toDouble(), half.y.toDouble(), half.z.toDouble())
            lastPhysicsBounds = SensorBounds(
                box = orientedWorldAabb(centerVec, halfVec, rotation),
                center = centerVec,
                half = halfVec,
                rotation = rotation
            )
        }

        fun searchBounds(owner: Entity, from: Vec3, to: Vec3): AABB {
            val previous = previousPhysicsBounds?.box
            // When no current pose exists, the previous box stands in for it, so the search area
            // becomes that single box rather than nothing.
            val current = lastPhysicsBounds?.box ?: previousPhysicsBounds?.box
            if (previous != null && current != null) {
                // Union of the last two ticks' boxes covers the whole sweep between poses, so fast
                // swings don't skip entities lying between samples.
                return previous.minmax(current)
            }
            lastPhysicsBounds?.box?.let { return it }
            // Order of preference: physics-confirmed box, then requested bounds, then a box swept
            // from the given positions.
            return lastBounds?.box ?: sweptBox(from, to, config.shape, config.offset, owner)
        }

        fun queryPoseBounds(): List<SensorBounds> {
            // No physics pose yet means nothing to test; a single pose without history gives one
            // sample, not an interpolated sweep.
            val current = lastPhysicsBounds ?: return emptyList()
            val previous = previousPhysicsBounds ?: return listOf(current)
            return sampleHitboxPoses(previous.toPoseSample(), current.toPoseSample()).map { sample ->
                val rotation = Quaternion(sample.rotation.x, sample.rotation.y, sample.rotation.z, sample.rotation.w)
                SensorBounds(
                    box = orientedWorldAabb(sample.center, sample.half, rotation),
                    center = sample.center,
                    half = sample.half,
                    rotation = rotation
                )
            }
        }

        fun attachedBounds(): SensorBounds? = lastPhysicsBounds

        fun poseRefreshCount(): Long = successfulPoseRefreshCount

        /**
         * 窗口关闭通知：若该窗口是 notify-source 模式（挂到骨骼/locator）却从未成功
         * 刷新过位姿，输出调试日志。
         */
        fun logCloseWithoutPoseRefresh(key: WindowKey) {
            if (!isAttachedToNotifySource() || successfulPoseRefreshCount > 0L) return
            logger.debug(
                "[CombatHitboxTrace] phase=window_closed_without_pose scope={} window={} generation={}",
                key.scopeId,
                key.windowId,
                generation
            )
        }

        private fun logMissingPose(owner: Entity, key: WindowKey, reason: String) {
            val nowNanos = System.nanoTime()
            // Shares the one-second throttle with the pose gap warning, so both kinds of
            // diagnostic together log at most once per second per window.
            if (nowNanos - lastRefreshDiagnosticNanos < 1_000_000_000L) return
            lastRefreshDiagnosticNanos = nowNanos
            logger.warn(
                "[CombatHitboxTrace] phase=pose_missing side={} owner={} scope={} window={} generation={} gameTick={} reason={} bone={} socket={}",
                if (owner.level().isClientSide) "CLIENT" else "SERVER",
                owner.id,
                key.scopeId,
                key.windowId,
                generation,
                owner.level().gameTime,
                reason,
                config.sourceBone,
                config.sourceSocket
            )
        }

        fun isAttachedToNotifySource(): Boolean =
            !config.sourceBone.isNullOrBlank() || !config.sourceSocket.isNullOrBlank()

        fun cacheAttackPreview(): Boolean = (config.customFields["window_fields"] as? Map<*, *>)
            ?.get("cacheAttackPreview") == true
    }
}
