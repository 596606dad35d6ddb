/*
 * Runs the client-side side of animation-graph debugging: it tracks which entity's
 * ParallelGraphInstance is observed and attaches a BridgeDebugHook to that instance while the
 * overlay is visible, a remote client is registered or ghost node-output collection is on,
 * detaching it otherwise. The hook forwards update and evaluate callbacks to a DebugDataCollector,
 * whose event bus hands each completed frame back to updateSnapshot, which stores it and, when
 * remote clients exist, broadcasts it on an IO coroutine. Thread-safe maps hold manual overrides
 * for IK targets, parameters and BlendSpace coordinates and definitions. Previews register
 * temporary graph definitions under __preview__ paths and switch the entity's controller to them,
 * remembering the original graph ID per entity so stopPreview or exitBlendSpacePreviewGraph can
 * switch back. Config, visibility, ghost and client changes must go through the provided setters,
 * because those rebuild the collector and re-evaluate hook attachment.
 */
package cn.velvatec.animation_graph.debug.overlay

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.GraphNodeType
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.debug.CompositeDebugHook
import cn.velvatec.animation_graph.debug.DebugCollectorConfig
import cn.velvatec.animation_graph.debug.DebugDataCollector
import cn.velvatec.animation_graph.debug.DebugEvent
import cn.velvatec.animation_graph.debug.DebugEventBus
import cn.velvatec.animation_graph.debug.DebugEventListener
import cn.velvatec.animation_graph.debug.DebugHook
import cn.velvatec.animation_graph.debug.FrameCompleteEvent
import cn.velvatec.animation_graph.debug.FrameDebugData
import cn.velvatec.animation_graph.debug.PreviewStateRegistry
import cn.velvatec.animation_graph.debug.buffer.DebugBufferConfig
import cn.velvatec.animation_graph.debug.buffer.DebugDataBuffer
import cn.velvatec.animation_graph.debug.server.DebugServerRegistry
import cn.velvatec.animation_graph.debug.server.NettyDebugServer
import cn.velvatec.animation_graph.debug.server.RemoteDebugClient
import cn.velvatec.animation_graph.definition.BlendSpaceDefinition
import cn.velvatec.animation_graph.definition.ConnectionDefinition
import cn.velvatec.animation_graph.definition.NodeDefinition
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.definition.ParameterDef
import cn.velvatec.animation_graph.definition.ParameterType
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.definition.PortReference
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.animation_graph.integration.GraphAnimationController
import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.ui.debug.BlendSpacePreviewScreen

import com.mojang.serialization.Dynamic
import com.mojang.serialization.JsonOps

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import net.minecraft.client.Minecraft
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

import org.slf4j.LoggerFactory

/**
 * 调试桥接器单例
 *
 * 管理调试状态、处理外部命令，并向远程客户端广播帧数据。
 * 使用 BridgeDebugHook 订阅动画图执行事件。
 */
@OnlyIn(Dist.CLIENT)
object DebugBridge {

    private val logger = LoggerFactory.getLogger(DebugBridge::class.java)


    /**
     * Every assignment, even of an equal value, replaces the bridge hook's DebugDataCollector with
     * one built from the new settings, so the previous collector instance is discarded; hook
     * attachment itself is not re-evaluated here.
     */
    @Volatile
    var config: DebugOverlayConfig = DebugOverlayConfig.DEFAULT
        set(value) {
            field = value
            bridgeHook.onConfigChanged(value)
        }

    /**
     * Read by createCollector when a collector is built and by wantsDebugHook; change it only
     * through setCollectNodeOutputsForGhost so both the collector and the attachment pick up the
     * new value.
     */
    @Volatile
    private var collectNodeOutputsForGhost: Boolean = false

    // ==================== 状态 ====================


    /** 目标实体 ID（null 表示自动跟踪玩家） */
    @Volatile
    private var targetEntityId: Int? = null

    /** 当前调试快照 */
    private val currentSnapshotRef = AtomicReference<FrameDebugData?>(null)

    /** 调试覆盖层是否可见 */
    @Volatile
    private var overlayVisibleFlag = false

    /** 主调试面板是否可见（权重面板区域） */
    @Volatile
    var weightsPanelVisible: Boolean = true
        /**
         * Readable from outside but changed only through togglePanel and setPanelVisible; unlike
         * the overlay flag, these panel flags play no part in hook attachment.
         */
        private set

    /** 调试面板是否可见（状态机区域） */
    @Volatile
    var stateMachinePanelVisible: Boolean = true
        private set

    /** 调试面板是否可见（性能图表区域） */
    @Volatile
    var performancePanelVisible: Boolean = true
        private set

    /** PredictIK 轨迹 Ghost 是否可见 */
    @Volatile
    private var predictIkTrajectoryFlag = false

    /** 帧数据缓冲区（用于 seek/timeline） */
    val frameBuffer = DebugDataBuffer(DebugBufferConfig(300, false))


    /** 连接的远程客户端列表 */
    private val remoteClients = CopyOnWriteArrayList<RemoteDebugClient>()

    /** 用于异步广播的协程作用域 */
    private val broadcastScope = CoroutineScope(
        Dispatchers.IO + SupervisorJob()
    )

    /** 调试钩子 */
    private val bridgeHook = BridgeDebugHook()

    /** 当前附加的目标（使用弱引用避免阻止 GC） */
    @Volatile
    private var lastAttachedInstance: WeakReference<ParallelGraphInstance>? = null

    /** 当前选中的骨骼名称（供 3D 预览高亮显示） */
    @Volatile
    var selectedBoneName: String? = null
        private set

    /** IK 目标覆盖（nodeId -> position） */
    private val ikTargetOverrides = ConcurrentHashMap<String, Vec3>()

    /** IK 极向目标覆盖（nodeId -> position） */
    private val ikPoleTargetOverrides = ConcurrentHashMap<String, Vec3>()

    /** BlendSpace 预览坐标（blendSpaceId -> state） */
    private val blendSpacePreviewOverrides = ConcurrentHashMap<String, BlendSpacePreviewState>()

    /** BlendSpace 预览定义（blendSpaceId -> definition state） */
    private val blendSpacePreviewDefinitions = ConcurrentHashMap<String, BlendSpacePreviewDefinitionState>()

    /**
     * Sample coordinates for one BlendSpace preview, tagged with the requesting entity;
     * clearBlendSpacePreview compares entityId so one entity cannot clear another's coordinates
     * for the same blendSpaceId, while getBlendSpacePreview returns the entry whatever its entity.
     */
    data class BlendSpacePreviewState(
        val x: Float,
        val y: Float,
        val entityId: Int,
    )

    /** BlendSpace 预览原始图 ID（entityId -> graphId） */
    private val previewOriginalGraphIds = ConcurrentHashMap<Int, ResourceLocation>()

    /** 预览状态（entityId -> state） */
    private val previewStates = ConcurrentHashMap<Int, PreviewState>()

    /** 参数覆盖（paramName -> value） */
    private val parameterOverrides = ConcurrentHashMap<String, Any>()

    // ==================== 状态查询 ====================

    /**
     * 调试覆盖层是否可见
     */
    val overlayVisible: Boolean
        get() = overlayVisibleFlag

    /**
     * PredictIK 轨迹 Ghost 是否可见
     */
    val predictIkTrajectoryVisible: Boolean
        get() = predictIkTrajectoryFlag

    /**
     * 当前调试快照
     */
    val currentSnapshot: FrameDebugData?
        get() = currentSnapshotRef.get()

    /**
     * 设置是否为 Ghost 收集节点输出，并刷新钩子
     */
    internal fun setCollectNodeOutputsForGhost(enabled: Boolean) {
        collectNodeOutputsForGhost = enabled
        // The collector is rebuilt because createCollector copies this flag into
        // DebugCollectorConfig at construction, so changing the field alone would not reach an
        // existing collector. Attachment is then re-evaluated, since the flag is one of the three
        // reasons wantsDebugHook accepts.
        bridgeHook.onConfigChanged(config)
        updateDebugHookAttachment()
    }

    /**
     * 快照是否已过期/过时
     */
    fun isSnapshotStale(): Boolean {
        // A missing snapshot reports true here and also in isSnapshotExpired, so callers see both
        // states at once when no frame exists.
        val snapshot = currentSnapshot ?: return true
        val age = System.currentTimeMillis() - snapshot.timestamp
        // Stale and expired are disjoint bands of age: with thresholds of, for example, 500 and
        // 2000 ms, an age of 800 is stale but not expired, and 2500 is expired but no longer
        // stale.
        return age > config.snapshotStaleThresholdMs && age <= config.snapshotExpiredThresholdMs
    }

    fun isSnapshotExpired(): Boolean {
        val snapshot = currentSnapshot ?: return true
        val age = System.currentTimeMillis() - snapshot.timestamp
        return age > config.snapshotExpiredThresholdMs
    }

    /**
     * 获取快照年龄（毫秒）
     */
    fun getSnapshotAgeMs(): Long {
        // Long.MAX_VALUE stands for no snapshot, so comparing it against any threshold treats it
        // as older than everything.
        val snapshot = currentSnapshot ?: return Long.MAX_VALUE
        return System.currentTimeMillis() - snapshot.timestamp
    }

    /**
     * 获取目标实体
     */
    val targetEntity: Entity?
        get() {
            val mc = Minecraft.getInstance()
            // Without a loaded level there is no target, even in player-follow mode.
            val level = mc.level ?: return null

            // The id is read once into a local so a concurrent setTargetEntity cannot change it
            // between the null check and the lookup. A null id follows the local player; a set id
            // whose entity has left the level yields null rather than falling back to the player.
            val id = targetEntityId
            return if (id != null) {
                level.getEntity(id)
            } else {
                mc.player
            }
        }

    /**
     * 获取目标并行图实例
     */
    fun getTargetGraphInstance(): ParallelGraphInstance? {
        val entity = targetEntity ?: return null
        // An entity that is not AnimationAnimatable yields null here instead of throwing.
        return (entity as? AnimationAnimatable<*>)?.animController?.graphInstance
    }

    /**
     * 获取目标图控制器
     */
    fun getTargetGraphController(): GraphAnimationController? {
        val entity = targetEntity ?: return null
        return (entity as? AnimationAnimatable<*>)?.animController?.graphAnimationController
    }

    // ==================== 控制方法 ====================

    /**
     * 设置调试目标实体
     *
     * @param entityId 目标实体 ID（null 表示自动跟踪玩家）
     * @return 是否设置成功
     */
    fun setTargetEntity(entityId: Int?): Boolean {
        // The hook is detached before the id changes because detachDebugHook finds its instance
        // through the current target, falling back to the weakly held last instance; detaching
        // afterwards would inspect the new entity and leave the old instance hooked.
        detachDebugHook()

        if (entityId == null) {
            this.targetEntityId = null
            logger.info("调试目标已重置为自动跟踪玩家")
            updateDebugHookAttachment()
            return true
        }

        val mc = Minecraft.getInstance()
        val level = mc.level ?: return false

        val entity = level.getEntity(entityId)
        // Returning here leaves targetEntityId unchanged, and the hook detached above is not
        // re-attached on this path.
        if (entity == null) {
            logger.warn("实体 {} 不存在", entityId)
            return false
        }

        // Only entities implementing AnimationAnimatable are accepted, since
        // getTargetGraphInstance reaches the graph through that interface.
        if (entity !is AnimationAnimatable<*>) {
            logger.warn("实体 {} 没有动画系统", entityId)
            return false
        }

        this.targetEntityId = entityId
        logger.info("调试目标已设置为实体 {}", entityId)

        updateDebugHookAttachment()
        return true
    }

    /**
     * 切换调试覆盖层显示
     */
    fun toggleOverlay() {
        // Attachment is re-evaluated after each flip; hiding the overlay detaches the hook only
        // when no remote client and no ghost collection still want it.
        overlayVisibleFlag = !overlayVisibleFlag
        updateDebugHookAttachment()
        logger.info("调试覆盖层: {}", if (overlayVisible) "显示" else "隐藏")
    }

    /**
     * 设置调试覆盖层显示
     */
    fun setOverlayVisible(visible: Boolean) {
        // Setting the current value again does nothing, so repeated calls do not detach and
        // re-attach the hook.
        if (overlayVisibleFlag != visible) {
            overlayVisibleFlag = visible
            updateDebugHookAttachment()
        }
    }

    /**
     * 切换 PredictIK 轨迹 Ghost 显示
     */
    fun togglePredictIkTrajectory() {
        // This flag only affects display: it is not part of wantsDebugHook, so toggling it never
        // attaches or detaches the hook.
        predictIkTrajectoryFlag = !predictIkTrajectoryFlag
        logger.info("PredictIK 轨迹: {}", if (predictIkTrajectoryVisible) "显示" else "隐藏")
    }

    /**
     * 设置 PredictIK 轨迹 Ghost 显示
     */
    fun setPredictIkTrajectoryVisible(visible: Boolean) {
        predictIkTrajectoryFlag = visible
    }

    /**
     * 切换调试面板
     *
     * @param panelName 面板名称：weights、statemachine/state、performance/perf、predictik/pik/predict_ik
     * @return 是否成功切换
     */
    fun togglePanel(panelName: String): Boolean {
        // Names are matched after lowercase(), so 'Weights' and 'PERF' both work; an unknown name
        // returns false and changes nothing. The predictik aliases flip the same flag as
        // togglePredictIkTrajectory.
        return when (panelName.lowercase()) {
            "weights" -> {
                weightsPanelVisible = !weightsPanelVisible
                true
            }
            "statemachine", "state" -> {
                stateMachinePanelVisible = !stateMachinePanelVisible
                true
            }
            "performance", "perf" -> {
                performancePanelVisible = !performancePanelVisible
                true
            }
            "predictik", "pik", "predict_ik" -> {
                predictIkTrajectoryFlag = !predictIkTrajectoryFlag
                true
            }
            else -> false
        }
    }

    /**
     * 设置调试面板可见性
     *
     * @param panelName 面板名称：weights、statemachine/state、performance/perf、predictik/pik/predict_ik
     * @param visible 是否可见
     * @return 是否成功设置
     */
    fun setPanelVisible(panelName: String, visible: Boolean): Boolean {
        // Same name table as togglePanel, but assigns instead of flipping, so calling it twice
        // with the same value leaves the same result.
        return when (panelName.lowercase()) {
            "weights" -> {
                weightsPanelVisible = visible
                true
            }
            "statemachine", "state" -> {
                stateMachinePanelVisible = visible
                true
            }
            "performance", "perf" -> {
                performancePanelVisible = visible
                true
            }
            "predictik", "pik", "predict_ik" -> {
                predictIkTrajectoryFlag = visible
                true
            }
            else -> false
        }
    }

    /**
     * Called from BridgeEventBus, possibly on a Default-dispatcher coroutine when async dispatch
     * is configured, which is why the snapshot sits in an AtomicReference. Broadcasting is skipped
     * when there are no remote clients, so no coroutine is launched per frame when nobody listens.
     */
    internal fun updateSnapshot(snapshot: FrameDebugData) {
        currentSnapshotRef.set(snapshot)
        if (remoteClients.isNotEmpty()) {
            broadcastToRemoteClients(snapshot)
        }
    }

    /**
     * Replaces the displayed snapshot without broadcasting, for frames picked by seeking; while
     * the hook stays attached, the next frame delivered through updateSnapshot overwrites it.
     */
    fun setSeekedSnapshot(snapshot: FrameDebugData) {
        currentSnapshotRef.set(snapshot)
    }

    /**
     * The contains check keeps each client listed once. Attachment is re-evaluated even for a
     * client already present; if bridgeHook is already the instance's hook, attachDebugHook leaves
     * it as it is rather than adding it twice.
     */
    fun registerRemoteClient(client: RemoteDebugClient) {
        if (!remoteClients.contains(client)) {
            remoteClients.add(client)
            logger.info("远程客户端已注册: {}", client.clientId)
        }
        updateDebugHookAttachment()
    }

    /**
     * Attachment is re-evaluated only when a client was actually removed; if it was the last
     * client and neither the overlay nor ghost collection wants the hook, the hook is detached and
     * the current snapshot cleared.
     */
    fun unregisterRemoteClient(client: RemoteDebugClient): Boolean {
        val removed = remoteClients.remove(client)
        if (removed) {
            logger.info("远程客户端已注销: {}", client.clientId)
        }

        if (removed) {
            updateDebugHookAttachment()
        }
        return removed
    }

    fun getRemoteClientCount(): Int = remoteClients.size

    fun hasRemoteClients(): Boolean = remoteClients.isNotEmpty()

    /**
     * Detaches and re-attaches so the hook ends up on whatever instance getTargetGraphInstance
     * returns now; it does nothing when no reason for the hook exists, and the detach step also
     * clears the current snapshot.
     */
    fun refreshDebugHook() {
        if (!wantsDebugHook()) return
        detachDebugHook()
        attachDebugHook()
    }

    private fun wantsDebugHook(): Boolean {
        // The three reasons to keep the hook attached; panel visibility and the PredictIK flag are
        // not among them.
        return overlayVisible || remoteClients.isNotEmpty() || collectNodeOutputsForGhost
    }

    private fun updateDebugHookAttachment() {
        if (wantsDebugHook()) {
            attachDebugHook()
        } else {
            detachDebugHook()
        }
    }

    /**
     * Each frame is sent from an IO coroutine, so sendFrame calls do not run on the caller's
     * thread. Iterating the CopyOnWriteArrayList walks a snapshot, so clients joining or leaving
     * mid-broadcast cause no ConcurrentModificationException.
     */
    private fun broadcastToRemoteClients(frame: FrameDebugData) {
        broadcastScope.launch {
            remoteClients.forEach { client ->
                try {
                    val subscribedGraphId = client.subscribedGraphId
                    // A client with no subscribedGraphId receives frames from every graph;
                    // otherwise only frames whose graphId equals its subscription.
                    if (subscribedGraphId == null || subscribedGraphId == frame.graphId) {
                        client.sendFrame(frame)
                    }
                } catch (e: Exception) {
                    // A failure is logged per client and does not stop delivery to the remaining
                    // clients; the SupervisorJob in broadcastScope keeps one failed launch from
                    // cancelling later broadcasts.
                    logger.debug("广播帧数据到客户端 {} 失败", client.clientId, e)
                }
            }
        }
    }


    /**
     * 选择骨骼（用于 3D 预览高亮）
     */
    fun selectBone(boneName: String) {
        // Only stored for readers of selectedBoneName; nothing in this object reacts to the
        // selection.
        selectedBoneName = boneName
        logger.info("选择骨骼: {}", boneName)
    }

    /**
     * 清除骨骼选择
     */
    fun clearSelectedBone() {
        selectedBoneName = null
        logger.info("清除骨骼选择")
    }

    /**
     * 设置 IK 目标覆盖
     */
    fun setIKTargetOverride(nodeId: String, position: Vec3) {
        // Keyed by node id, so a later call for the same node replaces the earlier position; the
        // pole-target map below follows the same rule.
        ikTargetOverrides[nodeId] = position
        logger.debug("设置 IK 目标覆盖 (component): {} -> {}", nodeId, position)
    }

    /**
     * 设置 IK 极向目标覆盖
     */
    fun setIKPoleTargetOverride(nodeId: String, position: Vec3) {
        ikPoleTargetOverrides[nodeId] = position
        logger.debug("设置 IK 极向目标覆盖 (component): {} -> {}", nodeId, position)
    }

    /**
     * 获取 IK 目标覆盖
     */
    fun getIKTargetOverride(nodeId: String): Vec3? {
        return ikTargetOverrides[nodeId]
    }

    /**
     * 获取 IK 极向目标覆盖
     */
    fun getIKPoleTargetOverride(nodeId: String): Vec3? {
        return ikPoleTargetOverrides[nodeId]
    }

    /**
     * 清除 IK 目标覆盖
     */
    fun clearIKTargetOverride(nodeId: String) {
        ikTargetOverrides.remove(nodeId)
        logger.debug("清除 IK 目标覆盖: {}", nodeId)
    }

    /**
     * 清除 IK 极向目标覆盖
     */
    fun clearIKPoleTargetOverride(nodeId: String) {
        ikPoleTargetOverrides.remove(nodeId)
        logger.debug("清除 IK 极向目标覆盖: {}", nodeId)
    }

    /**
     * 清除所有 IK 目标覆盖
     */
    fun clearAllIKTargetOverrides() {
        ikTargetOverrides.clear()
        logger.info("清除所有 IK 目标覆盖")
    }

    /**
     * 清除所有 IK 极向目标覆盖
     */
    fun clearAllIKPoleTargetOverrides() {
        ikPoleTargetOverrides.clear()
        logger.info("清除所有 IK 极向目标覆盖")
    }

    /**
     * 设置参数覆盖
     */
    fun setParameterOverride(paramName: String, value: Any) {
        // No type check happens here, so a value of any type is stored under the name exactly as
        // given and replaces any earlier value for that name.
        parameterOverrides[paramName] = value
        logger.info("设置参数覆盖: {} = {}", paramName, value)
    }

    /**
     * 获取参数覆盖
     */
    fun getParameterOverride(paramName: String): Any? {
        return parameterOverrides[paramName]
    }

    /**
     * 获取所有参数覆盖
     */
    fun getAllParameterOverrides(): Map<String, Any> {
        // Returns a copy, so callers can iterate it without seeing later changes and cannot modify
        // the live map.
        return parameterOverrides.toMap()
    }

    /**
     * 清除参数覆盖
     */
    fun clearParameterOverride(paramName: String) {
        parameterOverrides.remove(paramName)
        logger.info("清除参数覆盖: {}", paramName)
    }

    /**
     * 清除所有参数覆盖
     */
    fun clearAllParameterOverrides() {
        parameterOverrides.clear()
        logger.info("清除所有参数覆盖")
    }

    /**
     * 检查是否有参数覆盖
     */
    fun hasParameterOverrides(): Boolean {
        return parameterOverrides.isNotEmpty()
    }

    /**
     * 打开 BlendSpace 预览界面
     */
    fun openBlendSpacePreviewScreen(blendSpaceId: String, entityId: Int) {
        val mc = Minecraft.getInstance()
        // The screen is opened through execute so the screen change happens on the client's main
        // thread whatever thread calls this; an already open BlendSpacePreviewScreen is left as
        // is, even if it shows another blendSpaceId or entity.
        mc.execute {
            if (mc.screen is BlendSpacePreviewScreen) {
                return@execute
            }
            BlendSpacePreviewScreen.open(blendSpaceId, entityId)
        }
    }

    /**
     * 设置 BlendSpace 预览坐标
     */
    fun setBlendSpacePreview(blendSpaceId: String, x: Float, y: Float, entityId: Int) {
        blendSpacePreviewOverrides[blendSpaceId] = BlendSpacePreviewState(x, y, entityId)
    }

    /**
     * Stores a BlendSpace definition for one entity, which enterBlendSpacePreviewGraph prefers
     * over the one found in the base graph; another entity storing a definition under the same
     * blendSpaceId replaces this entry.
     */
    fun setBlendSpacePreviewDefinition(blendSpaceId: String, definition: BlendSpaceDefinition, entityId: Int) {
        blendSpacePreviewDefinitions[blendSpaceId] = BlendSpacePreviewDefinitionState(definition, entityId)
    }

    /**
     * Each entry is removed only when it belongs to this entity, so stopping one entity's preview
     * leaves another entity's newer entry for the same blendSpaceId intact.
     */
    fun clearBlendSpacePreview(blendSpaceId: String, entityId: Int) {
        val state = blendSpacePreviewOverrides[blendSpaceId]
        if (state != null && state.entityId == entityId) {
            blendSpacePreviewOverrides.remove(blendSpaceId)
        }
        val definitionState = blendSpacePreviewDefinitions[blendSpaceId]
        if (definitionState != null && definitionState.entityId == entityId) {
            blendSpacePreviewDefinitions.remove(blendSpaceId)
        }
    }

    fun getBlendSpacePreview(blendSpaceId: String): BlendSpacePreviewState? {
        return blendSpacePreviewOverrides[blendSpaceId]
    }

    /**
     * Returns null when the stored definition was saved for a different entity, so the caller
     * falls back to the base graph's own BlendSpace.
     */
    fun getBlendSpacePreviewDefinition(blendSpaceId: String, entityId: Int): BlendSpaceDefinition? {
        val state = blendSpacePreviewDefinitions[blendSpaceId] ?: return null
        return if (state.entityId == entityId) state.definition else null
    }

    /**
     * Checks only the recorded preview request, not whether the entity's graph was actually
     * switched; isPreviewGraphActive checks the latter.
     */
    fun isPreviewingBlendSpace(entityId: Int, blendSpaceId: String): Boolean {
        val state = previewStates[entityId] ?: return false
        return state.assetType == "BLEND_SPACE" && state.assetId == blendSpaceId
    }

    /**
     * Reads the markers buildPreviewGraphDefinition writes into metadata: the current graph must
     * carry preview=true and a matching blend_space_id. A state-machine preview graph also has
     * preview=true but no blend_space_id, so it yields false.
     */
    fun isPreviewGraphActive(entityId: Int, blendSpaceId: String): Boolean {
        val controller = resolveGraphController(entityId) ?: return false
        val instance = controller.graphInstance ?: return false
        val definition = instance.definition ?: return false
        if (definition.metadata["preview"] != "true") return false
        return definition.metadata["blend_space_id"] == blendSpaceId
    }

    fun notifyBlendSpacePreviewStopped(blendSpaceId: String, entityId: Int, reason: String) {
        // Only a NettyDebugServer adapter receives this notice; with any other adapter, or none,
        // the call returns without doing anything.
        val server = DebugServerRegistry.adapter as? NettyDebugServer ?: return
        server.broadcastBlendSpacePreviewStop(blendSpaceId, entityId, reason)
    }

    /**
     * 进入 BlendSpace 预览图（临时图）
     */
    fun enterBlendSpacePreviewGraph(
        blendSpaceId: String,
        entityId: Int,
        sourceGraphId: ResourceLocation? = null,
    ) {
        // Returns early when the entity already runs a preview graph for this blendSpaceId, so
        // repeated calls do not rebuild and re-register it.
        if (isPreviewGraphActive(entityId, blendSpaceId)) return
        val mc = Minecraft.getInstance()
        val level = mc.level ?: run {
            logger.warn("BlendSpace preview failed: level not ready (entityId={})", entityId)
            return
        }
        val entity = level.getEntity(entityId) ?: run {
            logger.warn("BlendSpace preview failed: entity {} not found", entityId)
            return
        }
        val animatable = entity as? AnimationAnimatable<*> ?: run {
            logger.warn("BlendSpace preview failed: entity {} not animatable", entityId)
            return
        }
        val controller = animatable.animController.graphAnimationController ?: run {
            logger.warn("BlendSpace preview failed: graph controller missing (entityId={})", entityId)
            return
        }
        val instance = animatable.animController.graphInstance ?: run {
            logger.warn("BlendSpace preview failed: graph instance missing (entityId={})", entityId)
            return
        }
        val currentDefinition = instance.definition
        // When the entity is already on a preview graph, the real graph is recovered from its
        // source_graph metadata, so chained previews never record a preview id as the original.
        // Example: a current id under __preview__/blendspace with source_graph 'mymod:player'
        // yields mymod:player; a missing or unparsable value falls back to the current id.
        val originalGraphId = if (currentDefinition.metadata["preview"] == "true") {
            currentDefinition.metadata["source_graph"]
                ?.let {
                    try {
                        ResourceLocation.parse(it)
                    } catch (e: Exception) {
                        null
                    }
                }
                ?: currentDefinition.id
        } else {
            currentDefinition.id
        }
        // An unregistered source graph ID falls back to the entity's real (non-preview) graph.
        val baseGraphId = if (sourceGraphId != null) {
            // A requested source graph is used only if it is registered; otherwise the recovered
            // original graph serves as the base.
            if (GraphRegistry.contains(sourceGraphId)) {
                sourceGraphId
            } else {
                originalGraphId
            }
        } else {
            originalGraphId
        }
        // If the base graph is not registered, the entity's current definition is used as the
        // template instead.
        val baseDefinition = GraphRegistry.get(baseGraphId) ?: instance.definition
        val previewGraphId = previewGraphId(baseGraphId, blendSpaceId)
        // A definition stored for this entity through startPreview or updatePreview takes
        // precedence over the BlendSpace stored in the base graph.
        val previewBlendSpace = getBlendSpacePreviewDefinition(blendSpaceId, entityId)
            ?: baseDefinition.findBlendSpace(blendSpaceId)
        if (previewBlendSpace == null) {
            logger.warn("BlendSpace preview failed: blendSpace {} not found in graph {}", blendSpaceId, baseDefinition.id)
            return
        }
        val previewDefinition = buildPreviewGraphDefinition(baseDefinition, previewGraphId, previewBlendSpace)
        // The first entry for this preview id is registered; later calls replace it, so an updated
        // BlendSpace definition takes effect on the following switch.
        if (!GraphRegistry.contains(previewGraphId)) {
            GraphRegistry.register(previewDefinition)
        } else {
            GraphRegistry.replace(previewGraphId, previewDefinition)
        }
        val switched = controller.switchGraph(previewGraphId)
        if (switched) {
            // The original is recorded only after a successful switch, and putIfAbsent keeps the
            // first recorded original when previews are re-entered, so exiting returns to the
            // graph recorded first.
            previewOriginalGraphIds.putIfAbsent(entityId, originalGraphId)
        } else {
            logger.warn("BlendSpace preview failed: switchGraph false (entityId={}, previewGraphId={})", entityId, previewGraphId)
        }
    }

    /**
     * 退出 BlendSpace 预览图，恢复原始图
     */
    fun exitBlendSpacePreviewGraph(entityId: Int) {
        // The record is removed before the lookups, so if the level, entity or controller is gone
        // the record is dropped and no switch happens.
        val originalGraphId = previewOriginalGraphIds.remove(entityId) ?: return
        val mc = Minecraft.getInstance()
        val level = mc.level ?: return
        val entity = level.getEntity(entityId) ?: return
        val animatable = entity as? AnimationAnimatable<*> ?: return
        val controller = animatable.animController.graphAnimationController ?: return
        controller.switchGraph(originalGraphId)
    }

    private fun buildPreviewGraphDefinition(
        sourceGraph: ParallelGraphDefinition,
        previewGraphId: ResourceLocation,
        blendSpace: BlendSpaceDefinition,
    ): ParallelGraphDefinition {
        // Builds a two-node graph: a blend node playing only the given BlendSpace, wired from its
        // pose output into the output node's inputPose, with the output node's pose as the graph
        // output.
        val previewNodeId = "preview_blendspace"
        val outputId = "preview_output"
        val outputPort = PortReference(outputId, "pose")
        // The x and y params are the strings '$preview_x' and '$preview_y', whose names match the
        // two FLOAT graph parameters declared below; removing either parameter leaves its string
        // without a matching parameter.
        val previewNode = NodeDefinition(
            id = previewNodeId,
            type = GraphNodeType.BLEND,
            implId = "sparkcore:blend_space_player",
            inputPorts = emptyList(),
            outputPorts = listOf(
                PortDefinition(
                    name = "pose",
                    dataType = GraphDataType.POSE,
                    required = true,
                ),
            ),
            defaultParams = mapOf(
                "blend_space_id" to Dynamic(
                    JsonOps.INSTANCE,
                    JsonOps.INSTANCE.createString(blendSpace.id),
                ),
                "x" to Dynamic(
                    JsonOps.INSTANCE,
                    JsonOps.INSTANCE.createString("\$preview_x"),
                ),
                "y" to Dynamic(
                    JsonOps.INSTANCE,
                    JsonOps.INSTANCE.createString("\$preview_y"),
                ),
            ),
        )
        val outputNode = NodeDefinition(
            id = outputId,
            type = GraphNodeType.OUTPUT,
            implId = "sparkcore:final_pose",
            inputPorts = listOf(
                PortDefinition(
                    name = "inputPose",
                    dataType = GraphDataType.POSE,
                    required = true,
                ),
            ),
            outputPorts = listOf(
                PortDefinition(
                    name = "pose",
                    dataType = GraphDataType.POSE,
                    required = true,
                ),
            ),
        )
        val parameters = mapOf(
            "preview_x" to ParameterDef(ParameterType.FLOAT, true),
            "preview_y" to ParameterDef(ParameterType.FLOAT, true),
        )
        // The metadata keys preview, source_graph and blend_space_id are what isPreviewGraphActive
        // and the original-graph recovery in enterBlendSpacePreviewGraph and startPreview read
        // back. Skeleton, parallelism and blend profiles are copied from the source graph, while
        // blendSpaces holds only this one BlendSpace.
        return ParallelGraphDefinition(
            id = previewGraphId,
            version = 1,
            skeletonId = sourceGraph.skeletonId,
            nodes = listOf(previewNode, outputNode),
            connections = listOf(
                ConnectionDefinition(
                    sourceNode = previewNodeId,
                    sourcePort = "pose",
                    targetNode = outputId,
                    targetPort = "inputPose",
                ),
            ),
            outputPort = outputPort,
            parameters = parameters,
            metadata = mapOf(
                "preview" to "true",
                "source_graph" to sourceGraph.id.toString(),
                "blend_space_id" to blendSpace.id,
            ),
            null,
            parallelism = sourceGraph.parallelism,
            blendProfiles = sourceGraph.blendProfiles,
            blendSpaces = listOf(blendSpace),
        )
    }

    /**
     * Keeps the source namespace and nests its path and the BlendSpace id under
     * __preview__/blendspace; for example mymod:player with BlendSpace locomotion gives
     * mymod:__preview__/blendspace/player/locomotion.
     */
    private fun previewGraphId(sourceGraphId: ResourceLocation, blendSpaceId: String): ResourceLocation {
        val encodedPath = "__preview__/blendspace/${sourceGraphId.path}/$blendSpaceId"
        return ResourceLocation.fromNamespaceAndPath(sourceGraphId.namespace, encodedPath)
    }

    /**
     * Same scheme under __preview__/statemachine, so a BlendSpace and a state machine sharing an
     * id on the same source graph get different preview ids.
     */
    private fun previewStateMachineGraphId(sourceGraphId: ResourceLocation, stateMachineId: String): ResourceLocation {
        val encodedPath = "__preview__/statemachine/${sourceGraphId.path}/$stateMachineId"
        return ResourceLocation.fromNamespaceAndPath(sourceGraphId.namespace, encodedPath)
    }

    /**
     * Returns null at the first missing link: no level, no entity with this id, or an entity
     * without the animation system.
     */
    private fun resolveGraphController(entityId: Int): GraphAnimationController? {
        val mc = Minecraft.getInstance()
        val level = mc.level ?: return null
        val entity = level.getEntity(entityId) ?: return null
        val animatable = entity as? AnimationAnimatable<*> ?: return null
        return animatable.animController.graphAnimationController
    }

    /**
     * Records the entity's real graph before anything switches, then records the request in
     * previewStates and PreviewStateRegistry and dispatches on the type. assetType is trimmed and
     * uppercased, so ' blend_space ' is handled as BLEND_SPACE.
     */
    fun startPreview(
        assetId: String,
        assetType: String,
        entityId: Int,
        sourceGraphId: ResourceLocation? = null,
        blendSpaceDefinition: BlendSpaceDefinition? = null,
    ) {
        val controller = resolveGraphController(entityId) ?: return
        val instance = controller.graphInstance ?: return
        val currentDefinition = instance.definition
        // Same recovery of the non-preview graph as in enterBlendSpacePreviewGraph, so starting a
        // preview while another is active still remembers the real graph.
        val originalGraphId = if (currentDefinition.metadata["preview"] == "true") {
            currentDefinition.metadata["source_graph"]
                ?.let {
                    try {
                        ResourceLocation.parse(it)
                    } catch (e: Exception) {
                        null
                    }
                }
                ?: currentDefinition.id
        } else {
            currentDefinition.id
        }
        // putIfAbsent keeps an original stored by an earlier preview, and a later stopPreview
        // switches back to that one.
        previewOriginalGraphIds.putIfAbsent(entityId, originalGraphId)
        val normalizedType = assetType.trim().uppercase()
        val existingState = previewStates[entityId]
        // When the entity moves to a different asset or type, the coordinates and definition of a
        // previous BlendSpace preview are cleared first; restarting the same asset keeps them.
        if (existingState != null && (existingState.assetId != assetId || existingState.assetType != normalizedType)) {
            if (existingState.assetType == "BLEND_SPACE") {
                clearBlendSpacePreview(existingState.assetId, entityId)
            }
        }
        previewStates[entityId] = PreviewState(assetId, normalizedType, sourceGraphId)
        PreviewStateRegistry.setPreview(entityId, normalizedType, assetId)
        when (normalizedType) {
            "GRAPH" -> {
                val graphId = try {
                    ResourceLocation.parse(assetId)
                } catch (e: Exception) {
                    // An unparsable graph id removes the local preview state and returns without
                    // switching.
                    logger.warn("Preview graph id invalid: {}", assetId)
                    previewStates.remove(entityId)
                    return
                }
                controller.switchGraph(graphId)
            }
            "BLEND_SPACE" -> {
                if (blendSpaceDefinition != null) {
                    setBlendSpacePreviewDefinition(assetId, blendSpaceDefinition, entityId)
                }
                openBlendSpacePreviewScreen(assetId, entityId)
                // Entering the preview graph is queued on the client thread, and the check skips
                // it if the graph is already active when the task runs.
                Minecraft.getInstance().execute {
                    if (!isPreviewGraphActive(entityId, assetId)) {
                        enterBlendSpacePreviewGraph(assetId, entityId, sourceGraphId)
                    }
                }
            }
            "STATE_MACHINE" -> {
                enterStateMachinePreviewGraph(assetId, entityId, sourceGraphId)
            }
            else -> {
                // Unknown types undo the preview state and the registry entry recorded above.
                logger.warn("Unsupported preview asset type: {}", assetType)
                previewStates.remove(entityId)
                PreviewStateRegistry.clearPreview(entityId)
            }
        }
    }

    /**
     * Both records are removed up front, so a second stop call finds nothing and switches nothing.
     * The switch happens only when the entity is not already on its original graph; for BlendSpace
     * previews the per-entity overrides are cleared and the debug server is told the preview ended
     * with reason preview_stop.
     */
    fun stopPreview(entityId: Int) {
        val state = previewStates.remove(entityId)
        val originalGraphId = previewOriginalGraphIds.remove(entityId)
        val controller = resolveGraphController(entityId)
        PreviewStateRegistry.clearPreview(entityId)
        if (originalGraphId != null && controller != null) {
            val current = controller.graphInstance?.definition?.id
            if (current != originalGraphId) {
                controller.switchGraph(originalGraphId)
            }
        }
        if (state?.assetType == "BLEND_SPACE") {
            clearBlendSpacePreview(state.assetId, entityId)
            notifyBlendSpacePreviewStopped(state.assetId, entityId, "preview_stop")
        }
    }

    /**
     * assetId may be null to mean the asset of the running preview. A new definition for a running
     * BlendSpace preview also enters the preview graph on the client thread, taking the source
     * graph from the preview state, then the stored original, then the current graph's
     * source_graph metadata, in that order.
     */
    fun updatePreview(
        entityId: Int,
        assetId: String?,
        x: Float?,
        y: Float?,
        blendSpaceDefinition: BlendSpaceDefinition? = null,
    ) {
        val state = previewStates[entityId]
        val resolvedAssetId = assetId ?: state?.assetId
        val resolvedType = state?.assetType
        if (resolvedAssetId == null) return
        // For a preview that is not a BlendSpace, nothing happens unless coordinates were passed,
        // so a definition alone sent for a GRAPH preview is ignored.
        if (resolvedType == "BLEND_SPACE" || x != null || y != null) {
            if (blendSpaceDefinition != null) {
                setBlendSpacePreviewDefinition(resolvedAssetId, blendSpaceDefinition, entityId)
                if (resolvedType == "BLEND_SPACE") {
                    val sourceGraphId = state?.sourceGraphId
                        ?: previewOriginalGraphIds[entityId]
                        ?: resolveGraphController(entityId)?.graphInstance?.definition?.metadata?.get("source_graph")
                            ?.let {
                                try {
                                    ResourceLocation.parse(it)
                                } catch (e: Exception) {
                                    null
                                }
                            }
                    Minecraft.getInstance().execute {
                        if (!isPreviewGraphActive(entityId, resolvedAssetId)) {
                            enterBlendSpacePreviewGraph(resolvedAssetId, entityId, sourceGraphId)
                        }
                    }
                }
            }
            // Coordinates are stored only when both axes are given; a call with a single axis
            // changes no coordinates.
            if (x != null && y != null) {
                setBlendSpacePreview(resolvedAssetId, x, y, entityId)
            }
        }
    }

    /**
     * Unlike the BlendSpace path, originalGraphId is the current graph id as it stands, without
     * source_graph recovery. The base graph must be registered, and the node must exist there, use
     * the state machine implId and carry a machine parameter; otherwise a warning is logged and
     * nothing switches.
     */
    fun enterStateMachinePreviewGraph(
        stateMachineId: String,
        entityId: Int,
        sourceGraphId: ResourceLocation? = null,
    ) {
        val controller = resolveGraphController(entityId) ?: return
        val instance = controller.graphInstance ?: return
        val originalGraphId = instance.definition.id
        val baseGraphId = sourceGraphId ?: originalGraphId
        val baseDefinition = GraphRegistry.get(baseGraphId)
        if (baseDefinition == null) {
            logger.warn("StateMachine preview graph not found: {}", baseGraphId)
            return
        }
        val stateMachineNode = baseDefinition.nodes.firstOrNull { it.id == stateMachineId }
        if (stateMachineNode == null) {
            logger.warn("StateMachine node not found: {} in {}", stateMachineId, baseGraphId)
            return
        }
        if (stateMachineNode.implId != "sparkcore:state_machine") {
            logger.warn("Preview node {} is not a state machine in {}", stateMachineId, baseGraphId)
            return
        }
        if (!stateMachineNode.defaultParams.containsKey("machine")) {
            logger.warn("StateMachine node missing machine param: {} in {}", stateMachineId, baseGraphId)
            return
        }
        val previewGraphId = previewStateMachineGraphId(baseGraphId, stateMachineId)
        val previewDefinition = buildStateMachinePreviewGraphDefinition(
            sourceGraph = baseDefinition,
            previewGraphId = previewGraphId,
            stateMachineNode = stateMachineNode,
        )
        if (!GraphRegistry.contains(previewGraphId)) {
            GraphRegistry.register(previewDefinition)
        } else {
            GraphRegistry.replace(previewGraphId, previewDefinition)
        }
        val switched = controller.switchGraph(previewGraphId)
        if (switched) {
            // putIfAbsent keeps an original that startPreview already recorded, so that record
            // wins over the current graph id read above.
            previewOriginalGraphIds.putIfAbsent(entityId, originalGraphId)
        }
    }

    /**
     * Copies the state machine node into a one-node graph with no connections, whose output is the
     * node's first output port; a node without output ports gets a single required POSE port named
     * pose. Graph parameters, blend profiles and blend spaces are copied from the source graph
     * unchanged.
     */
    private fun buildStateMachinePreviewGraphDefinition(
        sourceGraph: ParallelGraphDefinition,
        previewGraphId: ResourceLocation,
        stateMachineNode: NodeDefinition,
    ): ParallelGraphDefinition {
        val previewNodeId = "preview_state_machine"
        val outputPorts = stateMachineNode.outputPorts.ifEmpty {
            listOf(PortDefinition(name = "pose", dataType = GraphDataType.POSE, required = true))
        }
        val outputPortName = outputPorts.firstOrNull()?.name ?: "pose"
        val previewNode = NodeDefinition(
            id = previewNodeId,
            type = stateMachineNode.type,
            implId = stateMachineNode.implId,
            inputPorts = stateMachineNode.inputPorts,
            outputPorts = outputPorts,
            defaultParams = stateMachineNode.defaultParams,
            lodThreshold = stateMachineNode.lodThreshold,
        )
        return ParallelGraphDefinition(
            id = previewGraphId,
            version = 1,
            skeletonId = sourceGraph.skeletonId,
            nodes = listOf(previewNode),
            connections = emptyList(),
            outputPort = PortReference(previewNodeId, outputPortName),
            parameters = sourceGraph.parameters,
            metadata = mapOf(
                "preview" to "true",
                "source_graph" to sourceGraph.id.toString(),
                "state_machine_id" to stateMachineNode.id,
            ),
            null,
            parallelism = sourceGraph.parallelism,
            blendProfiles = sourceGraph.blendProfiles,
            blendSpaces = sourceGraph.blendSpaces,
        )
    }

    /**
     * Merges bridgeHook into the hook the target instance already has instead of replacing it: an
     * existing composite gains it once, a single other hook is wrapped together with it, and no
     * hook means bridgeHook alone. If bridgeHook is already the sole hook, no branch matches and
     * the hook stays as is.
     */
    private fun attachDebugHook() {
        val instance = getTargetGraphInstance() ?: return

        // 获取现有钩子
        val currentHook = instance.debugHook

        when {
            currentHook is CompositeDebugHook -> {
                // 已经是组合钩子，确保包含桥接钩子
                if (!currentHook.hooks.contains(bridgeHook)) {
                    currentHook.addHook(bridgeHook)
                }
            }
            currentHook != null && currentHook != bridgeHook -> {
                // 已有其他钩子，创建组合钩子
                instance.debugHook = CompositeDebugHook(listOf(currentHook, bridgeHook))
            }
            currentHook == null -> {
                // 没有钩子，直接设置
                instance.debugHook = bridgeHook
            }
        }

        // 使用弱引用记录，避免阻止 GC
        lastAttachedInstance = WeakReference(instance)
        logger.debug("DebugHook 已挂载到图实例")
    }

    /**
     * Mirrors the two ways attachDebugHook installs the hook: directly, or inside a
     * CompositeDebugHook.
     */
    internal fun isBridgeHookAttached(instance: ParallelGraphInstance): Boolean {
        val currentHook = instance.debugHook
        return when {
            currentHook == bridgeHook -> true
            currentHook is CompositeDebugHook -> currentHook.hooks.contains(bridgeHook)
            else -> false
        }
    }

    /**
     * Falls back to the weakly held last instance when the current target no longer resolves, for
     * example after its entity left the level, so the hook can still be removed from a graph
     * instance that is still alive; the weak reference does not keep a dropped instance from being
     * collected.
     */
    private fun detachDebugHook() {
        // 优先使用当前目标，如果为空则尝试使用之前附加的实例（弱引用）
        val instance = getTargetGraphInstance() ?: lastAttachedInstance?.get() ?: return

        val currentHook = instance.debugHook

        when {
            currentHook == bridgeHook -> {
                // 只有桥接钩子，直接移除
                instance.debugHook = null
            }
            currentHook is CompositeDebugHook -> {
                // 组合钩子，移除桥接钩子
                currentHook.removeHook(bridgeHook)
                // After removal, a composite holding one hook is unwrapped to that hook and an
                // empty composite is removed, reversing what attachDebugHook built; with two or
                // more hooks left it stays in place.
                if (currentHook.size == 1) {
                    // 只剩一个钩子，解包
                    instance.debugHook = currentHook.hooks.first()
                } else if (currentHook.size == 0) {
                    // 没有钩子了，移除
                    instance.debugHook = null
                }
            }
        }

        // The snapshot is cleared whenever an instance was found, so the overlay stops showing
        // frames from an instance that no longer reports, and isSnapshotExpired returns true until
        // the next frame arrives.
        currentSnapshotRef.set(null)
        // The weak reference is cleared only if it points at the instance just detached, so
        // detaching a different current target keeps it.
        if (lastAttachedInstance?.get() === instance) {
            lastAttachedInstance = null
        }
        logger.debug("DebugHook 已卸载")
    }

    /**
     * 桥接调试钩子
     *
     * 实现 DebugHook 接口，接收图执行事件并转发给 DebugDataCollector。
     * 由 DebugBridge 在检测到目标后自动注册到 ParallelGraphInstance。
     */
    private class BridgeDebugHook : DebugHook {
        private val logger = LoggerFactory.getLogger(BridgeDebugHook::class.java)

        /**
         * Built as soon as the hook is constructed, reading DebugBridge.config,
         * collectNodeOutputsForGhost and DebugBridge.frameBuffer, so those must be initialized
         * earlier in the object than bridgeHook is.
         */
        @Volatile
        private var collector = createCollector(DebugBridge.config)

        /**
         * Swapping the reference is enough because each callback below reads the volatile field
         * afresh; a callback already running finishes on the old collector.
         */
        fun onConfigChanged(newConfig: DebugOverlayConfig) {
            collector = createCollector(newConfig)
        }

        /**
         * Frames go into DebugBridge.frameBuffer, the buffer shared with seeking, and each
         * collector gets a new BridgeEventBus; the third collector setting is fixed to false.
         */
        private fun createCollector(overlayConfig: DebugOverlayConfig): DebugDataCollector {
            return DebugDataCollector(
                eventBus = BridgeEventBus(),
                config = DebugCollectorConfig(
                    overlayConfig.hudSamplingRate,
                    collectNodeOutputsForGhost,
                    false,
                    overlayConfig.hudAsyncDispatch,
                ),
                frameBuffer = DebugBridge.frameBuffer,
            )
        }

        /**
         * Each callback catches and logs at debug level, so an Exception thrown by the collector
         * does not propagate into the graph's update or evaluate call.
         */
        override fun onUpdateStart(instance: ParallelGraphInstance, context: UpdateContext) {
            try {
                collector.onUpdateStart(instance, context)
            } catch (e: Exception) {
                logger.debug("BridgeDebugHook.onUpdateStart 异常", e)
            }
        }

        override fun onUpdateEnd(
            instance: ParallelGraphInstance,
            activeNodes: List<NodeInstance>,
            nodeWeights: Map<String, Float>,
            duration: Long,
        ) {
            try {
                collector.onUpdateEnd(instance, activeNodes, nodeWeights, duration)
            } catch (e: Exception) {
                logger.debug("BridgeDebugHook.onUpdateEnd 异常", e)
            }
        }

        override fun onEvaluateStart(instance: ParallelGraphInstance, context: GraphContext) {
            try {
                collector.onEvaluateStart(instance, context)
            } catch (e: Exception) {
                logger.debug("BridgeDebugHook.onEvaluateStart 异常", e)
            }
        }

        override fun onEvaluateEnd(
            instance: ParallelGraphInstance,
            finalPose: PoseData,
            rootMotion: RootMotionData?,
            duration: Long,
        ) {
            try {
                collector.onEvaluateEnd(instance, finalPose, rootMotion, duration)
            } catch (e: Exception) {
                logger.debug("BridgeDebugHook.onEvaluateEnd 异常", e)
            }
        }

        override fun onStateMachineTransition(
            instance: ParallelGraphInstance,
            stateMachineNodeId: String,
            fromStateId: String,
            toStateId: String,
            logicType: String,
        ) {
            try {
                collector.onStateMachineTransition(instance, stateMachineNodeId, fromStateId, toStateId, logicType)
            } catch (e: Exception) {
                logger.debug("BridgeDebugHook.onStateMachineTransition 异常", e)
            }
        }

        override fun onParameterChanged(
            instance: ParallelGraphInstance,
            parameterName: String,
            oldValue: Any?,
            newValue: Any?,
        ) {
            try {
                collector.onParameterChanged(instance, parameterName, oldValue, newValue)
            } catch (e: Exception) {
                logger.debug("BridgeDebugHook.onParameterChanged 异常", e)
            }
        }

        /**
         * 事件总线实现 - 将桥接作为唯一订阅者
         */
        private class BridgeEventBus : DebugEventBus {
            override fun subscribe(listener: DebugEventListener) {
                // Bridge 作为单一订阅者，不处理订阅
            }

            override fun unsubscribe(listener: DebugEventListener) {
                // Bridge 作为单一订阅者，不处理取消订阅
            }

            private val asyncScope = CoroutineScope(
                SupervisorJob() + Dispatchers.Default
            )

            /**
             * Only FrameCompleteEvent is acted on: its frame data becomes the current snapshot
             * through updateSnapshot, and every other event type is dropped.
             */
            override fun publish(event: DebugEvent) {
                if (event is FrameCompleteEvent) {
                    DebugBridge.updateSnapshot(event.frameData)
                }
            }

            /**
             * Same as publish but moves to a Default-dispatcher coroutine first, so the
             * collector's thread returns at once; under SupervisorJob a failure in one launch does
             * not cancel later ones. Frames published this way may reach updateSnapshot in a
             * different order than they were sent.
             */
            override fun publishAsync(event: DebugEvent) {
                if (event is FrameCompleteEvent) {
                    asyncScope.launch {
                        DebugBridge.updateSnapshot(event.frameData)
                    }
                }
            }

            override fun clear() {
                // Bridge 不清理订阅者
            }

            /**
             * Reports zero because subscribe ignores listeners; updateSnapshot is the only
             * consumer of events.
             */
            override val subscriberCount: Int
                get() = 0
        }
    }

    /**
     * One running preview per entity; assetType is already trimmed and uppercased, and
     * sourceGraphId is the optional base graph passed to startPreview, reused later by
     * updatePreview.
     */
    private data class PreviewState(
        val assetId: String,
        val assetType: String,
        val sourceGraphId: ResourceLocation?,
    )

    /**
     * Pairs a stored BlendSpace definition with the entity it was saved for, which
     * getBlendSpacePreviewDefinition and clearBlendSpacePreview compare before returning or
     * removing it.
     */
    private data class BlendSpacePreviewDefinitionState(
        val definition: BlendSpaceDefinition,
        val entityId: Int,
    )
}
