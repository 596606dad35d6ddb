/*
 * Opens a choice popup for the `skill_id` input of skill-related blueprint nodes, listing skills
 * and skill groups read from the pack named by the node's `pack_id` input. `shouldHandle` decides
 * whether a node and port pair is covered. `open` builds the choices and hands them to
 * `MgmcInputChoicePopup`.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.tools.storage.skill.SkillAssetStorage
import cn.velvatec.ui.blueprint.mgmc.MgmcInputChoicePopup
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode
import net.minecraft.network.chat.Component

object SkillChoicePopup {
    /**
     * A null node gives a null type id, which is not in the set, so the result is false.
     */
    @JvmStatic
    fun shouldHandle(node: GuiNode?, port: GuiNode.NodePort?) = node?.typeId in setOf(
        "dbe_npc:activate_skill",
        "dbe_npc:cancel_skill",
        "dbe_npc:grant_skill",
        "dbe_npc:remove_skill",
        "dbe_npc:query_skill",
    ) && port?.id == "skill_id"

    @JvmStatic
    fun open(blueprint: String, state: BlueprintState, node: GuiNode) {
        // A missing, non-primitive or blank value falls back to `default`. For example, `"  combat
        // "` becomes `combat`.
        val pack = node.inputValues["pack_id"]?.takeIf { it.isJsonPrimitive }
            ?.asString?.trim()?.ifBlank { "default" } ?: "default"
        // Storage or popup errors become a notification, not a crash.
        runCatching {
            val storage = SkillAssetStorage(pack)
            // Activate lists only skills, grant and remove list only groups, and cancel and query
            // list both.
            val groupOnly = node.typeId in setOf(
                "dbe_npc:grant_skill",
                "dbe_npc:remove_skill",
            )
            val skills = if (groupOnly) emptyList() else storage.all(false).values.toList()
            val choices = skills.map { MgmcInputChoicePopup.Choice(it.id, "${it.name} · ${it.id}") }
                .toMutableList<MgmcInputChoicePopup.Choice>()
            if (node.typeId != "dbe_npc:activate_skill") storage.groups(false).sorted().forEach {
                // A trailing slash marks a group entry in both its id and its label. A skill's
                // label reads `name · id`.
                choices += MgmcInputChoicePopup.Choice("$it/", "$it/")
            }
            MgmcInputChoicePopup.open(
                blueprint,
                state,
                node,
                "skill_id",
                choices,
                Component.translatable("node.skill.empty").string,
                true
            )
        }.onFailure { state.showNotification(it.message ?: "Skill read failed") }
    }
}
