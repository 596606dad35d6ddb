/*
 * Provides an entity-specific animation interface that builds two world matrices: one for
 * rendering, which may follow the visible mesh position, and one for the collision capsule, which
 * follows the entity's logical position. It also applies root-motion deltas. `applyRootMotion`
 * works as a pipeline. The blend weight is clamped, the delta is swept against collision, player
 * speed scales the horizontal axes, and the weight is applied. On a non-local-client physics host,
 * a task sets the rigid body's velocity. The weighted translation is queued on the animation
 * controller, and the yaw is written to the entity. Each stage is timed, and slow stages are
 * logged.
 */
package cn.velvatec.animation

import au.edu.federation.caliko.FabrikChain3D
import cn.velvatec.DbeCore
import cn.velvatec.animation.debug.RootMotionDiagnostics
import cn.velvatec.animation.ik.foot_planning.diagnostics.PredictIkReleaseDiagnostics
import cn.velvatec.animation.ik.runtime.IkEnvironmentSnapshot
import cn.velvatec.animation.ik.runtime.IkManager
import cn.velvatec.animation.playback.controller.AnimationPlaybackMode
import cn.velvatec.animation.root_motion.collision.RootMotionSweepSolver
import cn.velvatec.animation.root_motion.collision.resolvePredictIkTakeoverRootMotionDelta
import cn.velvatec.animation.rotation.RotationBodyYawWriter
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.renderer.shadow.ModelShadowRenderContext
import cn.velvatec.npc.player.PlayerMovementSpeedTransitionControl
import cn.velvatec.physics.PhysicsHost
import cn.velvatec.physics.body.PhysicsCollisionFunctionApplier
import cn.velvatec.physics.level.PhysicsTaskQueue
import cn.velvatec.physics.toBVector3f
import cn.velvatec.tools.util.math.toRadians
import com.jme3.bullet.objects.PhysicsRigidBody
import net.minecraft.util.Mth
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import kotlin.math.abs

/** 实体专用动画接口: 负责根运动、碰撞兜底与世界矩阵等能力。 */
interface AnimationEntityAnimatable<T : Entity> : AnimationAnimatable<T> {
    override val ikChains: Map<String, FabrikChain3D>

    override val ikManager: IkManager

    override val ikEnvironmentSnapshot: IkEnvironmentSnapshot?

    override val defaultModelIndex: ModelIndex get() = ModelIndex.of(animatable.type)

    /**
     * Translates to the entity position and then rotates about Y by π minus the body yaw in
     * radians. For example, a body yaw of 0° gives rotateY(π), a half turn, and a yaw of 90° gives
     * π/2.
     */
    override fun getWorldPositionMatrix(partialTicks: Number): Matrix4f {
        val basePos = animatable.getPosition(partialTicks.toFloat())
        // During the shadow pass the plain interpolated entity position is kept. Otherwise the
        // controller may replace it with the visible mesh position for this partial tick.
        val pos = if (ModelShadowRenderContext.isShadowPass()) {
            basePos
        } else {
            animController.getVisibleMeshWorldPositionInterpolated(partialTicks.toFloat(), basePos)
        }
        val worldMatrix = Matrix4f()
            .translate(pos.toVector3f())
            .rotateY(3.1415927f - toRadians(animatable.getPreciseBodyRotation(partialTicks.toFloat())))
        // In the shadow pass both candidate positions and the resulting matrix are recorded, so
        // the anchor that was chosen can be inspected afterwards.
        if (ModelShadowRenderContext.isShadowPass()) {
            ModelShadowRenderContext.recordEntityAnchor(
                entity = animatable,
                partialTick = partialTicks.toFloat(),
                basePosition = basePos,
                selectedPosition = pos,
                worldMatrix = worldMatrix
            )
        }
        return worldMatrix
    }

    /** 胶囊世界矩阵按真实逻辑位置(physicsPosition)计算，避免视觉/对象空间扰动污染碰撞体 */
    override fun getCapsuleWorldPositionMatrix(partialTicks: Number): Matrix4f {
        // Uses the same rotation as the render matrix but always the plain entity position, so
        // mesh-position adjustments never move the capsule.
        val basePos = animatable.getPosition(partialTicks.toFloat())
        return Matrix4f()
            .translate(basePos.toVector3f())
            .rotateY(3.1415927f - toRadians(animatable.getPreciseBodyRotation(partialTicks.toFloat())))
    }

    override val animLevel: Level get() = animatable.level()

    /** 将 RM 姿态增量直接应用到刚体/朝向，供 Render 再插值使用 */
    override fun applyRootMotion(deltaPos: Vec3, deltaYaw: Double, blendWeight: Double) {
        // On the client only the local player continues. Remote players and non-player entities
        // record a diagnostic (when enabled) and return without applying anything.
        if (animatable.level().isClientSide) {
            val player = animatable as? Player
            if (player == null || !player.isLocalPlayer) {
                val stage = "root_motion_apply"
                if (PredictIkReleaseDiagnostics.shouldRecord(player, stage)) {
                    PredictIkReleaseDiagnostics.record(player, stage,
                        "skipped=remote_client " +
                            "delta=${PredictIkReleaseDiagnostics.formatVec3(deltaPos)} " +
                            "deltaYaw=${PredictIkReleaseDiagnostics.formatFloat(deltaYaw)} " +
                            "blend=${PredictIkReleaseDiagnostics.formatFloat(blendWeight)}"
                    )
                }
                return
            }
        }
        // Clamps the weight to [0, 1]. For example, 1.4 becomes 1.0, and -0.2 becomes 0.0, which
        // then returns immediately.
        val w = blendWeight.coerceIn(0.0, 1.0)
        if (w <= 0.0) return
        // These per-stage timers stay at 0 for any stage that is skipped, so the slow-stage check
        // at the end only sees stages that actually ran.
        val applyStartNanos = System.nanoTime()
        var sweepNanos = 0L
        var speedNanos = 0L
        var physicsEnsureNanos = 0L
        var physicsSubmitNanos = 0L
        var enqueueNanos = 0L
        var yawNanos = 0L
        var flowLogNanos = 0L
        var releaseRecordNanos = 0L

        /** 位移判零阈值 */
        val POS_EPS = 1e-9
        // This is true only on the client for the local player, and always false on the server.
        val isClientLocal = animatable.level().isClientSide && (animatable as? Player)?.isLocalPlayer == true
        val side = if (animatable.level().isClientSide) "client" else "server"

        val controller = animController
        val rmConfig = controller.rootMotionConfig
        val rmPolicy = rmConfig.runtimePolicy
        val isPlayer = animatable is Player
        // Parallel graph handling needs both the controller mode and a policy that applies root
        // motion.
        val isParallelGraphMode = controller.mode == AnimationPlaybackMode.PARALLEL_GRAPH && rmPolicy.appliesRootMotion
        val graphAnimationController = controller.graphAnimationController
        val turnSystem = graphAnimationController?.turnSystem
        val useCustomSweep = controller.shouldUseCustomRootMotionSweep()
        // For players, root-motion yaw is suppressed while the turn system plays a turn animation.
        val suppressYawByTurn = isPlayer && (turnSystem?.isPlayingTurnAnimation == true)
        val allowRootMotionYaw = rmPolicy.ownsYawRotation && !suppressYawByTurn
        val sweepMode: String
        val safeDeltaPos = run {
            val sweepStartNanos = System.nanoTime()
            // Sweeps only when the squared length exceeds 1e-9 (a length above about 3.2e-5) and
            // sweeping is enabled. The custom takeover sweep is chosen over the default solver
            // when the controller asks for it.
            val sweptDelta = if (deltaPos.lengthSqr() > POS_EPS && controller.rootMotionSweepEnabled) {
                if (useCustomSweep) {
                    /** PredictIK takeover 时逐步运行时查询静态场 */
                    sweepMode = "predict_ik_takeover_step_assist"
                    resolvePredictIkTakeoverRootMotionDelta(animatable, deltaPos)
                } else {
                    sweepMode = "default"
                    RootMotionSweepSolver.resolveRootMotionDelta(animatable, deltaPos)
                }
            } else {
                // Even without a sweep, the mode string records whether the custom path would have
                // been used, for the logs below.
                sweepMode = if (useCustomSweep) {
                    "predict_ik_takeover_no_runtime_sweep"
                } else {
                    "disabled"
                }
                deltaPos
            }
            sweptDelta.also { sweepNanos = System.nanoTime() - sweepStartNanos }
        }

        /** 玩家按当前移动速度倍率缩放水平平移 delta（Y 与转向不缩放） */
        val speedStartNanos = System.nanoTime()
        // Only players get a speed multiplier; every other entity uses 1.0.
        val playerSpeedMultiplier = if (isPlayer) {
            PlayerMovementSpeedTransitionControl.currentMultiplier(animatable as? Player)
        } else {
            1.0
        }
        // Horizontal axes are scaled only when the multiplier differs from 1 by more than 1e-6.
        // For example, a multiplier of 1.3 turns (0.1, 0.05, 0.2) into (0.13, 0.05, 0.26).
        val speedScaledDeltaPos =
            if (abs(playerSpeedMultiplier - 1.0) > 1e-6) {
                Vec3(safeDeltaPos.x * playerSpeedMultiplier, safeDeltaPos.y, safeDeltaPos.z * playerSpeedMultiplier)
            } else {
                safeDeltaPos
            }
        // Scales all three axes by the weight. For example, w = 0.5 turns (0.13, 0.05, 0.26) into
        // (0.065, 0.025, 0.13).
        val rawFinalDeltaPos = Vec3(
            speedScaledDeltaPos.x * w,
            speedScaledDeltaPos.y * w,
            speedScaledDeltaPos.z * w
        )
        // The forward-push flag also feeds the wait flag below, so either condition zeroes
        // horizontal motion, but only for players in parallel graph mode.
        val suppressPlanarForMeshRecoveryForwardPush = isPlayer && isParallelGraphMode &&
            controller.shouldSuppressOtherHorizontalMotionForMeshRecoveryForwardPush()
        val suppressPlanarForMeshRecoveryWait = isPlayer && isParallelGraphMode &&
            (controller.shouldFreezeHorizontalMotionForMeshRecoveryWait() || suppressPlanarForMeshRecoveryForwardPush)
        // Keeps only the vertical component while horizontal motion is suppressed.
        val finalDeltaPos = if (suppressPlanarForMeshRecoveryWait) {
            Vec3(0.0, rawFinalDeltaPos.y, 0.0)
        } else {
            rawFinalDeltaPos
        }
        val finalDeltaYaw = deltaYaw * w
        // The physics delta is left unweighted because the physics task applies the weight per
        // axis itself. Horizontal axes are scaled by the weight, and vertical is blended with the
        // old velocity.
        val physicsDeltaPos = if (suppressPlanarForMeshRecoveryWait) {
            Vec3(0.0, speedScaledDeltaPos.y, 0.0)
        } else {
            speedScaledDeltaPos
        }
        speedNanos = System.nanoTime() - speedStartNanos

        // Verbose vertical diagnostics fire only when some Y component exceeds 1e-6, and only on
        // ticks divisible by 10.
        if (RootMotionDiagnostics.verboseEnabled() && (abs(deltaPos.y) > 1e-6 ||
                abs(safeDeltaPos.y) > 1e-6 || abs(finalDeltaPos.y) > 1e-6) && animatable.tickCount % 10 == 0) {
            val rmConfigNow = controller.rootMotionConfig
            DbeCore.LOGGER.info(
                "[RootMotion-Apply] side={} id={} mode={} axisMask={} inY={} safeY={} finalY={} dmY={} onGround={} noGravity={}",
                side,
                animatable.id,
                rmConfigNow.axisMask,
                deltaPos.y,
                safeDeltaPos.y,
                finalDeltaPos.y,
                animatable.deltaMovement.y,
                animatable.onGround(),
                animatable.isNoGravity
            )
        }

        /** 统一用物理速度驱动，Bullet 负责碰撞；仅服务端权威执行，客户端只视觉插值 */
        val asHost = animatable as? PhysicsHost
        // Physics is driven only on non-local sides for physics hosts under an applying policy.
        // Non-local clients already returned above, so in practice this runs on the server.
        if (asHost != null && !isClientLocal && rmPolicy.appliesRootMotion) {
            // 确保刚体已加入
            val ensureStartNanos = System.nanoTime()
            // The body must exist before the task runs; otherwise the lookup inside the task finds
            // nothing and the task returns early.
            PhysicsCollisionFunctionApplier.ensureBodyForEntity(animatable)
            physicsEnsureNanos = System.nanoTime() - ensureStartNanos
            val wF = w.toFloat()
            // PhysicsLevel 为后端无关的队列接口，此处仍通过 asHost 获取 body 后转为 PhysicsRigidBody 操作
            val submitStartNanos = System.nanoTime()
            (asHost.physicsLevel as PhysicsTaskQueue).submitImmediateTask {
                // If no rigid body is registered under "body", the whole task returns and neither
                // velocity is changed.
                val body = asHost.getPhysicsBody("body") as? PhysicsRigidBody ?: return@submitImmediateTask
                if (rmPolicy.appliesRootMotion) {
                    val oldV = body.getLinearVelocity(null)
                    // 位移 / dt 得到速度，与 Bullet 单位一致
                    val desiredV = physicsDeltaPos.toBVector3f().mult(60f)
                    // 水平速度不保留旧值，只取按权重缩放的目标速度；竖直方向仅在有竖直位移时与旧速度混合
                    val baseVx = 0f
                    val baseVz = 0f
                    val baseVy = oldV.y
                    val vx = baseVx + desiredV.x * wF
                    val vz = baseVz + desiredV.z * wF
                    // Vertical velocity is blended only when the swept delta has a Y component.
                    // For example, an old vy of -2, a desired vy of 1.5 and w = 0.5 give -0.25.
                    // Otherwise the old vy, such as gravity, is kept.
                    val vy = if (abs(safeDeltaPos.y) > POS_EPS) baseVy * (1 - wF) + desiredV.y * wF else baseVy
                    body.setLinearVelocity(com.jme3.math.Vector3f(vx, vy, vz))
                }
                // The angular target uses the raw deltaYaw times 60 and then blends by the weight,
                // while the entity yaw below uses the pre-weighted finalDeltaYaw.
                if (allowRootMotionYaw && abs(deltaYaw) > 1e-9) {
                    val oldW = body.getAngularVelocity(null)
                    val targetWy = (deltaYaw * 60).toFloat()
                    // 并行图模式下按策略清空旧的 Yaw 角速度
                    val clearOldAngular = isParallelGraphMode && rmPolicy.clearsExistingYawVelocity
                    val baseWy = if (clearOldAngular) 0f else oldW.y
                    val wy = baseWy * (1 - wF) + targetWy * wF
                    // Only the Y angular component changes; X and Z are carried over.
                    body.setAngularVelocity(com.jme3.math.Vector3f(oldW.x, wy, oldW.z))
                }
            }
            physicsSubmitNanos = System.nanoTime() - submitStartNanos
        }

        var queuedTranslation = false
        // The weighted translation is queued on both sides whenever it is non-negligible. Planar
        // velocity clearing is requested only for players in parallel graph mode whose policy asks
        // for it.
        if (rmPolicy.appliesRootMotion && finalDeltaPos.lengthSqr() > POS_EPS) {
            val enqueueStartNanos = System.nanoTime()
            controller.enqueueRootMotionTranslation(
                finalDeltaPos,
                isPlayer && isParallelGraphMode && rmPolicy.clearsExistingPlanarVelocity,
                controller.getIkSamplingDebugFrameIndex()
            )
            enqueueNanos = System.nanoTime() - enqueueStartNanos
            queuedTranslation = true
        }
        // The flow log is emitted only when tracing or verbose output is on and the logger accepts
        // info level.
        if ((RootMotionDiagnostics.issueTraceEnabled() || RootMotionDiagnostics.verboseEnabled()) && DbeCore.LOGGER.isInfoEnabled) {
            val flowLogStartNanos = System.nanoTime()
            DbeCore.LOGGER.info(
                "[RootMotion-ApplyFlow] entity={} side={} enabled={} applies={} retention={} weight={} in={} safe={} final={} queued={} dm={} suppressPlanar={} sweep={}",
                animatable.id,
                side,
                rmConfig.enabled,
                rmPolicy.appliesRootMotion,
                PredictIkReleaseDiagnostics.formatFloat(rmConfig.vanillaMovementRetention),
                PredictIkReleaseDiagnostics.formatFloat(w),
                PredictIkReleaseDiagnostics.formatVec3(deltaPos),
                PredictIkReleaseDiagnostics.formatVec3(safeDeltaPos),
                PredictIkReleaseDiagnostics.formatVec3(finalDeltaPos),
                queuedTranslation,
                PredictIkReleaseDiagnostics.formatVec3(animatable.deltaMovement),
                suppressPlanarForMeshRecoveryWait,
                sweepMode
            )
            flowLogNanos = System.nanoTime() - flowLogStartNanos
        }
        val releaseRecordStartNanos = System.nanoTime()
        val stage = "root_motion_apply"
        // Records the whole pipeline's intermediate values under the same stage name as the
        // early-return record above.
        if (PredictIkReleaseDiagnostics.shouldRecord(animatable, stage)) {
            PredictIkReleaseDiagnostics.record(animatable, stage,
                "axisMask=${rmConfig.axisMask} " +
                    "blend=${PredictIkReleaseDiagnostics.formatFloat(w)} " +
                    "deltaPos=${PredictIkReleaseDiagnostics.formatVec3(deltaPos)} " +
                    "safeDelta=${PredictIkReleaseDiagnostics.formatVec3(safeDeltaPos)} " +
                    "rawFinalDelta=${PredictIkReleaseDiagnostics.formatVec3(rawFinalDeltaPos)} " +
                    "finalDelta=${PredictIkReleaseDiagnostics.formatVec3(finalDeltaPos)} " +
                    "playerSpeedMultiplier=${PredictIkReleaseDiagnostics.formatFloat(playerSpeedMultiplier)} " +
                    "suppressPlanarForMeshRecoveryWait=$suppressPlanarForMeshRecoveryWait " +
                    "suppressPlanarForMeshRecoveryForwardPush=$suppressPlanarForMeshRecoveryForwardPush " +
                    "sweepMode=$sweepMode " +
                    "customSweep=$useCustomSweep " +
                    "deltaYaw=${PredictIkReleaseDiagnostics.formatFloat(finalDeltaYaw)} " +
                    "allowYaw=$allowRootMotionYaw " +
                    "queuedTranslation=$queuedTranslation " +
                    "dm=${PredictIkReleaseDiagnostics.formatVec3(animatable.deltaMovement)} " +
                    "onGround=${animatable.onGround()} noGravity=${animatable.isNoGravity}"
            )
        }
        releaseRecordNanos = System.nanoTime() - releaseRecordStartNanos

        // The yaw step treats finalDeltaYaw as radians. It converts the body yaw to radians, adds
        // the delta, and converts back, with wrapDegrees keeping the result in [-180, 180). For
        // example, 170° plus 0.349 rad (about 20°) gives 190°, which wraps to -170°.
        if (allowRootMotionYaw && abs(finalDeltaYaw) > 1e-9) {
            val yawStartNanos = System.nanoTime()
            val living = animatable as? LivingEntity
            val beforeBodyDeg = animatable.getPreciseBodyRotation(1.0f)
            val currentBodyRad = beforeBodyDeg * (Math.PI.toFloat() / 180f)
            val newBodyRad = currentBodyRad + finalDeltaYaw
            val newBodyDeg = Mth.wrapDegrees(Math.toDegrees(newBodyRad))
            val newBodyDegF = newBodyDeg.toFloat()
            // Living entities go through the writer, which sets body and view yaw together. Other
            // entities get the body rotation and yRot set directly.
            if (living != null) RotationBodyYawWriter.writeBodyAndViewYaw(living, "root_motion_apply", newBodyDegF) else {
                animatable.setYBodyRot(newBodyDegF)
                animatable.yRot = newBodyDegF
            }
            yawNanos = System.nanoTime() - yawStartNanos
        }

        val applyTotalNanos = System.nanoTime() - applyStartNanos
        // Logs a breakdown when the total or any single stage reaches 30 ms. The millisecond
        // values come from integer division, so 30.9 ms prints as 30.
        if (
            applyTotalNanos >= 30_000_000L ||
            sweepNanos >= 30_000_000L ||
            physicsEnsureNanos >= 30_000_000L ||
            physicsSubmitNanos >= 30_000_000L ||
            enqueueNanos >= 30_000_000L ||
            yawNanos >= 30_000_000L ||
            flowLogNanos >= 30_000_000L ||
            releaseRecordNanos >= 30_000_000L
        ) {
            DbeCore.LOGGER.info(
                "[RootMotionApplyStageDiag] side={} entity={} frame={} gameTick={} total={}ms sweep={}ms speed={}ms ensureBody={}ms physicsSubmit={}ms enqueue={}ms yaw={}ms flowLog={}ms releaseRecord={}ms sweepMode={} customSweep={} physicsHost={} queued={} in={} safe={} final={} yawDelta={} onGround={} noGravity={}",
                side,
                "${animatable.type.descriptionId}#${animatable.id}",
                controller.getIkSamplingDebugFrameIndex(),
                animatable.level().gameTime,
                applyTotalNanos / 1_000_000L,
                sweepNanos / 1_000_000L,
                speedNanos / 1_000_000L,
                physicsEnsureNanos / 1_000_000L,
                physicsSubmitNanos / 1_000_000L,
                enqueueNanos / 1_000_000L,
                yawNanos / 1_000_000L,
                flowLogNanos / 1_000_000L,
                releaseRecordNanos / 1_000_000L,
                sweepMode,
                useCustomSweep,
                asHost != null,
                queuedTranslation,
                PredictIkReleaseDiagnostics.formatVec3(deltaPos),
                PredictIkReleaseDiagnostics.formatVec3(safeDeltaPos),
                PredictIkReleaseDiagnostics.formatVec3(finalDeltaPos),
                PredictIkReleaseDiagnostics.formatFloat(finalDeltaYaw),
                animatable.onGround(),
                animatable.isNoGravity
            )
        }
    }

}
