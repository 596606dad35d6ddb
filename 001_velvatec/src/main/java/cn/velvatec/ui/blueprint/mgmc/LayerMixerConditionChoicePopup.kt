/*
 * Routes the entry condition ports of layer mixer nodes into the shared choice popup, offering the
 * standard graph inputs as choices. Callers check shouldHandle before calling open. open turns on
 * search, so the typed query both filters the list and, when not blank, becomes a custom condition
 * row.
 */
package cn.velvatec.ui.blueprint.mgmc

import cn.velvatec.animation_graph.input.AnimationGraphInputParameters
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode

object LayerMixerConditionChoicePopup {
    private const val NODE_TYPE = "sparkcore:layer_mixer"
    /**
     * matches() needs the whole id to fit, so "entry3_condition" and "entry12Condition" pass,
     * while "entry_condition" or "entry3_conditionX" do not.
     */
    private val CONDITION_PORT = Regex("entry\\d+(?:_condition|Condition)")

    /**
     * A null node or a null port gives false, because the safe calls fall through to a failed
     * comparison.
     */
    @JvmStatic
    fun shouldHandle(node: GuiNode?, port: GuiNode.NodePort?): Boolean =
        node?.typeId == NODE_TYPE && port?.id?.matches(CONDITION_PORT) == true

    @JvmStatic
    fun open(blueprintName: String, state: BlueprintState, node: GuiNode, portId: String): Boolean =
        MgmcInputChoicePopup.open(
            blueprintName = blueprintName,
            state = state,
            node = node,
            portId = portId,
            choices = layerMixerConditionChoices(),
            emptyText = layerConditionText("empty"),
            searchable = true,
            customChoice = { raw ->
                raw.trim().takeIf { it.isNotEmpty() }?.let { text ->
                    MgmcInputChoicePopup.Choice(
                        value = text,
                        label = layerConditionText("custom", text),
                        searchTerms = text,
                    )
                }
            },
            searchHint = layerConditionText("search"),
        )
}

/** Text under "screen.dbe_npc.animation_graph.choice.layer_condition.<key>". */
private fun layerConditionText(key: String, vararg args: Any?): String = mgmcChoiceText("layer_condition.$key", *args)

/** The standard graph inputs, by name, as the conditions a layer entry can be enabled by. */
private fun layerMixerConditionChoices(): List<MgmcInputChoicePopup.Choice> =
    AnimationGraphInputParameters.STANDARD_PARAMETERS.map {
        // The label puts the display name before the raw name, and the search terms add the
        // description, so a query on any of the three finds the input.
        MgmcInputChoicePopup.Choice(value = it.name, label = "${it.displayName} | ${it.name}", searchTerms = "${it.name} ${it.displayName} ${it.description}")
    }
