/*
 * Builds the skill_id choice list for skill-related blueprint nodes and passes it to the shared
 * input choice popup. shouldHandle limits the popup to five node types and their skill_id port;
 * open reads the node's pack, loads skills and groups from that pack's storage, and turns any read
 * failure into a notification instead of throwing.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.gas.asset.SkillAsset
import cn.velvatec.tools.storage.skill.SkillAssetStorage
import cn.velvatec.ui.blueprint.mgmc.MgmcInputChoicePopup

import kotlin.jvm.JvmStatic

import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode

import net.minecraft.network.chat.Component

object SkillChoicePopup {
    @JvmStatic
    fun shouldHandle(node: GuiNode?, port: GuiNode.NodePort?): Boolean =
        node?.typeId in setOf("dbe_npc:activate_skill", "dbe_npc:cancel_skill", "dbe_npc:grant_skill", "dbe_npc:remove_skill", "dbe_npc:query_skill") && port?.id == "skill_id"

    @JvmStatic
    fun open(blueprint: String, state: BlueprintState, node: GuiNode) {
        // A missing, non-primitive or blank pack_id falls back to "default"; for example " mine "
        // becomes "mine".
        val pack = node.inputValues["pack_id"]?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.ifBlank { "default" } ?: "default"
        runCatching {
            val storage = SkillAssetStorage(pack)
            // Grant and remove nodes list only groups, activate lists only skills, and cancel and
            // query list both.
            val groupOnly = node.typeId in setOf("dbe_npc:grant_skill", "dbe_npc:remove_skill")
            val choices = (if (groupOnly) emptyList<SkillAsset>() else storage.all(false).values.toList())
                .map { MgmcInputChoicePopup.Choice(it.id, "${it.name} · ${it.id}") }
                .toMutableList()
            if (node.typeId != "dbe_npc:activate_skill")
                // Group choices carry a trailing slash as both value and label, so "melee" becomes
                // "melee/".
                storage.groups(false).sorted().forEach { choices += MgmcInputChoicePopup.Choice("$it/", "$it/") }
            MgmcInputChoicePopup.open(blueprint, state, node, "skill_id", choices, Component.translatable("node.skill.empty").string, true)
        }.onFailure { state.showNotification(it.message ?: "Skill read failed") }
    }
}
