/*
 * Keeps a working copy of a Spark animation graph's sidecar config beside the MGMC blueprint
 * canvas and rebuilds a typed sidebar from it after every change. Config edits go through edit or
 * a field's responder: each pushes a deep-copy snapshot for undo, marks the sidebar dirty and
 * hands the config to the editor session. Node inputs are edited instead through the canvas
 * history in BlueprintState. Saving is two steps, preparePendingSave then sendPreparedSave. The
 * companion's registry then routes the server's answer to finishSave, which clears the flags and
 * runs the caller's callback. Leaving for a child graph first stores the current config and canvas
 * as a session draft.
 */
package cn.velvatec.ui.blueprint

import cn.velvatec.animation_graph.GraphParallelismMode
import cn.velvatec.animation_graph.input.AnimationGraphInputParameters
import cn.velvatec.animation_graph.serialization.SparkAnimationGraphSidecarConfig
import cn.velvatec.npc.network.editor.animation_graph.C2SReloadNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SResolveNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SRollbackNpcAnimationGraphTempFilesPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SSaveNpcAnimationGraphConfigPayload
import cn.velvatec.tools.blueprint.client.AnimationGraphBlueprintEditorSession
import cn.velvatec.tools.blueprint.client.AnimationGraphParameterCatalog
import cn.velvatec.tools.blueprint.client.SparkAnimationGraphBlueprintEditorEntry

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField

import dev.vfyjxf.taffy.style.FlexDirection

import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.neoforged.neoforge.network.PacketDistributor

import java.util.Locale
import java.util.function.Consumer

/**
 * Resolves a key under the sidebar's translation prefix to its current string; section buttons are
 * also mapped back to section ids by comparing these strings.
 */
private fun sidebarText(key: String): String = Component.translatable("screen.dbe_npc.animation_graph.sidebar.$key").string

/**
 * The typed sidebar beside the MGMC canvas of a Spark animation graph blueprint. It edits the
 * graph's sidecar config (graph settings, blend spaces, blend profiles and metadata), binds the
 * selected node's inputs to graph parameters, and runs the save, draft and leave flow of the
 * blueprint against the server.
 */
class AnimationGraphAssetSidebar private constructor(
    private val screen: Screen,
    private val state: BlueprintState,
    private val blueprintName: String,
    private val entry: SparkAnimationGraphBlueprintEditorEntry,
    initialJson: String,
) {
    /**
     * One parameter offered for a node input: value is written into the port, group is the
     * category path used for ordering, and description is shown and searched.
     */
    data class BindingSuggestion(val value: String, val group: String, val description: String)

    /**
     * index is the suggestion's position in bindingSuggestions order and rank is its matchRank
     * score.
     */
    data class IndexedBindingSuggestion(val hint: BindingSuggestion, val index: Int, val rank: Int)

    /**
     * The working config; edits mutate it in place, while undo, redo and the blend space editor
     * replace it outright.
     */
    private var config = SparkAnimationGraphSidecarConfig.normalize(entry.config)
    /**
     * The last canvas JSON obtained, used when live serialization fails.
     */
    private var blueprintJson = initialJson
    /**
     * Unsaved config changes only; canvas dirtiness lives in BlueprintState and arrives as
     * coreDirty. Only a successful finishSave clears it.
     */
    private var dirty = false
    /**
     * Config snapshots taken before each change; any new edit clears redoStack.
     */
    private val undoStack = ArrayDeque<JsonObject>()
    private val redoStack = ArrayDeque<JsonObject>()
    /**
     * One of SECTIONS; chooses the details shown when no single node is selected.
     */
    private var section = SECTIONS.first()
    /**
     * Selection indices are not clamped after external changes; readers go through objectAt or
     * removeAt, which check the range.
     */
    private var selectedBlendSpaceIndex = 0
    private var selectedProfileIndex = 0
    private var selectedProfileEntryIndex = 0
    /**
     * Null, or a key that may since have been removed; metadataDetails checks it still exists.
     */
    private var selectedMetadataKey: String? = null
    private var sidebarWidth = DEFAULT_WIDTH
    /**
     * Filled by preparePendingSave and consumed by sendPreparedSave.
     */
    private var pendingSave: C2SSaveNpcAnimationGraphConfigPayload? = null
    /**
     * True from sending a save until finishSave runs; blocks preparing another.
     */
    private var saving = false
    private var saveCallback: Consumer<Boolean>? = null
    /**
     * The node input field last clicked, and its port id, that a chosen suggestion is written to.
     * Each refresh resets the field but keeps the port.
     */
    private var bindingField: TextField? = null
    private var bindingPort: String? = null
    private val view = SparkAnimationGraphAssetSidebarView()
    private val pane = SparkAnimationGraphAssetSidebarPane(view)
    /**
     * Set by createTypedUi; until then focus queries see no focused field.
     */
    private var typedUi: ModularUI? = null

    private val graphRole: String get() = entry.graphRole
    private val graphId: String? get() = entry.graphId

    // ---- typed UI ----

    fun createTypedUi(): ModularUI {
        // The adapter lets the view ask for a rebuild and report width changes back into this
        // object.
        view.bind(SparkAnimationGraphAssetSidebarOwnerAdapter(::refreshTypedView, ::resizeTypedSidebar))
        return ModularUI.of(pane.createUi()).also { typedUi = it }
    }

    fun refreshTypedUi() {
        refreshTypedView(view)
    }

    /**
     * Rebuilds both panes from scratch, so anything held from an earlier build, such as
     * bindingField, is dropped here. A single selected node replaces the section views entirely.
     */
    internal fun refreshTypedView(view: SparkAnimationGraphAssetSidebarView) {
        val node = selectedNode()
        view.setNodeDetailsMode(node != null)
        // The callback receives a translated label and finds the first section whose translation
        // equals it.
        view.configureSections(SECTIONS.map(::sidebarText), sidebarText(section)) { label ->
            SECTIONS.firstOrNull { sidebarText(it) == label }?.let {
                section = it
                refreshTypedView(view)
            }
        }
        view.layoutAsSidebar(sidebarWidth.toInt())
        view.list.clearAllChildren()
        view.details.clearAllChildren()
        bindingField = null
        if (node != null) {
            nodeDetails(node)
            return
        }
        when (section) {
            "graph" -> graphDetails()
            "blend_spaces" -> blendSpaceDetails()
            "profiles" -> profileDetails()
            else -> metadataDetails()
        }
    }

    internal fun resizeTypedSidebar(width: Int) {
        sidebarWidth = width.toFloat()
    }

    /**
     * The canvas starts where the sidebar ends, so the inset is the current width.
     */
    fun visibleCanvasLeftInset(): Int = sidebarWidth.toInt()

    fun shouldHandleTypedPointer(mouseX: Double, mouseY: Double): Boolean = pane.shouldHandlePointer(mouseX, mouseY)

    fun handleTypedSuggestionKey(keyCode: Int): Boolean = view.handleSuggestionKey(keyCode)

    /**
     * Any TextField holding focus counts, whether it edits config or a node input.
     */
    fun hasTypedFieldFocus(): Boolean = typedUi?.focusedElement is TextField

    fun clearTypedFieldFocus() {
        view.hideSuggestions()
        typedUi?.requestFocus(null)
    }

    fun isGraphSettingsNode(node: GuiNode): Boolean = node.typeId == GRAPH_SETTINGS_NODE

    /**
     * Only exactly one selected node counts, and never the graph settings node; selecting that
     * node shows the section views instead.
     */
    private fun selectedNode(): GuiNode? =
        state.selectedNodes.singleOrNull()?.takeUnless(::isGraphSettingsNode)

    /**
     * Field commits write straight into config and take their history through field's responder;
     * toggles and buttons go through edit or navigation. The rig pass button is hidden for a
     * rigpass graph, and the return button shows only when the entry names a return blueprint.
     */
    private fun graphDetails() {
        field("display_name", metadataString("display_name")) { metadata().addProperty("display_name", it) }
        actionRow("parallelism", "${sidebarText("parallelism")}: ${parallelism().serializedName}", ::cycleGraphParallelism)
        actionRow("rig-pass-enabled", "${sidebarText("rig_pass_enabled")}: ${config.bool("rig_pass_enabled")}") {
            edit { config.addProperty("rig_pass_enabled", !config.bool("rig_pass_enabled")) }
        }
        field("rig_pass_graph_id", config.string("rig_pass_graph_id")) { config.addProperty("rig_pass_graph_id", it) }
        if (graphRole != "rigpass") actionRow("open-rig-pass", sidebarText("open_rig_pass"), ::openRigPassGraph)
        entry.returnBlueprintName?.let { actionRow("open-return", sidebarText("open_return"), ::openReturnBlueprint) }
        actionRow("reload", sidebarText("reload"), ::reloadGraph)
    }

    private fun blendSpaceDetails() {
        // Blank ids still get a row, labelled by listRows; picking a row only changes the
        // selection and redraws.
        listRows("blend-space", config.array("blend_spaces").map { it.asObjectOrNull()?.string("id").orEmpty() }, selectedBlendSpaceIndex) {
            selectedBlendSpaceIndex = it
        }
        actionRow("new-blend-space", sidebarText("new_blend_space"), ::newBlendSpace)
        actionRow("delete-blend-space", sidebarText("delete_blend_space"), ::deleteSelectedBlendSpace)
        actionRow("edit-blend-space", sidebarText("edit_blend_space"), ::openBlendSpaceEditorScreen)
    }

    private fun profileDetails() {
        val profiles = config.array("blend_profiles")
        // Choosing another profile resets the entry selection, since entry indices belong to one
        // profile.
        listRows("profile", profiles.map { it.asObjectOrNull()?.string("id").orEmpty() }, selectedProfileIndex) {
            selectedProfileIndex = it
            selectedProfileEntryIndex = 0
        }
        actionRow("new-profile", sidebarText("new_profile"), ::newProfile)
        actionRow("delete-profile", sidebarText("delete_profile"), ::deleteSelectedProfile)
        val profile = profiles.objectAt(selectedProfileIndex) ?: return
        field("profile_id", profile.string("id")) { profile.addProperty("id", it) }
        val entries = profile.array("entries")
        entries.forEachIndexed { index, element ->
            val item = element.asObjectOrNull() ?: return@forEachIndexed
            // The key's trailing digits and underscores are trimmed for the label, so
            // "profile_entry_bone_3" uses the "profile_entry_bone" label shared by every entry.
            field("profile_entry_bone_$index", item.string("bone")) {
                selectedProfileEntryIndex = index
                item.addProperty("bone", it)
            }
            // Input that does not parse, such as "1.5x", leaves the stored scale as it was; the
            // responder has still pushed a snapshot and marked the config unsaved.
            field("profile_entry_scale_$index", item.get("scale")?.asString.orEmpty()) { raw ->
                selectedProfileEntryIndex = index
                raw.toFloatOrNull()?.let { item.addProperty("scale", it) }
            }
        }
        actionRow("new-profile-entry", sidebarText("new_profile_entry"), ::newProfileEntry)
        actionRow("delete-profile-entry", sidebarText("delete_profile_entry"), ::deleteSelectedProfileEntry)
    }

    private fun metadataDetails() {
        val keys = metadata().keySet().toList()
        // With no key selected indexOf returns -1, so no row is highlighted.
        listRows("metadata", keys, keys.indexOf(selectedMetadataKey)) { selectedMetadataKey = keys[it] }
        selectedMetadataKey?.takeIf { metadata().has(it) }?.let { key ->
            field("metadata_value", metadataString(key), label = Component.literal(key)) { metadata().addProperty(key, it) }
        }
        actionRow("new-metadata", sidebarText("new_metadata"), ::newMetadataEntry)
        actionRow("delete-metadata", sidebarText("delete_metadata"), ::deleteSelectedMetadataEntry)
    }

    /** One text field per input of the selected node; each offers the graph's parameters as bindings. */
    private fun nodeDetails(node: GuiNode) {
        // Untitled nodes fall back to their type id.
        view.details.addChild(roleCLabel("spark-node-title", "role-c-section-heading").apply {
            setText(Component.literal(node.title ?: node.typeId))
        })
        // Only ports that take a typed value get a field; an object or array value shows as empty
        // text.
        node.inputs.filter { it.hasInput }.forEach { port ->
            val text = node.inputValues.get(port.id)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
            // editsConfig is false, so keystrokes go to the canvas history and canvas dirty flag,
            // not the config stacks.
            val field = field("node_${port.id}", text, editsConfig = false, label = Component.translatable(port.displayName ?: port.id)) { value ->
                state.pushHistory()
                node.inputValues.addProperty(port.id, value)
                state.markDirty()
            }
            // Clicking a field makes it the binding target before suggestions open, which
            // acceptBindingSuggestionValue relies on.
            field.addEventListener("mouseDown") {
                bindingField = field
                bindingPort = port.id
                showBindingSuggestions(field)
            }
        }
        if (node.typeId == "sparkcore:state_machine" || node.typeId == "sparkcore:blend_space_player") {
            actionRow("open-node-target", sidebarText("open_node_target")) { openNodeTarget(node) }
        }
    }

    private fun showBindingSuggestions(field: TextField) {
        // Only one leading dollar sign is stripped, so " $Speed" becomes the query "speed".
        val query = field.text.trim().removePrefix("\$").lowercase(Locale.ROOT)
        // Suggestions with no match rank (Int.MAX_VALUE) are dropped before sorting; index keeps
        // each one's place in the grouped order.
        val ranked = bindingSuggestions()
            .mapIndexed { index, suggestion -> IndexedBindingSuggestion(suggestion, index, matchRank(suggestion, query)) }
            .filter { it.rank != Int.MAX_VALUE }
            .sortedWith(SuggestionCandidatesThenByIndex(SuggestionCandidatesThenByHint(SuggestionCandidatesByRank())))
            .map { it.hint }
        // The view also gets whether the query is non-blank, and a callback that applies the
        // chosen suggestion.
        view.showSuggestions(
            field,
            ranked.map { SparkTypedSuggestion(it.value, it.description, AnimationGraphParameterCatalog.localizedGroupPath(it.group), it) },
            query.isNotBlank(),
        ) { acceptBindingSuggestionValue(it) }
    }

    /** Graph parameters first, then the standard ones they do not shadow, ordered by group and name. */
    private fun bindingSuggestions(): List<BindingSuggestion> {
        // A parameter's description comes from its JSON value when that is an object; other values
        // pass null.
        val graph = config.getAsJsonObject("parameters").entrySet().map { (key, value) ->
            BindingSuggestion(key, AnimationGraphParameterCatalog.categoryPath(key), AnimationGraphParameterCatalog.localizedDescription(key, value.asObjectOrNull()))
        }
        val standard = AnimationGraphInputParameters.STANDARD_PARAMETERS.map {
            BindingSuggestion(it.name, AnimationGraphParameterCatalog.categoryPath(it.name), AnimationGraphParameterCatalog.localizedStandardDescription(it))
        }
        val groupOrder = Comparator<BindingSuggestion> { a, b ->
            compareValues(AnimationGraphParameterCatalog.groupOrder(a.group), AnimationGraphParameterCatalog.groupOrder(b.group))
        }
        // distinctBy keeps the first entry per name, so a graph parameter named like a standard
        // one wins. Sorting is by the catalog's group order, then group path, then lower-cased
        // name.
        return (graph + standard).distinctBy { it.value }.sortedWith(
            groupOrder.thenBy { it.group }.thenBy { it.value.lowercase(Locale.ROOT) },
        )
    }

    /**
     * A blank query matches everything at rank 0. Otherwise, for query "spe": "spe" ranks 0,
     * "speed" 1, "move_speed" 2, and a parameter whose description contains "spe" but whose name
     * does not ranks 3.
     */
    private fun matchRank(suggestion: BindingSuggestion, query: String): Int {
        val value = suggestion.value.lowercase(Locale.ROOT)
        return when {
            query.isBlank() || value == query -> 0
            value.startsWith(query) -> 1
            value.contains(query) -> 2
            suggestion.description.lowercase(Locale.ROOT).contains(query) -> 3
            else -> Int.MAX_VALUE
        }
    }

    internal fun acceptBindingSuggestionValue(suggestion: BindingSuggestion) {
        // Does nothing if the selection changed to no single node, or no field was clicked since
        // the sidebar opened.
        val node = selectedNode() ?: return
        val port = bindingPort ?: return
        state.pushHistory()
        node.inputValues.addProperty(port, suggestion.value)
        state.markDirty()
        // The field text is updated after the value is stored, so the field shows the chosen name.
        bindingField?.setText(suggestion.value, false)
        view.hideSuggestions()
    }

    internal fun bindingSuggestionAnchor(): DirectorySuggestionPopup.Anchor {
        // Without a bound field the popup anchors to a zero-height strip the sidebar's width at
        // the origin.
        val field = bindingField ?: return DirectorySuggestionPopup.Anchor(0, 0, sidebarWidth.toInt(), 0)
        return DirectorySuggestionPopup.Anchor(
            field.positionX.toInt(), field.positionY.toInt(), field.sizeWidth.toInt(), field.sizeHeight.toInt(),
        )
    }

    // ---- config edits ----

    private fun edit(change: () -> Unit) {
        // The snapshot is taken before change runs, so undo restores the pre-edit config even when
        // change replaces config entirely.
        undoStack.addLast(config.deepCopy())
        redoStack.clear()
        change()
        dirty = true
        // The session gets the new config on every edit, so a draft taken later sees it.
        AnimationGraphBlueprintEditorSession.updateConfig(blueprintName, config)
        refreshTypedView(view)
    }

    /** Ctrl+Z / Ctrl+Y: steps the sidebar's config history, or the canvas history when the sidebar has none. */
    fun runTypedGraphHistory(redo: Boolean) {
        // Undo moves a snapshot from undoStack to config and the current config onto redoStack;
        // redo does the reverse.
        val from = if (redo) redoStack else undoStack
        val to = if (redo) undoStack else redoStack
        val snapshot = from.removeLastOrNull()
        // An empty undo stack passes undo to the canvas; an empty redo stack does nothing.
        if (snapshot == null) {
            if (!redo) state.undo()
            return
        }
        to.addLast(config.deepCopy())
        config = snapshot
        // Stepping back to the saved state still counts as unsaved.
        dirty = true
        AnimationGraphBlueprintEditorSession.updateConfig(blueprintName, config)
        refreshTypedView(view)
    }

    internal fun cycleGraphParallelism() = edit {
        val modes = GraphParallelismMode.entries
        // Steps to the next mode and wraps from the last to the first; an unrecognised stored
        // value reads as AUTO, so cycling starts from AUTO's successor.
        config.addProperty("parallelism", modes[(parallelism().ordinal + 1) % modes.size].serializedName)
    }

    internal fun newBlendSpace() = edit {
        val spaces = config.array("blend_spaces")
        spaces.add(JsonObject().apply {
            // uniqueName picks the lowest free number, e.g. blend_space_2 when blend_space_1 and
            // blend_space_3 exist.
            addProperty("id", uniqueName("blend_space", spaces.map { it.asObjectOrNull()?.string("id").orEmpty() }.toSet()))
            addProperty("type", "1d")
            add("samples", JsonArray())
        })
        // The new space is last, so it becomes the selection.
        selectedBlendSpaceIndex = spaces.size() - 1
    }

    internal fun deleteSelectedBlendSpace() = removeAt(config.array("blend_spaces"), selectedBlendSpaceIndex) {
        selectedBlendSpaceIndex = it
    }

    internal fun newProfile() = edit {
        val profiles = config.array("blend_profiles")
        profiles.add(JsonObject().apply {
            addProperty("id", uniqueName("profile", profiles.map { it.asObjectOrNull()?.string("id").orEmpty() }.toSet()))
            add("entries", JsonArray())
        })
        selectedProfileIndex = profiles.size() - 1
        selectedProfileEntryIndex = 0
    }

    internal fun deleteSelectedProfile() = removeAt(config.array("blend_profiles"), selectedProfileIndex) {
        selectedProfileIndex = it
        selectedProfileEntryIndex = 0
    }

    internal fun newProfileEntry() {
        // With no profile selected the click does nothing and records no history.
        val profile = config.array("blend_profiles").objectAt(selectedProfileIndex) ?: return
        edit {
            val entries = profile.array("entries")
            entries.add(JsonObject().apply {
                addProperty("bone", "")
                addProperty("scale", 1f)
            })
            selectedProfileEntryIndex = entries.size() - 1
        }
    }

    internal fun deleteSelectedProfileEntry() {
        val profile = config.array("blend_profiles").objectAt(selectedProfileIndex) ?: return
        removeAt(profile.array("entries"), selectedProfileEntryIndex) { selectedProfileEntryIndex = it }
    }

    internal fun newMetadataEntry() = edit {
        val key = uniqueName("key", metadata().keySet())
        metadata().addProperty(key, "")
        selectedMetadataKey = key
    }

    internal fun deleteSelectedMetadataEntry() {
        // Nothing happens when the selected key is missing or already gone.
        val key = selectedMetadataKey?.takeIf { metadata().has(it) } ?: return
        edit {
            metadata().remove(key)
            // Selection moves to the first remaining key, or null once metadata is empty.
            selectedMetadataKey = metadata().keySet().firstOrNull()
        }
    }

    private fun removeAt(array: JsonArray, index: Int, select: (Int) -> Unit) {
        // An out-of-range index, including -1 on an empty list, changes nothing and records no
        // history.
        if (index !in 0 until array.size()) return
        edit {
            array.remove(index)
            // Selection moves to the previous item, clamped at 0: deleting index 2 selects 1,
            // deleting index 0 selects 0.
            select((index - 1).coerceAtLeast(0))
        }
    }

    // ---- editors and navigation ----

    internal fun openBlendSpaceEditorScreen() = openBlendSpaceEditor(selectedBlendSpaceIndex)

    /**
     * The editor works on a deep copy; config changes only when the editor applies. The applied
     * config is normalized and set through edit, so it can be undone.
     */
    private fun openBlendSpaceEditor(index: Int) {
        Minecraft.getInstance().setScreen(
            AnimationBlendSpaceEditorScreen(screen, blueprintName, config.deepCopy(), index) { applied, _, confirm, _ ->
                edit { config = SparkAnimationGraphSidecarConfig.normalize(applied) }
                confirm()
                true
            }.createTypedShell(),
        )
    }

    /** Opens the editor behind a state machine or blend space player node; false for other nodes. */
    fun openNodeTarget(node: GuiNode): Boolean = when (node.typeId) {
        "sparkcore:blend_space_player" -> {
            // A blend space id that matches no entry gives -1, which is coerced to 0 so the first
            // blend space opens.
            val id = node.inputValues.get("blend_space")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
            val index = config.array("blend_spaces").indexOfFirst { it.asObjectOrNull()?.string("id") == id }
            openBlendSpaceEditor(index.coerceAtLeast(0))
            true
        }
        "sparkcore:state_machine" -> {
            // A missing or non-object machine opens as an empty one; a saved machine is stored as
            // a deep copy through the canvas history.
            val machine = node.inputValues.get("machine")?.asObjectOrNull() ?: JsonObject()
            Minecraft.getInstance().setScreen(
                AnimationStateMachineEditorScreen(screen, blueprintName, node.id, machine, graphId, ::openStateGraph) { saved ->
                    state.pushHistory()
                    node.inputValues.add("machine", saved.deepCopy())
                    state.markDirty()
                },
            )
            true
        }
        else -> false
    }

    /** A state's own graph opens as a sub graph that returns here; [copySourceGraphId] seeds a new one. */
    private fun openStateGraph(stateGraphId: String, copySourceGraphId: String) =
        openChildGraph(stateGraphId, "animation", copySourceGraphId)

    internal fun openRigPassGraph() {
        // A blank id, after trimming, shows a notification instead of asking the server.
        val rigPassGraphId = config.string("rig_pass_graph_id").trim()
        if (rigPassGraphId.isBlank()) {
            state.showNotification(sidebarText("rig_pass_missing"))
            return
        }
        openChildGraph(rigPassGraphId, "rigpass", "")
    }

    /**
     * Asks the server to open [graphId] as a child of this blueprint, carrying the drafts kept for
     * the child and for its copy source, as opening a sub graph node does.
     */
    private fun openChildGraph(graphId: String, role: String, copySourceGraphId: String) {
        // The draft is captured first so the session holds this graph's current state while the
        // child is open.
        captureDraftBeforeLeaving()
        val copySourceDraft = AnimationGraphBlueprintEditorSession.blueprintDraftForGraph(copySourceGraphId)
        val targetDraft = AnimationGraphBlueprintEditorSession.blueprintDraftForGraph(graphId)
        // The session is told where to come back: this blueprint, its screen, and the child's
        // role.
        AnimationGraphBlueprintEditorSession.expectReturnTo(entry.entityId, blueprintName, role, screen)
        PacketDistributor.sendToServer(
            C2SResolveNpcAnimationGraphPayload(
                entry.entityId,
                graphId,
                role,
                true,
                copySourceGraphId,
                copySourceDraft?.blueprintJson.orEmpty(),
                copySourceDraft?.config?.toString().orEmpty(),
                targetDraft?.blueprintJson.orEmpty(),
                targetDraft?.config?.toString().orEmpty(),
                entry.packId,
            ),
        )
    }

    /** Leaves a sub graph for the blueprint it was opened from; the screen's close keeps the draft and goes back. */
    internal fun openReturnBlueprint() {
        screen.onClose()
    }

    internal fun reloadGraph() {
        PacketDistributor.sendToServer(C2SReloadNpcAnimationGraphPayload(entry.entityId, blueprintName, true, graphRole, entry.packId))
    }

    // ---- save and leave ----

    /** A sub graph (one that returns to a parent blueprint) is saved with its parent, so it has no save button. */
    fun shouldHideMgmcSaveButton(): Boolean = entry.returnBlueprintName != null

    /**
     * Drafts of sub graphs owned by this graph also count, since they are saved with it.
     */
    fun hasUnsavedChanges(coreDirty: Boolean): Boolean =
        coreDirty || dirty || AnimationGraphBlueprintEditorSession.hasInternalBlueprintDraftsForOwner(graphId)

    fun mgmcSaveButtonLabel(coreDirty: Boolean): String = sidebarText(
        when {
            saving -> "saving"
            hasUnsavedChanges(coreDirty) -> "save"
            else -> "saved"
        },
    )

    /**
     * Reflects only config changes and saving, not canvas changes.
     */
    fun topBarStatusLabel(): String = when {
        saving -> sidebarText("status.saving")
        dirty -> sidebarText("status.unsaved")
        else -> ""
    }

    fun saveFromMgmcButton(): Boolean = saveFromMgmcButtonWithResult(null)

    /** Sends the config and blueprint to the server; [result] hears whether the server stored them. */
    fun saveFromMgmcButtonWithResult(result: Consumer<Boolean>?): Boolean {
        // Sub graphs cannot save themselves, and a save already in flight makes this return false
        // without touching saveCallback.
        if (shouldHideMgmcSaveButton() || !preparePendingSave()) return false
        saveCallback = result
        return sendPreparedSave()
    }

    /** Builds the save request from the current config and canvas; false while a save is in flight. */
    internal fun preparePendingSave(): Boolean {
        if (saving) return false
        // The canvas is serialized now, so the payload matches what is on screen at this moment.
        blueprintJson = currentBlueprintJson()
        pendingSave = C2SSaveNpcAnimationGraphConfigPayload(
            entityId = entry.entityId,
            blueprintName = blueprintName,
            configJson = SparkAnimationGraphSidecarConfig.markUnified(config).toString(),
            blueprintJson = blueprintJson,
            draftGraphsJson = AnimationGraphBlueprintEditorSession.encodedBlueprintDraftsForOwner(graphId, blueprintName),
            packId = entry.packId,
        )
        return true
    }

    internal fun sendPreparedSave(): Boolean {
        // Returns false when nothing was prepared; the payload is cleared before sending so it
        // cannot be sent twice.
        val payload = pendingSave ?: return false
        pendingSave = null
        saving = true
        PacketDistributor.sendToServer(payload)
        return true
    }

    fun onBlueprintSaveConfirmed() {
        captureDraftBeforeLeaving()
    }

    /**
     * Runs whatever the outcome: saving always ends and the callback is called once and cleared.
     * Only success adopts the server's config when one is returned, clears both dirty flags and
     * drops the owned drafts.
     */
    private fun finishSave(ok: Boolean, configJson: String) {
        saving = false
        if (ok) {
            configJson.takeIf { it.isNotBlank() }?.let { config = SparkAnimationGraphSidecarConfig.normalize(JsonParser.parseString(it).asJsonObject) }
            dirty = false
            state.isDirty = false
            AnimationGraphBlueprintEditorSession.clearBlueprintDraftsForOwner(graphId)
        }
        val callback = saveCallback
        saveCallback = null
        callback?.accept(ok)
        refreshTypedView(view)
    }

    /** Keeps the config and canvas as a draft in the session, so reopening or a parent save finds them. */
    fun captureDraftBeforeLeaving() {
        // Serializes the canvas again so the draft has the latest nodes.
        blueprintJson = currentBlueprintJson()
        AnimationGraphBlueprintEditorSession.updateConfig(blueprintName, config)
        AnimationGraphBlueprintEditorSession.updateBlueprintDraft(blueprintName, graphId, graphRole, config, blueprintJson)
    }

    /** Leaving the main graph without saving drops the drafts and the server's temporary files of its sub graphs. */
    fun rollbackTemporaryFilesBeforeLeavingMain() {
        // Without a graph id there is no owner to roll back.
        val owner = graphId ?: return
        AnimationGraphBlueprintEditorSession.clearBlueprintDraftsForOwner(owner)
        PacketDistributor.sendToServer(C2SRollbackNpcAnimationGraphTempFilesPayload(entry.entityId, owner, entry.packId))
    }

    fun showUnsavedLeaveOverlay(saving: Boolean, save: Runnable, discard: Runnable, continueEditing: Runnable) =
        view.showUnsavedLeaveOverlay(saving, save, discard, continueEditing)

    fun setUnsavedLeaveSaving(saving: Boolean) = view.setUnsavedLeaveSaving(saving)

    fun hideUnsavedLeaveOverlay() = view.hideUnsavedLeaveOverlay()

    /** The canvas as the core serializes it (see the MGMC screen mixin); the last known JSON when that fails. */
    private fun currentBlueprintJson(): String = runCatching {
        fun field(name: String): Any? {
            var type: Class<*>? = state.javaClass
            // Walks up the class hierarchy because the fields may be declared on a superclass; the
            // return inside runCatching leaves field with the first match.
            while (type != null) {
                runCatching { return type!!.getDeclaredField(name).apply { isAccessible = true }.get(state) }
                type = type.superclass
            }
            return null
        }
        Class.forName("ltd.opens.mg.mc.client.gui.blueprint.io.BlueprintIO")
            .getMethod("serialize", List::class.java, List::class.java, List::class.java)
            .invoke(null, field("nodes"), field("connections"), field("regions"))?.toString()
    }.getOrNull()?.takeIf { it.isNotBlank() } ?: blueprintJson

    // ---- UI rows ----

    /** A labelled text field; edits of a config field ([editsConfig]) join the config history and mark it unsaved. */
    private fun field(
        key: String,
        value: String,
        editsConfig: Boolean = true,
        label: Component = Component.translatable("screen.dbe_npc.animation_graph.sidebar.field.${key.trimEnd { it.isDigit() || it == '_' }}"),
        commit: (String) -> Unit,
    ): TextField {
        val field = TextField().apply {
            setId("spark-asset-field-$key")
            addClass("role-c-field")
            setText(value, false)
            // Runs on every text change. For config fields the snapshot precedes commit, so each
            // keystroke is its own undo step.
            setTextResponder { text ->
                if (editsConfig) {
                    undoStack.addLast(config.deepCopy())
                    redoStack.clear()
                }
                commit(text)
                if (editsConfig) {
                    dirty = true
                    AnimationGraphBlueprintEditorSession.updateConfig(blueprintName, config)
                }
            }
            layout { it.flex(1f).minWidth(0f).height(20f) }
        }
        // Each field sits in a full-width row behind a label 38% wide.
        view.details.addChild(UIElement().apply {
            addClass("role-c-field-row")
            layout { it.widthPercent(100f).height(20f).flexDirection(FlexDirection.ROW) }
            addChild(Label().apply {
                setText(label)
                layout { it.widthPercent(38f).height(20f) }
            })
            addChild(field)
        })
        return field
    }

    private fun actionRow(id: String, label: String, action: () -> Unit) {
        view.details.addChild(roleCButton("spark-asset-action-$id", "role-c-button").apply {
            setText(Component.literal(label))
            layout { it.widthPercent(100f).height(20f) }
            // Every action row redraws after its action; actions that go through edit have already
            // redrawn once.
            setOnClick {
                action()
                refreshTypedView(view)
            }
        })
    }

    private fun listRows(id: String, names: List<String>, selected: Int, select: (Int) -> Unit) {
        names.forEachIndexed { index, name ->
            view.list.addChild(Button().apply {
                setId("spark-asset-$id-$index")
                addClass("role-c-list-row")
                if (index == selected) addClass("selected")
                // Blank names show as the list id and index, e.g. "profile_2".
                setText(Component.literal(name.ifBlank { "${id}_$index" }))
                layout { it.widthPercent(100f).height(18f) }
                setOnClick {
                    select(index)
                    refreshTypedView(view)
                }
            })
        }
    }

    // ---- config access ----

    private fun metadata(): JsonObject = config.getAsJsonObject("metadata")

    private fun metadataString(key: String): String = metadata().string(key)

    private fun parallelism(): GraphParallelismMode =
        GraphParallelismMode.entries.firstOrNull { it.serializedName == config.string("parallelism") } ?: GraphParallelismMode.AUTO

    private fun uniqueName(prefix: String, existing: Set<String>): String =
        generateSequence(1) { it + 1 }.map { "${prefix}_$it" }.first { it !in existing }

    private fun JsonElement.asObjectOrNull(): JsonObject? = takeIf { it.isJsonObject }?.asJsonObject

    /**
     * Missing or non-primitive values read as an empty string; bool reads them as false.
     */
    private fun JsonObject.string(key: String): String = get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    private fun JsonObject.bool(key: String): Boolean = get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

    /**
     * A missing or non-array value is replaced by a new empty array attached to the object, so
     * reading can change config without a history entry.
     */
    private fun JsonObject.array(key: String): JsonArray =
        get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray().also { add(key, it) }

    /**
     * Out-of-range indices and non-object entries give null.
     */
    private fun JsonArray.objectAt(index: Int): JsonObject? = if (index in 0 until size()) get(index).asObjectOrNull() else null

    companion object {
        private const val GRAPH_SETTINGS_NODE = "sparkcore:graph_settings"
        private const val DEFAULT_WIDTH = 320f
        private val SECTIONS = listOf("graph", "blend_spaces", "profiles", "metadata")

        /** Open sidebars by blueprint name, so the server's save result reaches the one that asked. */
        private val open = mutableMapOf<String, AnimationGraphAssetSidebar>()

        /** The sidebar for an MGMC screen that edits a Spark animation graph; null for other blueprints. */
        @JvmStatic
        fun create(screen: Screen, state: BlueprintState, blueprintName: String, json: String?): AnimationGraphAssetSidebar? {
            // With no session entry the blueprint is not a Spark graph; any stale registration
            // under that name is removed.
            val entry = AnimationGraphBlueprintEditorSession.get(blueprintName) ?: run {
                open.remove(AnimationGraphBlueprintEditorSession.normalizeBlueprintName(blueprintName))
                return null
            }
            return AnimationGraphAssetSidebar(screen, state, blueprintName, entry, json.orEmpty()).also {
                open[AnimationGraphBlueprintEditorSession.normalizeBlueprintName(blueprintName)] = it
            }
        }

        @JvmStatic
        fun applyServerSaveResult(blueprintName: String, ok: Boolean, configJson: String) {
            // A result for a name with no open sidebar is ignored.
            open[AnimationGraphBlueprintEditorSession.normalizeBlueprintName(blueprintName)]?.finishSave(ok, configJson)
        }
    }
}
