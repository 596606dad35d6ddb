/*
 * Switches a server-side entity's animation graph controller to a generated preview graph for a
 * state machine node, a blend space or another registered graph, and later switches it back.
 * startPreview records the graph to return to and the previewed asset in two per-entity maps,
 * builds or refreshes a preview definition in GraphRegistry, switches the controller and
 * broadcasts the switch to tracking clients. updatePreview fills blank type or id arguments from
 * the stored state, can rebuild a blend space preview, and writes coordinates into the preview_x
 * and preview_y graph parameters. stopPreview consumes the stored original graph id, so it does
 * nothing for an entity that has no recorded original.
 */
package cn.velvatec.animation_graph.debug.sync

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.GraphNodeType
import cn.velvatec.animation_graph.debug.PreviewStateRegistry
import cn.velvatec.animation_graph.definition.BlendSpaceDefinition
import cn.velvatec.animation_graph.definition.ConnectionDefinition
import cn.velvatec.animation_graph.definition.NodeDefinition
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.definition.ParameterDef
import cn.velvatec.animation_graph.definition.ParameterType
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.definition.PortReference
import cn.velvatec.animation_graph.integration.GraphAnimationController
import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.animation_graph.sync.AnimationGraphSyncPayload
import com.mojang.serialization.Dynamic
import com.mojang.serialization.JsonOps
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.server.ServerLifecycleHooks
import java.util.concurrent.ConcurrentHashMap

/** 服务端预览桥接：管理预览图切换与恢复。 */
object ServerPreviewBridge {
    /**
     * Last asset an entity previewed, kept so updatePreview can fill in a blank type or id and
     * reuse the chosen source graph.
     */
    private data class PreviewState(
        val assetId: String,
        val assetType: String,
        val sourceGraphId: ResourceLocation?
    )

    /**
     * Graph to restore per entity id; it is written only with putIfAbsent, so chained previews
     * keep the first graph recorded rather than an intermediate preview graph.
     */
    private val previewOriginalGraphIds = ConcurrentHashMap<Int, ResourceLocation>()
    /**
     * Keyed by entity id, overwritten on each startPreview and removed by stopPreview.
     */
    private val previewStates = ConcurrentHashMap<Int, PreviewState>()

    fun startPreview(
        entityId: Int,
        assetType: String,
        assetId: String,
        sourceGraphId: ResourceLocation?,
        blendSpaceDefinition: BlendSpaceDefinition?,
        initialX: Float?,
        initialY: Float?
    ) {
        /**
         * Returns silently when there is no running server, no entity with this id, or no graph
         * instance.
         */
        val controller = resolveController(entityId) ?: return
        val instance = controller.graphInstance ?: return
        val currentDefinition = instance.definition
        /**
         * If the entity is already on a generated preview graph, the graph to restore is read from
         * its source_graph metadata; a missing or unparsable value falls back to the preview
         * graph's own id.
         */
        val originalGraphId = if (currentDefinition.metadata["preview"] == "true") {
            val sourceGraph = currentDefinition.metadata["source_graph"] as? String
            val parsed = sourceGraph?.let {
                try {
                    ResourceLocation.parse(it)
                } catch (e: Exception) {
                    null
                }
            }
            parsed ?: currentDefinition.id
        } else {
            currentDefinition.id
        }

        /**
         * For example " blend_space " becomes "BLEND_SPACE"; a type matching no branch below is
         * still recorded but causes no switch.
         */
        val normalizedType = assetType.trim().uppercase()
        /**
         * A second startPreview without a stopPreview in between keeps the original recorded by
         * the first one.
         */
        previewOriginalGraphIds.putIfAbsent(entityId, originalGraphId)
        previewStates[entityId] = PreviewState(assetId, normalizedType, sourceGraphId)
        PreviewStateRegistry.setPreview(entityId, normalizedType, assetId)

        when (normalizedType) {
            "STATE_MACHINE" -> {
                // The caller's source graph is used only if it is registered; otherwise the graph
                // resolved above is used.
                val sourceId = sourceGraphId?.takeIf { GraphRegistry.contains(it) } ?: originalGraphId
                val sourceDefinition = GraphRegistry.get(sourceId) ?: return
                // The asset id names a node inside the source graph, and the preview continues
                // only for a state machine node that carries a machine parameter.
                val smNode = sourceDefinition.nodes.firstOrNull { it.id == assetId } ?: return
                if (smNode.implId != "sparkcore:state_machine") return
                if (!smNode.defaultParams.containsKey("machine")) return

                val previewGraphId = previewStateMachineGraphId(sourceId, smNode.id)
                val definition = buildStateMachinePreviewDefinition(sourceDefinition, previewGraphId, smNode)
                // Registered the first time, replaced afterwards, so a repeated preview picks up
                // the current source node.
                if (!GraphRegistry.contains(previewGraphId)) {
                    GraphRegistry.register(definition)
                } else {
                    GraphRegistry.replace(previewGraphId, definition)
                }

                val targetId = controller.graphInstance?.definition?.id
                // When the controller is already on this preview id, only the registry entry is
                // refreshed and no switch or broadcast happens.
                if (targetId != previewGraphId) {
                    if (controller.switchGraph(previewGraphId)) {
                        notifyGraphSwitched(controller, previewGraphId, emptyMap())
                    }
                }
            }
            "GRAPH" -> {
                // The asset id must parse as a resource location; on failure the call ends after
                // the preview state has already been recorded.
                val targetGraphId = try {
                    ResourceLocation.parse(assetId)
                } catch (e: Exception) {
                    return
                }
                val currentId = controller.graphInstance?.definition?.id
                if (currentId != targetGraphId) {
                    controller.switchGraph(targetGraphId)
                    notifyGraphSwitched(controller, targetGraphId, emptyMap())
                }
            }
            "BLEND_SPACE" -> {
                val sourceId = sourceGraphId?.takeIf { GraphRegistry.contains(it) } ?: originalGraphId
                val sourceDefinition = GraphRegistry.get(sourceId) ?: instance.definition
                // A definition passed by the caller wins over the blend space stored in the source
                // graph.
                val blendSpace = blendSpaceDefinition ?: sourceDefinition.findBlendSpace(assetId) ?: return
                val previewGraphId = previewGraphId(sourceId, blendSpace.id)
                val previewDefinition = buildBlendSpacePreviewDefinition(sourceDefinition, previewGraphId, blendSpace)

                if (!GraphRegistry.contains(previewGraphId)) {
                    GraphRegistry.register(previewDefinition)
                } else {
                    GraphRegistry.replace(previewGraphId, previewDefinition)
                }

                val currentDefinition = controller.graphInstance?.definition
                // When the same blend space is already showing, only the coordinates are reset and
                // no switch notification is sent.
                val isPreviewing = currentDefinition?.metadata?.get("preview") == "true" &&
                    currentDefinition.metadata["blend_space_id"] == blendSpace.id

                if (isPreviewing) {
                    val (px, py) = resolveInitialBlendSpacePoint(blendSpace, initialX, initialY)
                    controller.setGraphParameter("preview_x", px)
                    controller.setGraphParameter("preview_y", py)
                } else {
                    if (controller.switchGraph(previewGraphId)) {
                        val (px, py) = resolveInitialBlendSpacePoint(blendSpace, initialX, initialY)
                        controller.setGraphParameter("preview_x", px)
                        controller.setGraphParameter("preview_y", py)
                        // The starting coordinates travel with the switch notification so tracking
                        // clients begin at the same point.
                        val params = mapOf(
                            "preview_x" to px,
                            "preview_y" to py
                        )
                        notifyGraphSwitched(controller, previewGraphId, params)
                    }
                }
            }
        }
    }

    fun updatePreview(
        entityId: Int,
        assetType: String,
        assetId: String,
        x: Float?,
        y: Float?,
        blendSpaceDefinition: BlendSpaceDefinition?
    ) {
        val controller = resolveController(entityId) ?: return

        val currentState = previewStates[entityId]
        // Blank arguments fall back to the stored preview state; with no stored state both become
        // empty strings and neither blend space branch below runs.
        val resolvedAssetType = assetType.trim().ifBlank { currentState?.assetType ?: "" }.uppercase()
        val resolvedAssetId = assetId.ifBlank { currentState?.assetId ?: "" }

        // A supplied blend space definition rebuilds and re-registers the preview graph on each
        // update.
        if (resolvedAssetType == "BLEND_SPACE" && blendSpaceDefinition != null) {
            val instance = controller.graphInstance
            val currentDefinition = instance?.definition
            // Source graph is chosen in order: stored state, then source_graph metadata of the
            // current graph, then the current graph's id; if all are absent the call returns.
            val sourceGraphId = currentState?.sourceGraphId
                ?: currentDefinition?.metadata?.get("source_graph")?.let {
                    try {
                        ResourceLocation.parse(it)
                    } catch (e: Exception) {
                        null
                    }
                }
                ?: currentDefinition?.id
                ?: return

            val sourceDefinition = GraphRegistry.get(sourceGraphId) ?: currentDefinition ?: return
            // The preview id here is derived from resolvedAssetId, and the isPreviewing check
            // below compares blend_space_id against that same id.
            val previewGraphId = previewGraphId(sourceGraphId, resolvedAssetId)
            val previewDefinition = buildBlendSpacePreviewDefinition(sourceDefinition, previewGraphId, blendSpaceDefinition)

            if (!GraphRegistry.contains(previewGraphId)) {
                GraphRegistry.register(previewDefinition)
            } else {
                GraphRegistry.replace(previewGraphId, previewDefinition)
            }

            val isPreviewing = currentDefinition?.metadata?.get("preview") == "true" &&
                currentDefinition.metadata["blend_space_id"] == resolvedAssetId

            // Entering a blend space preview through an update also records the graph to restore,
            // so stopPreview can return from it.
            if (!isPreviewing) {
                val originalGraphId = currentDefinition?.id ?: sourceGraphId
                previewOriginalGraphIds.putIfAbsent(entityId, originalGraphId)

                if (controller.switchGraph(previewGraphId)) {
                    val (px, py) = resolveInitialBlendSpacePoint(blendSpaceDefinition, x, y)
                    controller.setGraphParameter("preview_x", px)
                    controller.setGraphParameter("preview_y", py)
                    val params = mapOf("preview_x" to px, "preview_y" to py)
                    notifyGraphSwitched(controller, previewGraphId, params)
                }
            }
        }

        // Coordinates are applied only while the controller is on the preview for this blend
        // space; otherwise they are dropped.
        if (resolvedAssetType == "BLEND_SPACE" && x != null && y != null) {
            val currentDefinition = controller.graphInstance?.definition
            if (currentDefinition != null &&
                currentDefinition.metadata["preview"] == "true" &&
                currentDefinition.metadata["blend_space_id"] == resolvedAssetId) {
                controller.setGraphParameter("preview_x", x)
                controller.setGraphParameter("preview_y", y)
            }
        }
    }

    fun stopPreview(entityId: Int) {
        val controller = resolveController(entityId) ?: return
        // Without a recorded original the call returns before clearing the preview state or
        // registry.
        val originalGraphId = previewOriginalGraphIds.remove(entityId) ?: return
        previewStates.remove(entityId)
        PreviewStateRegistry.clearPreview(entityId)

        // Switches back only when the controller is not already on the original graph.
        val recoveryNeeded = controller.graphInstance?.definition?.id != originalGraphId
        if (recoveryNeeded) {
            if (controller.switchGraph(originalGraphId)) {
                notifyGraphSwitched(controller, originalGraphId, emptyMap())
            }
        }
    }

    private fun resolveController(entityId: Int): GraphAnimationController? {
        // Searches every loaded level and takes the first entity found with this id; an entity
        // that is not an AnimationAnimatable yields null.
        val server = ServerLifecycleHooks.getCurrentServer() ?: return null
        val entity = server.allLevels.asSequence()
            .mapNotNull { level -> level.getEntity(entityId) }
            .firstOrNull() ?: return null
        val animatable = entity as? AnimationAnimatable<*> ?: return null
        return animatable.animController.graphAnimationController
    }

    private fun notifyGraphSwitched(
        controller: GraphAnimationController,
        graphId: ResourceLocation,
        params: Map<String, Any>
    ) {
        // Sends the graph id and any initial parameters to the clients tracking this animatable.
        AnimationGraphSyncPayload.sendToAllTracking(controller.animatable, graphId, params)
    }

    /**
     * For example source mymod:player and blend space walk give
     * mymod:__preview__/blendspace/player/walk; the same inputs always give the same id, which is
     * what the register-or-replace calls rely on.
     */
    private fun previewGraphId(sourceGraphId: ResourceLocation, blendSpaceId: String): ResourceLocation {
        val path = "__preview__/blendspace/${sourceGraphId.path}/$blendSpaceId"
        return ResourceLocation.fromNamespaceAndPath(sourceGraphId.namespace, path)
    }

    private fun previewStateMachineGraphId(sourceGraphId: ResourceLocation, stateMachineNodeId: String): ResourceLocation {
        val path = "__preview__/statemachine/${sourceGraphId.path}/$stateMachineNodeId"
        return ResourceLocation.fromNamespaceAndPath(sourceGraphId.namespace, path)
    }

    private fun buildBlendSpacePreviewDefinition(
        sourceGraph: ParallelGraphDefinition,
        previewGraphId: ResourceLocation,
        blendSpace: BlendSpaceDefinition
    ): ParallelGraphDefinition {
        // The preview graph has two nodes: a blend space player whose pose feeds a final pose
        // node.
        val blendNodeId = "preview_blendspace"
        val outputNodeId = "preview_output"
        val outputInputPort = PortReference(outputNodeId, "pose")

        val blendNode = NodeDefinition(
            id = blendNodeId,
            type = GraphNodeType.BLEND,
            implId = "sparkcore:blend_space_player",
            inputPorts = emptyList(),
            outputPorts = listOf(PortDefinition("pose", GraphDataType.POSE, true)),
            defaultParams = mapOf(
                "blend_space_id" to Dynamic(JsonOps.INSTANCE, JsonOps.INSTANCE.createString(blendSpace.id)),
                "x" to Dynamic(JsonOps.INSTANCE, JsonOps.INSTANCE.createString("\$preview_x")),
                "y" to Dynamic(JsonOps.INSTANCE, JsonOps.INSTANCE.createString("\$preview_y"))
            )
        )
        val outputNode = NodeDefinition(
            id = outputNodeId,
            type = GraphNodeType.OUTPUT,
            implId = "sparkcore:final_pose",
            inputPorts = listOf(PortDefinition("inputPose", GraphDataType.POSE, true)),
            outputPorts = listOf(PortDefinition("pose", GraphDataType.POSE, true))
        )

        return ParallelGraphDefinition(
            id = previewGraphId,
            version = 1,
            skeletonId = sourceGraph.skeletonId,
            nodes = listOf(blendNode, outputNode),
            connections = listOf(
                ConnectionDefinition(
                    sourceNode = blendNodeId,
                    sourcePort = "pose",
                    targetNode = outputNodeId,
                    targetPort = "inputPose"
                )
            ),
            outputPort = outputInputPort,
            parameters = mapOf(
                "preview_x" to ParameterDef(ParameterType.FLOAT, true),
                "preview_y" to ParameterDef(ParameterType.FLOAT, true)
            ),
            metadata = mapOf(
                "preview" to "true",
                "source_graph" to sourceGraph.id.toString(),
                "blend_space_id" to blendSpace.id
            ),
            null,
            parallelism = sourceGraph.parallelism,
            blendProfiles = sourceGraph.blendProfiles,
            blendSpaces = listOf(blendSpace)
        )
    }

    private fun buildStateMachinePreviewDefinition(
        sourceGraph: ParallelGraphDefinition,
        previewGraphId: ResourceLocation,
        stateMachineNode: NodeDefinition
    ): ParallelGraphDefinition {
        val previewNodeId = "preview_state_machine"
        // A node with no outputs gets a default pose port, so the graph output always has a port
        // to reference.
        val previewOutputs = stateMachineNode.outputPorts.ifEmpty {
            listOf(PortDefinition("pose", GraphDataType.POSE, true))
        }
        val outputPortName = previewOutputs.firstOrNull()?.name ?: "pose"

        // Copy of the source node under a fixed id with no connections; its input ports are
        // declared but nothing feeds them.
        val previewNode = NodeDefinition(
            id = previewNodeId,
            type = stateMachineNode.type,
            implId = stateMachineNode.implId,
            inputPorts = stateMachineNode.inputPorts,
            outputPorts = previewOutputs,
            defaultParams = stateMachineNode.defaultParams,
            lodThreshold = stateMachineNode.lodThreshold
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
                "state_machine_id" to stateMachineNode.id
            ),
            null,
            parallelism = sourceGraph.parallelism,
            blendProfiles = sourceGraph.blendProfiles,
            blendSpaces = sourceGraph.blendSpaces
        )
    }

    private fun resolveInitialBlendSpacePoint(
        blendSpace: BlendSpaceDefinition,
        initialX: Float?,
        initialY: Float?
    ): Pair<Float, Float> {
        // Missing x defaults to the centre of axis X, e.g. min -1 and max 3 give 1; y defaults to
        // the centre of axis Y only for 2D spaces, and a 1D space always gets 0 even when initialY
        // is given.
        val fallbackX = (blendSpace.axisX.min + blendSpace.axisX.max) / 2f
        val resolvedY = if (blendSpace.is2D()) {
            initialY ?: (((blendSpace.axisY?.min ?: 0f) + (blendSpace.axisY?.max ?: 0f)) / 2f)
        } else {
            0f
        }
        return (initialX ?: fallbackX) to resolvedY
    }
}
