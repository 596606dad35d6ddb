/*
 * Edits an NPC or player entity from a client-side screen with tabs for basic stats, model,
 * equipment bindings, state tree bindings and animation graphs. An open snapshot is copied into
 * mutable fields once. Most changes then end in buildEditorWidgets, which captures typed input,
 * drops widget references and rebuilds the chrome and the current page from those fields. Changes
 * go to the server as C2S payloads, and S2C results return through the public apply methods, which
 * rebuild only while this screen is displayed. Basic settings are sent on close, and equipment
 * transforms accept small arithmetic expressions.
 */
package cn.velvatec.ui.npc

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation_graph.registry.GraphRegistry
import cn.velvatec.animation_graph.serialization.SparkAnimationGraphSidecarConfig
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.equipment.binding.ModelEquipmentArmorSlot
import cn.velvatec.model.equipment.binding.ModelEquipmentAttachment
import cn.velvatec.model.equipment.binding.ModelEquipmentBindingConfig
import cn.velvatec.model.equipment.binding.ModelEquipmentBindingRegistry
import cn.velvatec.model.equipment.binding.ModelEquipmentTransform
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.origin.ModelOriginBone
import cn.velvatec.npc.client.gui.BasicEditorOpenSnapshot
import cn.velvatec.npc.client.gui.BasicEditorTargetKind
import cn.velvatec.npc.network.editor.animation_graph.C2SCopyNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SCreateNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SDeleteNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SReloadNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SRequestNpcAnimationGraphListPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SResolveNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.NpcAnimationGraphListEntry
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphEditResultPayload
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphListPayload
import cn.velvatec.npc.network.editor.basic.C2SDeleteNpcPayload
import cn.velvatec.npc.network.editor.basic.C2SSwitchNpcModelPayload
import cn.velvatec.npc.network.editor.basic.C2SUpdateNpcBasicSettingsPayload
import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload
import cn.velvatec.npc.network.editor.basic.S2CNpcModelSwitchResultPayload
import cn.velvatec.npc.network.editor.binding.C2SUpdateNpcStateTreeBindingsPayload
import cn.velvatec.npc.network.editor.equipment.C2SOpenEquipmentMenu
import cn.velvatec.npc.network.editor.equipment.C2SSaveModelEquipmentBindingPayload
import cn.velvatec.npc.network.editor.equipment.S2CModelEquipmentBindingSaveResultPayload
import cn.velvatec.npc.network.editor.player.C2SSwitchPlayerModelPayload
import cn.velvatec.npc.network.editor.player.C2SUpdatePlayerBasicSettingsPayload
import cn.velvatec.npc.network.editor.player.C2SUpdatePlayerStateTreeBindingsPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerModelSwitchResultPayload
import cn.velvatec.npc.network.editor.state_tree.C2SOpenStateTreeEditorPayload
import cn.velvatec.state_tree.pack.StateTreeIdRules
import cn.velvatec.tools.blueprint.client.AnimationGraphBlueprintEditorSession
import cn.velvatec.tools.blueprint.client.BlueprintEditorClient
import cn.velvatec.ui.animation_editor.AnimationEditorClientDriver
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.Slider
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import dev.vfyjxf.taffy.style.FlexDirection
import java.util.Locale
import kotlin.math.pow
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.LivingEntity
import net.neoforged.neoforge.network.PacketDistributor

/**
 * One line of the bone browser dialog: a bone and its nesting depth, which sets the indent of
 * depth × 8 pixels, capped at 72.
 */
private data class BoneBrowserRow(
    val bone: ModelOriginBone,
    val depth: Int,
)

/**
 * Result of comparing the selected animation graph's target model with the entity's current model:
 * a translated message and the style class ok, error or warning for the label. On a mismatch it
 * also carries the graph's model index.
 */
private data class AnimationGraphCompatibility(
    val text: Component,
    val styleClass: String,
    val recommendedModelIndex: String? = null
)

/**
 * One visible line of the animation graph tree. childCount is the number of children left after
 * dropping graphs already on the current path, so it decides whether the row gets an expand
 * toggle.
 */
private data class AnimationGraphListRow(
    val entry: NpcAnimationGraphListEntry,
    val depth: Int,
    val childCount: Int
) {
    /**
     * True when the row has at least one child to show; rows without children get a dot instead of
     * a plus or minus toggle.
     */
    val expandable: Boolean
        get() = childCount > 0
}

private enum class EditorTab(val titleKey: String) {
    BASIC("screen.dbe_npc.basic_editor.tab.basic"),
    MODEL("screen.dbe_npc.basic_editor.tab.model"),
    EQUIPMENT("screen.dbe_npc.basic_editor.tab.equipment"),
    STATE_TREES("screen.dbe_npc.basic_editor.tab.state_trees"),
    ANIMATION_GRAPH("screen.dbe_npc.basic_editor.tab.animation_graph");
}

/**
 * Equipment slots listed on the equipment tab. Each entry sets exactly one of itemSlot and
 * armorSlot. Code that reads or writes a slot's attachment branches on itemSlot first and uses
 * armorSlot when itemSlot is null.
 */
private enum class EquipmentBindingEditorSlot(
    val label: String,
    val itemSlot: ItemBindingSlot? = null,
    val armorSlot: ModelEquipmentArmorSlot? = null,
) {
    MAIN_HAND("Main hand", ItemBindingSlot.MAIN, null),
    OFF_HAND("Off hand", ItemBindingSlot.OFF, null),
    HELMET("Helmet", null, ModelEquipmentArmorSlot.HELMET),
    CHEST("Chest", null, ModelEquipmentArmorSlot.CHEST),
    LEGGINGS("Leggings", null, ModelEquipmentArmorSlot.LEGGINGS),
    LEFT_ARM("Left arm", null, ModelEquipmentArmorSlot.LEFT_ARM),
    RIGHT_ARM("Right arm", null, ModelEquipmentArmorSlot.RIGHT_ARM),
    LEFT_LEG("Left leg", null, ModelEquipmentArmorSlot.LEFT_LEG),
    RIGHT_LEG("Right leg", null, ModelEquipmentArmorSlot.RIGHT_LEG),
    LEFT_BOOT("Left boot", null, ModelEquipmentArmorSlot.LEFT_BOOT),
    RIGHT_BOOT("Right boot", null, ModelEquipmentArmorSlot.RIGHT_BOOT);
}

/**
 * Which held-item attachment list a slot edits: the main-hand list or the off-hand list.
 */
private enum class ItemBindingSlot {
    MAIN,
    OFF
}

/**
 * Step sizes for scrolling a transform field, chosen by the modifier key held: increment with
 * Control, normal with none, weak with Alt and strong with Shift.
 */
private data class EquipmentTrackpadProfile(
    val increment: Float,
    val normal: Float,
    val weak: Float,
    val strong: Float
)

// Recursive-descent evaluator for arithmetic input: + - * / % and right-associative ^.
private class EquipmentExpressionParser(private val text: String) {
    /**
     * Read position in text. Every helper advances it past what it consumes, and parse checks that
     * it reached the end.
     */
    private var index = 0

    /**
     * Evaluates the whole string or throws, so callers must catch the exception. A leftover
     * character such as the ) in '2)' fails the require. Example: '1 + 2 * 3' gives 7.0.
     */
    fun parse(): Double {
        val result = expression()
        skipWhitespace()
        require(index == text.length)
        return result
    }

    /**
     * Lowest precedence level: a left-to-right chain of terms joined by + and -, so '8 - 3 - 1' is
     * (8 - 3) - 1 = 4.
     */
    private fun expression(): Double {
        var result = term()
        while (true) {
            skipWhitespace()
            result = when {
                consume('+') -> result + term()
                consume('-') -> result - term()
                else -> return result
            }
        }
    }

    /**
     * Middle level: *, / and % fold left to right over powers. Division by zero yields infinity
     * rather than throwing, so '1/0' parses, and the caller rejects non-finite results.
     */
    private fun term(): Double {
        var result = power()
        while (true) {
            skipWhitespace()
            result = when {
                consume('*') -> result * power()
                consume('/') -> result / power()
                consume('%') -> result % power()
                else -> return result
            }
        }
    }

    /**
     * Calls itself for the exponent, which makes ^ right-associative: '2^3^2' is 2^(3^2) = 512,
     * not 64.
     */
    private fun power(): Double {
        val base = unary()
        skipWhitespace()
        if (consume('^')) return base.pow(power())
        return base
    }

    /**
     * Signs bind tighter than ^ because power reads its base through here, so '-2^2' evaluates as
     * (-2)^2 = 4. Repeated signs nest, so '--3' is 3.
     */
    private fun unary(): Double {
        skipWhitespace()
        if (consume('+')) return unary()
        if (consume('-')) return -unary()
        return primary()
    }

    /**
     * A parenthesised subexpression restarts at the lowest precedence; a missing closing
     * parenthesis throws through require.
     */
    private fun primary(): Double {
        skipWhitespace()
        if (consume('(')) {
            val value = expression()
            require(consume(')'))
            return value
        }
        return number()
    }

    private fun number(): Double {
        skipWhitespace()
        val start = index
        while (index < text.length && (text[index].isDigit() || text[index] == '.')) index++
        require(index > start)
        return text.substring(start, index).toDouble()
    }

    /**
     * Skips whitespace and steps past char only when it is next. Every precedence level uses this
     * lookahead to decide whether to continue.
     */
    private fun consume(char: Char): Boolean {
        skipWhitespace()
        if (index < text.length && text[index] == char) {
            index++
            return true
        }
        return false
    }

    private fun skipWhitespace() {
        while (index < text.length && text[index].isWhitespace()) index++
    }
}

/**
 * Screen holding all editor state. The private primary constructor takes an already built UI whose
 * root must be an NpcBasicEditorView. The three public constructors each create a fresh view UI
 * and fill in the network flag and the view state.
 */
class NpcBasicEditorScreen private constructor(
    private val initialSettings: BasicEditorOpenSnapshot,
    private val editorUi: UI,
    private val allowNetworkRequests: Boolean,
    private val initialViewState: BasicEditorViewState
) : ModularUIScreen(ModularUI.of(editorUi), Component.translatable(initialSettings.targetKind.titleKey)) {
    /**
     * Tabs in display order; titleKey is the translation key shown on each tab button. supportsTab
     * decides which of them appear for the current capabilities.
     */
    private enum class EditorTab(
        val titleKey: String,
    ) {
        BASIC("screen.dbe_npc.basic_editor.tab.basic"),
        MODEL("screen.dbe_npc.basic_editor.tab.model"),
        EQUIPMENT("screen.dbe_npc.basic_editor.tab.equipment"),
        STATE_TREES("screen.dbe_npc.basic_editor.tab.state_trees"),
        ANIMATION_GRAPH("screen.dbe_npc.basic_editor.tab.animation_graph"),
    }

    /**
     * Cast of the UI root; a root of another type throws ClassCastException when the screen is
     * constructed. It holds the brand, title, tabs, content and footer elements that
     * rebuildLdlibChrome refills.
     */
    private val editorView = editorUi.rootElement as NpcBasicEditorView

    // basic screen
    private var currentName: String = ""

    /**
     * Working copies of the basic stats. The sliders write into them and saveBasicSettings sends
     * them on close. loadBasicSettings overwrites all of them from the snapshot on the first init,
     * so these starting values only matter before that.
     */
    private var currentHealth = 20.0

    private var currentVisionFov = initialSettings.visionFov.toDouble()

    private var currentVisionRange = initialSettings.visionRange.toDouble()

    private var currentSpeed = initialSettings.speed.toDouble()

    private var currentCollisionWidth = initialSettings.collisionWidth.toDouble()

    private var currentCollisionHeight = initialSettings.collisionHeight.toDouble()

    private var currentAttackDamage = initialSettings.attackDamage.toDouble()

    private var currentAttackInterval = initialSettings.attackInterval.toDouble()

    private var currentAttackRange = initialSettings.attackRange.toDouble()

    private var currentAttackDistance = initialSettings.attackDistance.toDouble()

    /**
     * Set by loadBasicSettings during the first init and by applyFactionLibrarySnapshot. It is
     * lateinit, so reading it before init throws.
     */
    private lateinit var currentFactionId: String

    /**
     * Tree ids offered by the snapshot, with duplicates removed and first-occurrence order kept.
     */
    private val initialAvailableStateTreeIds = initialSettings.availableStateTrees.distinct()

    /**
     * Bound state trees, keeping only ids the snapshot also lists as available, each once. The
     * binding callbacks and saves change this list in place.
     */
    private val currentStateTreeBindings = initialSettings.stateTreeBindings
        .filter(initialAvailableStateTreeIds::contains)
        .distinct()
        .toMutableList()

    /**
     * Tree ids the user can pick from. It grows when bindings or registrations mention new ids and
     * shrinks on removals.
     */
    private val availableStateTrees = initialAvailableStateTreeIds.toMutableList()

    /**
     * Maps tree id to display name, seeded from the snapshot options; a later option with the same
     * id overwrites an earlier one.
     */
    private val stateTreeDisplayNames = initialSettings.availableStateTreeOptions
        .associate { option -> option.id to option.displayName }
        .toMutableMap()

    /**
     * Maps tree id to package id. A blank package id is kept as given, and packageIdForTree then
     * infers one from the tree id.
     */
    private val stateTreePackageIds = initialSettings.availableStateTreeOptions
        .associate { option -> option.id to option.packageId }
        .toMutableMap()

    /**
     * Maps package id to display name, built only from options where both values are non-blank.
     */
    private val stateTreePackageDisplayNames = initialSettings.availableStateTreeOptions
        .asSequence()
        .filter { option -> option.packageId.isNotBlank() && option.packageDisplayName.isNotBlank() }
        .associate { option -> option.packageId to option.packageDisplayName }
        .toMutableMap()

    /**
     * Maps package id to the package's entry tree, built only from options where both values are
     * non-blank; registerStateTreePackage fills in main for packages without one.
     */
    private val stateTreePackageEntryTrees = initialSettings.availableStateTreeOptions
        .asSequence()
        .filter { option -> option.packageId.isNotBlank() && option.packageEntryTree.isNotBlank() }
        .associate { option -> option.packageId to option.packageEntryTree }
        .toMutableMap()

    /**
     * Trees flagged default that belong to no package. Package defaults are tracked in
     * defaultStateTreePackages instead.
     */
    private val defaultStateTrees = initialSettings.availableStateTreeOptions
        .asSequence()
        .filter { option -> option.isDefaultTree && option.packageId.isBlank() }
        .map { option -> option.id }
        .toMutableSet()

    /**
     * Packages flagged default. refreshDefaultPackageMarker keeps this set in step with
     * defaultStateTrees when trees are renamed or removed.
     */
    private val defaultStateTreePackages = initialSettings.availableStateTreeOptions
        .asSequence()
        .filter { option -> option.isDefaultPackage && option.packageId.isNotBlank() }
        .map { option -> option.packageId }
        .toMutableSet()

    /**
     * Faction choices for the faction editor, replaced wholesale by applyFactionLibrarySnapshot.
     */
    private val factionOptions = initialSettings.factions.toMutableList()

    /**
     * Starts true for any target kind other than NPC and PLAYER, which makes onClose skip
     * saveBasicSettings. deleteNpc also sets it, so no update is sent for an entity being deleted.
     */
    private var skipSaveOnClose = !(
        initialSettings.targetKind == BasicEditorTargetKind.NPC ||
            initialSettings.targetKind == BasicEditorTargetKind.PLAYER
    )

    /**
     * Guards loadBasicSettings, so a later init call, such as on a window resize, keeps the user's
     * edits instead of reloading the snapshot.
     */
    private var settingsLoaded = false

    /**
     * The tab whose page is built. buildEditorWidgets resets it to BASIC when the capabilities
     * don't allow it.
     */
    private var currentTab: EditorTab = EditorTab.BASIC

    /** The bindings, edited one per line in the text area. */
    private var stateTreeText = initialSettings.stateTreeBindings.joinToString("\n")

    /**
     * Tree id used by the open-editor buttons. With no bindings it starts at dbe_npc:melee_combat;
     * otherwise it is blank, and openStateTreeEditor falls back to the first bound line.
     */
    private var editorTreeId = if (initialSettings.stateTreeBindings.isEmpty()) "dbe_npc:melee_combat" else ""

    /**
     * Live widget references for the state tree page. They are null while another tab is built,
     * which tells captureStateTreeInputs there is nothing to read.
     */
    private var stateTreeArea: TextArea? = null

    private var editorIdField: TextField? = null

    /**
     * Selected blueprint name, stored in the form normalizeBlueprintName returns so it can be
     * compared with normalized list entries.
     */
    private var currentAnimationGraphBlueprintName = normalizeBlueprintName(initialSettings.currentAnimationGraphBlueprintName)

    private var currentAnimationGraphId = initialSettings.currentAnimationGraphId

    /**
     * Sidecar config JSON passed along when a graph session is remembered. It starts as the empty
     * config and is replaced from an existing session or from an edit result.
     */
    private var animationGraphConfigJson: String = SparkAnimationGraphSidecarConfig.empty().toString()

    /**
     * Graph list from the server's last reply for this entity and the animation role; empty until
     * that reply arrives.
     */
    private var availableAnimationGraphs: List<NpcAnimationGraphListEntry> = emptyList()

    /**
     * Model options from the snapshot. selectedNpcModelIndex points into this list and falls back
     * to 0 when the current model isn't listed.
     */
    private var availableNpcModels: List<NpcModelOptionPayload> = emptyList()

    private var currentNpcModelIndexText: String = ""

    private var selectedNpcModelIndex: Int = 0

    /**
     * Preview widget mounted on the model or equipment page. Every rebuild removes it from its
     * parent and drops it before a new one is made.
     */
    private var modelPreviewWidget: NpcModelPreviewWidget? = null

    /**
     * Whether the equipment slot lists have been loaded for equipmentBindingModelIndex.
     * ensureEquipmentBindingState reloads them only when this is false or the model has changed.
     */
    private var equipmentBindingInitialized = false

    private var equipmentBindingModelIndex: ModelIndex? = null

    private var selectedEquipmentBindingSlot = EquipmentBindingEditorSlot.MAIN_HAND

    /**
     * Working copies of the binding config. The editor reads and writes only the first entry of
     * each item list; armor slots map one attachment per slot.
     */
    private var equipmentBindingItemsMain: MutableList<ModelEquipmentAttachment> = ArrayList()

    private var equipmentBindingItemsOff: MutableList<ModelEquipmentAttachment> = ArrayList()

    private var equipmentBindingArmorSlots: MutableMap<ModelEquipmentArmorSlot, ModelEquipmentAttachment> = LinkedHashMap()

    /**
     * Status line on the equipment tab. It is first assigned in ensureEquipmentBindingState, which
     * buildEquipmentTab calls before reading it. When it is blank, the page shows the last saved
     * path instead.
     */
    private lateinit var equipmentBindingStatus: String

    private var equipmentBindingSavedPath: String = ""

    /**
     * Bone typed or chosen for the selected slot. It is used when the bone field is not mounted,
     * so a bone picked from the browser survives until the page is rebuilt.
     */
    private lateinit var equipmentBindingSelectedTreeBone: String

    /**
     * When true, editing any scale field copies the value into the other two.
     */
    private var equipmentBindingUniformScale: Boolean = false

    /**
     * Text fields of the equipment page, cleared on each rebuild. While a field is null,
     * storeSelectedEquipmentBindingFromFields keeps the attachment's previous value for that
     * component.
     */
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

    /**
     * Index into availableAnimationGraphs, or -1 for none. The list is still empty when this
     * initializer runs, so the value starts at -1; applyAnimationGraphList recomputes it and falls
     * back to 0.
     */
    private var selectedAnimationGraphIndex = availableAnimationGraphs
        .indexOfFirst { it.graphId == currentAnimationGraphId }
        .let { graphIndex ->
            graphIndex.takeIf { index -> index >= 0 }
        }
        ?: availableAnimationGraphs
            .indexOfFirst { normalizeBlueprintName(it.blueprintName) == currentAnimationGraphBlueprintName }
            .let { blueprintIndex ->
                blueprintIndex.takeIf { index -> index >= 0 }
            }
        ?: -1

    /**
     * Set once the list has been requested, so tab rebuilds don't send the request again; a forced
     * request ignores it.
     */
    private var animationGraphListRequested: Boolean = false

    /**
     * True from a list, delete or copy request until the next list reply or a failed edit result.
     * While true, an empty list shows a loading message instead of the empty message.
     */
    private var animationGraphListLoading: Boolean = false

    private var animationGraphStatus: Component? = null

    /**
     * Graph ids whose children are shown in the tree. The set is kept across rebuilds and toggled
     * by the row toggle buttons.
     */
    private val expandedAnimationGraphIds: MutableSet<String> = LinkedHashSet()

    /**
     * Key and time of the last row click, used to detect a double click on the same row.
     */
    private var animationGraphLastClickKey: String = ""

    private var animationGraphLastClickAt = 0L

    private var animationGraphEditorPrewarmRequested = false

    /**
     * Page UI of the animation graph tab while that tab is built; rebuildAnimationGraphList
     * returns early when it is null.
     */
    private var animationGraphPageUi: UI? = null

    private var animationGraphBlueprintField: TextField? = null

    private var animationGraphIdField: TextField? = null

    private var npcModelIndexField: TextField? = null

    /**
     * Opens with network requests allowed and the ready view state.
     */
    constructor(initialSettings: BasicEditorOpenSnapshot) : this(
        initialSettings = initialSettings,
        editorUi = NpcBasicEditorView().createUi(),
        allowNetworkRequests = true,
        initialViewState = BasicEditorViewState.READY
    )

    constructor(initialSettings: BasicEditorOpenSnapshot, allowNetworkRequests: Boolean) : this(
        initialSettings = initialSettings,
        editorUi = NpcBasicEditorView().createUi(),
        allowNetworkRequests = allowNetworkRequests,
        initialViewState = BasicEditorViewState.READY
    )

    /**
     * Lets callers pass a view state whose message key is shown above the tabs.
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
            null -> slot.armorSlot?.let { equipmentBindingArmorSlots.containsKey(it) } ?: false
        }

    /**
     * Adds the modular UI widget, loads the snapshot only on the first call, then rebuilds the
     * page. loadBasicSettings must run before buildEditorWidgets because the basic page reads
     * currentFactionId, which is lateinit.
     */
    override fun init() {
        super.init()
        addRenderableWidget(modularUI.widget)
        if (!settingsLoaded) {
            loadBasicSettings()
            settingsLoaded = true
        }
        buildEditorWidgets()
    }

    /**
     * Copies the snapshot into the working fields. selectedNpcModelIndex becomes the position of
     * the current model among the options, or 0 when it isn't listed.
     * initializeAnimationGraphDefaults then fills a blank graph id or blueprint name.
     */
    private fun loadBasicSettings() {
        currentName = initialSettings.name
        currentHealth = initialSettings.health.toDouble()
        currentVisionFov = initialSettings.visionFov.toDouble()
        currentVisionRange = initialSettings.visionRange.toDouble()
        currentSpeed = initialSettings.speed.toDouble()
        currentCollisionWidth = initialSettings.collisionWidth.toDouble()
        currentCollisionHeight = initialSettings.collisionHeight.toDouble()
        currentAttackDamage = initialSettings.attackDamage.toDouble()
        currentAttackInterval = initialSettings.attackInterval.toDouble()
        currentAttackRange = initialSettings.attackRange.toDouble()
        currentAttackDistance = initialSettings.attackDistance
        currentFactionId = initialSettings.factionId
        currentNpcModelIndexText = initialSettings.currentModelIndex
        availableNpcModels = initialSettings.models
        selectedNpcModelIndex = availableNpcModels.indexOfFirst { it.modelIndex == currentNpcModelIndexText }.takeIf { it >= 0 } ?: 0
        currentAnimationGraphBlueprintName = normalizeBlueprintName(initialSettings.currentAnimationGraphBlueprintName)
        currentAnimationGraphId = initialSettings.currentAnimationGraphId.trim()
        initializeAnimationGraphDefaults()
    }

    companion object {
        private const val CONTENT_TOP = 70

        private const val BOTTOM_SPACE = 70

        private const val ANIMATION_GRAPH_ROLE = "animation"

        /**
         * Longest gap, in milliseconds, between two clicks on the same graph row that still counts
         * as a double click.
         */
        private const val ANIMATION_GRAPH_DOUBLE_CLICK_MS = 350L

        /**
         * Non-digit characters accepted by transform fields: dot, the arithmetic operators,
         * parentheses and space.
         */
        const val EQUIPMENT_TEXT_ALLOWED_CHARS = ".-+/*^%() "
    }

    /**
     * Captures input from the live fields before clearing their references, because the old
     * widgets are discarded here and unsaved text would otherwise be lost. It then rebuilds the
     * tabs, the footer and the current page from the working fields. Most state changes in this
     * screen end with a call here.
     */
    private fun buildEditorWidgets() {
        captureStateTreeInputs()
        captureAnimationGraphInputs()
        // A tab that the capabilities forbid falls back to BASIC.
        if (!supportsTab(currentTab)) currentTab = EditorTab.BASIC
        stateTreeArea = null
        editorIdField = null
        animationGraphBlueprintField = null
        animationGraphIdField = null
        npcModelIndexField = null
        // The preview widget is detached explicitly because the page that held it is about to be
        // cleared.
        modelPreviewWidget?.removeSelf()
        modelPreviewWidget = null
        clearEquipmentBindingFieldRefs()
        animationGraphPageUi = null
        rebuildLdlibChrome()
        when (currentTab) {
            EditorTab.BASIC -> buildBasicTab()
            EditorTab.MODEL -> buildModelTab()
            EditorTab.EQUIPMENT -> buildEquipmentTab()
            EditorTab.STATE_TREES -> buildStateTreeTab()
            EditorTab.ANIMATION_GRAPH -> buildAnimationGraphTab()
        }
    }

    /**
     * Tabs in enum order, keeping those the capabilities allow; BASIC always qualifies.
     */
    private fun availableTabs(): List<EditorTab> = EditorTab.entries.filter(::supportsTab)

    private fun supportsTab(tab: EditorTab): Boolean = when (tab) {
        EditorTab.BASIC -> true
        EditorTab.MODEL -> initialSettings.capabilities.canSwitchModel
        EditorTab.EQUIPMENT -> initialSettings.capabilities.canEditEquipmentBinding
        EditorTab.STATE_TREES -> initialSettings.capabilities.canEditStateTrees
        EditorTab.ANIMATION_GRAPH -> initialSettings.capabilities.canEditAnimationGraph
    }

    /**
     * Refills the shared chrome: the brand, the title, a 'KIND  #id' context line, an optional
     * state message, one tab button per allowed tab with the current one marked selected, and the
     * footer buttons.
     */
    private fun rebuildLdlibChrome() {
        editorView.brand.setText(Component.literal("SPARK"))
        editorView.title.setText(title)
        editorView.context.setText(Component.literal("${initialSettings.targetKind.name}  #${initialSettings.entityId}"))
        val message = initialViewState.messageKey
        editorView.state.setDisplay(message != null)
        editorView.state.setText(message?.let { Component.translatable(it) } ?: Component.empty())

        editorView.tabs.clearAllChildren()
        availableTabs().forEach { tab ->
            val text = Component.translatable(tab.titleKey)
            editorView.tabs.addChild(
                ldlibButton(text) { switchTab(tab) }.also {
                    it.setId("npc-editor-tab-${tab.name.lowercase(Locale.ROOT)}")
                    it.addClass("npc-editor-tab")
                    if (tab == currentTab) it.addClass("selected")
                    it.layout { layout -> layout.flex(1f).height(18f) }
                }
            )
        }

        editorView.content.clearAllChildren()
        editorView.footer.clearAllChildren()
        // The animation graph, equipment and model pages carry their own buttons, so the shared
        // footer is hidden for them.
        val footerVisible = currentTab != EditorTab.ANIMATION_GRAPH &&
            currentTab != EditorTab.EQUIPMENT &&
            currentTab != EditorTab.MODEL
        editorView.footer.setDisplay(footerVisible)
        if (footerVisible) {
            if (initialSettings.capabilities.canDeleteTarget) {
                editorView.footer.addChild(
                    ldlibButton(Component.translatable("screen.dbe_npc.basic_editor.button.delete"), ::deleteNpc)
                )
            }
            editorView.footer.addChild(
                ldlibButton(Component.translatable("screen.dbe_npc.basic_editor.button.close"), ::onClose)
            )
        }
    }

    /**
     * Looks up an element by id in a page UI. A page without that element throws
     * IllegalStateException naming the id, so page layouts and these ids must stay in step.
     */
    private fun <T> requireElement(ui: UI, id: String, type: Class<T>): T =
        ui.selectId(id, type).findFirst().orElseThrow { IllegalStateException("Missing LDLib2 element #$id") }

    private fun ldlibButton(text: Component, click: () -> Unit): Button = Button().apply {
        setText(text)
        setOnClick { click() }
    }

    /**
     * Builds the basic page. Each bindBasicSlider call hides its row when the capability is off
     * and otherwise wires the slider to one working field.
     */
    private fun buildBasicTab() {
        val ui = NpcEditorPages.basic()
        editorView.content.addChild(ui.rootElement)
        requireElement(ui, "basic-scroller", ScrollerView::class.java)
            .scrollerStyle { it.mode(ScrollerMode.VERTICAL) }
        requireElement(ui, "basic-name", TextField::class.java).apply {
            setText(currentName, false)
            setActive(initialSettings.capabilities.canEditName)
            setTextResponder { currentName = it }
        }
        requireElement(ui, "basic-faction-row", UIElement::class.java)
            .setDisplay(initialSettings.capabilities.canEditFaction)
        requireElement(ui, "basic-faction", Button::class.java).apply {
            setText(factionButtonMessage())
            setOnClick { openFactionEditor() }
        }
        // Arguments are visibility, min, max, step, displayed decimal digits, start value and
        // setter; health runs from 1 to 100 in steps of 1 and shows two decimals.
        bindBasicSlider(ui, "health", initialSettings.capabilities.canEditHealth, 1.0, 100.0, 1.0, 2, currentHealth) { currentHealth = it }
        bindBasicSlider(ui, "vision-fov", initialSettings.capabilities.canEditVision, 30.0, 360.0, 10.0, 0, currentVisionFov) { currentVisionFov = it }
        bindBasicSlider(ui, "vision-range", initialSettings.capabilities.canEditVision, 4.0, 64.0, 1.0, 1, currentVisionRange) { currentVisionRange = it }
        bindBasicSlider(ui, "speed", initialSettings.capabilities.canEditSpeed, 0.0, 1.0, 0.05, 2, currentSpeed) { currentSpeed = it }
        bindBasicSlider(ui, "collision-width", initialSettings.targetKind == BasicEditorTargetKind.NPC,
            0.1f.toDouble(), 32.0, 0.1, 2, currentCollisionWidth) { currentCollisionWidth = it }
        bindBasicSlider(ui, "collision-height", initialSettings.targetKind == BasicEditorTargetKind.NPC,
            0.1f.toDouble(), 32.0, 0.1, 2, currentCollisionHeight) { currentCollisionHeight = it }
        // Attack distance is always shown, whatever the capabilities.
        bindBasicSlider(ui, "attack-distance", true,
            0.5, 16.0, 0.1, 1, currentAttackDistance) { currentAttackDistance = it }
        bindBasicSlider(ui, "attack-damage", initialSettings.capabilities.canEditCombat, 0.0, 100.0, 0.5, 1, currentAttackDamage) { currentAttackDamage = it }
        bindBasicSlider(ui, "attack-interval", initialSettings.capabilities.canEditCombat, 10.0, 100.0, 1.0, 0, currentAttackInterval) { currentAttackInterval = it }
        bindBasicSlider(ui, "attack-range", initialSettings.capabilities.canEditCombat, 0.5, 16.0, 0.5, 1, currentAttackRange) { currentAttackRange = it }
    }

    /**
     * Binds one labelled slider row whose element ids are built from id: basic-<id>-row,
     * basic-<id>-value and basic-<id>.
     */
    private fun bindBasicSlider(
        ui: UI,
        id: String,
        visible: Boolean,
        min: Double,
        max: Double,
        step: Double,
        digits: Int,
        initial: Double,
        update: (Double) -> Unit
    ) {
        requireElement(ui, "basic-$id-row", UIElement::class.java).setDisplay(visible)
        // Hidden rows return before the value label and slider are looked up, so their working
        // field keeps its value.
        if (!visible) return
        val valueLabel = requireElement(ui, "basic-$id-value", Label::class.java)
        val slider = requireElement(ui, "basic-$id", Slider.Horizontal::class.java)

        // Shows the value with the given number of digits and passes it on.
        fun updateValue(value: Float) {
            valueLabel.setText(Component.literal(String.format(Locale.ROOT, "%.${digits}f", value)))
            update(value.toDouble())
        }

        slider.setRange(min.toFloat(), max.toFloat())
        // The slider step is given as a fraction of the range. Speed has step 0.05 over 0 to 1,
        // giving 0.05; health has step 1 over 1 to 100, giving about 0.0101.
        slider.sliderStyle { it.sliderStep((step / (max - min)).toFloat()) }
        slider.setValue(initial.toFloat(), false)
        slider.setOnValueChanged { updateValue(it) }
        // Called once directly so the label shows the start value; this also writes that value
        // back through update.
        updateValue(initial.toFloat())
    }

    /**
     * Builds the state tree page from stateTreeText and editorTreeId, keeping widget references so
     * captureStateTreeInputs can read them back.
     */
    private fun buildStateTreeTab() {
        val ui = NpcEditorPages.stateTree()
        editorView.content.addChild(ui.rootElement)
        requireElement(ui, "state-tree-bindings-group", UIElement::class.java)
            .setDisplay(initialSettings.capabilities.canSaveStateTreeBindings)
        requireElement(ui, "state-tree-bindings", TextArea::class.java).apply {
            // The text is stored with newlines and split back into lines for the text area.
            setValue(stateTreeText.split('\n').toTypedArray(), false)
            setLinesResponder { stateTreeText = it.joinToString("\n") }
            stateTreeArea = this
        }
        requireElement(ui, "state-tree-editor-id", TextField::class.java).apply {
            setTextValidator { it.length <= 160 }
            setText(editorTreeId, false)
            setTextResponder { editorTreeId = it.trim() }
            editorIdField = this
        }
        bindLdlibButton(ui, "state-tree-save", "screen.dbe_npc.binding_editor.button.save", ::saveStateTreeBindings)
            .setDisplay(initialSettings.capabilities.canSaveStateTreeBindings)
        bindLdlibButton(ui, "state-tree-open", "screen.dbe_npc.binding_editor.button.open_editor", ::openStateTreeEditor)
        bindLdlibButton(ui, "state-tree-new", "screen.dbe_npc.binding_editor.button.new_tree", ::openNewStateTreeEditor)
    }

    /**
     * Builds the model page: the model list, the model index field, the selected graph's target
     * model with a compatibility badge, and a live preview. Graph list data comes from the server,
     * so the list is requested here when network requests are allowed.
     */
    private fun buildModelTab() {
        val pageUi = NpcEditorPages.model()
        editorView.content.addChild(pageUi.rootElement)
        requireElement(pageUi, "model-list-scroller", ScrollerView::class.java)
            .scrollerStyle { it.mode(ScrollerMode.VERTICAL) }
        if (allowNetworkRequests) requestAnimationGraphList()

        requireElement(pageUi, "model-count", Label::class.java).setText(Component.translatable("screen.dbe_npc.model_editor.model_count", availableNpcModels.size))
        requireElement(pageUi, "model-current", Label::class.java).setText(Component.translatable("screen.dbe_npc.model_editor.current_model", currentAnimationModelIndexText()))
        requireElement(pageUi, "model-resource-status", Label::class.java).apply {
            setDisplay(availableNpcModels.isEmpty())
            setText(Component.translatable("screen.dbe_npc.model_editor.resources_missing"))
        }

        val list = requireElement(pageUi, "model-list", UIElement::class.java)
        if (availableNpcModels.isEmpty()) {
            list.addChild(Label().also {
                it.addClass("model-empty")
                it.setText(Component.translatable("screen.dbe_npc.model_editor.list_empty"))
            })
        } else {
            availableNpcModels.forEachIndexed { index, model ->
                list.addChild(createModelRow(index, model))
            }
        }

        requireElement(pageUi, "model-index-label", Label::class.java)
            .setText(Component.translatable(modelIndexLabelKey()))
        // Seeded from the selected option, else from the current model text unless that is the
        // unknown placeholder, else empty.
        npcModelIndexField = requireElement(pageUi, "model-index", TextField::class.java).apply {
            setTextValidator { it.length <= 180 }
            setText(availableNpcModels.getOrNull(selectedNpcModelIndex)?.modelIndex
                ?: currentAnimationModelIndexText().takeUnless { it == "unknown" }
                ?: "", false)
        }

        val selectedGraph = selectedAnimationGraphEntry()
        val compatibility = animationGraphCompatibility(selectedGraph)
        requireElement(pageUi, "model-graph-target", Label::class.java)
            .setText(Component.translatable("screen.dbe_npc.model_editor.graph_target", graphTargetModelText(selectedGraph)))
        requireElement(pageUi, "model-compatibility", Label::class.java).apply {
            setText(compatibility.text)
            // Old status classes are removed so that only the class chosen now styles the label.
            removeClass("ok")
            removeClass("error")
            removeClass("warning")
            addClass(compatibility.styleClass)
        }

        // The preview reads its model through previewAnimationModelIndex each time, so it follows
        // what is typed in the model index field; mouse interaction is turned off.
        modelPreviewWidget = NpcModelPreviewWidget(
            currentNpcEntity(),
            modelIndexProvider = { previewAnimationModelIndex() },
            interactionPredicate = { _, _ -> false },
            initialScale = 36.0f,
        )
        requireElement(pageUi, "model-preview-mount", UIElement::class.java).addChild(modelPreviewWidget!!)

        bindLdlibButton(pageUi, "model-switch", "screen.dbe_npc.model_editor.button.switch_model", ::switchNpcModelFromField)
        bindLdlibButton(pageUi, "model-use-graph", "screen.dbe_npc.model_editor.button.use_graph_model", ::switchNpcModelToSelectedGraphModel)
        bindLdlibButton(pageUi, "model-open-animation", "screen.dbe_npc.model_editor.button.open_animation_editor", ::openAnimationEditor)
        bindLdlibButton(pageUi, "model-delete", "screen.dbe_npc.basic_editor.button.delete", ::deleteNpc).setDisplay(initialSettings.capabilities.canDeleteTarget)
        bindLdlibButton(pageUi, "model-close", "screen.dbe_npc.basic_editor.button.close") { onClose() }
    }

    /**
     * A row is marked selected when it is the clicked option or already the entity's model, so two
     * rows can be highlighted at once. Clicking only fills the index field and rebuilds; the
     * switch happens through the switch button.
     */
    private fun createModelRow(index: Int, model: NpcModelOptionPayload): Button {
        return Button().also { row ->
            row.addClass("model-row-card")
            if (index == selectedNpcModelIndex || model.modelIndex == currentAnimationModelIndexText()) {
                row.addClass("selected")
            }
            row.setOnClick {
                selectedNpcModelIndex = index
                npcModelIndexField?.setText(model.modelIndex, false)
                buildEditorWidgets()
            }
            // The vanilla option's display name is a translation key. Other names are shown as
            // literal text, or as the model index when blank.
            val modelDisplayName = if (model.displayName == "screen.dbe_npc.workspace.player.model.vanilla") {
                Component.translatable(model.displayName)
            } else {
                Component.literal(model.displayName.ifBlank { model.modelIndex })
            }
            row.setText(modelDisplayName.copy().append("  ").append(model.modelIndex))
        }
    }

    /**
     * Builds the equipment page. ensureEquipmentBindingState runs first so the slot lists match
     * the current model and the status line is assigned. Old field references are cleared before
     * the new fields are bound.
     */
    private fun buildEquipmentTab() {
        ensureEquipmentBindingState()
        clearEquipmentBindingFieldRefs()
        val pageUi = NpcEditorPages.equipment()
        editorView.content.addChild(pageUi.rootElement)
        requireElement(pageUi, "equipment-slot-scroller", ScrollerView::class.java)
            .scrollerStyle { it.mode(ScrollerMode.VERTICAL) }
        requireElement(pageUi, "equipment-inspector-scroller", ScrollerView::class.java)
            .scrollerStyle { it.mode(ScrollerMode.VERTICAL) }

        requireElement(pageUi, "equipment-model", Label::class.java)
            .setText(Component.translatable("screen.dbe_npc.equipment_binding.model", equipmentBindingModelLabel(equipmentBindingModelIndex)))
        requireElement(pageUi, "equipment-selected", Label::class.java)
            .setText(Component.translatable("screen.dbe_npc.equipment_binding.binding", selectedEquipmentBindingSlot.label))

        val list = requireElement(pageUi, "equipment-slot-list", UIElement::class.java)
        EquipmentBindingEditorSlot.entries.forEach { slot ->
            list.addChild(createEquipmentSlotRow(slot))
        }

        bindLdlibButton(pageUi, "equipment-open-menu", "npc.screen.editor.open_equipment", ::openEquipmentScreen).setDisplay(initialSettings.capabilities.canOpenEquipmentMenu)
        // Replaces all slots with the default config for the current origin model; nothing is sent
        // until the user saves.
        bindLdlibButton(pageUi, "equipment-reset", "screen.dbe_npc.equipment_binding.reset_default") {
            loadEquipmentBindingConfig(ModelEquipmentBindingConfig.defaultFor(currentEquipmentOriginModel()))
            equipmentBindingStatus = Component.translatable("screen.dbe_npc.equipment_binding.status.fallback_loaded").string
            buildEditorWidgets()
        }
        bindLdlibButton(pageUi, "equipment-save", "screen.dbe_npc.equipment_binding.save", ::saveModelEquipmentBinding)

        // The selected slot's attachment, or the identity transform when the slot is empty, seeds
        // the fields below.
        val selectedAttachment = selectedEquipmentBindingAttachment()
        val transform = selectedAttachment?.transform ?: ModelEquipmentTransform.IDENTITY
        equipmentBindingSelectedTreeBone = selectedAttachment?.bone ?: ""

        equipmentLdBoneField = requireElement(pageUi, "equipment-bone", TextField::class.java).apply {
            setTextValidator { it.length <= 128 }
            setText(equipmentBindingSelectedTreeBone, false)
            // Every keystroke in the bone field rewrites the slot's attachment; a blank bone
            // clears the slot.
            setTextResponder {
                equipmentBindingSelectedTreeBone = it.trim()
                storeSelectedEquipmentBindingFromFields()
            }
        }
        bindLdlibButton(pageUi, "equipment-browse-bones", "screen.dbe_npc.equipment_binding.browse_bones", ::openEquipmentBoneBrowser)

        requireElement(pageUi, "equipment-axis-x", Label::class.java).setText(Component.literal("X"))
        requireElement(pageUi, "equipment-axis-y", Label::class.java).setText(Component.literal("Y"))
        requireElement(pageUi, "equipment-axis-z", Label::class.java).setText(Component.literal("Z"))
        requireElement(pageUi, "equipment-transform-t", Label::class.java).setText(Component.literal("T"))
        requireElement(pageUi, "equipment-transform-s", Label::class.java).setText(Component.literal("S"))
        requireElement(pageUi, "equipment-transform-r", Label::class.java).setText(Component.literal("R"))

        // Each field stores the whole transform when it changes; the kind letter picks the scroll
        // step profile.
        equipmentLdTxField = bindEquipmentNumberField(pageUi, "equipment-tx", transform.tx, "T") { storeSelectedEquipmentBindingFromFields() }
        equipmentLdTyField = bindEquipmentNumberField(pageUi, "equipment-ty", transform.ty, "T") { storeSelectedEquipmentBindingFromFields() }
        equipmentLdTzField = bindEquipmentNumberField(pageUi, "equipment-tz", transform.tz, "T") { storeSelectedEquipmentBindingFromFields() }
        equipmentLdRxField = bindEquipmentNumberField(pageUi, "equipment-rx", transform.rx, "R") { storeSelectedEquipmentBindingFromFields() }
        equipmentLdRyField = bindEquipmentNumberField(pageUi, "equipment-ry", transform.ry, "R") { storeSelectedEquipmentBindingFromFields() }
        equipmentLdRzField = bindEquipmentNumberField(pageUi, "equipment-rz", transform.rz, "R") { storeSelectedEquipmentBindingFromFields() }
        // The scale properties are assigned once each bind call returns, so by the time a callback
        // fires, syncEquipmentScale runs and stores the binding itself.
        equipmentLdSxField = bindEquipmentNumberField(pageUi, "equipment-sx", transform.sx, "S") { value -> equipmentLdSxField?.let { syncEquipmentScale(it, value) } ?: storeSelectedEquipmentBindingFromFields() }
        equipmentLdSyField = bindEquipmentNumberField(pageUi, "equipment-sy", transform.sy, "S") { value -> equipmentLdSyField?.let { syncEquipmentScale(it, value) } ?: storeSelectedEquipmentBindingFromFields() }
        equipmentLdSzField = bindEquipmentNumberField(pageUi, "equipment-sz", transform.sz, "S") { value -> equipmentLdSzField?.let { syncEquipmentScale(it, value) } ?: storeSelectedEquipmentBindingFromFields() }

        requireElement(pageUi, "equipment-uniform-scale", Button::class.java).also { toggle ->
            toggle.setText(Component.translatable("screen.dbe_npc.equipment_binding.uniform_scale", if (equipmentBindingUniformScale) "ON" else "OFF"))
            if (equipmentBindingUniformScale) toggle.addClass("selected")
            toggle.setOnClick {
                equipmentBindingUniformScale = !equipmentBindingUniformScale
                // Turning uniform scale on copies the X scale to Y and Z at once, provided the X
                // field parses.
                if (equipmentBindingUniformScale) equipmentLdSxField?.text?.let { parseEquipmentNumber(it) }?.let { syncEquipmentScale(equipmentLdSxField!!, it) }
                buildEditorWidgets()
            }
        }

        requireElement(pageUi, "equipment-help", Label::class.java)
            .setText(Component.translatable("screen.dbe_npc.equipment_binding.transform_help"))
        // A non-blank status takes precedence over the saved path; the label is hidden when both
        // are blank.
        val status = equipmentBindingStatus.ifBlank { equipmentBindingSavedPath }
        requireElement(pageUi, "equipment-status", Label::class.java).apply {
            setDisplay(status.isNotBlank())
            setText(Component.literal(status))
        }

        // This preview renders the in-progress binding config through
        // currentEquipmentBindingConfig, so edits appear before they are saved.
        modelPreviewWidget = NpcModelPreviewWidget(
            currentNpcEntity(),
            equipmentBindingConfigProvider = { currentEquipmentBindingConfig() },
            modelIndexProvider = { currentAnimationModelIndex() },
            interactionPredicate = { _, _ -> false },
        )
        requireElement(pageUi, "equipment-preview-mount", UIElement::class.java).addChild(modelPreviewWidget!!)
    }

    /**
     * Slot row with a name and a state marker; the marker gets the configured class when the slot
     * holds an attachment.
     */
    private fun createEquipmentSlotRow(slot: EquipmentBindingEditorSlot): Button {
        return Button().also { row ->
            row.noText()
            row.addClass("equipment-slot-row")
            if (slot == selectedEquipmentBindingSlot) row.addClass("selected")
            row.setOnClick {
                // The fields still show the previously selected slot, so they are stored before
                // the selection moves.
                storeSelectedEquipmentBindingFromFields()
                selectedEquipmentBindingSlot = slot
                buildEditorWidgets()
            }
            row.addChild(UIElement().apply {
                addClass("equipment-slot-copy")
                addChild(Label().apply {
                    addClass("equipment-slot-name")
                    setText(Component.literal(slot.label))
                })
                addChild(UIElement().apply {
                    addClass("equipment-slot-state")
                    if (equipmentBindingSlotConfigured(slot)) addClass("configured")
                })
            })
        }
    }

    /**
     * Wires one transform field: text of up to 24 allowed characters, evaluated as an expression
     * on each change, plus wheel stepping and middle-click negation. Text that does not parse yet,
     * such as '1+', leaves the stored value unchanged.
     */
    private fun bindEquipmentNumberField(
        pageUi: UI,
        id: String,
        value: Float,
        transformKind: String,
        changed: (Float) -> Unit,
    ): TextField {
        return requireElement(pageUi, id, TextField::class.java).also { field ->
            val profile = equipmentTrackpadProfile(transformKind)
            field.setTextValidator { it.length <= 24 && equipmentTrackpadTextAllowed(it) }
            field.setText(formatEquipmentFloat(value), false)
            field.setTextResponder { raw ->
                parseEquipmentNumber(raw)?.let(changed)
            }
            // Scrolling steps the value by the profile's modifier.
            field.addEventListener("mouseWheel") { event ->
                val direction = when {
                    event.deltaY > 0.0f -> 1.0f
                    event.deltaY < 0.0f -> -1.0f
                    else -> 0.0f
                }
                if (direction != 0.0f) {
                    // Steps from the field's parsed text, or from the value the field was bound
                    // with when the text does not parse. The field shows at most three decimals,
                    // so the next step starts from the rounded text. With the Alt step of
                    // 0.0078125, 0 shows as 0.008 after one step up and 0.016 after the next.
                    val current = parseEquipmentNumber(field.text) ?: value
                    val next = current + direction * equipmentTrackpadModifier(profile)
                    field.setText(formatEquipmentFloat(next), false)
                    changed(next)
                    event.stopPropagation()
                }
            }
            // Middle click flips the sign of the value.
            field.addEventListener("mouseDown") { event ->
                if (event.button == 2) {
                    // Button 2 is the middle button. The negated value goes through changed just
                    // like a typed value.
                    val next = -(parseEquipmentNumber(field.text) ?: value)
                    field.setText(formatEquipmentFloat(next), false)
                    changed(next)
                    event.stopPropagation()
                }
            }
        }
    }

    /**
     * With uniform scale on, writes value into the two other scale fields. In both modes it then
     * stores the binding once.
     */
    private fun syncEquipmentScale(source: TextField, value: Float) {
        if (equipmentBindingUniformScale) {
            listOf(equipmentLdSxField, equipmentLdSyField, equipmentLdSzField)
                .filterNotNull()
                .filter { it !== source }
                .forEach { it.setText(formatEquipmentFloat(value), false) }
        }
        storeSelectedEquipmentBindingFromFields()
    }

    /**
     * Shift is checked first, then Alt, then Control, so holding Shift together with Control uses
     * the strong step.
     */
    private fun equipmentTrackpadModifier(profile: EquipmentTrackpadProfile): Float =
        when {
            Screen.hasShiftDown() -> profile.strong
            Screen.hasAltDown() -> profile.weak
            Screen.hasControlDown() -> profile.increment
            else -> profile.normal
        }

    /**
     * Profiles are listed as (Control, none, Alt, Shift): rotation 15, 1, 0.1, 5; translation
     * 0.0625, 0.03125, 0.0078125, 0.5; any other kind, which is scale here, 1, 0.25, 0.05, 1.
     * Example: a rotation of 10 scrolled up with Shift becomes 15.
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

    /**
     * Builds the animation graph page. The editor prewarm and the list request each run at most
     * once unless forced, so rebuilding this tab after every reply does not send them again.
     */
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
            // Typed text is stored as it is; captureAnimationGraphInputs trims it on tab switch,
            // on close and before actions.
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
            ::openCreateAnimationGraphDialog)
        bindLdlibButton(pageUi, "animation-graph-open", "screen.dbe_npc.animation_graph_editor.button.open",
            ::openAnimationGraphEditor)
        bindLdlibButton(pageUi, "animation-graph-copy", "screen.dbe_npc.animation_graph_editor.button.copy",
            ::copySelectedAnimationGraph)
        bindLdlibButton(pageUi, "animation-graph-delete", "screen.dbe_npc.animation_graph_editor.button.delete",
            ::deleteSelectedAnimationGraph)
        bindLdlibButton(pageUi, "animation-graph-reload", "screen.dbe_npc.animation_graph_editor.button.reload",
            ::reloadAnimationGraph)
        // Refresh forces a new list request and redraws right away, so the loading text shows.
        bindLdlibButton(pageUi, "animation-graph-refresh", "screen.dbe_npc.animation_graph_editor.button.refresh") {
            requestAnimationGraphList(force = true)
            rebuildAnimationGraphList()
        }
        bindLdlibButton(pageUi, "animation-graph-animation-editor", "screen.dbe_npc.animation_graph_editor.button.animation_editor") {
            // Opens the animation editor for the selected graph's target model. When the graph has
            // none, openAnimationEditor falls back to the model field and then the current model.
            openAnimationEditor(graphTargetModelIndex(selectedAnimationGraphEntry()))
        }
        requireElement(pageUi, "animation-graph-status", Label::class.java).also {
            it.setDisplay(animationGraphStatus != null)
            it.setText(animationGraphStatus ?: Component.empty())
        }
        rebuildAnimationGraphList()
    }

    /**
     * Fetches a button by id, sets its translated label and click handler, and returns it so
     * callers can chain setDisplay.
     */
    private fun bindLdlibButton(ui: UI, id: String, translationKey: String, onClick: () -> Unit): Button =
        requireElement(ui, id, Button::class.java).also { button ->
            button.setText(Component.translatable(translationKey))
            button.setOnClick { onClick() }
        }

    /**
     * Prewarms the blueprint editor at most once per screen instance. The work goes through
     * execute, and the check inside skips it if this screen is no longer shown by then.
     */
    private fun requestAnimationGraphEditorPrewarm() {
        if (animationGraphEditorPrewarmRequested) {
            return
        }
        animationGraphEditorPrewarmRequested = true
        val targetMinecraft = minecraft ?: Minecraft.getInstance()
        targetMinecraft.execute {
            // Skip the prewarm if this screen was closed before the task ran.
            if (minecraft?.screen != this) {
                return@execute
            }
            BlueprintEditorClient.prewarmMgmcBlueprintEditor()
        }
    }

    /**
     * Redraws only the graph list and the selection panel of the mounted page, without a full
     * rebuild. The count reads 'roots / total', for example 3 / 7 for three top-level graphs among
     * seven.
     */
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
        // The list is sized at 20 pixels per visible row, with room for one row when empty, so the
        // scroller gets the full height.
        list.layout { it.height((rows.size.coerceAtLeast(1) * 20).toFloat()) }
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
        refreshAnimationGraphSelection(pageUi)
    }

    /**
     * Builds a tree row: a toggle indented 8 pixels per depth level, capped at 32, and a card
     * showing the compact name and the summary.
     */
    private fun createAnimationGraphRow(row: AnimationGraphListRow): UIElement =
        UIElement().also { rowElement ->
            rowElement.addClass("graph-tree-row")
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
                        // add returns false when the id is already expanded, so the same click
                        // collapses it.
                        if (!expandedAnimationGraphIds.add(row.entry.graphId)) expandedAnimationGraphIds.remove(row.entry.graphId)
                        rebuildAnimationGraphList()
                    }
                }
            })
            rowElement.addChild(Button().also { card ->
                card.addClass("graph-row-card")
                // The selected class follows isCurrentAnimationGraph, so it tracks the stored
                // graph id rather than the list index.
                if (isCurrentAnimationGraph(row.entry)) {
                    card.addClass("selected")
                }
                card.setOnClick { selectAnimationGraphRow(row.entry) }
                card.setText(Component.literal("${compactAnimationGraphName(row.entry)}  ${animationGraphSummary(row)}"))
            })
        }

    /**
     * Selects the clicked entry and redraws. Rows are keyed by graph id, or by blueprint name when
     * the id is blank.
     */
    private fun selectAnimationGraphRow(entry: NpcAnimationGraphListEntry) {
        val key = entry.graphId.ifBlank { entry.blueprintName }
        val now = System.currentTimeMillis()
        // A second click on the same entry within 350 ms opens the graph editor.
        val doubleClick = key == animationGraphLastClickKey && now - animationGraphLastClickAt <= ANIMATION_GRAPH_DOUBLE_CLICK_MS
        animationGraphLastClickKey = key
        animationGraphLastClickAt = now
        // The click time is recorded before selecting, so a third quick click pairs with the
        // second one and opens the editor again.
        selectAnimationGraph(entry)
        rebuildAnimationGraphList()
        if (doubleClick) {
            openAnimationGraphEditor()
        }
    }

    /**
     * Shows the selected graph's compact name, or a dash, and its row summary when the row is
     * visible. When the row is collapsed out of view, the blueprint name is shown instead.
     */
    private fun refreshAnimationGraphSelection(pageUi: UI) {
        val selected = selectedAnimationGraphEntry()
        requireElement(pageUi, "animation-graph-selection-title", Label::class.java)
            .setText(Component.literal(selected?.let { compactAnimationGraphName(it) } ?: "—"))
        val row = selected?.let { current -> animationGraphTreeRows().firstOrNull { sameAnimationGraphEntry(it.entry, current) } }
        requireElement(pageUi, "animation-graph-selection-meta", Label::class.java)
            .setText(Component.literal(row?.let(::animationGraphSummary) ?: selected?.blueprintName.orEmpty()))
    }

    /**
     * Takes bindings chosen elsewhere: trims them, drops empties and duplicates, adds unknown ids
     * to the available list and replaces the bindings. The page rebuilds only if this screen is
     * the one shown; otherwise the fields are ready for the next init.
     */
    fun updateBehaviorBindings(stateTrees: List<String>) {
        val cleaned = stateTrees
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        cleaned.forEach { tree ->
            if (tree !in availableStateTrees) {
                availableStateTrees.add(tree)
            }
        }
        currentStateTreeBindings.clear()
        currentStateTreeBindings.addAll(cleaned)
        stateTreeText = cleaned.joinToString("\n")
        // The first binding becomes the editor target; with no bindings the previous target stays.
        editorTreeId = cleaned.firstOrNull() ?: editorTreeId
        if (minecraft?.screen == this) {
            buildEditorWidgets()
        }
    }

    fun showStateTreeBindingTab() {
        openStateTreeBindingScreen()
    }

    /**
     * Opens the binding editor as a separate screen with this screen as its parent. Each
     * collection is passed as a copy, so the child changes this screen's state only through its
     * public methods.
     */
    fun openStateTreeBindingScreen() {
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

    /**
     * Adds or refreshes one available tree. Blank ids are ignored and package info is registered.
     * A blank display name removes the stored one. The tree becomes the editor target when
     * selectTree is set or no target exists yet.
     */
    fun registerAvailableStateTree(
        treeId: String,
        displayName: String,
        selectTree: Boolean = false,
        packageId: String = "",
        packageDisplayName: String = "",
        packageEntryTree: String = "",
    ) {
        val cleanedId = treeId.trim()
        if (cleanedId.isBlank()) {
            return
        }
        if (cleanedId !in availableStateTrees) {
            availableStateTrees.add(cleanedId)
        }
        registerStateTreePackage(cleanedId, packageId, packageDisplayName, packageEntryTree)
        val cleanedDisplayName = displayName.trim()
        if (cleanedDisplayName.isBlank()) {
            stateTreeDisplayNames.remove(cleanedId)
        } else {
            stateTreeDisplayNames[cleanedId] = cleanedDisplayName
        }
        if (selectTree || editorTreeId.isBlank()) {
            editorTreeId = cleanedId
            stateTreeText = currentStateTreeBindings.joinToString("\n")
        }
        if (minecraft?.screen == this) {
            buildEditorWidgets()
        }
    }

    /**
     * Renames a tree everywhere it is tracked. A blank old id, or one equal to the new id, becomes
     * a plain registration. Otherwise the id is replaced in place in both lists, and its default
     * flag and package marker move to the new id. The new bindings go to the server only when
     * syncBindings is set and a binding actually changed.
     */
    fun replaceAvailableStateTree(
        oldTreeId: String,
        newTreeId: String,
        displayName: String = "",
        syncBindings: Boolean = true,
        packageId: String = "",
        packageDisplayName: String = "",
        packageEntryTree: String = ""
    ) {
        val oldId = oldTreeId.trim()
        val newId = newTreeId.trim()
        if (newId.isBlank()) return
        if (oldId.isBlank() || oldId == newId) {
            registerAvailableStateTree(newId, displayName, false, packageId, packageDisplayName, packageEntryTree)
            return
        }

        val changedAvailable = replaceStateTreeId(availableStateTrees, oldId, newId)
        val changedBinding = replaceStateTreeId(currentStateTreeBindings, oldId, newId)
        // If the old id wasn't listed, the new id is still added so it can be selected.
        if (!changedAvailable && availableStateTrees.none { it == newId }) {
            availableStateTrees.add(newId)
        }
        // The old package id and default flag are read before the old id's entries are removed,
        // because both lookups depend on those maps.
        val oldPackageId = packageIdForTree(oldId)
        val wasDefaultTree = oldId in defaultStateTrees
        stateTreeDisplayNames.remove(oldId)
        stateTreePackageIds.remove(oldId)
        defaultStateTrees.remove(oldId)
        registerStateTreePackage(newId, packageId, packageDisplayName, packageEntryTree)
        if (wasDefaultTree) {
            defaultStateTrees.add(newId)
            // A default tree that now sits in a package also marks that package as default.
            packageIdForTree(newId).takeIf(String::isNotBlank)?.let(defaultStateTreePackages::add)
        }
        // Both the old and the new package are rechecked, since the tree may have moved between
        // packages.
        refreshDefaultPackageMarker(oldPackageId)
        refreshDefaultPackageMarker(packageIdForTree(newId))
        val cleanDisplayName = displayName.trim()
        if (cleanDisplayName.isBlank()) {
            stateTreeDisplayNames.remove(newId)
        } else {
            stateTreeDisplayNames[newId] = cleanDisplayName
        }
        if (editorTreeId == oldId) {
            editorTreeId = newId
        }
        // Any actual replacement makes the new id the editor target, even if the target was a
        // different tree.
        if (changedAvailable || changedBinding) {
            editorTreeId = newId
        }
        if (changedBinding) {
            stateTreeText = currentStateTreeBindings.joinToString("\n")
        }
        if (syncBindings && changedBinding) {
            sendStateTreeBindings(currentStateTreeBindings.toList())
        }
        if (minecraft?.screen == this) {
            buildEditorWidgets()
        }
    }

    /**
     * Removes one tree id from every list and map. When it was the last tree of its package, the
     * package's name, entry tree and default marker are dropped too. An editor target pointing at
     * it moves to the first binding, then to the first available tree, else to blank.
     */
    fun removeAvailableStateTree(treeId: String) {
        val id = treeId.trim()
        if (id.isBlank()) return
        availableStateTrees.remove(id)
        currentStateTreeBindings.remove(id)
        stateTreeDisplayNames.remove(id)
        defaultStateTrees.remove(id)
        stateTreePackageIds.remove(id)?.let { oldPackageId ->
            refreshDefaultPackageMarker(oldPackageId)
            if (stateTreePackageIds.values.none { it == oldPackageId }) {
                stateTreePackageDisplayNames.remove(oldPackageId)
                stateTreePackageEntryTrees.remove(oldPackageId)
                defaultStateTreePackages.remove(oldPackageId)
            }
        }
        stateTreeText = currentStateTreeBindings.joinToString("\n")
        if (editorTreeId == id) {
            editorTreeId = currentStateTreeBindings.firstOrNull()
                ?: availableStateTrees.firstOrNull()
                ?: ""
        }
        if (minecraft?.screen == this) {
            buildEditorWidgets()
        }
    }

    /**
     * A package counts as default exactly when at least one default tree belongs to it; blank ids
     * are ignored.
     */
    private fun refreshDefaultPackageMarker(packageId: String) {
        val cleanPackageId = packageId.trim()
        if (cleanPackageId.isBlank()) return
        val hasDefaultTree = defaultStateTrees.any { treeId ->
            packageIdForTree(treeId) == cleanPackageId
        }
        if (hasDefaultTree) {
            defaultStateTreePackages.add(cleanPackageId)
        } else {
            defaultStateTreePackages.remove(cleanPackageId)
        }
    }

    /**
     * Read-only copies of the state tree metadata for screens that need the current state.
     */
    fun stateTreeDisplayNamesSnapshot(): Map<String, String> = stateTreeDisplayNames.toMap()

    fun stateTreePackageIdsSnapshot(): Map<String, String> = stateTreePackageIds.toMap()

    fun stateTreePackageDisplayNamesSnapshot(): Map<String, String> = stateTreePackageDisplayNames.toMap()

    fun stateTreePackageEntryTreesSnapshot(): Map<String, String> = stateTreePackageEntryTrees.toMap()

    fun defaultStateTreesSnapshot(): Set<String> = defaultStateTrees.toSet()

    fun defaultStateTreePackagesSnapshot(): Set<String> = defaultStateTreePackages.toSet()

    /**
     * Sets which trees are default within one package. Every available tree whose stored or
     * inferred package is this one loses its default flag, then the given ids that are available
     * gain it. The package marker is set when that list is non-empty and cleared otherwise.
     */
    fun updateDefaultStateTreePackage(packageId: String, defaultTreeIds: List<String>) {
        val cleanPackageId = packageId.trim()
        if (cleanPackageId.isBlank()) return
        val treesInPackage = availableStateTrees.filter { treeId ->
            stateTreePackageIds[treeId] == cleanPackageId || inferPackageId(treeId) == cleanPackageId
        }
        treesInPackage.forEach(defaultStateTrees::remove)
        val validDefaultTrees = defaultTreeIds
            .map(String::trim)
            .filter(availableStateTrees::contains)
            .distinct()
        validDefaultTrees.forEach(defaultStateTrees::add)
        if (validDefaultTrees.isEmpty()) {
            defaultStateTreePackages.remove(cleanPackageId)
        } else {
            defaultStateTreePackages.add(cleanPackageId)
        }
        if (minecraft?.screen == this) {
            buildEditorWidgets()
        }
    }

    /**
     * Removes every available tree belonging to the package, matched by stored or inferred id,
     * then the package's own entries. filter builds a separate list, so removeAvailableStateTree
     * can change availableStateTrees during the loop.
     */
    fun removeStateTreePackage(packageId: String) {
        val id = packageId.trim()
        if (id.isBlank()) return
        availableStateTrees.filter { treeId ->
            stateTreePackageIds[treeId] == id || inferPackageId(treeId) == id
        }.toList().forEach(::removeAvailableStateTree)
        stateTreePackageDisplayNames.remove(id)
        stateTreePackageEntryTrees.remove(id)
        defaultStateTreePackages.remove(id)
    }

    /**
     * Records a tree's package. The package id comes from the argument or is inferred from the
     * tree id; when neither gives one, the tree's mapping is removed. The display name falls back
     * to the stored one, then to the id with underscores as spaces. The entry tree falls back to
     * the stored one, then to main.
     */
    private fun registerStateTreePackage(
        treeId: String,
        packageId: String = "",
        packageDisplayName: String = "",
        packageEntryTree: String = ""
    ) {
        val cleanPackageId = packageId.trim().ifBlank { inferPackageId(treeId) }
        if (cleanPackageId.isBlank()) {
            stateTreePackageIds.remove(treeId)
            return
        }
        stateTreePackageIds[treeId] = cleanPackageId
        val displayNameValue = packageDisplayName.trim()
            .ifBlank { stateTreePackageDisplayNames[cleanPackageId].orEmpty() }
            .ifBlank { packageDisplayNameFallback(cleanPackageId) }
        stateTreePackageDisplayNames[cleanPackageId] = displayNameValue
        val entryTree = packageEntryTree.trim()
            .ifBlank { stateTreePackageEntryTrees[cleanPackageId].orEmpty() }
            .ifBlank { "main" }
        stateTreePackageEntryTrees[cleanPackageId] = entryTree
    }

    /**
     * Parses the tree id as a resource location and asks StateTreeIdRules for its package. An
     * unparseable id, or one with no package, gives an empty string.
     */
    private fun inferPackageId(treeId: String): String {
        val location = ResourceLocation.tryParse(treeId.trim()) ?: return ""
        return StateTreeIdRules.packageId(location).orEmpty()
    }

    /**
     * Uses the stored package id first, then the inferred one.
     */
    private fun packageIdForTree(treeId: String): String {
        val id = treeId.trim()
        return stateTreePackageIds[id].orEmpty().ifBlank { inferPackageId(id) }
    }

    /**
     * Example: 'combat_pack' becomes 'combat pack'.
     */
    private fun packageDisplayNameFallback(packageId: String): String {
        return packageId.replace('_', ' ').trim().ifBlank { packageId }
    }

    /**
     * 在原位置把 oldId 替换为 newId；列表中已有 newId 时只移除 oldId。
     */
    private fun replaceStateTreeId(list: MutableList<String>, oldId: String, newId: String): Boolean {
        // Example: replacing b with d in [a, b, c] gives [a, d, c]; in [a, d, b] it gives [a, d].
        // Returns false and changes nothing when oldId is absent.
        val index = list.indexOf(oldId)
        if (index < 0) return false
        list.removeAt(index)
        if (list.none { it == newId }) {
            list.add(index.coerceAtMost(list.size), newId)
        }
        return true
    }

    /**
     * Takes the faction list back from the faction editor; it is ignored without faction editing
     * rights. The id is stored trimmed and lowercased, matching how factionName looks it up.
     */
    fun applyFactionLibrarySnapshot(
        currentFactionId: String,
        updatedFactions: List<NpcFactionOptionPayload>
    ) {
        if (!initialSettings.capabilities.canEditFaction) return
        factionOptions.clear()
        factionOptions.addAll(updatedFactions)
        this.currentFactionId = currentFactionId.trim().lowercase()
        if (minecraft?.screen == this) {
            buildEditorWidgets()
        }
    }

    // 应用动画蓝图列表响应。
    fun applyAnimationGraphList(payload: S2CNpcAnimationGraphListPayload) {
        // Replies for another entity or another graph role are ignored.
        if (payload.entityId != initialSettings.entityId) return
        if (payload.graphRole != "animation") return
        availableAnimationGraphs = payload.entries
        animationGraphStatus = payload.message.takeIf { it.isNotBlank() }?.let(Component::literal)
        // Selection matches by graph id, then by normalized blueprint name, else falls back to the
        // first entry. With an empty list, index 0 finds nothing and the branch below clears the
        // selection.
        selectedAnimationGraphIndex = payload.entries.indexOfFirst { it.graphId == currentAnimationGraphId }
            .takeIf { it >= 0 }
            ?: payload.entries.indexOfFirst { normalizeBlueprintName(it.blueprintName) == currentAnimationGraphBlueprintName }
                .takeIf { it >= 0 }
                ?: 0
        // 有选中项时同步字段，否则清空当前蓝图与图 ID。
        payload.entries.getOrNull(selectedAnimationGraphIndex)?.also {
            currentAnimationGraphBlueprintName = normalizeBlueprintName(it.blueprintName)
            currentAnimationGraphId = it.graphId.trim()
            animationGraphBlueprintField?.setText(currentAnimationGraphBlueprintName, false)
            animationGraphIdField?.setText(currentAnimationGraphId, false)
        } ?: run {
            currentAnimationGraphBlueprintName = ""
            currentAnimationGraphId = ""
            animationGraphBlueprintField?.setText("", false)
            animationGraphIdField?.setText("", false)
        }
        animationGraphListLoading = false
        // Rebuilt only on the tabs that show graph data, and only while this screen is displayed.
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

    /**
     * Shared by NPC and player results. On success it records the model and points the list
     * selection at it when it is listed. It sets the model on the local entity's controller so the
     * entity renders the new model at once, and forces a fresh graph list.
     */
    private fun applyModelSwitchResult(entityId: Int, ok: Boolean, modelIndex: String) {
        if (entityId != initialSettings.entityId) {
            return
        }
        if (ok && modelIndex.isNotBlank()) {
            currentNpcModelIndexText = modelIndex
            npcModelIndexField?.setText(modelIndex, false)
            // An index that is not among the options keeps the previous selection.
            selectedNpcModelIndex = availableNpcModels.indexOfFirst { it.modelIndex == modelIndex }.takeIf { it >= 0 } ?: selectedNpcModelIndex
            ModelIndex.parse(modelIndex)?.let { nextModelIndex ->
                val level = minecraft?.level
                val localEntity = level?.getEntity(initialSettings.entityId)
                if (localEntity is AnimationEntityAnimatable<*>) {
                    localEntity.modelController?.setModel(nextModelIndex)
                }
            }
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
        // The server message and saved path are shown whatever the outcome. On success with a JSON
        // body, the config is parsed, registered for the model in the client registry and loaded
        // as the working state. A parse failure replaces the status with an error text holding the
        // exception message.
        equipmentBindingStatus = payload.message
        equipmentBindingSavedPath = payload.savedPath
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
     * Installs a given config as the loaded equipment state for the current model without a server
     * round trip. Marking it initialized stops ensureEquipmentBindingState from replacing it while
     * the model stays the same.
     */
    internal fun installEquipmentBindingFixture(config: ModelEquipmentBindingConfig, status: Component? = null) {
        equipmentBindingInitialized = true
        equipmentBindingModelIndex = currentAnimationModelIndex()
        loadEquipmentBindingConfig(config)
        equipmentBindingStatus = status?.string ?: ""
        if (minecraft?.screen == this && currentTab == EditorTab.EQUIPMENT) {
            buildEditorWidgets()
        }
    }

    // 应用动画蓝图编辑结果。
    fun applyAnimationGraphEditResult(payload: S2CNpcAnimationGraphEditResultPayload) {
        // Ignored for other entities and roles. A non-blank blueprint name and config are taken
        // over, and the graph id is read from this entity's client-side session when one exists.
        // Success clears the status and forces a list refresh. Failure stops the loading state and
        // shows the server message or a generic select-graph text.
        if (payload.entityId != initialSettings.entityId) return
        if (payload.graphRole != "animation") return
        if (payload.blueprintName.isNotBlank()) {
            currentAnimationGraphBlueprintName = normalizeBlueprintName(payload.blueprintName)
        }
        AnimationGraphBlueprintEditorSession.getForEntity(initialSettings.entityId)?.graphId?.let { currentAnimationGraphId = it }
        if (payload.configJson.isNotBlank()) {
            animationGraphConfigJson = payload.configJson
        }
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

    /**
     * Does nothing without faction editing rights; otherwise opens the faction editor on the
     * current faction with this screen as its parent.
     */
    private fun openFactionEditor() {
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

    /**
     * Shows the matching faction's display name, else the normalized id, else a dash for a blank
     * id.
     */
    private fun factionName(factionId: String, factions: List<NpcFactionOptionPayload>): Component {
        val normalized = factionId.trim().lowercase()
        return Component.literal(factions.firstOrNull { it.id == normalized }?.displayName ?: normalized.ifBlank { "-" })
    }

    /**
     * skipSaveOnClose is set before onClose, so closing after the delete request sends no basic
     * settings update.
     */
    internal fun deleteNpc() {
        if (!initialSettings.capabilities.canDeleteTarget) return
        skipSaveOnClose = true
        PacketDistributor.sendToServer(C2SDeleteNpcPayload(initialSettings.entityId))
        onClose()
    }

    /**
     * Selecting the state trees tab opens the separate binding screen and leaves currentTab
     * unchanged. For other tabs, typed input and the equipment fields are stored before currentTab
     * changes, because the rebuild drops the old widgets.
     */
    private fun switchTab(tab: EditorTab) {
        if (!supportsTab(tab)) {
            return
        }
        if (tab == EditorTab.STATE_TREES) {
            openStateTreeBindingScreen()
            return
        }
        if (currentTab == tab) return
        captureStateTreeInputs()
        captureAnimationGraphInputs()
        if (currentTab == EditorTab.EQUIPMENT) {
            storeSelectedEquipmentBindingFromFields()
        }
        currentTab = tab
        buildEditorWidgets()
    }

    /**
     * Reads the state tree widgets back into the text fields; it does nothing when that page isn't
     * mounted.
     */
    private fun captureStateTreeInputs() {
        stateTreeArea?.let { stateTreeText = it.value.joinToString("\n") }
        editorIdField?.let { editorTreeId = it.text.trim() }
    }

    /**
     * Does the same for the graph page: the graph id is trimmed and the blueprint name normalized.
     */
    private fun captureAnimationGraphInputs() {
        animationGraphIdField?.let { currentAnimationGraphId = it.text.trim() }
        animationGraphBlueprintField?.let { currentAnimationGraphBlueprintName = normalizeBlueprintName(it.text) }
    }

    /**
     * Needs both edit and save rights. Sends the normalized lines, then mirrors them locally: the
     * bindings are replaced, unknown ids become available, the text is rewritten in normalized
     * form and the first id becomes the editor target.
     */
    internal fun saveStateTreeBindings() {
        if (!initialSettings.capabilities.canEditStateTrees) return
        if (!initialSettings.capabilities.canSaveStateTreeBindings) return
        captureStateTreeInputs()
        val stateTrees = normalizedLines(stateTreeText)
        sendStateTreeBindings(stateTrees)
        currentStateTreeBindings.clear()
        currentStateTreeBindings.addAll(stateTrees)
        stateTrees.forEach { id ->
            if (id !in availableStateTrees) {
                availableStateTrees.add(id)
            }
        }
        stateTreeText = stateTrees.joinToString("\n")
        editorTreeId = stateTrees.firstOrNull() ?: editorTreeId
        buildEditorWidgets()
    }

    /**
     * Chooses the NPC or player payload by target kind.
     */
    private fun sendStateTreeBindings(stateTrees: List<String>) {
        when (initialSettings.targetKind) {
            BasicEditorTargetKind.NPC -> PacketDistributor.sendToServer(
                C2SUpdateNpcStateTreeBindingsPayload(
                    entityId = initialSettings.entityId,
                    stateTrees = stateTrees
                )
            )
            BasicEditorTargetKind.PLAYER -> PacketDistributor.sendToServer(
                C2SUpdatePlayerStateTreeBindingsPayload(
                    entityId = initialSettings.entityId,
                    stateTrees = stateTrees
                )
            )
        }
    }

    /**
     * Uses the editor target id, falling back to the first non-blank bound line.
     */
    internal fun openStateTreeEditor() {
        if (!initialSettings.capabilities.canEditStateTrees) return
        captureStateTreeInputs()
        val targetTreeId = editorTreeId.ifBlank {
            normalizedLines(stateTreeText).firstOrNull().orEmpty()
        }
        openStateTreeEditor(targetTreeId)
    }

    /**
     * A blank id produces a chat message to the player and no request.
     */
    internal fun openStateTreeEditor(targetTreeId: String) {
        if (!initialSettings.capabilities.canEditStateTrees) return
        if (targetTreeId.isBlank()) {
            minecraft?.player?.sendSystemMessage(
                Component.translatable("screen.dbe_npc.binding_editor.message.no_tree_id")
            )
            return
        }
        PacketDistributor.sendToServer(C2SOpenStateTreeEditorPayload(targetTreeId))
    }

    /**
     * Opens the server-side editor on the target id, or on dbe_npc:state_trees/new_tree when none
     * is set.
     */
    internal fun openNewStateTreeEditor() {
        if (!initialSettings.capabilities.canEditStateTrees) return
        captureStateTreeInputs()
        val newTreeId = editorTreeId.ifBlank { "dbe_npc:state_trees/new_tree" }
        PacketDistributor.sendToServer(C2SOpenStateTreeEditorPayload(newTreeId))
    }

    /**
     * Requests the graph list for this entity's animation role once per screen; force sends it
     * again, as after a model switch or a successful edit. Loading stays true until
     * applyAnimationGraphList or a failed edit result clears it.
     */
    private fun requestAnimationGraphList(force: Boolean = false) {
        if (!initialSettings.capabilities.canEditAnimationGraph) return
        if (!force && animationGraphListRequested) return
        animationGraphListRequested = true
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
        PacketDistributor.sendToServer(
            C2SReloadNpcAnimationGraphPayload(
                initialSettings.entityId,
                currentAnimationGraphBlueprintName,
                true,
                "animation"
            )
        )
    }

    /**
     * Opens a modal dialog asking for a graph name, seeded with the next unused entity name and
     * capped at 96 characters; confirm goes through createAnimationGraphFromDialog.
     */
    internal fun openCreateAnimationGraphDialog() {
        if (!initialSettings.capabilities.canEditAnimationGraph) return
        captureAnimationGraphInputs()
        val nameField = TextField().apply {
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

    /**
     * An invalid name only sends a chat message and leaves the dialog open. Otherwise the new id
     * and its derived blueprint name become the selection before the create request is sent.
     */
    private fun createAnimationGraphFromDialog(name: String, dialog: Dialog) {
        val graphId = graphIdFromCreateName(name)
        if (graphId == null) {
            minecraft?.player?.sendSystemMessage(
                Component.translatable("screen.dbe_npc.animation_graph_editor.message.invalid_create_name")
            )
            return
        }
        val graphIdText = graphId.toString()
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

    /**
     * Needs a selected entry with a blueprint name. The request names both the blueprint and the
     * graph id, and the list shows loading until the reply arrives.
     */
    internal fun deleteSelectedAnimationGraph() {
        if (!initialSettings.capabilities.canEditAnimationGraph) return
        val entry = selectedAnimationGraphEntry()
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

    /**
     * Copying needs only the selected graph id.
     */
    internal fun copySelectedAnimationGraph() {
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

    /**
     * Stores the current selection in the client-side blueprint session before asking the server
     * to resolve the graph by id; a blank id only produces a chat message.
     */
    internal fun openAnimationGraphEditor() {
        if (!initialSettings.capabilities.canEditAnimationGraph) return
        captureAnimationGraphInputs()
        if (currentAnimationGraphId.isBlank()) {
            minecraft?.player?.sendSystemMessage(
                Component.translatable("screen.dbe_npc.animation_graph_editor.message.missing_blueprint")
            )
            return
        }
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

    /**
     * The model index comes from the argument, then from the model index field, then from the
     * entity's current model.
     */
    internal fun openAnimationEditor(preferredModelIndex: String? = null) {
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

    /**
     * Reloads by blueprint name rather than graph id, so a blank name stops here with a chat
     * message.
     */
    internal fun reloadAnimationGraph() {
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

    /**
     * Fills a blank blueprint name and graph id from the defaults, and takes the config JSON from
     * an existing session for this entity.
     */
    private fun initializeAnimationGraphDefaults() {
        if (currentAnimationGraphBlueprintName.isBlank()) {
            currentAnimationGraphBlueprintName = defaultAnimationGraphBlueprintName()
        }
        if (currentAnimationGraphId.isBlank()) {
            currentAnimationGraphId = defaultAnimationGraphId()
        }
        AnimationGraphBlueprintEditorSession.getForEntity(initialSettings.entityId)?.config?.let { config ->
            animationGraphConfigJson = config.toString()
        }
    }

    /**
     * Returns key-value metadata describing the graph selection, after making sure the defaults
     * are filled; it is empty without graph editing rights.
     */
    fun animationGraphNavigationMetadata(): Map<String, String> {
        if (!initialSettings.capabilities.canEditAnimationGraph) return emptyMap()
        initializeAnimationGraphDefaults()
        return buildMap {
            put("entity_id", initialSettings.entityId.toString())
            put("animation_graph_id", currentAnimationGraphId)
            put("animation_graph_blueprint_name", currentAnimationGraphBlueprintName)
            put("animation_graph_role", "animation")
        }
    }

    /**
     * First non-null of: an animation-role session's blueprint name, a name derived from the graph
     * registered for the current model, a name derived from the default graph id, and
     * spark_anim_entity_<id>.
     */
    private fun defaultAnimationGraphBlueprintName(): String =
        AnimationGraphBlueprintEditorSession.getForEntity(initialSettings.entityId)
            ?.takeIf { it.graphRole == "animation" }
            ?.blueprintName
            ?: currentRegisteredAnimationGraphId()
                ?.let(::defaultBlueprintNameForGraph)
            ?: ResourceLocation.tryParse(defaultAnimationGraphId())
                ?.let(::defaultBlueprintNameForGraph)
            ?: "spark_anim_entity_${initialSettings.entityId}"

    /**
     * First non-null of: an animation-role session's graph id, the graph registered for the
     * current model, and dbe_npc:animation_graphs/entity_<id>.
     */
    private fun defaultAnimationGraphId(): String =
        AnimationGraphBlueprintEditorSession.getForEntity(initialSettings.entityId)
            ?.takeIf { it.graphRole == "animation" }
            ?.graphId
            ?: currentRegisteredAnimationGraphId()?.toString()
            ?: "dbe_npc:animation_graphs/entity_${initialSettings.entityId}"

    /**
     * Collects the last path segment of each listed graph id and appends _2, _3 and so on until
     * the name is free. Example: for entity 42 with entity_42 and entity_42_2 taken, this returns
     * entity_42_3.
     */
    private fun nextAnimationGraphCreateName(): String {
        val usedNames = availableAnimationGraphs
            .map { graph ->
                ResourceLocation.tryParse(graph.graphId)?.path?.substringAfterLast('/').orEmpty()
            }
            .toSet()
        val baseName = "entity_${initialSettings.entityId}"
        var candidate = baseName
        var index = 2
        while (candidate in usedNames) {
            candidate = "${baseName}_$index"
            index++
        }
        return candidate
    }

    // Names without a namespace are placed under dbe_npc:animation_graphs/.
    private fun graphIdFromCreateName(raw: String): ResourceLocation? {
        // Backslashes become slashes and outer slashes are dropped. Example: 'My Walk' becomes
        // dbe_npc:animation_graphs/my_walk, while 'Foo:bar/baz' keeps its own namespace foo and
        // path bar/baz without the animation_graphs prefix. The result is null when the namespace
        // or path ends up empty or the id doesn't parse.
        val value = raw.trim().replace('\\', '/').trim('/')
        if (value.isBlank()) return null
        var namespace = "dbe_npc"
        var path = "animation_graphs/$value"
        if (':' in value) {
            namespace = sanitizeResourceNamespace(value.substringBefore(':'))
            path = value.substringAfter(':')
        }
        path = sanitizeResourcePath(path)
        if (namespace.isBlank() || path.isBlank()) return null
        return ResourceLocation.tryParse("$namespace:$path")
    }

    /**
     * Lowercases and turns every run of characters outside a-z, 0-9, _, . and - into one
     * underscore, then trims those separators from both ends.
     */
    private fun sanitizeResourceNamespace(raw: String): String =
        raw
            .trim()
            .lowercase()
            .replace(Regex("[^a-z0-9_.-]+"), "_")
            .trim('_', '.', '-')

    /**
     * Does the same for paths, which also allow slashes; repeated slashes and underscores collapse
     * to one. Example: ' Walk//Run ' becomes walk/run.
     */
    private fun sanitizeResourcePath(raw: String): String =
        raw
            .trim()
            .replace('\\', '/')
            .lowercase()
            .replace(Regex("[^a-z0-9_./-]+"), "_")
            .replace(Regex("/+"), "/")
            .replace(Regex("_+"), "_")
            .trim('_', '/', '.', '-')

    /**
     * Graph registered for the entity's current model, or null when no model is known.
     */
    private fun currentRegisteredAnimationGraphId(): ResourceLocation? {
        val modelIndex = currentAnimationModelIndex() ?: return null
        return GraphRegistry.findGraphFor(modelIndex)?.id
    }

    /**
     * Resolves the model from the stored index text first, then from the local entity's controller
     * model, its default index and finally an index built from the entity type. The result is null
     * when neither the text nor a loaded entity gives one.
     */
    private fun currentAnimationModelIndex(): ModelIndex? {
        ModelIndex.parse(currentNpcModelIndexText)?.let { return it }

        val level = minecraft?.level ?: return null
        val entity = level.getEntity(initialSettings.entityId) ?: return null
        return (entity as? AnimationEntityAnimatable<*>)?.modelController?.model?.index
            ?: (entity as? AnimationEntityAnimatable<*>)?.defaultModelIndex
            ?: ModelIndex.of(entity.type)
    }

    /**
     * Uses the model typed in the index field when it names a model with bones, so the preview
     * follows typing; otherwise uses the current model.
     */
    private fun previewAnimationModelIndex(): ModelIndex? {
        val draftIndex = normalizeNpcModelInput(npcModelIndexField?.text.orEmpty())
            ?.let(ModelIndex::parse)
            ?.takeIf { ModelOrigin.getOrEmpty(it).bones.isNotEmpty() }
        return draftIndex ?: currentAnimationModelIndex()
    }

    /**
     * Returns the literal 'unknown' when nothing resolves; callers compare against that text to
     * detect the case.
     */
    private fun currentAnimationModelIndexText(): String =
        currentNpcModelIndexText.ifBlank {
            currentAnimationModelIndex()?.toString() ?: "unknown"
        }

    private fun currentNpcEntity(): LivingEntity? {
        val level = minecraft?.level ?: return null
        return level.getEntity(initialSettings.entityId) as? LivingEntity
    }

    private fun equipmentBindingSuggestedBones(): List<String> {
        val defaults = when (selectedEquipmentBindingSlot) {
            EquipmentBindingEditorSlot.MAIN_HAND -> listOf("rightItem", "rightHand", "rightArm", "right_arm")
            EquipmentBindingEditorSlot.OFF_HAND -> listOf("leftItem", "leftHand", "leftArm", "left_arm")
            EquipmentBindingEditorSlot.HELMET -> listOf("head", "helmet", "Head")
            EquipmentBindingEditorSlot.CHEST -> listOf("body", "chest", "upperBody")
            EquipmentBindingEditorSlot.LEGGINGS -> listOf("body", "hips", "leftLeg", "rightLeg")
            EquipmentBindingEditorSlot.LEFT_ARM -> listOf("leftArm", "left_arm", "leftHand")
            EquipmentBindingEditorSlot.RIGHT_ARM -> listOf("rightArm", "right_arm", "rightHand")
            EquipmentBindingEditorSlot.LEFT_LEG -> listOf("leftLeg", "left_leg")
            EquipmentBindingEditorSlot.RIGHT_LEG -> listOf("rightLeg", "right_leg")
            EquipmentBindingEditorSlot.LEFT_BOOT -> listOf("leftLeg", "left_boot", "leftFoot")
            EquipmentBindingEditorSlot.RIGHT_BOOT -> listOf("rightLeg", "right_boot", "rightFoot")
        }
        return defaults.distinct()
    }

    /**
     * Stores the fields, then lists the current model's bones as a tree in a dialog; picking one
     * closes the dialog and selects that bone. With no model or no bones, only a status message is
     * set.
     */
    internal fun openEquipmentBoneBrowser() {
        storeSelectedEquipmentBindingFromFields()
        val model = currentEquipmentOriginModel()
        if (model == null || model.bones.isEmpty()) {
            equipmentBindingStatus =
                Component.translatable("screen.dbe_npc.equipment_binding.status.no_bones").string
            buildEditorWidgets()
            return
        }

        val rows = equipmentBoneBrowserRows(model)
        val selectedBone = selectedEquipmentBindingBoneName()
        val dialog = Dialog()
            .setTitle("screen.dbe_npc.model_editor.bones")
            .apply { overlay.layout { it.width(340f) } }
        dialog.addContent(
            Label().apply {
                addClass("equipment-bone-current")
                setText(
                    Component.translatable(
                        "screen.dbe_npc.model_editor.current_bone",
                        selectedBone.ifBlank { "—" }
                    )
                )
            }
        )
        dialog.addContent(
            ScrollerView().apply {
                addClass("equipment-bone-scroller")
                layout { it.widthPercent(100f).height(220f) }
                scrollerStyle { it.mode(ScrollerMode.VERTICAL) }
                addScrollViewChild(
                    UIElement().apply {
                        addClass("equipment-bone-list")
                        layout {
                            it.widthPercent(100f)
                                .flexDirection(FlexDirection.COLUMN)
                        }
                        rows.forEach { row ->
                            addChild(
                                Button().apply {
                                    noText()
                                    addClass("equipment-bone-row")
                                    if (row.bone.name == selectedBone) addClass("selected")
                                    setOnClick {
                                        dialog.close()
                                        selectEquipmentBindingBone(row.bone.name, "模型")
                                    }
                                    addChild(
                                        UIElement().apply {
                                            addClass("equipment-bone-copy")
                                            addChild(
                                                UIElement().apply {
                                                    addClass("equipment-bone-indent")
                                                    layout { it.width((row.depth * 8).coerceAtMost(72).toFloat()) }
                                                }
                                            )
                                            addChild(
                                                Label().apply {
                                                    addClass("equipment-bone-name")
                                                    setText(Component.literal(row.bone.name))
                                                }
                                            )
                                        }
                                    )
                                }
                            )
                        }
                    }
                )
            }
        )
        dialog.addButton(
            Button().apply {
                addClass("__cancel-button__")
                setText(Component.translatable("screen.dbe_npc.animation_graph_editor.dialog.create.cancel"))
                setOnClick { dialog.close() }
            }
        )
        dialog.darkenBackground()
        dialog.show(modularUI)
    }

    /**
     * Sets the bone in the cached value and the field, stores the attachment, writes a status
     * naming the source and the bone, and rebuilds.
     */
    private fun selectEquipmentBindingBone(boneName: String, source: String = "推荐") {
        equipmentBindingSelectedTreeBone = boneName
        equipmentLdBoneField?.setText(boneName, false)
        storeSelectedEquipmentBindingFromFields()
        equipmentBindingStatus = "已选择${source}骨骼: $boneName"
        buildEditorWidgets()
    }

    /**
     * Example: type entity with location dbe_npc:models/zombie gives entity:dbe_npc:zombie; null
     * gives none.
     */
    private fun equipmentBindingModelLabel(modelIndex: ModelIndex?): String {
        if (modelIndex == null) {
            return "none"
        }

        val location = modelIndex.location
        val pathTail = location.path.substringAfterLast('/')
        return "${modelIndex.type}:${location.namespace}:$pathTail"
    }

    /**
     * Loads the slot lists only on first use or after the model changed, so switching tabs keeps
     * unsaved edits while a model switch discards them. The registry resolves a config for the
     * model; with no model an empty config is used.
     */
    private fun ensureEquipmentBindingState() {
        val modelIndex = currentAnimationModelIndex()
        if (equipmentBindingInitialized && equipmentBindingModelIndex == modelIndex) {
            return
        }

        equipmentBindingInitialized = true
        equipmentBindingModelIndex = modelIndex
        equipmentBindingStatus = ""
        equipmentBindingSavedPath = ""

        val config = if (modelIndex != null) {
            ModelEquipmentBindingRegistry.resolve(modelIndex, currentEquipmentOriginModel())
        } else {
            ModelEquipmentBindingConfig()
        }
        loadEquipmentBindingConfig(config)
    }

    /**
     * Copies the lists and the map, so edits don't touch the config object.
     */
    private fun loadEquipmentBindingConfig(config: ModelEquipmentBindingConfig) {
        equipmentBindingItemsMain = config.itemsMain.toMutableList()
        equipmentBindingItemsOff = config.itemsOff.toMutableList()
        equipmentBindingArmorSlots = LinkedHashMap(config.armorSlots)
    }

    private fun clearEquipmentBindingFieldRefs() {
        equipmentLdBoneField = null
        equipmentLdTxField = null
        equipmentLdTyField = null
        equipmentLdTzField = null
        equipmentLdRxField = null
        equipmentLdRyField = null
        equipmentLdRzField = null
        equipmentLdSxField = null
        equipmentLdSyField = null
        equipmentLdSzField = null
    }

    /**
     * Origin of the current model when it has bones, else the origin of the local entity's loaded
     * model when that has bones, else null.
     */
    private fun currentEquipmentOriginModel(): ModelOrigin? {
        val modelIndex = currentAnimationModelIndex()
        if (modelIndex != null) {
            val modelFromIndex = equipmentOriginForIndex(modelIndex)
            if (modelFromIndex != null) {
                return modelFromIndex
            }
        }

        val animatable = currentNpcEntity() as? AnimationEntityAnimatable<*> ?: return null
        return animatable.modelController.model
            ?.origin
            ?.takeIf { it.bones.isNotEmpty() }
    }

    private fun equipmentOriginForIndex(modelIndex: ModelIndex): ModelOrigin? {
        val origin = ModelOrigin.getOrEmpty(modelIndex)
        return origin.takeIf { it.bones.isNotEmpty() }
    }

    /**
     * Bones whose parent is missing or unknown are roots. If every bone has a known parent, as in
     * a cycle, all bones are used as roots.
     */
    private fun equipmentRootBones(model: ModelOrigin): List<ModelOriginBone> {
        val roots = model.bones.values.filter { bone ->
            val parent = bone.parentName
            parent == null || model.bones[parent] == null
        }
        return roots.ifEmpty { model.bones.values.toList() }
    }

    /** Adds [bone] at [depth], then its children one level deeper; a bone already listed is skipped. */
    private fun addBoneBrowserRow(
        emitted: MutableSet<String>,
        rows: MutableList<BoneBrowserRow>,
        model: ModelOrigin,
        bone: ModelOriginBone,
        depth: Int,
    ) {
        if (!emitted.add(bone.name)) return
        rows.add(BoneBrowserRow(bone, depth))
        model.bones.values
            .filter { it.parentName == bone.name }
            .forEach { child -> addBoneBrowserRow(emitted, rows, model, child, depth + 1) }
    }

    /**
     * Walks depth-first from the roots. Bones still unreached afterwards, such as members of a
     * parent cycle, are added at depth 0 along with their reachable children. The emitted set
     * keeps each bone on a single row.
     */
    private fun equipmentBoneBrowserRows(model: ModelOrigin): List<BoneBrowserRow> {
        val rows = mutableListOf<BoneBrowserRow>()
        val emitted = LinkedHashSet<String>()
        equipmentRootBones(model).forEach { root ->
            addBoneBrowserRow(emitted, rows, model, root, depth = 0)
        }
        model.bones.values
            .filterNot { emitted.contains(it.name) }
            .forEach { orphan -> addBoneBrowserRow(emitted, rows, model, orphan, depth = 0) }
        return rows
    }

    /**
     * Item slots expose only the first attachment of their list; armor slots expose their map
     * entry.
     */
    private fun selectedEquipmentBindingAttachment(): ModelEquipmentAttachment? {
        return when (selectedEquipmentBindingSlot.itemSlot) {
            ItemBindingSlot.MAIN -> equipmentBindingItemsMain.firstOrNull()
            ItemBindingSlot.OFF -> equipmentBindingItemsOff.firstOrNull()
            null -> selectedEquipmentBindingSlot.armorSlot?.let { equipmentBindingArmorSlots[it] }
        }
    }

    /**
     * Null clears the slot: the whole item list, or the armor entry.
     */
    private fun setSelectedEquipmentBindingAttachment(attachment: ModelEquipmentAttachment?) {
        when (selectedEquipmentBindingSlot.itemSlot) {
            ItemBindingSlot.MAIN -> {
                replaceFirstEquipmentAttachment(equipmentBindingItemsMain, attachment)
            }
            ItemBindingSlot.OFF -> {
                replaceFirstEquipmentAttachment(equipmentBindingItemsOff, attachment)
            }
            null -> {
                val armorSlot = selectedEquipmentBindingSlot.armorSlot ?: return
                if (attachment == null) {
                    equipmentBindingArmorSlots.remove(armorSlot)
                } else {
                    equipmentBindingArmorSlots[armorSlot] = attachment
                }
            }
        }
    }

    /**
     * Clearing empties the whole list, including entries after the first; otherwise the first
     * entry is set or replaced and the rest are kept.
     */
    private fun replaceFirstEquipmentAttachment(
        attachments: MutableList<ModelEquipmentAttachment>,
        attachment: ModelEquipmentAttachment?
    ) {
        if (attachment == null) {
            attachments.clear()
        } else if (attachments.isEmpty()) {
            attachments.add(attachment)
        } else {
            attachments[0] = attachment
        }
    }

    /**
     * Rebuilds the selected slot's attachment from the fields. A field that is unmounted or
     * doesn't parse keeps the previous value for that component, and a blank bone name clears the
     * slot.
     */
    private fun storeSelectedEquipmentBindingFromFields() {
        val bone = selectedEquipmentBindingBoneName()
        val previous = selectedEquipmentBindingAttachment()?.transform ?: ModelEquipmentTransform.IDENTITY
        val transform = ModelEquipmentTransform(
            tx = equipmentFloat(equipmentLdTxField, previous.tx),
            ty = equipmentFloat(equipmentLdTyField, previous.ty),
            tz = equipmentFloat(equipmentLdTzField, previous.tz),
            rx = equipmentFloat(equipmentLdRxField, previous.rx),
            ry = equipmentFloat(equipmentLdRyField, previous.ry),
            rz = equipmentFloat(equipmentLdRzField, previous.rz),
            sx = equipmentFloat(equipmentLdSxField, previous.sx),
            sy = equipmentFloat(equipmentLdSyField, previous.sy),
            sz = equipmentFloat(equipmentLdSzField, previous.sz)
        )
        val attachment = bone.takeIf { it.isNotBlank() }?.let { ModelEquipmentAttachment(it, transform) }
        setSelectedEquipmentBindingAttachment(attachment)
    }

    /**
     * Field text first, then the cached tree bone, then the stored attachment's bone.
     */
    private fun selectedEquipmentBindingBoneName(): String {
        return equipmentLdBoneField?.text?.trim()?.takeIf { it.isNotBlank() }
            ?: equipmentBindingSelectedTreeBone.takeIf { it.isNotBlank() }
            ?: selectedEquipmentBindingAttachment()?.bone
            ?: ""
    }

    /**
     * Snapshot of the working state, used by the preview and by save.
     */
    private fun currentEquipmentBindingConfig(): ModelEquipmentBindingConfig {
        return ModelEquipmentBindingConfig(
            itemsMain = equipmentBindingItemsMain.toList(),
            itemsOff = equipmentBindingItemsOff.toList(),
            armorSlots = equipmentBindingArmorSlots.toMap()
        )
    }

    /**
     * Stores the fields, then encodes the whole config and sends it for the model the state was
     * loaded for. The status shows a pending text until applyModelEquipmentBindingSaveResult
     * replaces it.
     */
    internal fun saveModelEquipmentBinding() {
        if (!initialSettings.capabilities.canEditEquipmentBinding) {
            return
        }

        storeSelectedEquipmentBindingFromFields()
        val modelIndex = equipmentBindingModelIndex
        if (modelIndex == null) {
            equipmentBindingStatus = "当前实体没有可保存的模型。"
            buildEditorWidgets()
            return
        }

        val config = currentEquipmentBindingConfig()
        val payloadJson = ModelEquipmentBindingRegistry.encode(config)
        equipmentBindingStatus = "正在保存装备绑定..."
        PacketDistributor.sendToServer(
            C2SSaveModelEquipmentBindingPayload(
                initialSettings.entityId,
                modelIndex,
                payloadJson
            )
        )
        buildEditorWidgets()
    }

    /**
     * A null field or unparseable text gives the fallback.
     */
    private fun equipmentFloat(field: TextField?, fallback: Float): Float {
        return parseEquipmentNumber(field?.text.orEmpty()) ?: fallback
    }

    /**
     * Whole numbers print without decimals; other values round to three decimals, with trailing
     * zeros and the dot removed. Example: 2.0 prints 2, 1.25 prints 1.25 and 0.03125 prints 0.031.
     */
    private fun formatEquipmentFloat(value: Float): String {
        return if (value % 1.0f == 0.0f) {
            value.toInt().toString()
        } else {
            String.format(Locale.ROOT, "%.3f", value).trimEnd('0').trimEnd('.')
        }
    }

    /**
     * Returns null for blank or partial input, for anything the expression parser rejects, and for
     * infinity or NaN. Example: '2*1.5' gives 3.0 and '1/0' gives null.
     */
    private fun parseEquipmentNumber(raw: String): Float? {
        val normalized = raw.trim()
        // Partial input such as a lone sign or dot is not a number yet.
        if (
            normalized.isBlank() ||
            normalized == "-" ||
            normalized == "+" ||
            normalized == "." ||
            normalized == "-." ||
            normalized == "+."
        ) {
            return null
        }
        return runCatching {
            EquipmentExpressionParser(normalized).parse().takeIf { it.isFinite() }?.toFloat()
        }.getOrNull()
    }

    /**
     * Registers this screen as the return parent before requesting the menu, then closes this
     * screen.
     */
    internal fun openEquipmentScreen() {
        if (!initialSettings.capabilities.canOpenEquipmentMenu) {
            return
        }

        NpcEquipmentScreen.rememberReturnParent(initialSettings.entityId, this)
        PacketDistributor.sendToServer(C2SOpenEquipmentMenu(initialSettings.entityId))
        onClose()
    }

    /**
     * Sends a switch request for the normalized field text; invalid text only sends a chat
     * message. The result arrives through applyNpcModelSwitchResult or
     * applyPlayerModelSwitchResult.
     */
    internal fun switchNpcModelFromField() {
        if (!initialSettings.capabilities.canSwitchModel) return
        val model = normalizeNpcModelInput(npcModelIndexField?.text.orEmpty())
        if (model == null) {
            minecraft?.player?.sendSystemMessage(
                Component.translatable("screen.dbe_npc.model_editor.message.invalid_model")
            )
            return
        }
        switchNpcModel(model)
    }

    /**
     * Uses the selected graph's target model, copies it into the field and switches to it.
     */
    internal fun switchNpcModelToSelectedGraphModel() {
        if (!initialSettings.capabilities.canSwitchModel) return
        val model = graphTargetModelIndex(selectedAnimationGraphEntry())
        if (model == null) {
            minecraft?.player?.sendSystemMessage(
                Component.translatable("screen.dbe_npc.model_editor.message.no_graph_model")
            )
            return
        }
        npcModelIndexField?.setText(model, false)
        switchNpcModel(model)
    }

    private fun switchNpcModel(model: String) {
        when (initialSettings.targetKind) {
            BasicEditorTargetKind.NPC -> PacketDistributor.sendToServer(
                C2SSwitchNpcModelPayload(
                    initialSettings.entityId,
                    model
                )
            )
            BasicEditorTargetKind.PLAYER -> PacketDistributor.sendToServer(
                C2SSwitchPlayerModelPayload(
                    initialSettings.entityId,
                    model
                )
            )
        }
    }

    /**
     * Accepts an entity-type model index as it is, or wraps a plain resource location as an entity
     * index. Blank or unparseable input gives null.
     */
    private fun normalizeNpcModelInput(raw: String): String? {
        val normalized = raw.trim()
        if (normalized.isBlank()) return null
        ModelIndex.parse(normalized)?.takeIf { it.type == "entity" }?.let { return it.toString() }
        val location = ResourceLocation.tryParse(normalized) ?: return null
        return ModelIndex("entity", location).toString()
    }

    /**
     * Display text for the graph's target: the resolved entity index, else the raw model index
     * unless it is the default humanoid, else the skeleton id in [entity] form, else a dash.
     */
    private fun graphTargetModelText(entry: NpcAnimationGraphListEntry?): String {
        return graphTargetModelIndex(entry)
            ?: entry?.modelIndex?.takeIf { it.isNotBlank() && !isDefaultBlankNpcModelIndex(it) }
            ?: entry?.skeletonId?.takeIf { it.isNotBlank() }?.let { "[entity]$it" }
            ?: "-"
    }

    /**
     * A non-blank model index that is not the default humanoid is used when it parses as an entity
     * index or as a resource location; otherwise the skeleton id is wrapped as an entity index. A
     * blank skeleton returns null from inside ifBlank.
     */
    private fun graphTargetModelIndex(entry: NpcAnimationGraphListEntry?): String? {
        val loadedModel = entry?.modelIndex?.trim().orEmpty()
        if (loadedModel.isNotBlank() && !isDefaultBlankNpcModelIndex(loadedModel)) {
            ModelIndex.parse(loadedModel)?.takeIf { it.type == "entity" }?.let { return it.toString() }
            ResourceLocation.tryParse(loadedModel)?.let { return ModelIndex("entity", it).toString() }
        }
        val skeleton = entry?.skeletonId?.trim().orEmpty().ifBlank { return null }
        val location = ResourceLocation.tryParse(skeleton) ?: return null
        return ModelIndex("entity", location).toString()
    }

    /**
     * True when the text, read as a model index or as an entity resource location, names the
     * default humanoid model; blank or unparseable text gives false.
     */
    private fun isDefaultBlankNpcModelIndex(raw: String): Boolean {
        val normalized = raw.trim()
        if (normalized.isBlank()) return false
        ModelIndex.parse(normalized)?.let { return ModelDefaultHumanoid.isDefault(it) }
        val location = ResourceLocation.tryParse(normalized) ?: return false
        return ModelDefaultHumanoid.isDefault(ModelIndex("entity", location))
    }

    /**
     * The result is unknown when there is no entry, no known current model, or a graph that names
     * neither model nor skeleton. Otherwise the current model is compared with the graph's model,
     * or its location with the skeleton id. A mismatch reports the expected model or skeleton.
     */
    private fun animationGraphCompatibility(entry: NpcAnimationGraphListEntry?): AnimationGraphCompatibility {
        if (entry == null) {
            return AnimationGraphCompatibility(
                Component.translatable("screen.dbe_npc.model_editor.compatibility_unknown"),
                "warning"
            )
        }

        val currentModelText = currentAnimationModelIndexText().takeIf { it != "unknown" }
        val currentModel = currentModelText?.let { ModelIndex.parse(it) }
        val graphModelText = graphTargetModelIndex(entry)
        val graphModel = graphModelText?.let { ModelIndex.parse(it) }
        val skeletonId = entry.skeletonId.trim().takeIf { it.isNotBlank() }

        val matches = when {
            currentModel == null -> null
            graphModel != null -> currentModel == graphModel
            skeletonId != null -> currentModel.location.toString() == skeletonId
            else -> null
        }

        return when (matches) {
            true -> AnimationGraphCompatibility(
                Component.translatable("screen.dbe_npc.model_editor.compatibility_ok"),
                "ok"
            )
            false -> {
                val expected = graphModelText ?: skeletonId ?: "-"
                AnimationGraphCompatibility(
                    Component.translatable("screen.dbe_npc.model_editor.compatibility_mismatch", expected),
                    "error",
                    graphModelText
                )
            }
            null -> AnimationGraphCompatibility(
                Component.translatable("screen.dbe_npc.model_editor.compatibility_unknown"),
                "warning"
            )
        }
    }

    /**
     * Example: dbe_npc:animation_graphs/walk becomes spark_anim_dbe_npc_animation_graphs_walk; a
     * name reduced to nothing falls back to animation_graph.
     */
    private fun defaultBlueprintNameForGraph(graphId: ResourceLocation): String {
        val safe = (graphId.namespace + "_" + graphId.path)
            .replace(Regex("[^A-Za-z0-9_.-]"), "_")
            .trim('_')
            .ifBlank { "animation_graph" }
        return "spark_anim_${safe}"
    }

    /**
     * Roots are graphs none of whose parents appear in the list. They are sorted by lowercase id,
     * then by lowercase blueprint name, then by exact id.
     */
    private fun animationGraphRootEntries(): List<NpcAnimationGraphListEntry> {
        if (availableAnimationGraphs.isEmpty()) return emptyList()
        val knownGraphIds = availableAnimationGraphs.mapTo(linkedSetOf()) { it.graphId }
        val roots = availableAnimationGraphs.filter { entry ->
            entry.parentGraphIds.none { knownGraphIds.contains(it) }
        }
        // When every graph has a known parent (e.g. a cycle), list them all as roots.
        return (if (roots.isEmpty()) availableAnimationGraphs else roots)
            .sortedWith(animationGraphEntryComparator())
    }

    /**
     * Indexes children under each distinct parent id, so a graph with two listed parents appears
     * under both, then walks the tree from each root.
     */
    private fun animationGraphTreeRows(): List<AnimationGraphListRow> {
        if (availableAnimationGraphs.isEmpty()) return emptyList()
        val childrenByParent = linkedMapOf<String, MutableList<NpcAnimationGraphListEntry>>()
        availableAnimationGraphs.forEach { entry ->
            entry.parentGraphIds.distinct().forEach { parentGraphId ->
                childrenByParent.getOrPut(parentGraphId) { mutableListOf() }.add(entry)
            }
        }
        childrenByParent.values.forEach { children ->
            children.sortWith(animationGraphEntryComparator())
        }

        val rows = mutableListOf<AnimationGraphListRow>()
        animationGraphRootEntries().forEach { root ->
            appendAnimationGraphRows(
                entry = root,
                depth = 0,
                childrenByParent = childrenByParent,
                rows = rows,
                visitingGraphIds = linkedSetOf()
            )
        }
        return rows
    }

    /**
     * Appends this entry's row and, when the entry is expanded and has children, its children one
     * level deeper. visitingGraphIds holds the ids on the current path and is restored after the
     * children are added.
     */
    private fun appendAnimationGraphRows(
        entry: NpcAnimationGraphListEntry,
        depth: Int,
        childrenByParent: Map<String, List<NpcAnimationGraphListEntry>>,
        rows: MutableList<AnimationGraphListRow>,
        visitingGraphIds: MutableSet<String>
    ) {
        // Skip graphs already on the current path so cyclic parent links don't recurse forever.
        val children = childrenByParent[entry.graphId]
            .orEmpty()
            .filterNot { it.graphId in visitingGraphIds }
        rows += AnimationGraphListRow(
            entry,
            depth,
            children.size
        )
        // Collapsed entries still report their child count, which drives the toggle.
        if (entry.graphId !in expandedAnimationGraphIds || children.isEmpty()) return

        visitingGraphIds += entry.graphId
        children.forEach { child ->
            appendAnimationGraphRows(
                entry = child,
                depth = depth + 1,
                childrenByParent = childrenByParent,
                rows = rows,
                visitingGraphIds = visitingGraphIds
            )
        }
        visitingGraphIds -= entry.graphId
    }

    private fun animationGraphEntryComparator(): Comparator<NpcAnimationGraphListEntry> {
        return compareBy<NpcAnimationGraphListEntry> { it.graphId.lowercase() }
            .thenBy { it.blueprintName.lowercase() }
            .thenBy { it.graphId }
    }

    /**
     * Points the index at the entry when it is listed, and copies its normalized blueprint name
     * and trimmed id into the fields and widgets.
     */
    private fun selectAnimationGraph(entry: NpcAnimationGraphListEntry) {
        availableAnimationGraphs.indexOfFirst { sameAnimationGraphEntry(it, entry) }
            .takeIf { it >= 0 }
            ?.let { selectedAnimationGraphIndex = it }
        currentAnimationGraphBlueprintName = normalizeBlueprintName(entry.blueprintName)
        currentAnimationGraphId = entry.graphId.trim()
        animationGraphBlueprintField?.setText(currentAnimationGraphBlueprintName, false)
        animationGraphIdField?.setText(currentAnimationGraphId, false)
    }

    /**
     * Matches by graph id, then by normalized blueprint name, then by the stored index; the result
     * is null when none applies, including for index -1.
     */
    private fun selectedAnimationGraphEntry(): NpcAnimationGraphListEntry? {
        return availableAnimationGraphs.firstOrNull { it.graphId == currentAnimationGraphId }
            ?: availableAnimationGraphs.firstOrNull { normalizeBlueprintName(it.blueprintName) == currentAnimationGraphBlueprintName }
            ?: availableAnimationGraphs.getOrNull(selectedAnimationGraphIndex)
    }

    private fun sameAnimationGraphEntry(
        a: NpcAnimationGraphListEntry,
        b: NpcAnimationGraphListEntry
    ): Boolean {
        return a.graphId == b.graphId && a.blueprintName == b.blueprintName
    }

    /**
     * With a graph id set, only the id decides; the blueprint name is compared only when the id is
     * blank.
     */
    private fun isCurrentAnimationGraph(entry: NpcAnimationGraphListEntry): Boolean {
        return if (currentAnimationGraphId.isNotBlank()) {
            entry.graphId == currentAnimationGraphId
        } else {
            normalizeBlueprintName(entry.blueprintName) == currentAnimationGraphBlueprintName
        }
    }

    /**
     * Shows the last path segment of the id, adding the namespace when another listed graph ends
     * in the same segment. Example: dbe_npc:animation_graphs/walk shows walk, or dbe_npc:walk when
     * other:x/walk is also listed.
     */
    private fun compactAnimationGraphName(entry: NpcAnimationGraphListEntry): String {
        val parsed = ResourceLocation.tryParse(entry.graphId)
        val pathTail = parsed?.path?.substringAfterLast('/') ?: entry.graphId.substringAfterLast('/').substringAfter(':')
        if (pathTail.isBlank()) {
            return entry.graphId
        }

        val duplicateTail = availableAnimationGraphs.count { candidate ->
            val candidatePath = ResourceLocation.tryParse(candidate.graphId)?.path ?: candidate.graphId
            candidatePath.substringAfterLast('/') == pathTail
        } > 1

        return if (duplicateTail && parsed != null) {
            "${parsed.namespace}:$pathTail"
        } else {
            pathTail
        }
    }

    /**
     * Drops a bracketed kind prefix, so '[entity]dbe_npc:zombie' gives dbe_npc:zombie; text
     * without ']' is kept.
     */
    private fun compactModelIndex(raw: String): String {
        val withoutKind = raw.substringAfter(']', raw).trim()
        return withoutKind.ifBlank { raw.ifBlank { "-" } }
    }

    /**
     * Joins with ' | ' a main or sub label chosen by depth, the namespace, the child count when
     * positive, and the compact model index or skeleton id.
     */
    private fun animationGraphSummary(row: AnimationGraphListRow): String {
        val entry = row.entry
        val location = ResourceLocation.tryParse(entry.graphId)
        val namespace = location?.namespace ?: entry.graphId.substringBefore(':', "")
        val parts = mutableListOf<String>()
        parts.add(
            Component.translatable(
                if (row.depth == 0) {
                    "screen.dbe_npc.animation_graph_editor.row_main"
                } else {
                    "screen.dbe_npc.animation_graph_editor.row_sub"
                }
            ).string
        )
        if (namespace.isNotBlank()) {
            parts.add(namespace)
        }
        if (row.childCount > 0) {
            parts.add(Component.translatable("screen.dbe_npc.animation_graph_editor.row_child_count", row.childCount).string)
        }
        val modelOrSkeleton = entry.modelIndex.takeIf { it.isNotBlank() } ?: entry.skeletonId.takeIf { it.isNotBlank() }
        if (modelOrSkeleton != null) {
            parts.add(compactModelIndex(modelOrSkeleton))
        }
        if (parts.isEmpty()) {
            parts.add(entry.blueprintName)
        }
        return parts.joinToString(" | ")
    }

    private fun fitText(raw: String, maxWidth: Int): String {
        if (font.width(raw) <= maxWidth) {
            return raw
        }
        val ellipsis = "..."
        val ellipsisWidth = font.width(ellipsis)
        if (maxWidth <= ellipsisWidth) {
            return ellipsis
        }
        var end = raw.length
        while (end > 0 && font.width(raw.substring(0, end)) + ellipsisWidth > maxWidth) {
            end--
        }
        return raw.substring(0, end.coerceAtLeast(1)) + ellipsis
    }

    private fun normalizeBlueprintName(raw: String): String {
        return AnimationGraphBlueprintEditorSession.normalizeBlueprintName(raw)
    }

    /**
     * Stores the blueprint name, config JSON, role and graph id (or null) in the client-side
     * session keyed by entity id.
     */
    private fun rememberAnimationGraphSession() {
        AnimationGraphBlueprintEditorSession.remember(
            initialSettings.entityId,
            currentAnimationGraphBlueprintName,
            animationGraphConfigJson,
            "animation",
            currentAnimationGraphId.takeIf { it.isNotBlank() }
        )
    }

    /**
     * Trimmed non-empty lines, each kept once in first-seen order.
     */
    private fun normalizedLines(text: String): List<String> {
        return text.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .toList()
    }

    /**
     * NPC targets send every basic value; player targets send only health, speed and attack
     * distance. The attack interval is truncated to an Int, so 20.0 is sent as 20.
     */
    private fun saveBasicSettings() {
        val health = currentHealth.toFloat()
        val visionFov = currentVisionFov.toFloat()
        val visionRange = currentVisionRange.toFloat()
        val speed = currentSpeed.toFloat()
        val attackDamage = currentAttackDamage.toFloat()
        val attackInterval = currentAttackInterval.toInt()
        val attackRange = currentAttackRange.toFloat()
        when (initialSettings.targetKind) {
            BasicEditorTargetKind.NPC -> PacketDistributor.sendToServer(
                C2SUpdateNpcBasicSettingsPayload(
                    initialSettings.entityId,
                    currentName,
                    health,
                    visionFov,
                    visionRange,
                    speed,
                    currentCollisionWidth.toFloat(),
                    currentCollisionHeight.toFloat(),
                    attackDamage,
                    attackInterval,
                    attackRange,
                    currentAttackDistance
                )
            )

            BasicEditorTargetKind.PLAYER -> PacketDistributor.sendToServer(
                C2SUpdatePlayerBasicSettingsPayload(
                    initialSettings.entityId,
                    health,
                    speed,
                    currentAttackDistance
                )
            )
        }
    }

    /**
     * Captures open inputs and the equipment fields first, then sends basic settings unless
     * skipped, then closes.
     */
    override fun onClose() {
        captureStateTreeInputs()
        captureAnimationGraphInputs()
        if (currentTab == EditorTab.EQUIPMENT) {
            storeSelectedEquipmentBindingFromFields()
        }
        if (!skipSaveOnClose) {
            saveBasicSettings()
        }
        super.onClose()
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        renderBackground(guiGraphics, mouseX, mouseY, partialTick)
        super.render(guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * Fills the whole screen with one ARGB color instead of the default background.
     */
    override fun renderBackground(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        guiGraphics.fill(0, 0, width, height, 0xE0101115.toInt())
    }

    /**
     * Pauses a single-player game while the screen is open.
     */
    override fun isPauseScreen(): Boolean = true
}
