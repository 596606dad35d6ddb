package cn.velvatec.ui.npc

import cn.velvatec.npc.client.gui.BasicEditorOpenSnapshot
import cn.velvatec.npc.network.editor.animation_graph.NpcAnimationGraphListEntry
import cn.velvatec.tools.blueprint.client.BlueprintEditorClient
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class NpcBasicEditorScreen : ModularUIScreen() {
    private companion object {
        const val EQUIPMENT_TEXT_ALLOWED_CHARS = ".-+/*^%() "
    }

    private val initialSettings: BasicEditorOpenSnapshot
    private val editorView: NpcBasicEditorView
    private val currentStateTreeBindings: MutableList<String> = mutableListOf()
    private val availableStateTrees: MutableList<String> = mutableListOf()
    private val stateTreeDisplayNames: MutableMap<String, String> = mutableMapOf()
    private val stateTreePackageIds: MutableMap<String, String> = mutableMapOf()
    private val stateTreePackageDisplayNames: MutableMap<String, String> = mutableMapOf()
    private val stateTreePackageEntryTrees: MutableMap<String, String> = mutableMapOf()
    private val defaultStateTrees: Set<String>
    private val defaultStateTreePackages: Set<String>
    private var stateTreeText: String
    private var editorTreeId: String
    private var currentAnimationGraphBlueprintName: String
    private var currentAnimationGraphId: String
    private var availableAnimationGraphs: List<NpcAnimationGraphListEntry> = emptyList()
    private var animationGraphListLoading = false
    private var animationGraphStatus: Component? = null
    private val expandedAnimationGraphIds: MutableSet<String> = mutableSetOf()
    private var animationGraphLastClickKey = ""
    private var animationGraphLastClickAt = 0L

    private var animationGraphPageUi: UI? = null
    private var animationGraphBlueprintField: TextField? = null
    private var animationGraphIdField: TextField? = null

    private var equipmentLdSxField: TextField? = null
    private var equipmentLdSyField: TextField? = null
    private var equipmentLdSzField: TextField? = null
    private var equipmentBindingUniformScale = false

    private fun syncEquipmentScale(source: TextField, value: Float) {
        if (equipmentBindingUniformScale) {
            // With uniform scale on, the other two axis fields mirror the edited value; the source
            // field is skipped so its text is not rewritten while the user is typing in it.
            listOf(equipmentLdSxField, equipmentLdSyField, equipmentLdSzField)
                .filterNotNull()
                .filter { it !== source }
                .forEach { it.setText(formatEquipmentFloat(value), false) }
        }
        // The binding is stored whether or not uniform scale is on, so a single axis edit is saved
        // too.
        storeSelectedEquipmentBindingFromFields()
    }

    private fun equipmentTrackpadModifier(profile: EquipmentTrackpadProfile): Float =
        when {
            // Shift takes precedence over Alt, and Alt over Control, when more than one modifier
            // is held.
            Screen.hasShiftDown() -> profile.strong
            Screen.hasAltDown() -> profile.weak
            Screen.hasControlDown() -> profile.increment
            else -> profile.normal
        }

    /**
     * Profile values are given in the order strong, weak, increment, normal. Labels other than "R"
     * and "T" get the default profile.
     */
    private fun equipmentTrackpadProfile(label: String): EquipmentTrackpadProfile =
        when (label) {
            "R" -> EquipmentTrackpadProfile(15.0f, 1.0f, 0.1f, 5.0f)
            "T" -> EquipmentTrackpadProfile(0.0625f, 0.03125f, 0.0078125f, 0.5f)
            else -> EquipmentTrackpadProfile(1.0f, 0.25f, 0.05f, 1.0f)
        }

    // Only digits and arithmetic expression characters may be typed into a trackpad field.
    private fun equipmentTrackpadTextAllowed(raw: String): Boolean =
        raw.all { char -> char.isDigit() || EQUIPMENT_TEXT_ALLOWED_CHARS.any { it == char } }

    private fun buildAnimationGraphTab() {
        requestAnimationGraphEditorPrewarm()
        requestAnimationGraphList()
        val pageUi = NpcEditorPages.animationGraph().also { animationGraphPageUi = it }
        editorView.content.addChild(pageUi.rootElement)
        requireElement(pageUi, "animation-graph-scroller", ScrollerView::class.java)
            .scrollerStyle { it.mode(ScrollerMode.VERTICAL) }
        requireElement(pageUi, "animation-graph-id", TextField::class.java).also { field ->
            field.setTextValidator { it.length <= 180 }
            field.setText(currentAnimationGraphId, false)
            field.setTextResponder { currentAnimationGraphId = it }
            animationGraphIdField = field
        }
        requireElement(pageUi, "animation-graph-blueprint", TextField::class.java).also { field ->
            field.setTextValidator { it.length <= 180 }
            field.setText(currentAnimationGraphBlueprintName, false)
            field.setTextResponder { currentAnimationGraphBlueprintName = it }
            animationGraphBlueprintField = field
        }
        bindLdlibButton(pageUi, "animation-graph-create", "screen.dbe_npc.animation_graph_editor.button.create",
            ::createAnimationGraph)
        bindLdlibButton(pageUi, "animation-graph-open", "screen.dbe_npc.animation_graph_editor.button.open",
            ::openAnimationGraphEditor)
        bindLdlibButton(pageUi, "animation-graph-copy", "screen.dbe_npc.animation_graph_editor.button.copy",
            ::copyAnimationGraph)
        bindLdlibButton(pageUi, "animation-graph-delete", "screen.dbe_npc.animation_graph_editor.button.delete",
            ::deleteAnimationGraph)
        bindLdlibButton(pageUi, "animation-graph-reload", "screen.dbe_npc.animation_graph_editor.button.reload",
            ::reloadAnimationGraphEditor)
        bindLdlibButton(pageUi, "animation-graph-refresh", "screen.dbe_npc.animation_graph_editor.button.refresh") {
            // Forcing the request refetches even if a list is already loaded; the immediate
            // rebuild shows the loading state while the request is pending.
            requestAnimationGraphList(force = true)
            rebuildAnimationGraphList()
        }
        bindLdlibButton(pageUi, "animation-graph-animation-editor", "screen.dbe_npc.animation_graph_editor.button.animation_editor") {
            // With no graph selected, the target model index is derived from a null entry.
            openAnimationEditor(graphTargetModelIndex(selectedAnimationGraphEntry()))
        }
        requireElement(pageUi, "animation-graph-status", Label::class.java).also {
            // The status label is hidden until a status message exists.
            it.setDisplay(animationGraphStatus != null)
            it.setText(animationGraphStatus ?: Component.empty())
        }
        rebuildAnimationGraphList()
    }

    private fun bindLdlibButton(ui: UI, id: String, translationKey: String, onClick: () -> Unit): Button =
        requireElement(ui, id, Button::class.java).also { button ->
            button.setText(Component.translatable(translationKey))
            button.setOnClick { onClick() }
        }

    private fun requestAnimationGraphEditorPrewarm() {
        if (animationGraphEditorPrewarmRequested) {
            return
        }
        // The flag is set before the task is queued, so repeated tab builds during one screen
        // lifetime queue at most one prewarm.
        animationGraphEditorPrewarmRequested = true
        // Falls back to the global client instance when this screen has not been initialised yet,
        // so the prewarm can still be queued.
        val targetMinecraft = minecraft ?: Minecraft.getInstance()
        targetMinecraft.execute {
            // Skip the prewarm if this screen was closed before the task ran.
            if (minecraft?.screen != this) {
                return@execute
            }
            BlueprintEditorClient.prewarmMgmcBlueprintEditor()
        }
    }

    private var animationGraphEditorPrewarmRequested = false

    private fun rebuildAnimationGraphList() {
        val pageUi = animationGraphPageUi ?: return
        val rows = animationGraphTreeRows()
        val rootCount = animationGraphRootEntries().size
        requireElement(pageUi, "animation-graph-library-title", Label::class.java)
            .setText(Component.translatable("screen.dbe_npc.animation_graph_editor.library"))
        requireElement(pageUi, "animation-graph-count", Label::class.java)
            .setText(Component.literal("$rootCount / ${availableAnimationGraphs.size}"))
        val list = requireElement(pageUi, "animation-graph-list", UIElement::class.java)
        list.clearAllChildren()
        // The list is sized at 20 per row, with a minimum of one row so the loading or empty label
        // still has room. Five visible rows give a height of 100.
        list.layout { it.height((rows.size.coerceAtLeast(1) * 20).toFloat()) }
        // The count label above is refreshed even when no rows are shown; here the message depends
        // on whether a list request is still pending.
        if (availableAnimationGraphs.isEmpty()) {
            val key = if (animationGraphListLoading) {
                "screen.dbe_npc.animation_graph_editor.list_loading"
            } else {
                "screen.dbe_npc.animation_graph_editor.list_empty"
            }
            list.addChild(Label().also {
                it.addClass("graph-empty")
                it.setText(Component.translatable(key))
            })
        } else {
            rows.forEach { row -> list.addChild(createAnimationGraphRow(row)) }
        }
        // Runs after the rows are rebuilt so the selection labels match the freshly listed
        // entries.
        refreshAnimationGraphSelection(pageUi)
    }

    private fun createAnimationGraphRow(row: AnimationGraphListRow): UIElement =
        UIElement().also { rowElement ->
            rowElement.addClass("graph-tree-row")
            // Each depth level indents by 8, capped at 32, so depth 4 and deeper all share the
            // same indent.
            val indent = (row.depth * 8).coerceAtMost(32).toFloat()
            rowElement.addChild(Button().also { toggle ->
                toggle.addClass("graph-tree-toggle")
                toggle.setText(Component.literal(when {
                    !row.expandable -> "·"
                    expandedAnimationGraphIds.contains(row.entry.graphId) -> "−"
                    else -> "+"
                }))
                toggle.layout { it.marginLeft(indent) }
                if (row.expandable) {
                    toggle.setOnClick {
                        // Set.add returns false when the id is already present, so one click both
                        // expands a collapsed node and collapses an expanded one.
                        if (!expandedAnimationGraphIds.add(row.entry.graphId)) expandedAnimationGraphIds.remove(row.entry.graphId)
                        rebuildAnimationGraphList()
                    }
                }
            })
            rowElement.addChild(Button().also { card ->
                card.addClass("graph-row-card")
                if (isCurrentAnimationGraph(row.entry)) {
                    card.addClass("selected")
                }
                card.setOnClick { selectAnimationGraphRow(row.entry) }
                card.setText(Component.literal("${compactAnimationGraphName(row.entry)}  ${animationGraphSummary(row)}"))
            })
        }

    private fun selectAnimationGraphRow(entry: NpcAnimationGraphListEntry) {
        // Entries with a blank graph id are keyed by blueprint name, so double-click detection
        // still works for them.
        val key = entry.graphId.ifBlank { entry.blueprintName }
        val now = System.currentTimeMillis()
        // A second click on the same entry within 350 ms opens the graph editor.
        val doubleClick = key == animationGraphLastClickKey && now - animationGraphLastClickAt <= 350L
        // The key and time are recorded on every click, so a third quick click counts as another
        // double click against the second.
        animationGraphLastClickKey = key
        animationGraphLastClickAt = now
        selectAnimationGraph(entry)
        rebuildAnimationGraphList()
        if (doubleClick) {
            openAnimationGraphEditor()
        }
    }

    private fun refreshAnimationGraphSelection(pageUi: UI) {
        val selected = selectedAnimationGraphEntry()
        requireElement(pageUi, "animation-graph-selection-title", Label::class.java)
            .setText(Component.literal(selected?.let { compactAnimationGraphName(it) } ?: "—"))
        // The summary needs the tree row; when the selected entry is not among the visible rows,
        // the meta label falls back to the blueprint name.
        val row = selected?.let { current -> animationGraphTreeRows().firstOrNull { sameAnimationGraphEntry(it.entry, current) } }
        requireElement(pageUi, "animation-graph-selection-meta", Label::class.java)
            .setText(Component.literal(row?.let(::animationGraphSummary) ?: selected?.blueprintName.orEmpty()))
    }

    fun updateBehaviorBindings(stateTrees: List<String>) {
        // Entries are trimmed, and blanks and duplicates are dropped before they are stored, so
        // the binding list and the text stay consistent.
        val cleaned = stateTrees
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        // Any bound tree that was not yet known is added to the available list so the binding
        // screen can offer it.
        cleaned.forEach { tree ->
            if (tree !in availableStateTrees) {
                availableStateTrees.add(tree)
            }
        }
        currentStateTreeBindings.clear()
        currentStateTreeBindings.addAll(cleaned)
        stateTreeText = cleaned.joinToString("\n")
        // An empty binding list keeps the previous editor tree instead of clearing it.
        editorTreeId = cleaned.firstOrNull() ?: editorTreeId
        // Widgets are rebuilt only while this screen is the one shown; otherwise the state is just
        // kept for later.
        if (minecraft?.screen == this) {
            buildEditorWidgets()
        }
    }

    fun showStateTreeBindingTab() {
        openStateTreeBindingScreen()
    }

    fun openStateTreeBindingScreen() {
        // Collections are passed as copies, so edits made in the binding screen do not change this
        // screen's state directly. This screen is passed along as well.
        minecraft?.setScreen(
            NpcBindingEditorScreen(
                initialSettings.entityId,
                currentStateTreeBindings.toList(),
                availableStateTrees.toList(),
                stateTreeDisplayNames.toMap(),
                stateTreePackageIds.toMap(),
                stateTreePackageDisplayNames.toMap(),
                stateTreePackageEntryTrees.toMap(),
                defaultStateTrees.toSet(),
                defaultStateTreePackages.toSet(),
                initialSettings.targetKind,
                this,
            ),
        )
    }

    fun registerAvailableStateTree(
        treeId: String,
        displayName: String,
        selectTree: Boolean,
        packageId: String,
        packageDisplayName: String,
        packageEntryTree: String,
    ) {
        val cleanedId = treeId.trim()
        // Blank ids are ignored entirely, so no package or display name is recorded for them.
        if (cleanedId.isBlank()) {
            return
        }
        if (cleanedId !in availableStateTrees) {
            availableStateTrees.add(cleanedId)
        }
        registerStateTreePackage(cleanedId, packageId, packageDisplayName, packageEntryTree)
        val cleanedDisplayName = displayName.trim()
        if (cleanedDisplayName.isBlank()) {
            // A blank display name removes any earlier name, so the tree falls back to showing its
            // id.
            stateTreeDisplayNames.remove(cleanedId)
        } else {
            stateTreeDisplayNames[cleanedId] = cleanedDisplayName
        }
        // A tree becomes the editor tree when it is explicitly selected, or when no editor tree
        // has been chosen yet.
        if (selectTree || editorTreeId.isBlank()) {
            editorTreeId = cleanedId
            stateTreeText = currentStateTreeBindings.joinToString("\n")
        }
        if (minecraft?.screen == this) {
            buildEditorWidgets()
        }
    }

}
