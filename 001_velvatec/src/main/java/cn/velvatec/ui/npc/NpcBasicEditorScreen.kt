package cn.velvatec.ui.npc

import cn.velvatec.animation_graph.serialization.SparkAnimationGraphSidecarConfig
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.equipment.binding.ModelEquipmentArmorSlot
import cn.velvatec.model.equipment.binding.ModelEquipmentAttachment
import cn.velvatec.npc.client.gui.BasicEditorOpenSnapshot
import cn.velvatec.npc.network.editor.animation_graph.NpcAnimationGraphListEntry
import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import net.minecraft.network.chat.Component

class NpcBasicEditorScreen private constructor(
    private val initialSettings: BasicEditorOpenSnapshot,
    private val editorUi: UI,
    private val allowNetworkRequests: Boolean,
    private val initialViewState: BasicEditorViewState
) : ModularUIScreen(ModularUI.of(editorUi), Component.translatable(initialSettings.targetKind.titleKey)) {
    private enum class EditorTab(val titleKey: String) {
        BASIC("screen.dbe_npc.basic_editor.tab.basic"),
        MODEL("screen.dbe_npc.basic_editor.tab.model"),
        EQUIPMENT("screen.dbe_npc.basic_editor.tab.equipment"),
        STATE_TREES("screen.dbe_npc.basic_editor.tab.state_trees"),
        ANIMATION_GRAPH("screen.dbe_npc.basic_editor.tab.animation_graph")
    }

    private enum class ItemBindingSlot {
        MAIN,
        OFF
    }

    /**
     * The UI is always built from NpcBasicEditorView().createUi() by the secondary constructors,
     * so this cast expects that root type.
     */
    private val editorView = editorUi.rootElement as NpcBasicEditorView

    // basic screen
    private var currentName: String = ""
    /**
     * These defaults hold only until loadBasicSettings copies the snapshot values in during the
     * first init().
     */
    private var currentHealth = 20.0
    private var currentVisionFov = 130.0
    private var currentVisionRange = 16.0
    private var currentSpeed = 0.3
    private var currentCollisionWidth = 0.6
    private var currentCollisionHeight = 1.95
    private var currentAttackDamage = 2.0
    private var currentAttackInterval = 20.0
    private var currentAttackRange = 2.0
    private var currentAttackDistance = 1.5
    private var currentFactionId: String = ""
    private val initialAvailableStateTreeIds = initialSettings.availableStateTrees.distinct()
    /**
     * Only bindings that name an available tree survive, deduplicated and in their original order;
     * the first one also seeds editorTreeId.
     */
    private val currentStateTreeBindings = initialSettings.stateTreeBindings
        .filter(initialAvailableStateTreeIds::contains)
        .distinct()
        .toMutableList()
    private val availableStateTrees = initialAvailableStateTreeIds.toMutableList()
    /**
     * If two options share an id, associate keeps the last one's display name.
     */
    private val stateTreeDisplayNames = initialSettings.availableStateTreeOptions
        .associate { option -> option.id to option.displayName }
        .toMutableMap()
    private val stateTreePackageIds = initialSettings.availableStateTreeOptions
        .associate { option -> option.id to option.packageId }
        .toMutableMap()
    /**
     * Options with a blank package id or blank display name are skipped; when several options
     * share a package, the last one's name wins.
     */
    private val stateTreePackageDisplayNames = initialSettings.availableStateTreeOptions
        .asSequence()
        .filter { option -> option.packageId.isNotBlank() && option.packageDisplayName.isNotBlank() }
        .associate { option -> option.packageId to option.packageDisplayName }
        .toMutableMap()
    /**
     * Same rule as the display names: only options with both a package id and an entry tree count,
     * and the last one per package wins.
     */
    private val stateTreePackageEntryTrees = initialSettings.availableStateTreeOptions
        .asSequence()
        .filter { option -> option.packageId.isNotBlank() && option.packageEntryTree.isNotBlank() }
        .associate { option -> option.packageId to option.packageEntryTree }
        .toMutableMap()
    /**
     * Default attachments are split by whether they belong to a package: loose trees are tracked
     * by tree id here, packaged ones by package id below.
     */
    private val defaultStateTrees = initialSettings.availableStateTreeOptions
        .asSequence()
        .filter { option -> option.defaultAttachment && option.packageId.isBlank() }
        .map { option -> option.id }
        .toMutableSet()
    private val defaultStateTreePackages = initialSettings.availableStateTreeOptions
        .asSequence()
        .filter { option -> option.defaultAttachment && option.packageId.isNotBlank() }
        .map { option -> option.packageId }
        .toMutableSet()
    private val factionOptions = initialSettings.factions.toMutableList()

    /**
     * When set, closing the screen does not save.
     */
    private var skipSaveOnClose = false
    private var settingsLoaded = false
    private var currentTab = EditorTab.BASIC
    /**
     * Text form of the bindings, one tree id per line, shown in the state tree text area.
     */
    private var stateTreeText: String = currentStateTreeBindings.joinToString("\n")
    private var editorTreeId: String = currentStateTreeBindings.firstOrNull().orEmpty()
    private var stateTreeArea: TextArea? = null
    private var editorIdField: TextField? = null
    private var currentAnimationGraphBlueprintName: String = ""
    private var currentAnimationGraphId: String = ""
    private var animationGraphConfigJson: String = SparkAnimationGraphSidecarConfig.empty().toString()
    private var availableAnimationGraphs: List<NpcAnimationGraphListEntry> = emptyList()
    private var availableNpcModels: List<NpcModelOptionPayload> = emptyList()
    private var currentNpcModelIndexText: String = ""
    private var selectedNpcModelIndex = 0
    private var modelPreviewWidget: NpcModelPreviewWidget? = null
    private var equipmentBindingInitialized = false
    private var equipmentBindingModelIndex: ModelIndex? = null
    private var selectedEquipmentBindingSlot = EquipmentBindingEditorSlot.MAIN_HAND
    private var equipmentBindingItemsMain: MutableList<ModelEquipmentAttachment> = ArrayList()
    private var equipmentBindingItemsOff: MutableList<ModelEquipmentAttachment> = ArrayList()
    private var equipmentBindingArmorSlots: MutableMap<ModelEquipmentArmorSlot, ModelEquipmentAttachment> = LinkedHashMap()
    private var equipmentBindingStatus: String = ""
    private var equipmentBindingSavedPath: String = ""
    private var equipmentBindingSelectedTreeBone: String = ""
    private var equipmentBindingUniformScale = false
    private var equipmentLdBoneField: TextField? = null
    private var equipmentLdTxField: TextField? = null
    private var equipmentLdTyField: TextField? = null
    private var equipmentLdTzField: TextField? = null
    private var equipmentLdRxField: TextField? = null
    private var equipmentLdRyField: TextField? = null
    private var equipmentLdRzField: TextField? = null
    private var equipmentLdSxField: TextField? = null
    private var equipmentLdSyField: TextField? = null
    private var equipmentLdSzField: TextField? = null
    private var selectedAnimationGraphIndex = 0
    private var animationGraphListRequested = false
    private var animationGraphListLoading = false
    private var animationGraphStatus: Component? = null
    /**
     * Insertion order is kept, so expanded entries stay in the order they were opened.
     */
    private val expandedAnimationGraphIds: MutableSet<String> = LinkedHashSet()
    private var animationGraphLastClickKey: String = ""
    /**
     * Paired with animationGraphLastClickKey: a second click on the same key within
     * ANIMATION_GRAPH_DOUBLE_CLICK_MS counts as a double click.
     */
    private var animationGraphLastClickAt = 0L
    private var animationGraphEditorPrewarmRequested = false

    private var animationGraphPageUi: UI? = null
    private var animationGraphBlueprintField: TextField? = null
    private var animationGraphIdField: TextField? = null
    private var npcModelIndexField: TextField? = null

    /**
     * Opens ready and with network requests allowed.
     */
    constructor(initialSettings: BasicEditorOpenSnapshot) : this(
        initialSettings = initialSettings,
        editorUi = NpcBasicEditorView().createUi(),
        allowNetworkRequests = true,
        initialViewState = BasicEditorViewState.READY
    )

    /**
     * The same, but lets the caller turn off network requests.
     */
    constructor(initialSettings: BasicEditorOpenSnapshot, allowNetworkRequests: Boolean) : this(
        initialSettings = initialSettings,
        editorUi = NpcBasicEditorView().createUi(),
        allowNetworkRequests = allowNetworkRequests,
        initialViewState = BasicEditorViewState.READY
    )

    /**
     * Also lets the caller choose the starting view state.
     */
    constructor(
        initialSettings: BasicEditorOpenSnapshot,
        allowNetworkRequests: Boolean,
        initialViewState: BasicEditorViewState
    ) : this(
        initialSettings = initialSettings,
        editorUi = NpcBasicEditorView().createUi(),
        allowNetworkRequests = allowNetworkRequests,
        initialViewState = initialViewState
    )

    // A slot counts as configured once it holds at least one attachment.
    private fun equipmentBindingSlotConfigured(slot: EquipmentBindingEditorSlot): Boolean =
        when (slot.itemSlot) {
            ItemBindingSlot.MAIN -> equipmentBindingItemsMain.isNotEmpty()
            ItemBindingSlot.OFF -> equipmentBindingItemsOff.isNotEmpty()
            // Armor slots have no item slot; they count as configured when the armor map has an
            // entry. A slot with neither kind is never configured.
            null -> slot.armorSlot?.let { equipmentBindingArmorSlots.containsKey(it) } ?: false
        }

    override fun init() {
        super.init()
        // The modular UI widget is re-added on every init because the screen's widget list is
        // rebuilt each time.
        addRenderableWidget(modularUI.widget)
        // init() runs again whenever the screen is resized or reinitialised; the guard keeps edits
        // made since opening from being overwritten by the snapshot values.
        if (!settingsLoaded) {
            loadBasicSettings()
            settingsLoaded = true
        }
        buildEditorWidgets()
    }

    private fun loadBasicSettings() {
        currentName = initialSettings.name
        currentHealth = initialSettings.health
        currentVisionFov = initialSettings.visionFov
        currentVisionRange = initialSettings.visionRange
        currentSpeed = initialSettings.speed
        currentCollisionWidth = initialSettings.collisionWidth
        currentCollisionHeight = initialSettings.collisionHeight
        currentAttackDamage = initialSettings.attackDamage
        currentAttackInterval = initialSettings.attackInterval
        currentAttackRange = initialSettings.attackRange
        currentAttackDistance = initialSettings.attackDistance
        currentFactionId = initialSettings.factionId
        currentNpcModelIndexText = initialSettings.currentModelIndex
        availableNpcModels = initialSettings.models
        // Falls back to the first model when the snapshot's model index is not in the list, and
        // also when the list is empty, so this index can point past an empty list.
        selectedNpcModelIndex = availableNpcModels.indexOfFirst { it.modelIndex == currentNpcModelIndexText }.takeIf { it >= 0 } ?: 0
        // The blueprint name is normalised and the graph id trimmed so comparisons against list
        // entries are not thrown off by stray whitespace.
        currentAnimationGraphBlueprintName = normalizeBlueprintName(initialSettings.currentAnimationGraphBlueprintName)
        currentAnimationGraphId = initialSettings.currentAnimationGraphId.trim()
        initializeAnimationGraphDefaults()
    }

    companion object {
        private const val CONTENT_TOP = 70
        private const val BOTTOM_SPACE = 70
        private const val ANIMATION_GRAPH_ROLE = "animation"
        /**
         * For example, clicks at 1000 ms and 1300 ms on the same entry are 300 ms apart and count
         * as a double click; 1400 ms would not.
         */
        private const val ANIMATION_GRAPH_DOUBLE_CLICK_MS = 350L
    }
}
