/*
 * Client screen for choosing which state trees are bound to an NPC or player entity, with trees
 * grouped into packages. It keeps local copies of the available trees, the current bindings, tree
 * and package display names, each tree's package id, each package's entry tree and the default
 * markers. These start from the parent editor's snapshots with the constructor values merged over
 * them. Enabling or disabling changes the binding list here and sends it to the server at once
 * through autoSaveBindings. Create, copy, delete, rename and default actions only send a request,
 * and local state changes when the server's reply reaches handleStateTreeOperationResult, which
 * also passes each change on to the parent screen. The view switches between a package list and
 * the trees of one package, and buildWidgets must run after every viewMode change because it
 * rebinds every button and label for the current mode.
 */
package cn.velvatec.ui.npc

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.client.gui.BasicEditorTargetKind
import cn.velvatec.npc.network.editor.binding.C2SUpdateNpcStateTreeBindingsPayload
import cn.velvatec.npc.network.editor.player.C2SUpdatePlayerStateTreeBindingsPayload
import cn.velvatec.npc.network.editor.state_tree.C2SCopyStateTreeDocumentPayload
import cn.velvatec.npc.network.editor.state_tree.C2SCopyStateTreePackagePayload
import cn.velvatec.npc.network.editor.state_tree.C2SCreateStateTreeDocumentPayload
import cn.velvatec.npc.network.editor.state_tree.C2SCreateStateTreePackagePayload
import cn.velvatec.npc.network.editor.state_tree.C2SDeleteStateTreeDocumentPayload
import cn.velvatec.npc.network.editor.state_tree.C2SDeleteStateTreePackagePayload
import cn.velvatec.npc.network.editor.state_tree.C2SOpenStateTreeEditorPayload
import cn.velvatec.npc.network.editor.state_tree.C2SRenameStateTreePackagePayload
import cn.velvatec.npc.network.editor.state_tree.C2SSetDefaultStateTreePayload
import cn.velvatec.state_tree.pack.StateTreeIdRules
import cn.velvatec.state_tree.pack.StateTreePackageManifest
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.PacketDistributor
import java.util.Locale

/**
 * The constructor maps are keyed by tree id or by package id and are merged over the parent's
 * snapshots, so a constructor value wins when both have the same key. editorUi defaults to a fresh
 * binding view, and its root element must be an NpcBindingEditorView because editorView casts it.
 */
class NpcBindingEditorScreen(
    private val entityId: Int,
    initialStateTrees: List<String>,
    initialAvailableStateTrees: List<String>,
    initialStateTreeDisplayNames: Map<String, String>,
    initialStateTreePackageIds: Map<String, String>,
    initialStateTreePackageDisplayNames: Map<String, String>,
    initialStateTreePackageEntryTrees: Map<String, String>,
    initialDefaultStateTrees: Set<String>,
    initialDefaultStateTreePackages: Set<String>,
    private val targetKind: BasicEditorTargetKind = BasicEditorTargetKind.NPC,
    private val parent: NpcBasicEditorScreen,
    private val editorUi: UI = NpcBindingEditorView().createUi(),
) : ModularUIScreen(ModularUI.of(editorUi), Component.translatable("screen.dbe_npc.binding_editor.title")) {
    /**
     * This cast throws ClassCastException if a custom editorUi is passed whose root element is of
     * another type.
     */
    private val editorView = editorUi.rootElement as NpcBindingEditorView
    private val initialAvailableStateTreeIds = initialAvailableStateTrees.distinct()
    /**
     * Bindings keep their incoming order but lose ids that are not available and lose duplicates,
     * so [a, x, a] with available [a, b] becomes [a]. This mutable list is exactly what
     * autoSaveBindings sends to the server.
     */
    private val currentStateTreeBindings = initialStateTrees
        .filter { it in initialAvailableStateTreeIds }
        .distinct()
        .toMutableList()
    private val availableStateTrees = initialAvailableStateTreeIds.toMutableList()
    /**
     * Map addition lets the constructor's value replace the parent snapshot's value for the same
     * tree id. The three package maps below are merged the same way.
     */
    private val stateTreeDisplayNames = (parent.stateTreeDisplayNamesSnapshot() + initialStateTreeDisplayNames).toMutableMap()
    private val stateTreePackageIds = (parent.stateTreePackageIdsSnapshot() + initialStateTreePackageIds).toMutableMap()
    private val stateTreePackageDisplayNames = (parent.stateTreePackageDisplayNamesSnapshot() + initialStateTreePackageDisplayNames).toMutableMap()
    private val stateTreePackageEntryTrees = (parent.stateTreePackageEntryTreesSnapshot() + initialStateTreePackageEntryTrees).toMutableMap()
    /**
     * Set union, so a tree marked default in either source starts out as default here.
     */
    private val defaultStateTrees = (parent.defaultStateTreesSnapshot() + initialDefaultStateTrees).toMutableSet()
    private val defaultStateTreePackages = (parent.defaultStateTreePackagesSnapshot() + initialDefaultStateTreePackages).toMutableSet()
    private var viewMode = ViewMode.PACKAGE_LIST
    /**
     * Both selections are assigned in the init block below, after all the maps have been filled.
     */
    private var selectedPackageId: String?
    private var selectedTreeId: String?
    private var editorTreeId = currentStateTreeBindings.firstOrNull().orEmpty()
    /**
     * Text of the package name field. It survives rebuilds because the text responder writes every
     * edit back into it.
     */
    private var packageNameDraft = ""
    /**
     * Reset to null on each rebuild and set again only in package mode, so selectRow writes into
     * the field only when the field is on screen.
     */
    private var packageNameField: TextField? = null
    private var lastClickedRow: StateTreeListRow? = null
    private var lastClickMillis = 0L
    private var statusMessage: String? = null
    /**
     * -1 means no countdown is running. Any positive value is the number of ticks left before the
     * status text clears.
     */
    private var statusTicks = -1

    /**
     * Each available tree is registered first so packages inferred from tree ids exist before
     * selection. The selected package is the first bound tree's package, or else the first package
     * in allPackageIds order. The selected tree is the first bound tree, or else that package's
     * entry tree.
     */
    init {
        availableStateTrees.forEach(::registerStateTreePackage)
        selectedPackageId = currentStateTreeBindings.firstOrNull()?.let(::packageIdForTree)
            ?: allPackageIds().firstOrNull()
        selectedTreeId = currentStateTreeBindings.firstOrNull()
        if (selectedTreeId == null) {
            selectedTreeId = selectedPackageId?.let(::packageEntryTreeId)
        }
        packageNameDraft = selectedPackageId?.let(::packageDisplayName).orEmpty()
    }

    /**
     * The screen calls this when it opens and again on resize. The UI widget is added first, and
     * then every label and button is rebound to the current state.
     */
    override fun init() {
        super.init()
        addRenderableWidget(modularUI.widget)
        buildWidgets()
    }

    override fun tick() {
        super.tick()
        // The pre-decrement only runs while the counter is positive. After showStatus sets 80, the
        // message clears on the 80th tick. The values -1 and 0 leave the label as it is.
        if (statusTicks > 0 && --statusTicks == 0) {
            statusMessage = null
            statusTicks = -1
            refreshStatusLabel()
        }
    }

    /**
     * Rebinds every label, button text and click handler for the current viewMode. The list rows
     * are rebuilt through refreshBindingLists, and the status label is refreshed last.
     */
    private fun buildWidgets() {
        packageNameField = null

        editorView.brand.text = Component.literal("SPARK")
        editorView.title.text = title
        editorView.context.text = Component.literal("${targetKind.name}  #$entityId")

        // Closing goes back to the parent editor screen instead of leaving the GUI.
        editorView.close.bindButton(Component.literal("×")) { minecraft?.setScreen(parent) }
        val packageMode = viewMode == ViewMode.PACKAGE_LIST
        editorView.packageControls.setDisplay(packageMode)
        // The back button is shown only in tree mode, where it returns to the package list.
        editorView.back.apply {
            setDisplay(!packageMode)
            text = Component.translatable("screen.dbe_npc.binding_editor.button.back")
            setOnClick { returnToPackageList() }
        }
        // The summary is hidden in package mode. In tree mode it names the selected package with
        // its id.
        editorView.scopeSummary.text = if (packageMode) {
            Component.translatable("screen.dbe_npc.binding_editor.enabled_state_tree_packages")
        } else {
            Component.literal(bindingText("list.package", packageDisplayText(selectedPackageId.orEmpty())))
        }
        editorView.scopeSummary.setDisplay(!packageMode)
        // The name field is bound only in package mode. Its validator refuses input longer than 64
        // characters, and the responder keeps packageNameDraft equal to the typed text.
        if (viewMode == ViewMode.PACKAGE_LIST) {
            editorView.packageName.apply {
                setTextValidator { it.length <= 64 }
                setText(packageNameDraft, false)
                setCursor(0)
                setTextResponder { packageNameDraft = it }
                packageNameField = this
            }
            editorView.rename.bindButton(Component.translatable("screen.dbe_npc.binding_editor.button.rename_package")) {
                openRenamePackageDialog()
            }
        }
        refreshBindingLists()
        editorView.enable.bindButton(Component.translatable(if (packageMode) "screen.dbe_npc.binding_editor.button.enable_package" else "screen.dbe_npc.binding_editor.button.enable_tree")) {
            enableSelectedBindingScope()
        }
        editorView.disable.bindButton(Component.translatable(if (packageMode) "screen.dbe_npc.binding_editor.button.disable_package" else "screen.dbe_npc.binding_editor.button.disable_tree")) {
            disableSelectedBindingScope()
        }
        editorView.setDefault.bindButton(Component.translatable("screen.dbe_npc.binding_editor.button.set_default_tree")) {
            setSelectedStateTreeDefault(true)
        }.setDisplay(!packageMode)
        editorView.clearDefault.bindButton(Component.translatable("screen.dbe_npc.binding_editor.button.clear_default_tree")) {
            setSelectedStateTreeDefault(false)
        }.setDisplay(!packageMode)
        // The create, delete, open and copy buttons go through the scope dispatchers, which branch
        // on viewMode when clicked rather than when bound.
        editorView.create.bindButton(createButtonText()) { createSelectedScope() }
        editorView.open.bindButton(Component.translatable("screen.dbe_npc.binding_editor.button.open_editor")) { openSelectedScope() }
        editorView.delete.bindButton(deleteButtonText()) { deleteSelectedScope() }
        editorView.copy.bindButton(Component.translatable("screen.dbe_npc.binding_editor.button.copy")) { copySelectedScope() }
        editorView.hint.text = Component.translatable(
            if (packageMode) "screen.dbe_npc.binding_editor.list_hint_packages" else "screen.dbe_npc.binding_editor.list_hint_trees",
        )
        refreshStatusLabel()
    }

    /**
     * Sets the button text and click handler and returns the same button, so callers can chain
     * setDisplay on the result.
     */
    private fun Button.bindButton(text: Component, click: () -> Unit): Button = apply {
        this.text = text
        setOnClick { click() }
    }

    /**
     * Clears the list and shows a single placeholder label when there are no rows, so an empty
     * section still shows some content.
     */
    private fun populateBindingList(list: UIElement, rows: List<StateTreeListRow>) {
        list.clearAllChildren()
        if (rows.isEmpty()) {
            list.addChild(
                Label().apply {
                    addClass("binding-empty")
                    text = Component.translatable("screen.dbe_npc.binding_editor.empty_state_tree_list")
                },
            )
        } else {
            rows.forEach { list.addChild(createBindingRow(it)) }
        }
    }

    /**
     * Updates only the list titles and rows, not the buttons, so it is enough after a selection
     * change that keeps the same mode.
     */
    private fun refreshBindingLists() {
        val packageMode = viewMode == ViewMode.PACKAGE_LIST
        editorView.enabledTitle.text = Component.translatable(
            if (packageMode) "screen.dbe_npc.binding_editor.enabled_state_tree_packages" else "screen.dbe_npc.binding_editor.enabled_state_trees",
        )
        editorView.disabledTitle.text = Component.translatable(
            if (packageMode) "screen.dbe_npc.binding_editor.disabled_state_tree_packages" else "screen.dbe_npc.binding_editor.disabled_state_trees",
        )
        // In package mode a package counts as enabled if at least one of its trees is bound. In
        // tree mode only the selected package's trees are split into bound and unbound.
        populateBindingList(editorView.enabledList, if (packageMode) enabledPackageRows() else enabledStateTrees().map(StateTreeListRow::Tree))
        populateBindingList(editorView.disabledList, if (packageMode) disabledPackageRows() else disabledStateTrees().map(StateTreeListRow::Tree))
    }

    /**
     * Builds one clickable row. Its "selected" class comes from comparing the row id with the
     * current package or tree selection.
     */
    private fun createBindingRow(row: StateTreeListRow): Button = Button().apply {
        addClass("binding-list-row")
        val selected = when (row) {
            is StateTreeListRow.Package -> selectedPackageId == row.packageId
            is StateTreeListRow.Tree -> selectedTreeId == row.id
        }
        if (selected) addClass("selected")
        setOnClick {
            // The double-click test must run before rememberClick records this click. The lists
            // are rebuilt before opening so the new selection is highlighted first.
            val doubleClick = isDoubleClick(row)
            selectRow(row)
            rememberClick(row)
            refreshBindingLists()
            if (doubleClick) openSelectedScope()
        }
        val title: String
        val detail: String
        when (row) {
            is StateTreeListRow.Package -> {
                title = packageDisplayText(row.packageId)
                // Example: package "guard" with three trees and a default gives "guard · 3"
                // followed by the default marker. A blank package id is shown as a dash.
                detail = "${row.packageId.ifBlank { "—" }} · ${treesInPackage(row.packageId).size}${
                    if (row.packageId in defaultStateTreePackages) bindingText("marker.default") else ""
                }"
            }
            is StateTreeListRow.Tree -> {
                title = stateTreeDisplayName(row.id)
                // A tree row's detail is its full id, with the default marker appended when the
                // tree is in defaultStateTrees.
                detail = "${row.id}${if (row.id in defaultStateTrees) bindingText("marker.default") else ""}"
            }
        }
        text = Component.literal("$title  $detail")
    }

    private fun refreshStatusLabel() {
        editorView.status.apply {
            // The status label is hidden whenever there is no message or the message is blank.
            setDisplay(!statusMessage.isNullOrBlank())
            text = Component.literal(statusMessage.orEmpty())
        }
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // The background is painted before super.render so the UI draws on top of it.
        renderBackground(guiGraphics, mouseX, mouseY, partialTick)
        super.render(guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun renderBackground(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Fills the whole screen with one opaque dark colour in place of the usual blurred world
        // background.
        guiGraphics.fill(0, 0, width, height, 0xFF15171B.toInt())
    }

    /**
     * Prefixes the key with this screen's translation namespace and resolves it to a plain string
     * on the client right away.
     */
    private fun bindingText(key: String, vararg args: Any?): String =
        Component.translatable("screen.dbe_npc.binding_editor.$key", *args).string

    private fun showStatus(message: String) {
        statusMessage = message
        // 80 ticks is about four seconds at the client's 20 ticks per second. A new message
        // restarts the countdown.
        statusTicks = 80
        refreshStatusLabel()
    }

    /**
     * Rows are data classes, so a second click on a row with the same id within DOUBLE_CLICK_MS
     * counts as a double click even though the row object was rebuilt.
     */
    private fun isDoubleClick(row: StateTreeListRow): Boolean =
        row == lastClickedRow && System.currentTimeMillis() - lastClickMillis <= DOUBLE_CLICK_MS

    private fun rememberClick(row: StateTreeListRow) {
        lastClickedRow = row
        lastClickMillis = System.currentTimeMillis()
    }

    /**
     * Keeps the package and tree selections consistent with each other and points editorTreeId at
     * the chosen tree.
     */
    private fun selectRow(row: StateTreeListRow) {
        when (row) {
            is StateTreeListRow.Package -> {
                selectedPackageId = row.packageId
                // Choosing a package selects its entry tree, which is null when the package has no
                // available trees.
                selectedTreeId = packageEntryTreeId(row.packageId)
                editorTreeId = selectedTreeId.orEmpty()
                packageNameDraft = packageDisplayName(row.packageId)
                // The field is null in tree mode, so the draft is updated but no widget is
                // touched.
                packageNameField?.apply {
                    setText(packageNameDraft, false)
                    setCursor(0)
                }
            }
            is StateTreeListRow.Tree -> {
                selectedTreeId = row.id
                // Choosing a tree also moves the package selection to that tree's package.
                selectedPackageId = packageIdForTree(row.id)
                editorTreeId = row.id
            }
        }
    }

    private fun createButtonText(): Component = if (viewMode == ViewMode.PACKAGE_LIST) {
        Component.translatable("screen.dbe_npc.binding_editor.button.new_package")
    } else {
        Component.translatable("screen.dbe_npc.binding_editor.button.new_tree")
    }

    private fun deleteButtonText(): Component = if (viewMode == ViewMode.PACKAGE_LIST) {
        Component.translatable("screen.dbe_npc.binding_editor.button.delete_package")
    } else {
        Component.translatable("screen.dbe_npc.binding_editor.button.delete_tree")
    }

    /**
     * The four internal dispatchers below route one button to a package action or a tree action
     * depending on viewMode.
     */
    internal fun createSelectedScope() {
        if (viewMode == ViewMode.PACKAGE_LIST) createStateTreePackage() else createStateTreeInSelectedPackage()
    }

    internal fun deleteSelectedScope() {
        if (viewMode == ViewMode.PACKAGE_LIST) deleteSelectedPackage() else deleteSelectedStateTree()
    }

    internal fun openSelectedScope() {
        if (viewMode == ViewMode.PACKAGE_LIST) openSelectedPackage() else openStateTreeEditor()
    }

    internal fun copySelectedScope() {
        if (viewMode == ViewMode.PACKAGE_LIST) copySelectedPackage() else copySelectedStateTree()
    }

    /**
     * Uses the first package when none is selected, and returns without change when no packages
     * exist at all. It selects the entry tree, or else the first tree in sorted order, and then
     * switches to tree mode, which needs a full rebuild.
     */
    private fun openSelectedPackage() {
        selectedPackageId = selectedPackageId ?: allPackageIds().firstOrNull()?.also { selectedPackageId = it } ?: return
        selectedTreeId = packageEntryTreeId(selectedPackageId!!) ?: treesInPackage(selectedPackageId!!).firstOrNull()
        editorTreeId = selectedTreeId.orEmpty()
        viewMode = ViewMode.TREE_LIST
        buildWidgets()
    }

    /**
     * Clears the tree selection but keeps the package selection, and reloads the name draft from
     * that package's current display name.
     */
    private fun returnToPackageList() {
        viewMode = ViewMode.PACKAGE_LIST
        selectedTreeId = null
        packageNameDraft = selectedPackageId?.let(::packageDisplayName).orEmpty()
        buildWidgets()
    }

    internal fun enableSelectedBindingScope() {
        if (viewMode == ViewMode.PACKAGE_LIST) enableSelectedPackage() else enableSelectedStateTree()
    }

    internal fun disableSelectedBindingScope() {
        if (viewMode == ViewMode.PACKAGE_LIST) disableSelectedPackage() else disableSelectedStateTree()
    }

    /**
     * Enabling a package binds only one tree. An already bound tree of the package is kept,
     * otherwise the first tree in treesInPackage order (the entry tree first) is appended.
     * Example: trees [main, patrol] with none bound appends main and saves. Nothing is sent when a
     * tree of the package was already bound.
     */
    private fun enableSelectedPackage() {
        val packageId = selectedPackageId ?: return
        val trees = treesInPackage(packageId)
        if (trees.isEmpty()) return
        val entry = trees.firstOrNull { it in currentStateTreeBindings } ?: trees.first()
        selectedTreeId = entry
        editorTreeId = entry
        selectedPackageId = packageId
        if (entry !in currentStateTreeBindings) {
            currentStateTreeBindings += entry
            autoSaveBindings()
        }
    }

    /**
     * Disabling unbinds every tree of the package at once. It saves only when at least one binding
     * was actually removed.
     */
    private fun disableSelectedPackage() {
        val packageId = selectedPackageId ?: return
        val trees = treesInPackage(packageId)
        if (trees.isEmpty()) return
        val removed = currentStateTreeBindings.removeAll(trees.toSet())
        selectedTreeId = trees.firstOrNull()
        editorTreeId = selectedTreeId.orEmpty()
        selectedPackageId = packageId
        if (removed) autoSaveBindings()
    }

    /**
     * Only trees in the available list can be bound. The save is sent even if the tree was already
     * bound.
     */
    private fun enableSelectedStateTree() {
        val id = selectedTreeId?.takeIf(availableStateTrees::contains) ?: return
        if (id !in currentStateTreeBindings) currentStateTreeBindings += id
        selectedPackageId = packageIdForTree(id)
        editorTreeId = id
        autoSaveBindings()
    }

    /**
     * Returns early unless the selected tree is currently bound, so the save runs only after a
     * real removal.
     */
    private fun disableSelectedStateTree() {
        val id = selectedTreeId?.takeIf(currentStateTreeBindings::contains) ?: return
        currentStateTreeBindings.remove(id)
        selectedPackageId = packageIdForTree(id)
        editorTreeId = id
        autoSaveBindings()
    }

    /**
     * Only sends the request and shows a pending status. defaultStateTrees changes when the server
     * answers with OP_SET_DEFAULT or OP_CLEAR_DEFAULT.
     */
    private fun setSelectedStateTreeDefault(enabled: Boolean) {
        val treeId = selectedTreeId?.takeIf(availableStateTrees::contains) ?: return
        DbeNpc.LOGGER.info(
            "state_tree.operation_trace client.send operation={} tree={} enabled={}",
            if (enabled) OP_SET_DEFAULT else OP_CLEAR_DEFAULT,
            treeId,
            enabled,
        )
        PacketDistributor.sendToServer(C2SSetDefaultStateTreePayload(treeId, enabled))
        showStatus(if (enabled) bindingText("status.setting_default", stateTreeDisplayName(treeId)) else bindingText("status.clearing_default", stateTreeDisplayName(treeId)))
    }

    /**
     * Adds or updates one tree locally and in the parent editor.
     */
    fun registerAvailableStateTree(
        treeId: String,
        displayName: String = "",
        selectTree: Boolean = false,
        packageId: String = "",
        packageDisplayName: String = "",
        packageEntryTree: String = "",
    ) {
        val cleanId = treeId.trim()
        // Blank ids are ignored.
        if (cleanId.isBlank()) return
        if (cleanId !in availableStateTrees) availableStateTrees += cleanId
        // Package data is stored before the display name, so packageIdForTree below sees the
        // explicit or inferred package.
        registerStateTreePackage(cleanId, packageId, packageDisplayName, packageEntryTree)
        val cleanDisplayName = displayName.trim()
        // A blank display name removes any stored name, so stateTreeDisplayName falls back to the
        // fixed label.
        if (cleanDisplayName.isBlank()) stateTreeDisplayNames.remove(cleanId) else stateTreeDisplayNames[cleanId] = cleanDisplayName
        val cleanPackageId = packageIdForTree(cleanId)
        // The parent receives the resolved package id, name and entry tree, not the raw arguments,
        // so both screens agree even when the caller passed blanks.
        parent.registerAvailableStateTree(
            cleanId,
            cleanDisplayName,
            selectTree,
            cleanPackageId,
            this.packageDisplayName(cleanPackageId),
            packageEntryTreeForPackage(cleanPackageId),
        )
        // Only when selection is requested, or nothing was targeted yet, does this switch to tree
        // mode on the new tree and rebuild. Otherwise callers must rebuild themselves.
        if (selectTree || editorTreeId.isBlank()) {
            selectedPackageId = cleanPackageId
            selectedTreeId = cleanId
            editorTreeId = cleanId
            viewMode = ViewMode.TREE_LIST
            buildWidgets()
        }
    }

    /**
     * Delegates to the parent editor screen.
     */
    fun animationGraphNavigationMetadata(): Map<String, String> = parent.animationGraphNavigationMetadata()

    /**
     * Renames a tree id everywhere in local state and in the parent, keeping its position in both
     * the available list and the binding list.
     */
    fun replaceAvailableStateTree(
        oldTreeId: String,
        newTreeId: String,
        displayName: String = "",
        packageId: String = "",
        packageDisplayName: String = "",
        packageEntryTree: String = "",
        syncBindings: Boolean = true,
    ) {
        val oldId = oldTreeId.trim()
        val newId = newTreeId.trim()
        if (newId.isBlank()) return
        // A blank old id, or an unchanged id, is handled as a plain registration with no
        // selection.
        if (oldId.isBlank() || oldId == newId) {
            registerAvailableStateTree(newId, displayName, false, packageId, packageDisplayName, packageEntryTree)
            return
        }
        // Each list is changed only if it held the old id. A false result means that list never
        // contained it.
        val changedAvailable = replaceStateTreeId(availableStateTrees, oldId, newId)
        val changedBinding = replaceStateTreeId(currentStateTreeBindings, oldId, newId)
        // If the old id was unknown, the new id is appended so it still becomes available.
        if (!changedAvailable && newId !in availableStateTrees) availableStateTrees += newId
        // The old package and default flag are read before the mappings are removed, because
        // afterwards packageIdForTree would infer the package from the id text alone.
        val oldPackageId = packageIdForTree(oldId)
        val wasDefaultTree = oldId in defaultStateTrees
        stateTreeDisplayNames.remove(oldId)
        stateTreePackageIds.remove(oldId)
        defaultStateTrees.remove(oldId)
        registerStateTreePackage(newId, packageId, packageDisplayName, packageEntryTree)
        if (wasDefaultTree) {
            defaultStateTrees += newId
            // A tree that was default stays default under its new id, and its new package gets the
            // default marker.
            packageIdForTree(newId).takeIf(String::isNotBlank)?.let(defaultStateTreePackages::add)
        }
        // Markers are recomputed for both packages, and then the old package's metadata is dropped
        // if it no longer has any trees.
        updatePackageDefaultMarkers(oldPackageId)
        updatePackageDefaultMarkers(packageIdForTree(newId))
        cleanupPackageIfEmpty(oldPackageId)
        val cleanDisplayName = displayName.trim()
        if (cleanDisplayName.isBlank()) stateTreeDisplayNames.remove(newId) else stateTreeDisplayNames[newId] = cleanDisplayName
        if (selectedTreeId == oldId) selectedTreeId = newId
        // editorTreeId follows the rename whenever the old id was targeted or was found in either
        // list.
        if (editorTreeId == oldId || changedAvailable || changedBinding) editorTreeId = newId
        selectedPackageId = packageIdForTree(newId)
        // The parent is told to rename without selecting, with package data resolved after
        // registration.
        parent.replaceAvailableStateTree(
            oldId,
            newId,
            cleanDisplayName,
            false,
            packageIdForTree(newId),
            this.packageDisplayName(packageIdForTree(newId)),
            packageEntryTreeForPackage(packageIdForTree(newId)),
        )
        // Only the mode flag is set here, and no rebuild happens. Callers such as
        // renameConfirmedPackage set the final mode and rebuild.
        viewMode = ViewMode.TREE_LIST
        // syncBindings false lets a batch caller save the binding list once after many renames.
        if (syncBindings && changedBinding) autoSaveBindings()
    }

    /**
     * Entry point for the server's reply to every request sent from this screen. For package
     * operations and default changes, sourceTreeId carries the package id rather than a tree id.
     */
    fun handleStateTreeOperationResult(
        operation: String,
        ok: Boolean,
        treeId: String,
        sourceTreeId: String,
        displayName: String,
        message: String,
        affectedTreeIds: List<String> = emptyList(),
        affectedTreeDisplayNames: Map<String, String> = emptyMap(),
        defaultTreeIds: List<String> = emptyList(),
    ) {
        DbeNpc.LOGGER.info(
            "state_tree.operation_trace client.apply_result operation={} ok={} tree={} source={} displayName={} affectedTrees={} affectedTreeNames={} message={}",
            operation,
            ok,
            treeId,
            sourceTreeId,
            displayName,
            affectedTreeIds.size,
            affectedTreeDisplayNames.size,
            message,
        )
        // On failure the status line and chat both show the server message or a generic error, and
        // no local state changes.
        if (!ok) {
            showStatus(message.ifBlank { Component.translatable("screen.dbe_npc.state_tree.error.operation_failed").string })
            minecraft?.player?.sendSystemMessage(
                if (message.isBlank()) {
                    Component.translatable("screen.dbe_npc.state_tree.error.operation_failed")
                } else {
                    Component.literal(message)
                },
            )
            return
        }
        when (operation) {
            // A created or copied tree is registered with selection, which switches to tree mode
            // on it.
            OP_CREATE, OP_COPY -> registerAvailableStateTree(treeId, displayName, true)
            OP_DELETE -> removeConfirmedStateTree(treeId)
            // For a new package, treeId is its first tree and becomes both the entry tree and the
            // only tree registered.
            OP_CREATE_PACKAGE -> registerPackageResult(
                packageId = sourceTreeId,
                packageDisplayName = displayName,
                entryTreeId = treeId,
                treeIds = listOf(treeId),
                treeDisplayNames = emptyMap(),
                enterTreeView = false,
            )
            OP_COPY_PACKAGE -> {
                registerPackageResult(
                    packageId = sourceTreeId,
                    packageDisplayName = displayName,
                    entryTreeId = treeId,
                    treeIds = affectedTreeIds.ifEmpty { listOf(treeId) },
                    treeDisplayNames = affectedTreeDisplayNames,
                    enterTreeView = false,
                )
                // Default markers for the copy come from the server's list, which is filtered to
                // available trees in that package.
                updatePackageDefaultMarkers(sourceTreeId, defaultTreeIds)
            }
            OP_DELETE_PACKAGE -> removeConfirmedStateTreePackage(sourceTreeId)
            OP_RENAME_PACKAGE -> renameConfirmedPackage(
                oldPackageId = sourceTreeId,
                newPackageId = treeId.ifBlank { sourceTreeId },
                displayName = displayName,
                renamedTreeIds = affectedTreeIds,
                renamedTreeDisplayNames = affectedTreeDisplayNames,
            )
            // affectedTreeIds is read as the package's complete default set after the change, not
            // as a single change to apply.
            OP_SET_DEFAULT, OP_CLEAR_DEFAULT -> applyDefaultStateTreePackageSnapshot(
                packageId = sourceTreeId.ifBlank { packageIdForTree(treeId) },
                defaultTreeIds = affectedTreeIds,
                selectedTreeId = treeId,
            )
        }
        // The server's message wins when present. Otherwise a localized success text is built from
        // the ids.
        showStatus(message.ifBlank { successMessage(operation, treeId, sourceTreeId) })
    }

    /**
     * Sends the whole binding list, not a change, as a copy made by toList, using the payload for
     * the target kind. The parent is then updated, and the lists are redrawn so enabled and
     * disabled rows move.
     */
    private fun autoSaveBindings() {
        when (targetKind) {
            BasicEditorTargetKind.NPC -> PacketDistributor.sendToServer(
                C2SUpdateNpcStateTreeBindingsPayload(entityId, currentStateTreeBindings.toList())
            )
            BasicEditorTargetKind.PLAYER -> PacketDistributor.sendToServer(
                C2SUpdatePlayerStateTreeBindingsPayload(entityId, currentStateTreeBindings.toList())
            )
        }
        parent.updateBehaviorBindings(currentStateTreeBindings)
        refreshBindingLists()
    }

    private fun openStateTreeEditor() {
        // The tree to open falls back from the selected tree, to the selected package's entry
        // tree, to the first binding. The request goes to the server and this screen does not
        // change.
        val treeId = selectedTreeId ?: selectedPackageId?.let(::packageEntryTreeId) ?: currentStateTreeBindings.firstOrNull() ?: return
        PacketDistributor.sendToServer(C2SOpenStateTreeEditorPayload(treeId))
    }

    /**
     * Picks the first free id such as default_npc or default_npc_2. The display name is that id
     * with underscores turned into spaces, e.g. "default npc 2".
     */
    private fun createStateTreePackage() {
        val packageId = nextPackageId()
        val displayName = packageDisplayNameFallback(packageId)
        DbeNpc.LOGGER.info(
            "state_tree.operation_trace client.send operation={} package={} displayName={}",
            OP_CREATE_PACKAGE,
            packageId,
            displayName,
        )
        PacketDistributor.sendToServer(C2SCreateStateTreePackagePayload(packageId, displayName))
        showStatus(bindingText("status.creating_package", displayName))
    }

    internal fun openRenamePackageDialog() {
        val packageId = selectedPackageId ?: return
        // A blank package id is the group of trees with no package, and it cannot be renamed.
        if (packageId.isBlank()) {
            showStatus(bindingText("error.rename_legacy_tree"))
            return
        }
        val nameField = TextField().apply {
            setTextValidator { it.length <= 64 }
            // Starts from the unsaved draft when it has text, or else from the stored name.
            setText(packageNameDraft.trim().ifBlank { packageDisplayName(packageId) }, false)
            setCursor(0)
            layout { it.widthPercent(100f).height(18f) }
        }
        val idField = TextField().apply {
            setTextValidator { it.length <= 64 }
            setText(packageId, false)
            setCursor(0)
            layout { it.widthPercent(100f).height(18f) }
        }
        // lateinit lets the button closures refer to the dialog before apply has finished building
        // it.
        lateinit var dialog: Dialog
        dialog = Dialog().apply {
            setTitle("screen.dbe_npc.binding_editor.dialog.rename_package.title")
            overlay.layout { it.width(284f) }
            addContent(Label().setText(Component.translatable("screen.dbe_npc.binding_editor.option.package_name")))
            addContent(nameField)
            addContent(Label().setText(Component.translatable("screen.dbe_npc.binding_editor.option.package_id")))
            addContent(idField)
            addButton(Button().apply {
                addClass("__confirm-button__")
                text = Component.translatable("screen.dbe_npc.binding_editor.button.confirm")
                // packageId is captured when the dialog opens, so changing the selection later
                // does not redirect the rename.
                setOnClick { renameSelectedPackage(packageId, idField.text, nameField.text, dialog) }
            })
            addButton(Button().apply {
                addClass("__cancel-button__")
                text = Component.translatable("screen.dbe_npc.binding_editor.button.cancel")
                setOnClick { dialog.close() }
            })
            darkenBackground()
        }
        dialog.show(modularUI)
    }

    /**
     * The new id is cleaned by the manifest rules. A blank name falls back to one derived from the
     * cleaned id.
     */
    private fun renameSelectedPackage(
        packageId: String,
        packageIdText: String,
        displayNameText: String,
        dialog: Dialog,
    ) {
        val cleanPackageId = StateTreePackageManifest.cleanPackageId(packageIdText)
        val cleanDisplayName = displayNameText.trim().ifBlank { packageDisplayNameFallback(cleanPackageId) }
        // When neither the id nor the shown name would change, the dialog closes without sending
        // anything.
        if (cleanPackageId == packageId && cleanDisplayName == packageDisplayName(packageId)) {
            showStatus(bindingText("status.package_unchanged"))
            dialog.close()
            return
        }
        DbeNpc.LOGGER.info(
            "state_tree.operation_trace client.send operation={} package={} targetPackage={} displayName={}",
            OP_RENAME_PACKAGE,
            packageId,
            cleanPackageId,
            cleanDisplayName,
        )
        // Local state changes only when the server answers with OP_RENAME_PACKAGE.
        PacketDistributor.sendToServer(C2SRenameStateTreePackagePayload(packageId, cleanPackageId, cleanDisplayName))
        dialog.close()
        showStatus(bindingText("status.renaming_package", cleanDisplayName))
    }

    private fun deleteSelectedPackage() {
        val packageId = selectedPackageId ?: return
        // The group of trees with no package cannot be deleted as a package.
        if (packageId.isBlank()) {
            showStatus(bindingText("error.delete_legacy_tree"))
            return
        }
        DbeNpc.LOGGER.info("state_tree.operation_trace client.send operation={} package={}", OP_DELETE_PACKAGE, packageId)
        PacketDistributor.sendToServer(C2SDeleteStateTreePackagePayload(packageId))
        showStatus(bindingText("status.deleting_package", packageDisplayName(packageId)))
    }

    private fun copySelectedPackage() {
        val sourcePackageId = selectedPackageId ?: return
        if (sourcePackageId.isBlank()) {
            showStatus(bindingText("error.copy_legacy_tree"))
            return
        }
        // The target id is sourcePackageId plus "_copy", e.g. guard_copy, and then guard_copy_2,
        // guard_copy_3 until one is free.
        val targetPackageId = nextCopiedPackageId(sourcePackageId)
        DbeNpc.LOGGER.info(
            "state_tree.operation_trace client.send operation={} sourcePackage={} targetPackage={}",
            OP_COPY_PACKAGE,
            sourcePackageId,
            targetPackageId,
        )
        PacketDistributor.sendToServer(C2SCopyStateTreePackagePayload(sourcePackageId, targetPackageId))
        showStatus(bindingText("status.copying_package", packageDisplayName(sourcePackageId)))
    }

    /**
     * The new tree id is chosen in the selected package. It is registered only when the OP_CREATE
     * reply comes back.
     */
    private fun createStateTreeInSelectedPackage() {
        val id = nextStateTreeId()
        DbeNpc.LOGGER.info("state_tree.operation_trace client.send operation={} tree={}", OP_CREATE, id)
        PacketDistributor.sendToServer(C2SCreateStateTreeDocumentPayload(id))
        showStatus(bindingText("status.creating_tree"))
    }

    /**
     * Only available trees can be deleted. The local lists change in removeConfirmedStateTree
     * after the server confirms.
     */
    private fun deleteSelectedStateTree() {
        val id = selectedTreeId?.takeIf(availableStateTrees::contains) ?: return
        DbeNpc.LOGGER.info("state_tree.operation_trace client.send operation={} tree={}", OP_DELETE, id)
        PacketDistributor.sendToServer(C2SDeleteStateTreeDocumentPayload(id))
        showStatus(bindingText("status.deleting_tree", stateTreeDisplayName(id)))
    }

    private fun copySelectedStateTree() {
        val sourceId = selectedTreeId?.takeIf(availableStateTrees::contains) ?: return
        // The copy's id is derived from the source path, with a numeric suffix added if it is
        // already taken.
        val targetId = nextCopiedStateTreeId(sourceId)
        DbeNpc.LOGGER.info("state_tree.operation_trace client.send operation={} source={} target={}", OP_COPY, sourceId, targetId)
        PacketDistributor.sendToServer(C2SCopyStateTreeDocumentPayload(sourceId, targetId))
        showStatus(bindingText("status.copying_tree", stateTreeDisplayName(sourceId)))
    }

    /**
     * Applies a created or copied package. Its name and entry tree are stored first, then each of
     * its trees is registered, and then the package is selected.
     */
    private fun registerPackageResult(
        packageId: String,
        packageDisplayName: String,
        entryTreeId: String,
        treeIds: List<String>,
        treeDisplayNames: Map<String, String>,
        enterTreeView: Boolean,
    ) {
        // The return inside ifBlank exits this function when the package id is blank.
        val cleanPackageId = packageId.trim().ifBlank { return }
        val cleanDisplayName = packageDisplayName.trim().ifBlank { packageDisplayNameFallback(cleanPackageId) }
        // The entry tree is stored in local form, which is the form packagedTreeId and
        // packageEntryTreeId expect.
        val entryTree = localTreeId(entryTreeId)
        stateTreePackageDisplayNames[cleanPackageId] = cleanDisplayName
        stateTreePackageEntryTrees[cleanPackageId] = entryTree
        // Trees are registered without selection. If editorTreeId is still blank, the first
        // registration jumps into tree mode, but viewMode is set again below, so the final mode
        // depends only on enterTreeView.
        treeIds.map(String::trim).filter(String::isNotBlank).distinct().forEach { treeId ->
            registerAvailableStateTree(
                treeId = treeId,
                displayName = treeDisplayNames[treeId].orEmpty(),
                selectTree = false,
                packageId = cleanPackageId,
                packageDisplayName = cleanDisplayName,
                packageEntryTree = entryTree,
            )
        }
        selectedPackageId = cleanPackageId
        // The selected tree is the full entry tree id from the server, or else the entry tree
        // resolved from local data.
        selectedTreeId = entryTreeId.ifBlank { packageEntryTreeId(cleanPackageId) }
        editorTreeId = selectedTreeId.orEmpty()
        packageNameDraft = cleanDisplayName
        viewMode = if (enterTreeView) ViewMode.TREE_LIST else ViewMode.PACKAGE_LIST
        buildWidgets()
    }

    /**
     * Applies a confirmed package rename. When the id changed, each tree is moved to its new id,
     * the old package is removed, and all trees are re-sent to the parent.
     */
    private fun renameConfirmedPackage(
        oldPackageId: String,
        newPackageId: String,
        displayName: String,
        renamedTreeIds: List<String>,
        renamedTreeDisplayNames: Map<String, String>,
    ) {
        val oldId = oldPackageId.trim()
        // A blank new id keeps the old id, so only the display name changes.
        val newId = newPackageId.trim().ifBlank { oldId }
        if (oldId.isBlank() || newId.isBlank()) return

        val cleanDisplayName = displayName.trim().ifBlank { packageDisplayNameFallback(newId) }
        // The entry tree is read before the old package's metadata can be removed by the cleanup
        // below.
        val previousEntryTree = packageEntryTreeForPackage(oldId)
        var bindingChanged = false
        if (oldId != newId) {
            // Each renamed id is paired with the old tree that has the same local id. Without a
            // match, the old id is rebuilt, e.g. packagedTreeId("guard", "patrol") gives
            // "dbe_npc:state_trees/guard/patrol".
            val oldTreesByLocalId = treesInPackage(oldId).associateBy(::localTreeId)
            renamedTreeIds.map(String::trim).filter(String::isNotBlank).distinct().forEach { newTreeId ->
                val localId = localTreeId(newTreeId)
                val oldTreeId = oldTreesByLocalId[localId] ?: packagedTreeId(oldId, localId)
                // The server's name for the new id wins, or else the old tree's stored name
                // carries over.
                val treeDisplayName = renamedTreeDisplayNames[newTreeId]
                    ?.trim()
                    ?.takeIf(String::isNotBlank)
                    ?: stateTreeDisplayNames[oldTreeId].orEmpty()
                // syncBindings is false so the binding list is saved once after the loop instead
                // of once per tree.
                replaceAvailableStateTree(
                    oldTreeId = oldTreeId,
                    newTreeId = newTreeId,
                    displayName = treeDisplayName,
                    packageId = newId,
                    packageDisplayName = cleanDisplayName,
                    packageEntryTree = previousEntryTree,
                    syncBindings = false,
                )
                // Records whether any moved tree was bound, so the renamed ids get sent to the
                // server.
                bindingChanged = bindingChanged || oldTreeId in currentStateTreeBindings || newTreeId in currentStateTreeBindings
            }
            cleanupPackageIfEmpty(oldId)
            // The parent drops the old package entirely. Its trees were already re-registered
            // under the new id.
            parent.removeStateTreePackage(oldId)
        }

        stateTreePackageDisplayNames[newId] = cleanDisplayName
        stateTreePackageEntryTrees[newId] = previousEntryTree
        packageNameDraft = cleanDisplayName
        // Every tree of the new package is pushed to the parent again so the parent holds the
        // final package name and entry tree.
        treesInPackage(newId).forEach { treeId ->
            parent.registerAvailableStateTree(
                treeId,
                stateTreeDisplayNames[treeId].orEmpty(),
                false,
                newId,
                cleanDisplayName,
                packageEntryTreeForPackage(newId),
            )
        }
        selectedPackageId = newId
        selectedTreeId = packageEntryTreeId(newId) ?: treesInPackage(newId).firstOrNull()
        editorTreeId = selectedTreeId.orEmpty()
        viewMode = ViewMode.PACKAGE_LIST
        // Saves only when a bound tree was renamed. The rebuild always runs because the mode is
        // reset to the package list.
        if (bindingChanged) autoSaveBindings()
        buildWidgets()
    }

    /**
     * Removes a deleted tree from every local collection and from the parent, then repairs the
     * selection.
     */
    private fun removeConfirmedStateTree(treeId: String) {
        val id = treeId.trim().ifBlank { return }
        // The package is read before the tree's mapping is removed, while it can still be looked
        // up.
        val packageId = packageIdForTree(id)
        currentStateTreeBindings.remove(id)
        availableStateTrees.remove(id)
        stateTreeDisplayNames.remove(id)
        stateTreePackageIds.remove(id)
        defaultStateTrees.remove(id)
        updatePackageDefaultMarkers(packageId)
        cleanupPackageIfEmpty(packageId)
        parent.removeAvailableStateTree(id)
        // If the deleted tree was selected, the selection moves to the package's entry tree or its
        // first remaining tree.
        if (selectedTreeId == id) selectedTreeId = packageEntryTreeId(packageId) ?: treesInPackage(packageId).firstOrNull()
        // When the package has no trees left, the view goes back to the package list with the
        // first remaining package selected.
        if (treesInPackage(packageId).isEmpty()) {
            viewMode = ViewMode.PACKAGE_LIST
            selectedPackageId = allPackageIds().firstOrNull()
            selectedTreeId = selectedPackageId?.let(::packageEntryTreeId)
            packageNameDraft = selectedPackageId?.let(::packageDisplayName).orEmpty()
        }
        editorTreeId = selectedTreeId.orEmpty()
        // The binding list is saved even if the deleted tree was not bound.
        autoSaveBindings()
        buildWidgets()
    }

    /**
     * Rebuilds the default markers of one package. A null list means recompute from the current
     * defaults, and a given list replaces them. Only available trees of that package are kept,
     * e.g. [a, x] where x is in another package keeps [a].
     */
    private fun updatePackageDefaultMarkers(packageId: String, packageDefaultTreeIds: List<String>? = null) {
        val cleanPackageId = packageId.trim().ifBlank { return }
        val validDefaults = (packageDefaultTreeIds ?: defaultStateTrees.filter { packageIdForTree(it) == cleanPackageId })
            .map(String::trim)
            .filter { it in availableStateTrees && packageIdForTree(it) == cleanPackageId }
            .distinct()
        // Every default of this package is cleared before the valid ones are added back, so
        // removed defaults do not linger.
        defaultStateTrees.removeIf { packageIdForTree(it) == cleanPackageId }
        defaultStateTrees += validDefaults
        // The package marker exists exactly when the package has at least one valid default tree.
        if (validDefaults.isEmpty()) defaultStateTreePackages.remove(cleanPackageId) else defaultStateTreePackages += cleanPackageId
        parent.updateDefaultStateTreePackage(cleanPackageId, validDefaults)
    }

    /**
     * Replaces one package's defaults with the server's list. Unlike updatePackageDefaultMarkers,
     * listed trees are filtered only by being available, not by belonging to the package.
     */
    private fun applyDefaultStateTreePackageSnapshot(packageId: String, defaultTreeIds: List<String>, selectedTreeId: String) {
        val cleanPackageId = packageId.trim().ifBlank { return }
        availableStateTrees.filter { packageIdForTree(it) == cleanPackageId }.forEach(defaultStateTrees::remove)
        val validDefaults = defaultTreeIds.map(String::trim).filter(availableStateTrees::contains).distinct()
        defaultStateTrees += validDefaults
        if (validDefaults.isEmpty()) defaultStateTreePackages.remove(cleanPackageId) else defaultStateTreePackages += cleanPackageId
        // The reply's tree is selected only when it is still available. Otherwise just the package
        // selection is updated.
        val treeId = selectedTreeId.trim().takeIf(availableStateTrees::contains)
        if (treeId != null) {
            this.selectedTreeId = treeId
            selectedPackageId = cleanPackageId
            editorTreeId = treeId
        } else {
            selectedPackageId = cleanPackageId
        }
        parent.updateDefaultStateTreePackage(cleanPackageId, validDefaults)
        buildWidgets()
    }

    /**
     * Drops every tree of a deleted package from the bindings, the available list, the defaults
     * and the name maps, then removes the package's own metadata here and in the parent.
     */
    private fun removeConfirmedStateTreePackage(packageId: String) {
        val id = packageId.trim().ifBlank { return }
        val trees = availableStateTrees.filter { packageIdForTree(it) == id }.toSet()
        currentStateTreeBindings.removeAll(trees)
        availableStateTrees.removeAll(trees)
        defaultStateTrees.removeAll(trees)
        trees.forEach { treeId ->
            stateTreeDisplayNames.remove(treeId)
            stateTreePackageIds.remove(treeId)
        }
        stateTreePackageDisplayNames.remove(id)
        stateTreePackageEntryTrees.remove(id)
        defaultStateTreePackages.remove(id)
        parent.removeStateTreePackage(id)
        viewMode = ViewMode.PACKAGE_LIST
        // After deletion the first remaining package is selected, or none when no packages are
        // left.
        selectedPackageId = allPackageIds().firstOrNull()
        selectedTreeId = selectedPackageId?.let(::packageEntryTreeId)
        packageNameDraft = selectedPackageId?.let(::packageDisplayName).orEmpty()
        editorTreeId = selectedTreeId.orEmpty()
        // The binding list is saved unconditionally, since any bound tree of the package is now
        // gone.
        autoSaveBindings()
        buildWidgets()
    }

    /**
     * An unknown operation falls back to the package id, or else to the tree id.
     */
    private fun successMessage(operation: String, treeId: String, sourceTreeId: String): String = when (operation) {
        OP_CREATE_PACKAGE -> bindingText("success.created_package", packageDisplayName(sourceTreeId))
        OP_CREATE -> bindingText("success.created_tree", stateTreeDisplayName(treeId))
        OP_COPY -> bindingText("success.copied_tree", stateTreeDisplayName(treeId))
        OP_DELETE -> bindingText("success.deleted_tree", stateTreeDisplayName(treeId))
        OP_RENAME_PACKAGE -> bindingText("success.renamed_package", packageDisplayName(sourceTreeId))
        OP_COPY_PACKAGE -> bindingText("success.copied_package", packageDisplayName(sourceTreeId))
        OP_DELETE_PACKAGE -> bindingText("success.deleted_package", packageDisplayName(sourceTreeId))
        OP_SET_DEFAULT -> bindingText("success.set_default", stateTreeDisplayName(treeId))
        OP_CLEAR_DEFAULT -> bindingText("success.cleared_default", stateTreeDisplayName(treeId))
        else -> sourceTreeId.ifBlank { treeId }
    }

    /**
     * A package is enabled when any of its trees is bound. The two lists together hold every
     * package exactly once.
     */
    private fun enabledPackageRows(): List<StateTreeListRow> =
        allPackageIds().filter(::packageHasEnabledTree).map(StateTreeListRow::Package)

    private fun disabledPackageRows(): List<StateTreeListRow> =
        allPackageIds().filterNot(::packageHasEnabledTree).map(StateTreeListRow::Package)

    private fun packageHasEnabledTree(packageId: String): Boolean =
        treesInPackage(packageId).any(currentStateTreeBindings::contains)

    private fun enabledStateTrees(): List<String> =
        selectedPackageTrees().filter(currentStateTreeBindings::contains)

    private fun disabledStateTrees(): List<String> =
        selectedPackageTrees().filterNot(currentStateTreeBindings::contains)

    /**
     * Empty when no package is selected.
     */
    private fun selectedPackageTrees(): List<String> =
        selectedPackageId?.let(::treesInPackage).orEmpty()

    /**
     * The entry tree sorts first because false sorts before true. The rest sort by short id, e.g.
     * trees b, main, a with entry main give main, a, b.
     */
    private fun treesInPackage(packageId: String): List<String> =
        availableStateTrees
            .filter { packageIdForTree(it) == packageId }
            .distinct()
            .sortedWith(compareBy<String> { it != packageEntryTreeId(packageId) }.thenBy { shortStateTreeId(it) })

    /**
     * The new id takes the old id's position. If the new id is already in the list, the old one is
     * just removed, so no duplicate appears.
     */
    private fun replaceStateTreeId(list: MutableList<String>, oldId: String, newId: String): Boolean {
        val index = list.indexOf(oldId)
        if (index < 0) return false
        list.removeAt(index)
        if (newId !in list) list.add(index.coerceAtMost(list.size), newId)
        return true
    }

    /**
     * The first tree in a package is "main", then state_tree_2, state_tree_3 and so on. Example:
     * guard already holding main and state_tree_2 gives dbe_npc:state_trees/guard/state_tree_3.
     */
    private fun nextStateTreeId(): String {
        // Uses the selected package, or else the first non-blank package, or else default_npc.
        val packageId = selectedPackageId?.takeIf(String::isNotBlank)
            ?: allPackageIds().firstOrNull { it.isNotBlank() }
            ?: "default_npc"
        val existing = availableStateTrees.toSet()
        val base = packagedTreeId(packageId, "main")
        if (base !in existing) return base
        var index = 2
        while (packagedTreeId(packageId, "state_tree_$index") in existing) index++
        return packagedTreeId(packageId, "state_tree_$index")
    }

    /**
     * Returns default_npc, or else the lowest free default_npc_N starting at 2. The blank group is
     * ignored.
     */
    private fun nextPackageId(): String {
        val existing = allPackageIds().filter(String::isNotBlank).toSet()
        val base = "default_npc"
        if (base !in existing) return base
        var index = 2
        while ("${base}_$index" in existing) index++
        return "${base}_$index"
    }

    private fun nextCopiedPackageId(sourcePackageId: String): String {
        val existing = allPackageIds().filter(String::isNotBlank).toSet()
        val base = "${sourcePackageId}_copy"
        if (base !in existing) return base
        var index = 2
        while ("${base}_$index" in existing) index++
        return "${base}_$index"
    }

    /**
     * Example: if a copied id already exists, it becomes id_2, then id_3, until a free id is
     * found.
     */
    private fun nextCopiedStateTreeId(sourceId: String): String {
        val existing = availableStateTrees.toSet()
        val base = copiedStateTreeBaseId(sourceId)
        if (base !in existing) return base
        var index = 2
        while ("${base}_$index" in existing) index++
        return "${base}_$index"
    }

    /**
     * Finds the full id of the package's entry tree among the available trees. It falls back to
     * the package's first tree in list order (not sorted order), and returns null when the package
     * has no trees.
     */
    private fun packageEntryTreeId(packageId: String): String? {
        val trees = availableStateTrees.filter { packageIdForTree(it) == packageId }
        if (trees.isEmpty()) return null
        val entryTree = packageEntryTreeForPackage(packageId)
        val entryId = packagedTreeId(packageId, entryTree)
        return trees.firstOrNull { it == entryId } ?: trees.firstOrNull()
    }

    /**
     * Builds a full id from a package and a local id. A blank local id becomes main, e.g.
     * ("guard", " ") gives dbe_npc:state_trees/guard/main.
     */
    private fun packagedTreeId(packageId: String, localTreeId: String): String {
        val localId = localTreeId.trim().ifBlank { "main" }
        return "dbe_npc:state_trees/$packageId/$localId"
    }

    /**
     * An unparseable id just gets "_copy" appended. Otherwise a path with two or more tree
     * segments keeps its package and suffixes the last segment, e.g. [guard, patrol] gives
     * namespace:state_trees/guard/patrol_copy. A single segment produces a new package named
     * segment_copy with a main tree.
     */
    private fun copiedStateTreeBaseId(sourceId: String): String {
        val source = ResourceLocation.tryParse(sourceId.trim()) ?: return "${sourceId}_copy"
        val namespace = source.namespace.ifBlank { "dbe_npc" }
        val segments = StateTreeIdRules.treeSegments(source)
        return if (segments.size >= 2) {
            val packagePath = segments.dropLast(1).joinToString("/")
            val localId = segments.last()
            "$namespace:state_trees/$packagePath/${localId}_copy"
        } else {
            val sourcePackage = segments.firstOrNull()?.ifBlank { "default_npc" } ?: "default_npc"
            val newPackageId = "${sourcePackage}_copy"
            "$namespace:state_trees/$newPackageId/main"
        }
    }

    /**
     * Records a tree's package. An explicit package id wins over one inferred from the tree id,
     * and when both are blank the mapping is removed, so the tree falls into the group with no
     * package.
     */
    private fun registerStateTreePackage(
        treeId: String,
        packageId: String = "",
        packageDisplayName: String = "",
        packageEntryTree: String = "",
    ) {
        val cleanTreeId = treeId.trim().ifBlank { return }
        val explicitPackageId = packageId.trim()
        val cleanPackageId = explicitPackageId.ifBlank { inferPackageId(cleanTreeId) }
        if (cleanPackageId.isBlank()) {
            stateTreePackageIds.remove(cleanTreeId)
            return
        }
        stateTreePackageIds[cleanTreeId] = cleanPackageId
        val cleanDisplayName = packageDisplayName.trim()
        // A given display name replaces the stored one. Without one, a fallback is stored only if
        // nothing is stored yet.
        if (cleanDisplayName.isNotBlank()) {
            stateTreePackageDisplayNames[cleanPackageId] = cleanDisplayName
        } else {
            val existingDisplayName = stateTreePackageDisplayNames[cleanPackageId]
            if (existingDisplayName.isNullOrBlank()) stateTreePackageDisplayNames[cleanPackageId] = packageDisplayNameFallback(cleanPackageId)
        }
        val cleanEntryTree = packageEntryTree.trim()
        // An entry tree is likewise overwritten only when given explicitly, and defaults to main
        // for a new package.
        if (cleanEntryTree.isNotBlank()) {
            stateTreePackageEntryTrees[cleanPackageId] = cleanEntryTree
        } else {
            val existingEntryTree = stateTreePackageEntryTrees[cleanPackageId]
            if (existingEntryTree.isNullOrBlank()) stateTreePackageEntryTrees[cleanPackageId] = "main"
        }
    }

    /**
     * Removes a package's name, entry tree and default marker once no available tree belongs to
     * it. The blank group is skipped.
     */
    private fun cleanupPackageIfEmpty(packageId: String) {
        if (packageId.isBlank()) return
        if (availableStateTrees.any { packageIdForTree(it) == packageId }) return
        stateTreePackageDisplayNames.remove(packageId)
        stateTreePackageEntryTrees.remove(packageId)
        defaultStateTreePackages.remove(packageId)
    }

    /**
     * Uses the stored mapping when non-blank, or else infers the package from the id. An empty
     * result means the tree has no package.
     */
    private fun packageIdForTree(treeId: String): String {
        val cleanTreeId = treeId.trim()
        val explicitPackageId = stateTreePackageIds[cleanTreeId]
        if (!explicitPackageId.isNullOrBlank()) return explicitPackageId
        return inferPackageId(cleanTreeId)
    }

    private fun inferPackageId(treeId: String): String {
        // tryParse returns null for text that is not a valid resource location, which gives the
        // empty package.
        val location = ResourceLocation.tryParse(treeId.trim()) ?: return ""
        return StateTreeIdRules.packageId(location).orEmpty()
    }

    private fun localTreeId(treeId: String): String {
        // An unparseable id is treated as the local id main.
        val location = ResourceLocation.tryParse(treeId.trim()) ?: return "main"
        return StateTreeIdRules.treeLocalId(location)
    }

    /**
     * Collects package ids from names, entry trees and tree mappings, so the empty id appears
     * whenever some tree has no package. The result is sorted by lowercase display name and then
     * by id.
     */
    private fun allPackageIds(): List<String> {
        val results = mutableListOf<String>()
        results += stateTreePackageDisplayNames.keys
        results += stateTreePackageEntryTrees.keys
        results += availableStateTrees.map(::packageIdForTree)
        return results.distinct().sortedWith(compareBy<String> { packageDisplayName(it).lowercase(Locale.ROOT) }.thenBy { it })
    }

    private fun packageDisplayName(packageId: String): String {
        // The blank package id is shown with the translated "unassigned" label.
        if (packageId.isBlank()) return bindingText("list.unassigned")
        val explicitDisplayName = stateTreePackageDisplayNames[packageId]
        if (!explicitDisplayName.isNullOrBlank()) return explicitDisplayName
        return packageDisplayNameFallback(packageId)
    }

    private fun packageEntryTreeForPackage(packageId: String): String {
        val explicitEntryTree = stateTreePackageEntryTrees[packageId]
        if (!explicitEntryTree.isNullOrBlank()) return explicitEntryTree
        return "main"
    }

    /**
     * Turns underscores into spaces, e.g. guard_npc gives "guard npc". An id made only of
     * underscores would trim to blank, so the raw id is returned instead.
     */
    private fun packageDisplayNameFallback(packageId: String): String =
        packageId.replace('_', ' ').trim().ifBlank { packageId }

    /**
     * Keeps the text after the namespace and the last slash, e.g. dbe_npc:state_trees/guard/main
     * gives main. A trailing slash would leave blank, so the whole id is returned.
     */
    internal fun shortStateTreeId(id: String): String =
        id.substringAfter(':', id).substringAfterLast('/').ifBlank { id }

    /**
     * Shows "name(shortId)", or just the short id when the stored name equals it.
     */
    private fun stateTreeDisplayName(id: String): String {
        val shortId = shortStateTreeId(id)
        val display = stateTreeRawDisplayName(id)
        return if (display == shortId) shortId else "$display($shortId)"
    }

    /**
     * A tree with no stored name uses a fixed fallback label.
     */
    private fun stateTreeRawDisplayName(id: String): String = stateTreeDisplayNames[id]
        ?.takeIf(String::isNotBlank)
        ?: "状态树"

    /**
     * Appends the id in parentheses only when the package is named and its name differs from the
     * id.
     */
    private fun packageDisplayText(packageId: String): String {
        val display = packageDisplayName(packageId)
        return if (packageId.isBlank() || display == packageId) {
            display
        } else {
            "$display($packageId)"
        }
    }

    /**
     * Closing this screen (for example with Escape) returns to the parent editor instead of
     * closing the GUI.
     */
    override fun onClose() {
        minecraft?.setScreen(parent)
    }

    /**
     * Pauses the game in single player while the screen is open.
     */
    override fun isPauseScreen(): Boolean = true

    /**
     * List rows compare by id, which the selection test and the double-click test both depend on.
     */
    private sealed class StateTreeListRow {
        data class Package(val packageId: String) : StateTreeListRow()
        data class Tree(val id: String) : StateTreeListRow()
    }

    private enum class ViewMode {
        PACKAGE_LIST,
        TREE_LIST,
    }

    /**
     * The operation names are the values handleStateTreeOperationResult matches against and that
     * the trace logs print. DOUBLE_CLICK_MS is the longest gap in milliseconds between two clicks
     * on one row that still counts as a double click.
     */
    private companion object {
        const val OP_CREATE = "create"
        const val OP_COPY = "copy"
        const val OP_DELETE = "delete"
        const val OP_CREATE_PACKAGE = "create_package"
        const val OP_RENAME_PACKAGE = "rename_package"
        const val OP_COPY_PACKAGE = "copy_package"
        const val OP_DELETE_PACKAGE = "delete_package"
        const val OP_SET_DEFAULT = "set_default"
        const val OP_CLEAR_DEFAULT = "clear_default"
        const val DOUBLE_CLICK_MS = 300L
    }
}
