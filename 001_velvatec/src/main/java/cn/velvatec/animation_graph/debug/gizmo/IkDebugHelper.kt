/*
 * Connects IK nodes to draggable debug gizmos on the client. applyDebugOverride and
 * applyPoleDebugOverride choose a position: the controller's override first, then the DebugBridge
 * override, then the resolved value. They pass that position to updateGizmo or updatePoleGizmo,
 * which either refresh an existing gizmo's component-space state or build a new one placed in
 * world space. A drag writes the new override to both DebugBridge and the controller, and a
 * finished drag sends it to the server. The gizmo ids are "ik_target_" or "ik_pole_" plus the node
 * id, and the create and remove paths share them.
 */
package cn.velvatec.animation_graph.debug.gizmo

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.debug.overlay.DebugBridge
import cn.velvatec.animation_graph.debug.sync.IkOverrideSyncPayload
import cn.velvatec.animation_graph.debug.sync.IkPoleOverrideSyncPayload
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.tools.util.math.SpaceConversion
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import org.joml.Vector3f
import org.slf4j.LoggerFactory

/**
 * IK 节点 Gizmo 辅助工具
 * 提供创建/管理 IK 节点 Gizmo 的通用方法
 */
@OnlyIn(Dist.CLIENT)
object IkDebugHelper {
    private val logger = LoggerFactory.getLogger(IkDebugHelper::class.java)
    /**
     * Squared-distance threshold for the jump log, so only moves longer than 0.01 units are
     * logged.
     */
    private const val LOG_COMPONENT_JUMP_SQR = 0.0001
    /**
     * Maps each gizmo id to the entity tick of its last jump check, so each gizmo has at most one
     * jump check per tick.
     */
    private val lastComponentJumpLoggedTick = ConcurrentHashMap<String, Int>()

    /**
     * 获取IK目标位置覆盖值
     *
     * 先从动画控制器读取调试覆盖值，没有时再从 DebugBridge 读取
     *
     * @param nodeId 节点ID
     * @return 覆盖的目标位置，无覆盖时返回 null
     */
    fun getTargetOverride(nodeId: String, animatable: AnimationAnimatable<*>, inputPose: PoseData?, model: ModelOrigin?): Vec3? {
        // When the controller holds an override for this node, the DebugBridge value is never
        // read.
        return animatable.animController.getIKDebugOverride(nodeId) ?: DebugBridge.getIKTargetOverride(nodeId)
    }

    /**
     * 获取IK极向量位置覆盖值
     *
     * 先从动画控制器读取调试覆盖值，没有时再从 DebugBridge 读取
     *
     * @param nodeId 节点ID
     * @return 覆盖的极向量位置，无覆盖时返回 null
     */
    fun getPoleTargetOverride(nodeId: String, animatable: AnimationAnimatable<*>, inputPose: PoseData?, model: ModelOrigin?): Vec3? {
        return animatable.animController.getIKPoleTargetDebugOverride(nodeId)
            ?: DebugBridge.getIKPoleTargetOverride(nodeId)
    }

    /**
     * 创建或更新 IK 目标 Gizmo
     *
     * 接受组件空间坐标，新建时转换为世界空间进行渲染。
     *
     * @param nodeId 节点ID
     * @param componentPosition IK目标位置（组件空间）
     * @param animatable 动画状态（用于坐标转换）
     *
     */
    fun updateGizmo(
        nodeId: String,
        componentPosition: Vec3,
        animatable: AnimationAnimatable<*>,
    ) {
        // With gizmos disabled or hidden, nothing is created or refreshed, so an existing gizmo
        // keeps its last component position.
        if (!DebugGizmoSystem.enabled || !DebugGizmoSystem.gizmosVisible) return

        // The same id is rebuilt in removeGizmo, so both paths must keep this prefix.
        val gizmoId = "ik_target_$nodeId"
        val existingGizmo = DebugGizmoSystem.getGizmo(gizmoId)

        // Existing-gizmo path: only component-space state, the strip flag, the update counter and
        // the animatable reference change here, and the world position is not recomputed.
        if (existingGizmo is IkTargetGizmo) {
            val prevComponent = existingGizmo.componentPosition
            existingGizmo.componentPosition = componentPosition
            // 本 tick 末端采样来源不是 GRAPH_RIGPASS 时，剥离一次 rootMotion delta
            existingGizmo.applyRootMotionStripDelta =
                animatable.animController.getIkSamplingSourceThisTick() != cn.velvatec.animation.playback.controller.AnimationPlaybackController.IkSamplingSource.GRAPH_RIGPASS
            // Counts component updates pushed into the gizmo; the counter is only incremented
            // here.
            existingGizmo.componentUpdatesSinceLastSample += 1

            // Swaps the weak reference when a different animatable instance arrives, so later drag
            // callbacks convert through the current instance; being weak, it does not keep the
            // animatable alive.
            if (existingGizmo.animatableRef?.get() !== animatable) {
                existingGizmo.animatableRef = WeakReference(animatable)
            }

            if (logger.isDebugEnabled && prevComponent != null) {
                val entity = animatable.animatable as? Entity
                val dSqr = prevComponent.distanceToSqr(componentPosition)
                val tick = entity?.tickCount
                // The put records this tick and returns the previous one. For example, the first
                // update in tick 40 gets 39 or null back and may log; a second update in tick 40
                // gets 40 back and is skipped. The tick is recorded even when the jump is too
                // small to log. Animatables that are not entities have a null tick and are checked
                // on every update.
                val shouldLog = tick == null || (lastComponentJumpLoggedTick.put(gizmoId, tick) != tick)
                if (shouldLog && dSqr > LOG_COMPONENT_JUMP_SQR) {
                    logger.debug(
                        "IkTargetGizmo '{}' component jump: nodeId={}, entityId={}, tick={}, speedSqr={}, prev={}, curr={}, dSqr={}",
                        gizmoId,
                        nodeId,
                        entity?.id,
                        tick,
                        entity?.deltaMovement?.lengthSqr() ?: 0.0,
                        prevComponent,
                        componentPosition,
                        dSqr,
                    )
                }
            }
        } else {
            // New-gizmo path: the component position goes through the world position matrix in
            // float precision to give the initial world position for rendering.
            val worldPosition = animatable.getWorldPositionMatrix().transformPosition(
                Vector3f(
                    componentPosition.x.toFloat(),
                    componentPosition.y.toFloat(),
                    componentPosition.z.toFloat(),
                )
            ).let { Vec3(it.x.toDouble(), it.y.toDouble(), it.z.toDouble()) }

            val newGizmo = IkTargetGizmo(gizmoId, worldPosition, nodeId)
            newGizmo.animatableRef = WeakReference(animatable)
            newGizmo.componentPosition = componentPosition
            newGizmo.applyRootMotionStripDelta =
                animatable.animController.getIkSamplingSourceThisTick() != cn.velvatec.animation.playback.controller.AnimationPlaybackController.IkSamplingSource.GRAPH_RIGPASS

            // Converts a dragged world position back to component space with the animatable the
            // gizmo currently holds. If that animatable has been collected, the drag changes
            // nothing. Writing to both DebugBridge and the controller lets getTargetOverride find
            // the value from either source.
            newGizmo.onValueChanged = changed@{ newWorldPos ->
                val current = newGizmo.animatableRef?.get() ?: return@changed
                val newComponentPos = SpaceConversion.positionToComponentSpace(
                    newWorldPos,
                    SpaceConversion.IkVectorSpace.WORLD,
                    current,
                )
                newGizmo.componentPosition = newComponentPos

                DebugBridge.setIKTargetOverride(nodeId, newComponentPos)
                current.animController.setIKDebugOverride(nodeId, newComponentPos)
            }

            // Runs once when a drag ends. Cancelled drags and collected animatables send nothing.
            // Because the id falls back to -1, only entity animatables sync; others keep a purely
            // local override.
            newGizmo.onDragEndCallback = { finalWorldPos, cancelled ->
                val current = newGizmo.animatableRef?.get()
                if (!cancelled && current != null) {
                    val entityId = (current.animatable as? Entity)?.id ?: -1
                    if (entityId >= 0) {
                        val newComponentPos = SpaceConversion.positionToComponentSpace(
                            finalWorldPos,
                            SpaceConversion.IkVectorSpace.WORLD,
                            current,
                        )
                        newGizmo.componentPosition = newComponentPos

                        // The final component-space position is recomputed from the drop point
                        // rather than taken from the last onValueChanged call.
                        IkOverrideSyncPayload.sendToServer(entityId, nodeId, newComponentPos)
                    }
                }
            }

            DebugGizmoSystem.registerGizmo(newGizmo)
            logger.debug("为节点 {} 创建 IkTargetGizmo", nodeId)
        }
    }

    /**
     * 创建或更新 IK 极向量 Gizmo
     *
     * 接受组件空间坐标，新建时转换为世界空间进行渲染。
     *
     * @param nodeId 节点ID
     * @param componentPosition 极向量位置（组件空间）
     * @param animatable 动画状态（用于坐标转换）
     *
     */
    fun updatePoleGizmo(
        nodeId: String,
        componentPosition: Vec3,
        animatable: AnimationAnimatable<*>,
    ) {
        if (!DebugGizmoSystem.enabled || !DebugGizmoSystem.gizmosVisible) return

        val gizmoId = "ik_pole_$nodeId"
        val existingGizmo = DebugGizmoSystem.getGizmo(gizmoId)

        // Poles reuse IkTargetGizmo. They differ from targets only in the id prefix, the colours,
        // the override setters and the sync payload.
        if (existingGizmo is IkTargetGizmo) {
            val prevComponent = existingGizmo.componentPosition
            existingGizmo.componentPosition = componentPosition
            existingGizmo.applyRootMotionStripDelta =
                animatable.animController.getIkSamplingSourceThisTick() != cn.velvatec.animation.playback.controller.AnimationPlaybackController.IkSamplingSource.GRAPH_RIGPASS
            existingGizmo.componentUpdatesSinceLastSample += 1

            if (existingGizmo.animatableRef?.get() !== animatable) {
                existingGizmo.animatableRef = WeakReference(animatable)
            }

            if (logger.isDebugEnabled && prevComponent != null) {
                val entity = animatable.animatable as? Entity
                val dSqr = prevComponent.distanceToSqr(componentPosition)
                val tick = entity?.tickCount
                val shouldLog = tick == null || (lastComponentJumpLoggedTick.put(gizmoId, tick) != tick)
                if (shouldLog && dSqr > LOG_COMPONENT_JUMP_SQR) {
                    logger.debug(
                        "IKPoleTargetGizmo '{}' component jump: nodeId={}, entityId={}, tick={}, speedSqr={}, prev={}, curr={}, dSqr={}",
                        gizmoId,
                        nodeId,
                        entity?.id,
                        tick,
                        entity?.deltaMovement?.lengthSqr() ?: 0.0,
                        prevComponent,
                        componentPosition,
                        dSqr,
                    )
                }
            }
        } else {
            val worldPosition = animatable.getWorldPositionMatrix().transformPosition(
                Vector3f(
                    componentPosition.x.toFloat(),
                    componentPosition.y.toFloat(),
                    componentPosition.z.toFloat(),
                )
            ).let { Vec3(it.x.toDouble(), it.y.toDouble(), it.z.toDouble()) }

            // The two colour arguments separate pole gizmos visually from target gizmos, which use
            // the constructor defaults.
            val newGizmo = IkTargetGizmo(
                gizmoId, worldPosition, nodeId,
                0xFFF59E0B.toInt(), 0xFFFCD34D.toInt()  // 与 IK 目标区分的配色
            )
            newGizmo.animatableRef = WeakReference(animatable)
            newGizmo.componentPosition = componentPosition
            newGizmo.applyRootMotionStripDelta =
                animatable.animController.getIkSamplingSourceThisTick() != cn.velvatec.animation.playback.controller.AnimationPlaybackController.IkSamplingSource.GRAPH_RIGPASS

            // Same round trip as the target callback, but the result goes to the pole override
            // stores, so getPoleTargetOverride picks it up.
            newGizmo.onValueChanged = changed@{ newWorldPos ->
                val current = newGizmo.animatableRef?.get() ?: return@changed
                val newComponentPos = SpaceConversion.positionToComponentSpace(
                    newWorldPos,
                    SpaceConversion.IkVectorSpace.WORLD,
                    current,
                )
                newGizmo.componentPosition = newComponentPos
                DebugBridge.setIKPoleTargetOverride(nodeId, newComponentPos)
                current.animController.setIKPoleTargetDebugOverride(nodeId, newComponentPos)
            }

            // Same rules as the target drag end: nothing is sent if the drag was cancelled, the
            // animatable is gone, or it is not an entity.
            newGizmo.onDragEndCallback = { finalWorldPos, cancelled ->
                val current = newGizmo.animatableRef?.get()
                if (!cancelled && current != null) {
                    val entityId = (current.animatable as? Entity)?.id ?: -1
                    if (entityId >= 0) {
                        val newComponentPos = SpaceConversion.positionToComponentSpace(
                            finalWorldPos,
                            SpaceConversion.IkVectorSpace.WORLD,
                            current,
                        )
                        newGizmo.componentPosition = newComponentPos

                        IkPoleOverrideSyncPayload.sendToServer(entityId, nodeId, newComponentPos)
                    }
                }
            }

            DebugGizmoSystem.registerGizmo(newGizmo)
            logger.debug("为节点 {} 创建 IKPoleTargetGizmo", nodeId)
        }
    }

    /**
     * 移除 IK 目标 Gizmo
     *
     * @param nodeId 节点ID
     * @param animatable 动画状态（可选，用于同步清除）
     */
    fun removeGizmo(nodeId: String, animatable: AnimationAnimatable<*>? = null) {
        // Without an animatable, only the gizmo and the DebugBridge override are cleared. Any
        // controller override stays and still wins in getTargetOverride.
        val gizmoId = "ik_target_$nodeId"
        DebugGizmoSystem.unregisterGizmo(gizmoId)
        DebugBridge.clearIKTargetOverride(nodeId)

        if (animatable != null) {
            (animatable).animController.clearIKDebugOverride(nodeId)
            val entityId = (animatable.animatable as? Entity)?.id ?: -1
            if (entityId >= 0) {
                // Sends null as the position for this node.
                IkOverrideSyncPayload.sendToServer(entityId, nodeId, null)
            }
        }
    }

    /**
     * 移除 IK 极向量 Gizmo
     *
     * @param nodeId 节点ID
     * @param animatable 动画状态（可选，用于同步清除）
     */
    fun removePoleGizmo(nodeId: String, animatable: AnimationAnimatable<*>? = null) {
        // Mirrors removeGizmo for the pole id, the pole override stores and the pole payload.
        val gizmoId = "ik_pole_$nodeId"
        DebugGizmoSystem.unregisterGizmo(gizmoId)
        DebugBridge.clearIKPoleTargetOverride(nodeId)

        if (animatable != null) {
            (animatable).animController.clearIKPoleTargetDebugOverride(nodeId)
            val entityId = (animatable.animatable as? Entity)?.id ?: -1
            if (entityId >= 0) {
                IkPoleOverrideSyncPayload.sendToServer(entityId, nodeId, null)
            }
        }
    }

    /**
     * 应用调试覆盖值和Gizmo渲染
     *
     * 有覆盖值时使用覆盖值，否则使用已解析的目标位置。
     *
     * Gizmo 拖拽通过 setIKDebugOverride 设置覆盖值。
     *
     * @param nodeId 节点ID
     * @param resolvedTarget 已解析的目标位置（Graph 或默认值）
     * @param animatable 动画状态
     * @param inputPose 输入姿态
     * @param model 模型
     * @return 应用调试覆盖后的最终目标位置
     */
    fun applyDebugOverride(
        nodeId: String,
        resolvedTarget: Vec3?,
        animatable: AnimationAnimatable<*>,
        inputPose: PoseData?,
        model: ModelOrigin?,
    ): Vec3? {
        // 读取覆盖值（先动画控制器，后 DebugBridge）
        val finalTarget = getTargetOverride(nodeId, animatable, inputPose, model) ?: resolvedTarget

        // 根据最终值更新Gizmo（无论来源如何，Gizmo都要显示当前值）
        finalTarget?.let { updateGizmo(nodeId, it, animatable) }

        // The override is returned even when gizmos are disabled, so an override still reaches the
        // IK solve while hidden. When neither an override nor a resolved target exists, the result
        // is null and the gizmo is left untouched.
        return finalTarget
    }

    /**
     * 应用极向量调试覆盖值和Gizmo渲染
     *
     * 与 applyDebugOverride 类似，但用于极向量 Gizmo
     *
     * @param nodeId 节点ID
     * @param resolvedTarget 已解析的极向量位置（Graph 或默认值）
     * @param animatable 动画状态
     * @param inputPose 输入姿态
     * @param model 模型
     * @return 应用调试覆盖后的最终极向量位置
     */
    fun applyPoleDebugOverride(
        nodeId: String,
        resolvedTarget: Vec3?,
        animatable: AnimationAnimatable<*>,
        inputPose: PoseData?,
        model: ModelOrigin?,
    ): Vec3? {
        // 读取覆盖值（先动画控制器，后 DebugBridge）
        val finalTarget = getPoleTargetOverride(nodeId, animatable, inputPose, model) ?: resolvedTarget

        // 根据最终值更新Gizmo
        finalTarget?.let { updatePoleGizmo(nodeId, it, animatable) }

        // As with targets, a null result leaves any existing pole gizmo at its last position, and
        // overrides still apply while gizmos are hidden.
        return finalTarget
    }
}
