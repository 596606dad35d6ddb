/*
 * Builds the pick lists for the model and animation graph inputs of the
 * switch-model-and-animation-graph node and hands them to MgmcInputChoicePopup. shouldHandle
 * decides whether a node and port qualify, and open picks the list by port. Picking a model also
 * fills the graph port with the graph GraphRegistry finds for it. Graph choices are limited to the
 * model currently in the node's model input and write that model back.
 */
package cn.velvatec.ui.blueprint.mgmc

import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import kotlin.jvm.JvmStatic
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode

internal object PlayerPresentationChoicePopup {
    const val NODE_TYPE = "switch_model_and_animation_graph"
    const val MODEL_PORT_ID = "model_id"
    const val GRAPH_PORT_ID = "animation_graph_id"

    @JvmStatic
    fun shouldHandle(node: GuiNode?, port: GuiNode.NodePort?): Boolean {
        // A null node or type id becomes "", which matches nothing; both the bare type and any
        // namespaced form such as "x:switch_model_and_animation_graph" qualify.
        val typeId = node?.typeId?.trim().orEmpty()
        return port?.id in setOf(MODEL_PORT_ID, GRAPH_PORT_ID) &&
                (typeId == NODE_TYPE || typeId.endsWith(":$NODE_TYPE"))
    }

    @JvmStatic
    fun linkedPortId(portId: String): String? {
        // The two ports point at each other; any other id has no partner.
        return when (portId) {
            MODEL_PORT_ID -> GRAPH_PORT_ID
            GRAPH_PORT_ID -> MODEL_PORT_ID
            else -> null
        }
    }

    @JvmStatic
    fun open(
        blueprintName: String,
        state: BlueprintState,
        node: GuiNode,
        portId: String
    ): Boolean {
        // An unknown port gets an empty list, so the popup shows the generic empty message.
        val choices = when (portId) {
            MODEL_PORT_ID -> modelChoices()
            GRAPH_PORT_ID -> graphChoices(selectedModel(node))
            else -> emptyList()
        }
        val emptyMessage = when (portId) {
            MODEL_PORT_ID -> mgmcChoiceText("presentation.model_empty")
            GRAPH_PORT_ID -> mgmcChoiceText("presentation.graph_empty")
            else -> mgmcChoiceText("presentation.empty")
        }
        return MgmcInputChoicePopup.open(blueprintName, state, node, portId, choices, emptyMessage)
    }

    private fun modelChoices(): List<MgmcInputChoicePopup.Choice> {
        // The linked set drops the default humanoid if the origins also list it, and it is still
        // offered even though vanilla player variants are filtered out; the later sort makes
        // insertion order irrelevant.
        return linkedSetOf<ModelIndex>().apply {
            add(ModelDefaultHumanoid.index)
            ModelOrigin.ORIGINS.keys.asSequence()
                .filter { it.type == "entity" }
                .filterNot { ModelDefaultHumanoid.isPlayerVanilla(it) }
                .filterNot { ModelDefaultHumanoid.isInternalPlayerBodyVariant(it) }
                .forEach { add(it) }
        }.sortedBy { it.location.toString() }.map { index ->
            val graphId = GraphRegistry.findGraphFor(index)?.id?.toString()
            val indexText = index.location.toString()
            // Only the player default model gets a decorated label; its stored value stays the
            // plain location text.
            val label = if (ModelDefaultHumanoid.isPlayerDefaultModel(index)) {
                mgmcChoiceText("presentation.default_model", indexText)
            } else {
                indexText
            }
            // When no graph is found the choice carries no related values, so the graph port is
            // left untouched.
            MgmcInputChoicePopup.Choice(
                value = indexText,
                label = label,
                relatedInputValues = graphId?.let { mapOf(GRAPH_PORT_ID to it) } ?: emptyMap()
            )
        }
    }

    private fun selectedModel(node: GuiNode): ModelIndex {
        // Only a JSON string is read; a number, object or missing value becomes "" and so falls
        // back to the default.
        val modelId = node.inputValues[MODEL_PORT_ID]
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
            ?.asString
            ?.trim()
            .orEmpty()
        // Blank input or an index whose type is not "entity" falls back to the default humanoid,
        // so graph choices are always listed for some model.
        return modelId.takeIf { it.isNotBlank() }
            ?.let(ModelIndex::parse)
            ?.takeIf { it.type == "entity" }
            ?: ModelDefaultHumanoid.index
    }

    private fun graphChoices(index: ModelIndex): List<MgmcInputChoicePopup.Choice> {
        return GraphRegistry.getEntityBindableGraphIds(index)
            .sortedBy { it.toString() }
            .map { graphId ->
                val indexText = index.location.toString()
                // Each graph choice pins the model port to the model it was filtered by, keeping
                // the two ports consistent.
                MgmcInputChoicePopup.Choice(
                    value = graphId.toString(),
                    label = "$graphId | $indexText",
                    relatedInputValues = mapOf(MODEL_PORT_ID to indexText)
                )
            }
    }
}
