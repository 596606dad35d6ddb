package cn.velvatec.ui.npc

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.equipment.binding.ModelEquipmentBindingConfig
import cn.velvatec.model.equipment.binding.ModelEquipmentBindingRegistry
import cn.velvatec.npc.client.gui.BasicEditorOpenSnapshot
import cn.velvatec.npc.client.gui.BasicEditorTargetKind
import cn.velvatec.npc.network.editor.animation_graph.NpcAnimationGraphListEntry
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphEditResultPayload
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphListPayload
import cn.velvatec.npc.network.editor.basic.C2SDeleteNpcPayload
import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload
import cn.velvatec.npc.network.editor.basic.S2CNpcModelSwitchResultPayload
import cn.velvatec.npc.network.editor.equipment.S2CModelEquipmentBindingSaveResultPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerModelSwitchResultPayload
import cn.velvatec.tools.blueprint.client.AnimationGraphBlueprintEditorSession
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import net.minecraft.network.chat.Component
import net.neoforged.neoforge.network.PacketDistributor

class NpcBasicEditorScreen(
    initialSettings: BasicEditorOpenSnapshot,
    animationGraphs: List<NpcAnimationGraphListEntry>
) : ModularUIScreen(createUi(), Component.empty()) {
    private val initialSettings: BasicEditorOpenSnapshot
    private var currentFactionId: String
    private val factionOptions: List<NpcFactionOptionPayload>
    private var skipSaveOnClose = false
    private var currentTab: EditorTab = EditorTab.BASIC
    private var currentAnimationGraphBlueprintName: String
    private var currentAnimationGraphId: String
    private var animationGraphConfigJson: String
    private var availableAnimationGraphs: List<NpcAnimationGraphListEntry> = emptyList()
    private var availableNpcModels: List<NpcModelOptionPayload> = emptyList()
    private var currentNpcModelIndexText: String
    private var selectedNpcModelIndex = 0
    private var equipmentBindingInitialized = false
    private var equipmentBindingModelIndex: ModelIndex? = null
    private var equipmentBindingStatus: String = ""
    private var equipmentBindingSavedPath: String = ""
    private var selectedAnimationGraphIndex = 0
    private var animationGraphListLoading = false
    private var animationGraphStatus: Component? = null
    private var animationGraphBlueprintField: TextField? = null
    private var animationGraphIdField: TextField? = null
    private var npcModelIndexField: TextField? = null

    companion object

    private enum class EditorTab(
        val titleKey: String,
    ) {
        BASIC("screen.dbe_npc.basic_editor.tab.basic"),
        MODEL("screen.dbe_npc.basic_editor.tab.model"),
        EQUIPMENT("screen.dbe_npc.basic_editor.tab.equipment"),
        STATE_TREES("screen.dbe_npc.basic_editor.tab.state_trees"),
        ANIMATION_GRAPH("screen.dbe_npc.basic_editor.tab.animation_graph"),
    }

    // 应用动画蓝图列表响应。
    fun applyAnimationGraphList(payload: S2CNpcAnimationGraphListPayload) {
        // Responses for other entities or other graph roles are ignored, so a payload meant for a
        // different screen or role cannot overwrite this editor's selection.
        if (payload.entityId != initialSettings.entityId) return
        if (payload.graphRole != "animation") return
        availableAnimationGraphs = payload.entries
        animationGraphStatus = payload.message.takeIf { it.isNotBlank() }?.let(Component::literal)
        // Prefer an exact graph ID match, then a match on the normalized blueprint name, then the
        // first entry. With entries [a, b] where only b has the current ID, b is selected; with an
        // empty list the index becomes 0 and getOrNull below yields null.
        selectedAnimationGraphIndex = payload.entries.indexOfFirst { it.graphId == currentAnimationGraphId }
            .takeIf { it >= 0 }
            ?: payload.entries.indexOfFirst { normalizeBlueprintName(it.blueprintName) == currentAnimationGraphBlueprintName }
                .takeIf { it >= 0 }
                ?: 0
        // 有选中项时同步字段，否则清空当前蓝图与图 ID。
        payload.entries.getOrNull(selectedAnimationGraphIndex)?.also {
            currentAnimationGraphBlueprintName = normalizeBlueprintName(it.blueprintName)
            currentAnimationGraphId = it.graphId.trim()
            // The second argument is false on every setText call here, so fields are filled from
            // server data the same way user input would not be.
            animationGraphBlueprintField?.setText(currentAnimationGraphBlueprintName, false)
            animationGraphIdField?.setText(currentAnimationGraphId, false)
        } ?: run {
            currentAnimationGraphBlueprintName = ""
            currentAnimationGraphId = ""
            animationGraphBlueprintField?.setText("", false)
            animationGraphIdField?.setText("", false)
        }
        // Clearing the loading flag before the rebuild lets the rebuilt widgets show the list
        // instead of a loading state.
        animationGraphListLoading = false
        // Widgets are rebuilt only while this screen is showing and on a tab that displays the
        // graph list; otherwise the stored state is picked up on the next build.
        if (minecraft?.screen == this &&
            (currentTab == EditorTab.ANIMATION_GRAPH || currentTab == EditorTab.MODEL)
        ) {
            buildEditorWidgets()
        }
    }

    // 应用 NPC 模型切换结果。
    fun applyNpcModelSwitchResult(payload: S2CNpcModelSwitchResultPayload) {
        applyModelSwitchResult(payload.entityId, payload.ok, payload.modelIndex)
    }

    // 应用玩家模型切换结果。
    fun applyPlayerModelSwitchResult(payload: S2CPlayerModelSwitchResultPayload) {
        applyModelSwitchResult(payload.entityId, payload.ok, payload.modelIndex)
    }

    private fun applyModelSwitchResult(entityId: Int, ok: Boolean, modelIndex: String) {
        if (entityId != initialSettings.entityId) {
            return
        }
        // A failed or blank result leaves the current model text untouched and only rebuilds the
        // widgets.
        if (ok && modelIndex.isNotBlank()) {
            currentNpcModelIndexText = modelIndex
            npcModelIndexField?.setText(modelIndex, false)
            // If the new model index is not among the known options, the previous selection is
            // kept instead of dropping to -1.
            selectedNpcModelIndex = availableNpcModels.indexOfFirst { it.modelIndex == modelIndex }.takeIf { it >= 0 } ?: selectedNpcModelIndex
            // The locally loaded entity switches model right away, so the preview changes before
            // any further server round trip. An index that fails to parse skips this step but
            // still reloads the graph list.
            ModelIndex.parse(modelIndex)?.let { nextModelIndex ->
                val level = minecraft?.level
                val localEntity = level?.getEntity(initialSettings.entityId)
                if (localEntity is AnimationEntityAnimatable) {
                    localEntity.modelController?.setModel(nextModelIndex)
                }
            }
            // A model change can change which animation graphs apply, so the list is requested
            // again.
            requestAnimationGraphList(true)
        }
        if (minecraft?.screen == this &&
            (currentTab == EditorTab.MODEL || currentTab == EditorTab.ANIMATION_GRAPH)
        ) {
            buildEditorWidgets()
        }
    }

    // 应用模型绑定配置保存结果。
    fun applyModelEquipmentBindingSaveResult(payload: S2CModelEquipmentBindingSaveResultPayload) {
        if (payload.entityId != initialSettings.entityId) {
            return
        }
        equipmentBindingStatus = payload.message
        equipmentBindingSavedPath = payload.savedPath
        // The reply JSON is parsed on the client and registered for the model index it names. A
        // parse failure keeps the server's save but replaces the status with a local error
        // message.
        if (payload.ok && payload.bindingJson.isNotBlank()) {
            runCatching {
                ModelEquipmentBindingConfig.parse(payload.bindingJson)
            }.onSuccess { config ->
                ModelEquipmentBindingRegistry.register(payload.modelIndex, config)
                equipmentBindingModelIndex = payload.modelIndex
                loadEquipmentBindingConfig(config)
            }.onFailure { error ->
                equipmentBindingStatus = "保存成功，但客户端解析回包失败: ${error.message ?: error.javaClass.simpleName}"
            }
        }
        if (minecraft?.screen == this && currentTab == EditorTab.EQUIPMENT) {
            buildEditorWidgets()
        }
    }

    /**
     * Loads a binding config directly and ties it to the current animation model index, without
     * any server round trip.
     */
    internal fun installEquipmentBindingFixture(config: ModelEquipmentBindingConfig, status: Component? = null) {
        equipmentBindingInitialized = true
        equipmentBindingModelIndex = currentAnimationModelIndex()
        loadEquipmentBindingConfig(config)
        // A null status clears any earlier message.
        equipmentBindingStatus = status?.string ?: ""
        if (minecraft?.screen == this && currentTab == EditorTab.EQUIPMENT) {
            buildEditorWidgets()
        }
    }

    // 应用动画蓝图编辑结果。
    fun applyAnimationGraphEditResult(payload: S2CNpcAnimationGraphEditResultPayload) {
        if (payload.entityId != initialSettings.entityId) return
        if (payload.graphRole != "animation") return
        if (payload.blueprintName.isNotBlank()) {
            currentAnimationGraphBlueprintName = normalizeBlueprintName(payload.blueprintName)
        }
        // The graph ID comes from the open blueprint editor session for this entity, when there is
        // one, not from the payload.
        AnimationGraphBlueprintEditorSession.getForEntity(initialSettings.entityId)?.graphId?.let { currentAnimationGraphId = it }
        // A blank config in the reply keeps the previous config JSON.
        if (payload.configJson.isNotBlank()) {
            animationGraphConfigJson = payload.configJson
        }
        // On success the status is cleared and the list reload takes care of the loading flag. On
        // failure the flag is cleared here, and a blank server message falls back to the generic
        // select-graph error.
        if (payload.ok) {
            animationGraphStatus = null
            requestAnimationGraphList(true)
        } else {
            animationGraphListLoading = false
            animationGraphStatus = payload.message.takeIf { it.isNotBlank() }?.let(Component::literal)
                ?: Component.translatable("screen.dbe_npc.workspace.player.error.select_graph")
        }
        if (minecraft?.screen == this && currentTab == EditorTab.ANIMATION_GRAPH) {
            buildEditorWidgets()
        }
    }

    private fun openFactionEditor() {
        // Both the faction editor and deletion return without doing anything when the snapshot's
        // capabilities deny them.
        if (!initialSettings.capabilities.canEditFaction) return
        minecraft?.setScreen(
            NpcFactionEditorScreen(
                initialSettings.entityId,
                currentFactionId,
                factionOptions,
                this
            )
        )
    }

    private fun factionButtonMessage(): Component =
        Component.translatable(
            "screen.dbe_npc.basic_editor.option.faction.value",
            factionName(currentFactionId, factionOptions)
        )

    private fun modelIndexLabelKey(): String =
        if (initialSettings.targetKind == BasicEditorTargetKind.PLAYER) {
            "screen.dbe_npc.player_editor.model_index"
        } else {
            "screen.dbe_npc.model_editor.model_index"
        }

    private fun factionName(factionId: String, factions: List<NpcFactionOptionPayload>): Component {
        // Faction IDs are matched trimmed and lowercased. An unknown ID shows as itself, and a
        // blank one shows as "-".
        val normalized = factionId.trim().lowercase()
        return Component.literal(factions.firstOrNull { it.id == normalized }?.displayName ?: normalized.ifBlank { "-" })
    }

    internal fun deleteNpc() {
        if (!initialSettings.capabilities.canDeleteTarget) return
        // Set before onClose so that closing the screen after a delete does not send a save for
        // the target being removed.
        skipSaveOnClose = true
        PacketDistributor.sendToServer(C2SDeleteNpcPayload(initialSettings.entityId))
        onClose()
    }
}
