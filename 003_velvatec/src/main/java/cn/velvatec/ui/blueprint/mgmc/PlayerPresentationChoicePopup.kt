/*
 * Builds picker choices for the model and animation-graph ports of the combined presentation node
 * and passes them to MgmcInputChoicePopup.open. Model choices are the default humanoid plus entity
 * models from the pack that owns the node's current model. Each model choice carries that model's
 * graph as a linked value for the graph port. Graph choices are the graphs bindable to the current
 * model, and each one links back to that model. Both lists start from selectedModel, which falls
 * back to the default humanoid.
 */
package cn.velvatec.ui.blueprint.mgmc

import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.resource.LocalResourcePackRuntimeBridge

import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode

/**
 * 玩家表现组合预设的模型和动画图交互选择器。
 */
object PlayerPresentationChoicePopup {
    /** MGMC 组合预设节点类型。 */
    const val NODE_TYPE = "switch_model_and_animation_graph"
    /** 模型端口 ID。 */
    const val MODEL_PORT_ID = "model_id"
    /** 动画图端口 ID。 */
    const val GRAPH_PORT_ID = "animation_graph_id"

    /** 判断指定节点端口是否应进入组合预设选择器。 */
    @JvmStatic
    fun shouldHandle(node: GuiNode?, port: GuiNode.NodePort?): Boolean {
        // A null node or type id becomes an empty string, which matches neither check. The suffix
        // check also accepts namespaced ids such as "ns:switch_model_and_animation_graph".
        val typeId = node?.typeId?.trim().orEmpty()
        // A null port gives a null id, which is not in the set, so the result is false.
        return port?.id in setOf(MODEL_PORT_ID, GRAPH_PORT_ID) &&
            (typeId == NODE_TYPE || typeId.endsWith(":$NODE_TYPE"))
    }

    /** 返回与指定端口联动的另一侧端口。 */
    @JvmStatic
    fun linkedPortId(portId: String): String? {
        return when (portId) {
            MODEL_PORT_ID -> GRAPH_PORT_ID
            GRAPH_PORT_ID -> MODEL_PORT_ID
            else -> null
        }
    }

    /** 打开组合预设选择器。 */
    @JvmStatic
    fun open(
        blueprintName: String,
        state: BlueprintState,
        node: GuiNode,
        portId: String
    ): Boolean {
        // Any other port id gets no choices and the generic empty message.
        val choices = when (portId) {
            MODEL_PORT_ID -> modelChoices(node)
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

    /** 构建模型选项，并把默认动画图写成联动效果。 */
    private fun modelChoices(node: GuiNode): List<MgmcInputChoicePopup.Choice> {
        val selected = selectedModel(node)
        // The owner comes from the currently selected model's id, and "default" is used when no
        // owner is found.
        val owner = LocalPackAssetIdentity.owner(selected.toString()) ?: "default"
        // A linked set keeps insertion order and drops duplicates, so the default humanoid appears
        // once even if the pack also lists it.
        val models = linkedSetOf(ModelDefaultHumanoid.getIndex())
        LocalResourcePackRuntimeBridge.modelsInPack(owner)
            .filter { it.type == "entity" }
            .filterNot(ModelDefaultHumanoid::isPlayerVanilla)
            .filterNot(ModelDefaultHumanoid::isInternalPlayerBodyVariant)
            .forEach { models.add(it) }

        // Sorting by location string keeps the order independent of the pack's listing order.
        return models
            .sortedBy { it.location.toString() }
            .map { modelIndex ->
                val graph = GraphRegistry.findGraphFor(modelIndex)
                val graphId = graph?.id?.toString()
                val modelId = modelIndex.location.toString()
                // The default player model gets a localized label, and other models are labeled
                // from their id and display name.
                val label = if (ModelDefaultHumanoid.isPlayerDefaultModel(modelIndex)) {
                    mgmcChoiceText("presentation.default_model", modelIndex.displayName)
                } else {
                    LocalPackAssetIdentity.displayLabel(modelId, modelIndex.displayName)
                }
                MgmcInputChoicePopup.Choice(
                    value = modelId,
                    label = label,
                    linkedValues = if (graphId == null) emptyMap() else mapOf(GRAPH_PORT_ID to graphId)
                )
            }
    }

    /** 读取当前节点选中的实体模型，无效时回退到默认人形模型。 */
    private fun selectedModel(node: GuiNode): ModelIndex {
        // Only string JSON values count, so numbers, objects or a missing entry become an empty
        // id.
        val rawModelId = node.inputValues[MODEL_PORT_ID]
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
            ?.asString
            ?.trim()
            .orEmpty()
        // A blank id, a null parse result or a non-entity model all fall back to the default
        // humanoid index.
        return rawModelId.takeIf { it.isNotBlank() }
            ?.let { ModelIndex.parse(it) }
            ?.takeIf { it.type == "entity" }
            ?: ModelDefaultHumanoid.getIndex()
    }

    /** 构建当前模型可绑定的动画图选项。 */
    private fun graphChoices(modelIndex: ModelIndex): List<MgmcInputChoicePopup.Choice> {
        return GraphRegistry.getEntityBindableGraphIds(modelIndex)
            .sortedBy { it.toString() }
            .map { graphId ->
                val modelId = modelIndex.location.toString()
                // The label joins the graph label and the model name with " | ".
                MgmcInputChoicePopup.Choice(
                    value = graphId.toString(),
                    label = "${LocalPackAssetIdentity.displayLabel(graphId.toString())} | ${modelIndex.displayName}",
                    linkedValues = mapOf(MODEL_PORT_ID to modelId)
                )
            }
    }
}
