package cn.velvatec.ui.npc

import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.client.gui.BasicEditorOpenSnapshot
import cn.velvatec.npc.client.gui.BasicEditorTargetKind
import cn.velvatec.npc.network.editor.animation_graph.C2SCopyNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SCreateNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SDeleteNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SReloadNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SRequestNpcAnimationGraphListPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SResolveNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.NpcAnimationGraphListEntry
import cn.velvatec.npc.network.editor.binding.C2SUpdateNpcStateTreeBindingsPayload
import cn.velvatec.npc.network.editor.player.C2SUpdatePlayerStateTreeBindingsPayload
import cn.velvatec.npc.network.editor.state_tree.C2SOpenStateTreeEditorPayload
import cn.velvatec.ui.animation_editor.AnimationEditorClientDriver
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import net.minecraft.network.chat.Component
import net.neoforged.neoforge.network.PacketDistributor

/**
 * LDLib basic editor screen for NPCs and players.
 */
internal class NpcBasicEditorScreen : ModularUIScreen() {
    private enum class EditorTab(
        val titleKey: String
    ) {
        BASIC("screen.dbe_npc.basic_editor.tab.basic"),
        MODEL("screen.dbe_npc.basic_editor.tab.model"),
        EQUIPMENT("screen.dbe_npc.basic_editor.tab.equipment"),
        STATE_TREES("screen.dbe_npc.basic_editor.tab.state_trees"),
        ANIMATION_GRAPH("screen.dbe_npc.basic_editor.tab.animation_graph")
    }

    private lateinit var initialSettings: BasicEditorOpenSnapshot
    private lateinit var availableStateTrees: MutableList<String>
    private lateinit var currentStateTreeBindings: MutableList<String>
    private lateinit var currentTab: EditorTab
    private lateinit var stateTreeText: String
    private var stateTreeArea: TextArea? = null
    private lateinit var editorTreeId: String
    private var editorIdField: TextField? = null

    private lateinit var currentAnimationGraphId: String
    private lateinit var currentAnimationGraphBlueprintName: String
    private var animationGraphListRequested: Boolean = false
    private var animationGraphListLoading: Boolean = false
    private var animationGraphBlueprintField: TextField? = null
    private var animationGraphIdField: TextField? = null
    private var npcModelIndexField: TextField? = null

    private fun switchTab(tab: EditorTab) {
        if (!supportsTab(tab)) {
            return
        }
        // The state-tree tab is never made current here; choosing it opens a separate binding
        // screen and leaves the current tab, and its unsaved inputs, as they were.
        if (tab == EditorTab.STATE_TREES) {
            openStateTreeBindingScreen()
            return
        }
        // Re-selecting the tab already shown does nothing, so its fields are neither captured nor
        // rebuilt.
        if (currentTab == tab) return
        // Field values are copied into the backing properties before the widgets are rebuilt,
        // since the rebuild replaces the fields and unsaved text would otherwise be lost.
        captureStateTreeInputs()
        captureAnimationGraphInputs()
        // Equipment field edits are stored only when leaving the equipment tab, before the tab
        // changes.
        if (currentTab == EditorTab.EQUIPMENT) {
            storeSelectedEquipmentBindingFromFields()
        }
        currentTab = tab
        buildEditorWidgets()
    }

    private fun captureStateTreeInputs() {
        // The text area holds one entry per line, so its lines are joined back into a single
        // newline-separated string.
        stateTreeArea?.let { stateTreeText = it.value.joinToString("\n") }
        editorIdField?.let { editorTreeId = it.text.trim() }
    }

    private fun captureAnimationGraphInputs() {
        animationGraphIdField?.let { currentAnimationGraphId = it.text.trim() }
        animationGraphBlueprintField?.let { currentAnimationGraphBlueprintName = normalizeBlueprintName(it.text) }
    }

    private fun saveStateTreeBindings() {
        if (!initialSettings.capabilities.canEditStateTrees) return
        if (!initialSettings.capabilities.canSaveStateTreeBindings) return
        captureStateTreeInputs()
        val stateTrees = stateTreeText.normalizedLines()
        // The bindings are sent first, then the local lists are updated to match, without waiting
        // for a server reply.
        sendStateTreeBindings(stateTrees)
        currentStateTreeBindings.clear()
        currentStateTreeBindings.addAll(stateTrees)
        // Newly typed ids are appended to the available list so they stay selectable; existing ids
        // are not added twice.
        stateTrees.forEach { id ->
            if (id !in availableStateTrees) {
                availableStateTrees.add(id)
            }
        }
        stateTreeText = stateTrees.joinToString("\n")
        // The editor target follows the first saved binding; if the saved list is empty, the
        // previous target id is kept.
        editorTreeId = stateTrees.firstOrNull() ?: editorTreeId
        // The widgets are rebuilt so the text area shows the normalized list rather than the raw
        // input.
        buildEditorWidgets()
    }

    private fun sendStateTreeBindings(stateTrees: List<String>) {
        // The same id list goes to a different payload depending on whether the target is an NPC
        // or a player; both use the snapshot's entity id.
        when (initialSettings.targetKind) {
            BasicEditorTargetKind.NPC -> PacketDistributor.sendToServer(
                C2SUpdateNpcStateTreeBindingsPayload(
                    npcId = initialSettings.entityId,
                    stateTreeIds = stateTrees
                )
            )
            BasicEditorTargetKind.PLAYER -> PacketDistributor.sendToServer(
                C2SUpdatePlayerStateTreeBindingsPayload(
                    playerId = initialSettings.entityId,
                    stateTreeIds = stateTrees
                )
            )
        }
    }

    private fun openStateTreeEditor() {
        if (!initialSettings.capabilities.canEditStateTrees) return
        captureStateTreeInputs()
        // A blank editor id falls back to the first binding line; if there are no lines, the
        // result is empty and the overload below reports it instead of sending.
        val targetTreeId = editorTreeId.ifBlank {
            stateTreeText.normalizedLines().firstOrNull().orEmpty()
        }
        openStateTreeEditor(targetTreeId)
    }

    private fun openStateTreeEditor(targetTreeId: String) {
        if (!initialSettings.capabilities.canEditStateTrees) return
        if (targetTreeId.isBlank()) {
            minecraft?.player?.sendSystemMessage(
                Component.translatable("screen.dbe_npc.binding_editor.message.no_tree_id")
            )
            return
        }
        PacketDistributor.sendToServer(C2SOpenStateTreeEditorPayload(targetTreeId))
    }

    private fun openNewStateTreeEditor() {
        if (!initialSettings.capabilities.canEditStateTrees) return
        captureStateTreeInputs()
        // A blank id opens the editor on a fixed default id for a new tree.
        val newTreeId = editorTreeId.ifBlank { "dbe_npc:state_trees/new_tree" }
        PacketDistributor.sendToServer(C2SOpenStateTreeEditorPayload(newTreeId))
    }

    private fun requestAnimationGraphList(force: Boolean = false) {
        if (!initialSettings.capabilities.canEditAnimationGraph) return
        // The list is requested once per screen unless forced, so repeated tab visits do not
        // resend the request.
        if (!force && animationGraphListRequested) return
        animationGraphListRequested = true
        // The loading flag is set before the reply arrives; delete and copy set it too, because
        // their replies refresh the list.
        animationGraphListLoading = true
        PacketDistributor.sendToServer(
            C2SRequestNpcAnimationGraphListPayload(initialSettings.entityId, "animation")
        )
    }

    private fun bindAnimationGraph(entry: NpcAnimationGraphListEntry) {
        if (!initialSettings.capabilities.canEditAnimationGraph) return
        selectAnimationGraph(entry)
        minecraft?.player?.sendSystemMessage(
            Component.translatable(
                "screen.dbe_npc.animation_graph_editor.message.binding",
                currentAnimationGraphId
            )
        )
        // Binding sends a reload for the blueprint of the chosen entry with the flag set to true,
        // the same request the reload action sends.
        PacketDistributor.sendToServer(
            C2SReloadNpcAnimationGraphPayload(
                initialSettings.entityId,
                currentAnimationGraphBlueprintName,
                true,
                "animation"
            )
        )
    }

    private fun openCreateAnimationGraphDialog() {
        if (!initialSettings.capabilities.canEditAnimationGraph) return
        captureAnimationGraphInputs()
        val nameField = TextField().apply {
            // Names longer than 96 characters are rejected as they are typed.
            setTextValidator { text -> text.length <= 96 }
            setText(nextAnimationGraphCreateName(), false)
            layout { layout ->
                layout.widthPercent(100f)
                layout.height(18f)
            }
        }
        val dialog = Dialog()
            .setTitle("screen.dbe_npc.animation_graph_editor.dialog.create.title")
        dialog.overlay.layout { layout -> layout.width(300f) }
        dialog.addContent(Label().setText(Component.translatable("screen.dbe_npc.animation_graph_editor.dialog.create.name")))
        dialog.addContent(nameField)
        dialog.addButton(
            Button().apply {
                addClass("__confirm-button__")
                setText(Component.translatable("screen.dbe_npc.animation_graph_editor.dialog.create.confirm"))
                setOnClick { createAnimationGraphFromDialog(nameField.text, dialog) }
            }
        )
        dialog.addButton(
            Button().apply {
                addClass("__cancel-button__")
                setText(Component.translatable("screen.dbe_npc.animation_graph_editor.dialog.create.cancel"))
                setOnClick { dialog.close() }
            }
        )
        dialog.darkenBackground().show(modularUI)
    }

    private fun createAnimationGraphFromDialog(name: String, dialog: Dialog) {
        // A null id means the name could not be turned into a graph id; the dialog stays open so
        // it can be corrected.
        val graphId = graphIdFromCreateName(name)
        if (graphId == null) {
            minecraft?.player?.sendSystemMessage(
                Component.translatable("screen.dbe_npc.animation_graph_editor.message.invalid_create_name")
            )
            return
        }
        val graphIdText = graphId.toString()
        // The new id and its default blueprint are stored and shown in the fields before the
        // create request goes out, so the screen already points at the graph being created.
        currentAnimationGraphId = graphIdText
        currentAnimationGraphBlueprintName = defaultBlueprintNameForGraph(graphId)
        animationGraphIdField?.setText(currentAnimationGraphId, false)
        animationGraphBlueprintField?.setText(currentAnimationGraphBlueprintName, false)
        dialog.close()
        PacketDistributor.sendToServer(
            C2SCreateNpcAnimationGraphPayload(
                initialSettings.entityId,
                currentAnimationGraphBlueprintName,
                graphIdText,
                "animation"
            )
        )
    }

    private fun deleteSelectedAnimationGraph() {
        if (!initialSettings.capabilities.canEditAnimationGraph) return
        val entry = selectedAnimationGraphEntry()
        // Deleting needs a blueprint name, while copying below only checks the graph id; an entry
        // with no blueprint can still be copied.
        if (entry == null || entry.blueprintName.isBlank()) {
            minecraft?.player?.sendSystemMessage(
                Component.translatable("screen.dbe_npc.animation_graph_editor.message.delete_missing_selection")
            )
            return
        }
        minecraft?.player?.sendSystemMessage(
            Component.translatable(
                "screen.dbe_npc.animation_graph_editor.message.deleting",
                entry.graphId
            )
        )
        animationGraphListLoading = true
        PacketDistributor.sendToServer(
            C2SDeleteNpcAnimationGraphPayload(
                initialSettings.entityId,
                entry.blueprintName,
                entry.graphId,
                "animation"
            )
        )
    }

    private fun copySelectedAnimationGraph() {
        if (!initialSettings.capabilities.canEditAnimationGraph) return
        val entry = selectedAnimationGraphEntry()
        if (entry == null || entry.graphId.isBlank()) {
            minecraft?.player?.sendSystemMessage(
                Component.translatable("screen.dbe_npc.animation_graph_editor.message.copy_missing_selection")
            )
            return
        }
        minecraft?.player?.sendSystemMessage(
            Component.translatable(
                "screen.dbe_npc.animation_graph_editor.message.copying",
                entry.graphId
            )
        )
        animationGraphListLoading = true
        PacketDistributor.sendToServer(
            C2SCopyNpcAnimationGraphPayload(
                initialSettings.entityId,
                entry.graphId,
                "animation"
            )
        )
    }

    private fun openAnimationGraphEditor() {
        if (!initialSettings.capabilities.canEditAnimationGraph) return
        captureAnimationGraphInputs()
        // Opening the graph editor checks the graph id, but reports the missing-blueprint message,
        // the same one the reload action uses.
        if (currentAnimationGraphId.isBlank()) {
            minecraft?.player?.sendSystemMessage(
                Component.translatable("screen.dbe_npc.animation_graph_editor.message.missing_blueprint")
            )
            return
        }
        // The session is remembered before the resolve request goes out, so it is already stored
        // when the server answers.
        rememberAnimationGraphSession()
        PacketDistributor.sendToServer(
            C2SResolveNpcAnimationGraphPayload(
                initialSettings.entityId,
                currentAnimationGraphId,
                "animation",
                false
            )
        )
    }

    private fun openAnimationEditor(preferredModelIndex: String? = null) {
        // An explicit preferred index takes priority; the model index field is used only when that
        // is null or blank.
        val rawModelIndex = preferredModelIndex?.trim().orEmpty()
            .ifBlank { npcModelIndexField?.text?.trim().orEmpty() }
        // An explicitly entered index is parsed as-is; only an empty input falls back to the current model.
        val modelIndex = if (rawModelIndex.isNotBlank()) {
            ModelIndex.parse(rawModelIndex)
        } else {
            currentAnimationModelIndex()
        }
        if (modelIndex == null) {
            minecraft?.player?.sendSystemMessage(
                Component.translatable("screen.dbe_npc.model_editor.message.no_animation_model")
            )
            return
        }
        AnimationEditorClientDriver.open(modelIndex.toString())
    }

    private fun reloadAnimationGraph() {
        if (!initialSettings.capabilities.canEditAnimationGraph) return
        captureAnimationGraphInputs()
        if (currentAnimationGraphBlueprintName.isBlank()) {
            minecraft?.player?.sendSystemMessage(
                Component.translatable("screen.dbe_npc.animation_graph_editor.message.missing_blueprint")
            )
            return
        }
        PacketDistributor.sendToServer(
            C2SReloadNpcAnimationGraphPayload(
                initialSettings.entityId,
                currentAnimationGraphBlueprintName,
                true,
                "animation"
            )
        )
    }

}
