package cn.velvatec.animation_graph.integration

import cn.velvatec.action.runtime.playback.ActionSlotPlaybackRequests
import cn.velvatec.animation.debug.RootMotionDiagnostics
import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation.root_motion.policy.RootMotionAxisMask
import cn.velvatec.animation.root_motion.policy.RootMotionMode
import cn.velvatec.animation.root_motion.runtime.RootMotionConfig
import cn.velvatec.animation.rotation.RotationTurnSystem
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.execution.scheduler.GraphTaskExecutor
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.animation_graph.player.PlayerClientRuntimeAccess
import cn.velvatec.animation_graph.player.PlayerHeadWarmupDiagnostics
import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.animation_graph.util.DistanceCurveProvider
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.sync.ModelIndexSyncPayload
import cn.velvatec.physics.model.PhysicsModelCollisionBinder
import cn.velvatec.registry.DbeSyncerTypeRegistry
import cn.velvatec.sync.IntSyncData
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.neoforged.neoforge.network.PacketDistributor
import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class GraphAnimationController(
    private val animController: AnimationPlaybackController,
    private val isServer: Boolean = false
) {

        private val logger: Logger = LoggerFactory.getLogger(GraphAnimationController::class.java)

        @Volatile
        private var modelPromotionInProgress = false
        private var graphParameters: MutableMap<String, Any> = ConcurrentHashMap()
        private var clientFirstFrameTrace: ClientFirstFrameTrace? = null
        private var graphInstance: ParallelGraphInstance? = null
        private var rigPassGraphInstance: ParallelGraphInstance? = null
        private var rootMotionBridge: RootMotionBridge? = null
        private val taskExecutor: GraphTaskExecutor = GraphTaskExecutor()
        private val turnSystem: RotationTurnSystem = RotationTurnSystem()
        private var distanceCurveProvider: DistanceCurveProvider? = null

        private fun isBlankNpcModel(index: ModelIndex?): Boolean =
            index?.type == "entity" &&
                index.location == ResourceLocation.fromNamespaceAndPath("dbe_npc", "blank_npc")

        private fun graphDeclaredEntityModel(definition: ParallelGraphDefinition): ModelIndex? {
            // A blank or whitespace-only "model_index" counts as absent, and a parsed index whose
            // type is not "entity" is dropped.
            val metadataModel = (definition.metadata["model_index"] as String?)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let(ModelIndex::parse)
                ?.takeIf { it.type == "entity" }
            val skeletonModel = definition.skeletonId?.let { skeletonId ->
                ModelIndex(type = "entity", location = skeletonId)
            }
            // Metadata "model_index" wins over the skeleton id. A candidate is kept only if it is
            // not the blank NPC model itself and ModelOrigin.ORIGINS knows it, so an unregistered
            // id falls through to the next candidate or to null.
            return listOfNotNull(metadataModel, skeletonModel)
                .firstOrNull { !isBlankNpcModel(it) && ModelOrigin.ORIGINS.containsKey(it) }
        }

        private fun promoteBlankNpcModelForGraph(definition: ParallelGraphDefinition) {
            val currentModel = animatable.modelController.model?.index
            // Promotion applies only while the entity still shows the blank NPC entity model; any
            // other model, or no model at all, is left alone.
            if (!isBlankNpcModel(currentModel)) {
                return
            }

            val graphModel = graphDeclaredEntityModel(definition) ?: return
            logger.info(
                "Promoting blank NPC model for graph: graph={} from={} to={} side={}",
                definition.id,
                currentModel,
                graphModel,
                if (isServer) "SERVER" else "CLIENT"
            )
            // The flag is set only around setModel and is cleared in finally, so it does not stay
            // true if setModel throws.
            modelPromotionInProgress = true
            try {
                animatable.modelController.setModel(graphModel)
            } finally {
                modelPromotionInProgress = false
            }

            // Only the server broadcasts the promoted model, to players tracking the entity and to
            // the entity itself. A client that promotes locally changes nothing on other clients.
            val entity = animatable.animatable as? Entity
            if (isServer && entity != null) {
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                    entity,
                    ModelIndexSyncPayload(DbeSyncerTypeRegistry.ENTITY.get(), IntSyncData(entity.id), graphModel)
                )
            }
        }

        private fun shouldTraceClientFirstFrame(graphId: ResourceLocation): Boolean {
            if (isServer) return false
            val player = animatable.animatable as? Player ?: return false
            if (!player.isLocalPlayer) return false
            return graphId.toString() == "sparkcore:player_layered_locomotion"
        }

        private fun currentClientScreenName(): String {
            return if (isServer) {
                "server"
            } else {
                PlayerClientRuntimeAccess.currentScreenName()
            }
        }

        private fun startClientFirstFrameTraceIfNeeded(graphId: ResourceLocation, entityId: Int) {
            // A new trace replaces any earlier one on every switch. It becomes null unless this is
            // the local client player on the layered locomotion graph.
            clientFirstFrameTrace = if (shouldTraceClientFirstFrame(graphId)) {
                ClientFirstFrameTrace(
                    graphId = graphId,
                    startNanos = System.nanoTime(),
                    entityId = entityId
                )
            } else {
                null
            }
        }

        private fun logClientFirstFrameMilestone(
            graph: ParallelGraphInstance,
            stage: String,
            detail: () -> String = { "" },
            alreadyLogged: ClientFirstFrameTrace.() -> Boolean,
            markLogged: ClientFirstFrameTrace.() -> Unit
        ) {
            val trace = clientFirstFrameTrace ?: return
            // A milestone counts only for the graph the trace was started for. Each milestone is
            // marked at most once per trace through its own flag.
            if (trace.graphId != graph.definition.id) return
            if (trace.alreadyLogged()) return
            trace.markLogged()
        }

        private fun recordPlayerHeadWarmupGraphStage(
            graph: ParallelGraphInstance,
            stage: String,
            poseHead: AnimationPlaybackKeyData? = null,
            targetHead: AnimationPlaybackKeyData? = null,
            modelHead: AnimationPlaybackKeyData? = null,
            detail: () -> String = { "" }
        ) {
            // Recording happens only when diagnostics are enabled, on the client, for the local
            // player and on the layered locomotion graph.
            if (!PlayerHeadWarmupDiagnostics.enabled()) return
            if (isServer) return
            val player = animatable.animatable as? Player ?: return
            if (!player.isLocalPlayer) return
            if (graph.definition.id.toString() != "sparkcore:player_layered_locomotion") return

            PlayerHeadWarmupDiagnostics.recordGraphStage(
                player = player,
                graphId = graph.definition.id.toString(),
                frameIndex = animController.ikSamplingDebugFrameIndex,
                stage = stage,
                poseHead = poseHead,
                targetHead = targetHead,
                modelHead = modelHead,
                turnSystemEnabled = turnSystem.enabled,
                alsHeadEnabled = turnSystem.enableAlsHeadRotation,
                headClampEnabled = turnSystem.enableHeadClamp,
                headIsFirstPersonView = turnSystem.headIsFirstPersonView,
                headYawAngle = turnSystem.headYawAngle,
                headPitchAngle = turnSystem.headPitchAngle,
                yawSpeed = turnSystem.viewYawSpeed,
                lowerBodyMode = readBooleanValue(getGraphParameter("als_head_in_graph"), false),
                detail = detail
            )
        }

        fun switchGraph(graphId: ResourceLocation): Boolean {
            val switchStart = System.nanoTime()
            val definitionLookupStart = System.nanoTime()
            val definition = GraphRegistry.get(graphId)
            // The elapsed-time results of these timing calls are discarded. Only the total from
            // switchStart is used, in the first-frame milestone.
            elapsedMillisSince(definitionLookupStart)
            if (definition == null) {
                logger.error("Graph definition not found: $graphId")
                return false
            }
            val entity = animatable.animatable as? Entity
            val entityId = entity?.id ?: -1
            val side = if (isServer) "SERVER" else "CLIENT"
            if (DbeRuntimeDiagnostics.performanceTraceEnabled()) {
                logger.info(
                    "[AnimGraphRigPassTrace] stage=runtime_load side={} entity={} graph={} rigEnabled={} rigGraph={} ikSnapshotBefore={}",
                    side,
                    entityId,
                    definition.id,
                    definition.rigPassEnabled,
                    definition.rigPassGraphId?.toString().orEmpty(),
                    animController.enableIkSnapshot
                )
            }

            val prepareStart = System.nanoTime()
            // The IK snapshot is only ever switched on here, never off, so it stays enabled after
            // switching to a graph that does not need it.
            if (shouldEnableIkSnapshot(definition) && !animController.enableIkSnapshot) {
                animController.enableIkSnapshot = true
            }
            // Promotion runs before the old graph is detached and before the distance curve
            // provider is checked, so the provider below is built against the promoted model
            // index.
            promoteBlankNpcModelForGraph(definition)
            fun detachCurrentGraph() {
                val graphIsChanged = graphInstance?.definition?.id?.let { it != graphId } == true
                clearPredictIkTakeoverSource()
                resetMeshRecoveryGateState()
                graphInstance?.destroy()
                graphInstance = null
                ActionSlotPlaybackRequests.clearController(this)
                rigPassGraphInstance?.destroy()
                rigPassGraphInstance = null
            }

            // Detaching runs under the outgoing graph's lifecycle lock so no graph task sees it
            // half torn down; when there is no current graph, the same steps run unlocked.
            graphInstance?.withLifecycleLock {
                detachCurrentGraph()
            } ?: detachCurrentGraph()
            // Parameters get a fresh map on every switch. The config steps below write into this
            // map, and the new instance receives it as its initial parameters, so values from the
            // previous graph never carry over.
            rootMotionBridge = null
            graphParameters = ConcurrentHashMap()
            elapsedMillisSince(prepareStart)

            try {
                val distanceCurveProviderStart = System.nanoTime()
                val animationAssets = animController.originAnimations
                val currentModelIndex = animatable.modelController.model?.index
                // The provider is rebuilt only when the animation set or the model index differs
                // from the cached one; otherwise it is reused across switches.
                if (distanceCurveProvider?.animationSet != animationAssets ||
                    distanceCurveProvider?.modelIndex != currentModelIndex
                ) {
                    distanceCurveProvider = DistanceCurveProvider(animationAssets, null, currentModelIndex)
                    logger.debug("Creating DistanceCurveProvider for animationSet, modelIndex=$currentModelIndex")
                }
                elapsedMillisSince(distanceCurveProviderStart)

                val rootMotionConfigStart = System.nanoTime()
                applyGraphRootMotionConfig(definition)
                applyGraphHeadLookConfig(definition)
                // These metadata values are passed raw and may be null. Their parsing and defaults
                // belong to the called methods.
                applyGraphBodyFacingMode(
                    bodyFacingMode = definition.metadata["body_facing_mode"] as String?,
                    maxYawOffsetRaw = definition.metadata["game_body_max_yaw_offset"],
                    graphParameters = graphParameters
                )
                applyGraphLegDirectionLagConfig(
                    enabledRaw = definition.metadata["leg_direction_lag_enabled"],
                    groupRaw = definition.metadata["leg_direction_lag_group"],
                    percentRaw = definition.metadata["leg_direction_lag_percent"],
                    speedRaw = definition.metadata["leg_direction_lag_speed_deg_per_second"],
                    graphParameters = graphParameters
                )
                elapsedMillisSince(rootMotionConfigStart)

                val createContextStart = System.nanoTime()
                val context = createGraphContext(definition, isTeleporting = false)
                elapsedMillisSince(createContextStart)

                val graphInstanceStart = System.nanoTime()
                // Slots are declared before the instance is constructed. On failure the catch
                // clears them again together with the physics binding.
                ActionSlotPlaybackRequests.declareGraphSlots(this, definition)
                graphInstance = ParallelGraphInstance(definition, context, taskExecutor, initialParameters = graphParameters)
                graphInstance?.let { installPlayerStallCatcherIfNeeded(it) }
                beginGraphSwitchWarmup(definition.id.toString())
                PhysicsModelCollisionBinder.sync(animatable)
                // Persistent overrides are replayed after construction, so they take precedence
                // over the values the config steps placed in graphParameters.
                replayPersistentGraphParameterOverrides()
                elapsedMillisSince(graphInstanceStart)

                val bridgeStart = System.nanoTime()
                rootMotionBridge = RootMotionBridge(animController)
                elapsedMillisSince(bridgeStart)

                val debugHookStart = System.nanoTime()
                reattachDebugHookIfNeeded()
                elapsedMillisSince(debugHookStart)

                val switchTotalMs = elapsedMillisSince(switchStart)
                logger.info("Switched to graph: $graphId (mode: ${if (isServer) "SERVER" else "CLIENT"})")
                startClientFirstFrameTraceIfNeeded(graphId, entityId)
                graphInstance?.let { graph ->
                    logClientFirstFrameMilestone(
                        graph = graph,
                        stage = "switch_complete",
                        detail = { "switchTotalMs=$switchTotalMs" },
                        alreadyLogged = { switchCompleteLogged },
                        markLogged = { switchCompleteLogged = true }
                    )
                }
                return true
            } catch (e: Exception) {
                ActionSlotPlaybackRequests.clearController(this)
                PhysicsModelCollisionBinder.remove(animatable)
                logger.error("Failed to create graph instance: $graphId", e)
                return false
            }
        }

        private fun applyGraphRootMotionConfig(definition: ParallelGraphDefinition) {
            // The player locomotion graph defaults to root motion on the x and z axes only, with
            // no vertical motion and no yaw. Other graphs start from RootMotionConfig(). Graph
            // metadata can override either default.
            val playerDefault = if (definition.id.toString() == "sparkcore:player_layered_locomotion") {
                RootMotionConfig(
                    true,
                    "root",
                    RootMotionAxisMask(
                        x = true,
                        y = false,
                        z = true,
                        yaw = false
                    ),
                    1.0,
                    1.0,
                    false,
                    RootMotionMode.EVERYTHING,
                    1.0
                )
            } else {
                RootMotionConfig()
            }
            val config = RootMotionConfig.fromGraphMetadata(definition.metadata, defaultConfig = playerDefault)
            animController.configureRootMotion(config)
            // The verbose log is written only when root motion is enabled and both diagnostics and
            // info logging are on. The metadata keys are sorted so the output stays stable.
            if (config.enabled &&
                RootMotionDiagnostics.verboseEnabled() &&
                logger.isInfoEnabled
            ) {
                val policy = config.runtimePolicy
                logger.info(
                    "[RootMotion-GraphConfig] graph={} enabled={} mode={} rootBone={} axisMask=({},{},{},{}) retention={} extracts={} applies={} metadataKeys={}",
                    definition.id,
                    config.enabled,
                    config.rootMotionMode,
                    config.rootBoneName,
                    config.axisMask.x,
                    config.axisMask.y,
                    config.axisMask.z,
                    config.axisMask.yaw,
                    config.vanillaMovementRetention,
                    policy.extractsRootMotion,
                    policy.appliesRootMotion,
                    definition.metadata.keys.sorted()
                )
            }
        }
    }
