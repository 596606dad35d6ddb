/*
 * Attaches parallel animation graph controllers to animatable entities when an entity joins a
 * level, when its model changes, or when a caller names a graph explicitly. Each path resolves a
 * graph definition, either from the registry by model index or by id, and validates it against the
 * model's origin. It then reuses the entity's graph controller or creates a client or server one
 * based on the level side, enables it on the playback controller and switches it to the graph.
 * Entities that cannot be bound yet are kept in a weakly keyed pending set, which
 * retryPendingBindings walks again and leave events clear.
 */
package cn.velvatec.animation_graph.integration

import cn.velvatec.DbeCore
import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation_graph.debug.PreviewStateRegistry
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.animation_graph.serialization.GraphValidationException
import cn.velvatec.animation_graph.serialization.GraphValidator
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.event.ModelChangeEvent
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent
import org.slf4j.LoggerFactory
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * 监听实体加入事件，为具备动画功能的实体自动绑定 [ParallelGraphDefinition] 实例化的 [GraphAnimationController]。
 *
 * - 当实体加入世界时，尝试为其绑定并行图控制器
 * - 当模型发生变化时（通过 [ModelChangeEvent]），重新评估并绑定对应的并行图
 * - 使用 [AnimationPlaybackController.enableParallelGraph] / [AnimationPlaybackController.disableParallelGraph] 切换并行图模式
 */
@EventBusSubscriber(bus = EventBusSubscriber.Bus.GAME)
object GraphAnimationControllerBinding {
    private val LOGGER = LoggerFactory.getLogger(GraphAnimationControllerBinding::class.java)
    /**
     * Model indices already reported by logMissingGraphOnce; add() returning false is what limits
     * the warning to one per index for as long as this object lives.
     */
    private val missingGraphWarned = Collections.newSetFromMap(ConcurrentHashMap<ModelIndex, Boolean>())
    /**
     * Entities whose automatic binding could not finish yet. WeakHashMap keys let a collected
     * entity drop out without an explicit remove. The synchronized wrapper guards single calls
     * only, so iteration must hold the set's own lock.
     */
    private val pendingAutoBindings =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<Entity, Boolean>()))

    /**
     * Binds the named graph even if the registry would pick another one for the model. It returns
     * false when the animatable is not an Entity, has no model, or the id is unknown, and in those
     * cases it changes nothing. It also returns false when validation fails, controller
     * construction throws IllegalStateException, or switchGraph fails.
     */
    fun bindExplicitGraph(animatable: AnimationAnimatable<*>, graphId: ResourceLocation): Boolean {
        val entity = animatable.animatable as? Entity ?: return false
        val mi = animatable.modelController.model ?: return false
        val definition = GraphRegistry.get(graphId) ?: run {
            LOGGER.error("Explicit graph definition not found: entity={} graph={}", entity, graphId)
            return false
        }

        try {
            GraphValidator.validateWithModel(definition, mi.origin)
        } catch (e: GraphValidationException) {
            LOGGER.error("Explicit graph validation failed: entity={} model={} graph={}: {}",
                entity, mi.index, graphId, e.message)
            return false
        }

        val animController = animatable.animController
        // Recorded before the controller is created, so only a controller made by this call gets
        // enabled and, on a failed switch, disabled again. An existing controller's enabled state
        // is left as it was.
        val isNewController = animController.graphAnimationController == null
        val graphController =
            animController.graphAnimationController ?: try {
                // A null animLevel makes the comparison false, so an entity without a level gets a
                // ServerGraphAnimationController.
                if (animatable.animLevel?.isClientSide == true) {
                    ClientGraphAnimationController(animController)
                } else {
                    ServerGraphAnimationController(animController)
                }
            } catch (e: IllegalStateException) {
                LOGGER.error("Explicit graph controller creation failed: entity={} graph={}: {}",
                    entity, graphId, e.message)
                return false
            }

        if (isNewController) {
            animController.enableParallelGraph(graphController)
        }
        if (!graphController.switchGraph(graphId)) {
            if (isNewController) {
                animController.disableParallelGraph()
            }
            LOGGER.error("Explicit graph switch failed: entity={} model={} graph={}",
                entity, mi.index, graphId)
            return false
        }
        // Players additionally ask the controller for an immediate warmup of the newly switched
        // graph.
        if (entity is net.minecraft.world.entity.player.Player) {
            graphController.requestImmediateGraphSwitchWarmup()
        }
        // Dropping the entity from the pending set stops retryPendingBindings from running
        // auto-binding over this explicit choice.
        pendingAutoBindings.remove(entity)
        return true
    }

    /**
     * 实体加入世界时尝试绑定对应的并行动画图。
     */
    @SubscribeEvent
    fun onEntityJoin(event: EntityJoinLevelEvent) {
        val entity = event.entity
        bindEntity(entity)
    }

    /**
     * Re-runs auto-binding for every queued entity. Entities already removed from the world are
     * dropped without a new attempt.
     */
    fun retryPendingBindings() {
        // Snapshots the set while holding its monitor, because bindEntity adds to and removes from
        // the live set during the loop.
        val pendingEntities = synchronized(pendingAutoBindings) {
            pendingAutoBindings.toList()
        }
        for (entity in pendingEntities) {
            if (entity.isRemoved) {
                pendingAutoBindings.remove(entity)
                continue
            }
            bindEntity(entity)
        }
    }

    @SubscribeEvent
    fun onEntityLeave(event: EntityLeaveLevelEvent) {
        // Stops retries for an entity that left. If it rejoins, onEntityJoin tries the binding
        // afresh.
        pendingAutoBindings.remove(event.entity)
    }

    /**
     * Auto-binds using the graph the registry maps to the entity's current model. On each exit it
     * either removes the entity from the pending set or queues it for another attempt, except on
     * validation or switch failure, which disables the graph without queuing.
     */
    private fun bindEntity(entity: Entity) {
        if (entity !is AnimationEntityAnimatable<*>) {
            return
        }
        // Suppression wins over everything else. The entity leaves the queue and any graph is
        // turned off, so retries do nothing for it.
        if (GraphAutoBindingSuppression.isSuppressed(entity)) {
            pendingAutoBindings.remove(entity)
            disableGraphIfPresent(entity as AnimationAnimatable<*>)
            return
        }
        val modelInstance = entity.modelController.model
        // With no model yet there is nothing to match against, so the entity waits in the queue.
        if (modelInstance == null) {
            pendingAutoBindings.add(entity)
            return
        }

        val modelIndex = modelInstance.index
        val animController = entity.animController
        val graphController =
            animController.graphAnimationController

        val resolved = GraphRegistry.findGraphFor(modelIndex)
        // When a graph instance is already running and the registry resolves a different id, the
        // entity is rebound through bindExplicitGraph. For example, current A and resolved B leads
        // to bindExplicitGraph(B). If the registry resolves nothing or the same id, the current
        // graph is kept and re-enabled.
        if (graphController?.graphInstance != null) {
            val currentGraphId = graphController.graphInstance?.definition?.id
            if (resolved != null && currentGraphId != resolved.id) {
                if (!bindExplicitGraph(entity as AnimationAnimatable<*>, resolved.id)) {
                    pendingAutoBindings.add(entity)
                    return
                }
            }
            animController.enableParallelGraph(graphController)
            pendingAutoBindings.remove(entity)
            return
        }

        // Reached only with no controller or one without a graph instance. A missing definition
        // queues the entity, warns once per model, and tears down any controller.
        if (resolved == null) {
            pendingAutoBindings.add(entity)
            logMissingGraphOnce(modelIndex, "EntityJoin")
            // 若当前实体绑定的并行图与新模型不匹配，需清理
            val controller = animController.graphAnimationController
            if (controller != null) {
                LOGGER.debug("实体 {} 模型 {} 未找到匹配的 ParallelGraphDefinition, 清理当前动画图", entity, modelIndex)
                resetRootMotionState(animController)
                animController.disableParallelGraph()
            }
            return
        }

        // A definition that fails validation disables the graph and is not queued, so
        // retryPendingBindings will not try it again.
        try {
            GraphValidator.validateWithModel(resolved, modelInstance.origin)
        } catch (e: GraphValidationException) {
            LOGGER.error(
                "实体 {} 模型 {} 首次绑定并行图 {} 时验证失败: {}",
                entity,
                modelIndex,
                resolved.id,
                e.message
            )
            for (error in e.errors) {
                LOGGER.error("  - {}: {} (nodeId={})", error.type, error.message, error.nodeId)
            }
            disableGraphAfterValidationFailure(animController, "EntityJoin validation failed")
            return
        }

        val isClientSide = entity.animLevel?.isClientSide == true
        if (graphController != null) {
            // 检查是否处于预览图状态，跳过自动绑定
            val currentDef = graphController.graphInstance?.definition
            // Both the definition's "preview" metadata flag and an active preview for this entity
            // id are needed to skip binding.
            val isPreview = currentDef?.metadata?.get("preview") == "true"
                    && PreviewStateRegistry.isPreviewActive(entity.id)
            if (isPreview) {
                LOGGER.debug("实体 {} 当前处于预览图，跳过自动绑定", entity)
                return
            }

            val currentId = graphController.graphInstance?.definition?.id
            // A controller without a current graph is switched to the resolved one before being
            // enabled. A failed switch disables it rather than queuing it.
            if (currentId == null) {
                val switched = graphController.switchGraph(resolved.id)
                if (!switched) {
                    LOGGER.error(
                        "实体 {} 切换并行图失败: graphId={} modelIndex={} side={}",
                        entity,
                        resolved.id,
                        modelIndex,
                        if (isClientSide) "CLIENT" else "SERVER"
                    )
                    disableGraphAfterValidationFailure(animController, "EntityJoin graph switch failed")
                    return
                }

                LOGGER.debug("实体 {} 为模型 {} 切换 ParallelGraphDefinition -> {}", entity, modelIndex, resolved.id)
            }
            animController.enableParallelGraph(graphController)
            pendingAutoBindings.remove(entity)
            return
        }

        // No controller exists yet. Construction failure queues the entity so a later retry can
        // create it.
        val controller = try {
            if (isClientSide) {
                ClientGraphAnimationController(animController)
            } else {
                ServerGraphAnimationController(animController)
            }
        } catch (e: IllegalStateException) {
            pendingAutoBindings.add(entity)
            LOGGER.error("实体 {} 为模型 {} 创建 ParallelGraph 控制器失败: {}", entity, modelIndex, e.message)
            return
        }
        // Same order as bindExplicitGraph: the controller is enabled first and then switched. A
        // failed switch detaches it again and queues the entity.
        animController.enableParallelGraph(controller)
        val switched = controller.switchGraph(resolved.id)
        if (!switched) {
            animController.disableParallelGraph()
            pendingAutoBindings.add(entity)
            LOGGER.error(
                "实体 {} 为模型 {} 创建并行图实例失败: graphId={} side={}",
                entity,
                modelIndex,
                resolved.id,
                if (isClientSide) "CLIENT" else "SERVER"
            )
            return
        }
        LOGGER.debug("实体 {} 为模型 {} 绑定 ParallelGraphDefinition {} (side={})", entity, modelIndex, resolved.id,
            if (isClientSide) "CLIENT" else "SERVER")
        pendingAutoBindings.remove(entity)
    }

    /**
     * 模型变更时重新评估并绑定或关闭并行图。
     */
    @SubscribeEvent
    fun onModelChange(event: ModelChangeEvent) {
        // Rebinds or shuts down the graph for the new model. The steps mirror bindEntity, but the
        // id handed out by the existing controller can steer which graph is chosen.
        val animatable = event.animatable
        val animController = animatable.animController
        val existingController =
            animController.graphAnimationController
        // Returns before consuming the rebind id, so a model change fired during promotion leaves
        // that id unread.
        if (existingController?.isModelPromotionInProgress() == true) {
            return
        }
        val graphIdForModelChangeRebind =
            existingController
                ?.consumeGraphIdForModelChangeRebind()

        val newModel = event.newModel
        val owner = animatable.animatable as? Entity
        if (owner != null && GraphAutoBindingSuppression.isSuppressed(owner)) {
            pendingAutoBindings.remove(owner)
            disableGraphIfPresent(animatable)
            return
        }
        // A cleared model disables the graph and queues the owner, so a retry can bind once a
        // model is set again.
        if (newModel == null) {
            if (owner != null) {
                pendingAutoBindings.add(owner)
            }
            disableGraphIfPresent(animatable)
            return
        }
        // 预览图模式下跳过自动重新绑定，保持预览图绑定
        if (existingController?.shouldPreserveGraphDuringModelChange() == true) {
            LOGGER.debug("实体 {} 当前处于预览图，跳过自动切换", animatable.animatable)
            return
        }

        val newModelIndex = newModel.index
        val rawResolved =
            GraphRegistry.findGraphFor(newModelIndex)
        // The rebind id only decides the result when the registry has nothing. Registry A with
        // rebind B gives A. Registry A with rebind A looks up A again. Registry null with rebind B
        // gives get(B), or null if B is unknown. Both null leads to the missing-graph block.
        val resolved =
            when {
                rawResolved != null && rawResolved.id != graphIdForModelChangeRebind ->
                    rawResolved
                graphIdForModelChangeRebind != null ->
                    GraphRegistry.get(graphIdForModelChangeRebind) ?: rawResolved
                else ->
                    rawResolved
            } ?: run {
                if (owner != null) {
                    pendingAutoBindings.add(owner)
                }
                logMissingGraphOnce(newModelIndex, "ModelChange")
                // 若当前实体绑定的并行图与新模型不匹配，需清理
                val controller = animController.graphAnimationController
                if (controller != null) {
                    resetRootMotionState(animController)
                    LOGGER.debug("模型 {} 未找到匹配的 ParallelGraphDefinition, 清理当前动画图", newModelIndex)
                    animController.disableParallelGraph()
                }
                return
            }

        // Same outcome as in bindEntity: a failed validation disables the graph without queuing
        // the owner.
        try {
            GraphValidator.validateWithModel(resolved, newModel.origin)
        } catch (e: GraphValidationException) {
            LOGGER.error("模型 {} 绑定并行图 {} 时验证失败: {}", newModelIndex, resolved.id, e.message)
            for (error in e.errors) {
                LOGGER.error("  - {}: {} (nodeId={})", error.type, error.message, error.nodeId)
            }
            disableGraphAfterValidationFailure(animController, "ModelChange validation failed")
            return
        }

        // Root motion is reset before any switch, even when the graph id stays the same.
        resetRootMotionState(animController)

        val isClientSide = animatable.animLevel?.isClientSide == true
        // An existing controller is switched only when its graph id differs. It is then always
        // re-enabled, with a warmup request for players.
        if (existingController != null) {
            val currentId = existingController.graphInstance?.definition?.id
            if (currentId != resolved.id) {
                val switched = existingController.switchGraph(resolved.id)
                if (!switched) {
                    LOGGER.error(
                        "切换并行图失败: graphId={} modelIndex={} side={}",
                        resolved.id,
                        newModelIndex,
                        if (isClientSide) "CLIENT" else "SERVER"
                    )
                    disableGraphAfterValidationFailure(animController, "ModelChange graph switch failed")
                    return
                }

                LOGGER.debug("为模型 {} 切换 ParallelGraphDefinition -> {}", newModelIndex, resolved.id)
            }
            if (owner is Player) {
                existingController.requestImmediateGraphSwitchWarmup()
            }
            animController.enableParallelGraph(existingController)
            if (owner != null) {
                pendingAutoBindings.remove(owner)
            }
            return
        }

        // Fresh controller path. Creation or switch failure queues the owner, and a failed switch
        // also disables the controller that was just enabled.
        val controller = try {
            if (isClientSide) {
                ClientGraphAnimationController(animController)
            } else {
                ServerGraphAnimationController(animController)
            }
        } catch (e: IllegalStateException) {
            if (owner != null) {
                pendingAutoBindings.add(owner)
            }
            LOGGER.error("为模型 {} 创建 ParallelGraph 控制器失败: {}", newModelIndex, e.message)
            return
        }
        animController.enableParallelGraph(controller)
        val switched = controller.switchGraph(resolved.id)
        if (!switched) {
            animController.disableParallelGraph()
            if (owner != null) {
                pendingAutoBindings.add(owner)
            }
            LOGGER.error("为模型 {} 创建并行图实例失败: graphId={} side={}", newModelIndex, resolved.id,
                if (isClientSide) "CLIENT" else "SERVER")
            return
        }
        if (owner is Player) {
            controller.requestImmediateGraphSwitchWarmup()
        }
        LOGGER.debug("为模型 {} 绑定 ParallelGraphDefinition {} (side={})", newModelIndex, resolved.id,
            if (isClientSide) "CLIENT" else "SERVER")
        if (owner != null) {
            pendingAutoBindings.remove(owner)
        }
    }

    /**
     * 禁用并行图控制器（如果存在）。在模型被清空或解除绑定时调用。
     */
    private fun disableGraphIfPresent(animatable: AnimationAnimatable<*>) {
        // Logs through DbeCore.LOGGER, then resets root motion before detaching the controller.
        // Nothing is done when no controller is present.
        val ctrl = animatable.animController
        if (ctrl.graphAnimationController != null) {
            DbeCore.LOGGER.debug("模型被清空, 关闭并行图模式: animatable={}", animatable::class.java.name)
            resetRootMotionState(ctrl)
            ctrl.disableParallelGraph()
        }
    }

    /** 在模型/图切换等场景重置根运动状态。 */
    private fun resetRootMotionState(animController: cn.velvatec.animation.playback.controller.AnimationPlaybackController) {
        // Root motion is reset by treating the change as a teleport on the playback controller.
        animController.onTeleport()
    }

    private fun disableGraphAfterValidationFailure(
        animController: AnimationPlaybackController,
        reason: String
    ) {
        // The reset runs even when no graph controller is attached; only the disable depends on
        // one being present.
        resetRootMotionState(animController)
        if (animController.graphAnimationController != null) {
            LOGGER.debug("{}; disabling current ParallelGraph controller", reason)
            animController.disableParallelGraph()
        }
    }

    /**
     * Warns with diagnostics to help match graphs to the model. Ids that no longer resolve still
     * count in the loaded total but are skipped by mapNotNull. For example, 5 ids with 2 sharing
     * the model's location as skeletonId logs 5 and 2.
     */
    private fun logMissingGraphOnce(modelIndex: ModelIndex, context: String) {
        if (!missingGraphWarned.add(modelIndex)) return
        val allGraphIds = GraphRegistry.getAllGraphIds()
        val graphs = allGraphIds.mapNotNull { GraphRegistry.get(it) }
        val matchingSkeleton = graphs.count { it.skeletonId == modelIndex.location }
        LOGGER.warn(
            "[{}] 未找到匹配的 ParallelGraphDefinition: modelIndex={}, skeletonId={}. " +
                    "已加载图数量={}, 同 skeletonId 匹配数量={}. " +
                    "请检查图的 metadata.model_index 或 skeleton_id 是否与模型一致。",
            context,
            modelIndex.toString(),
            modelIndex.location,
            allGraphIds.size,
            matchingSkeleton
        )
        // The joined id list is built only when debug logging is on.
        if (LOGGER.isDebugEnabled) {
            LOGGER.debug("已注册图列表: {}", allGraphIds.joinToString(", "))
        }
    }

    /**
     * Negative differences clamp to 0, and integer division truncates: 2_500_000 ns gives 2 ms.
     */
    private fun elapsedMillisSince(startNanos: Long): Long =
        (System.nanoTime() - startNanos).coerceAtLeast(0L) / 1_000_000L
}
