package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.blueprint.ActionNotifyGraphDraftOwner
import cn.velvatec.model.ModelIndex
import cn.velvatec.tools.storage.pack.LocalPackIndex
import cn.velvatec.ui.animation_editor.inspector.AnimationEditorTypedActionInspector
import cn.velvatec.ui.animation_editor.inspector.AnimationEditorTypedDetailsInspector
import cn.velvatec.ui.animation_editor.inspector.AnimationEditorTypedParticleGlowInspector
import cn.velvatec.ui.animation_editor.menu.AnimationEditorModelSwitchUnsavedDialog
import cn.velvatec.ui.animation_editor.menu.AnimationEditorTypedContextMenuElement
import cn.velvatec.ui.animation_editor.preview.AnimationEditorTypedViewportElement
import cn.velvatec.ui.animation_editor.timeline.AnimationEditorTypedTimelineElement
import cn.velvatec.ui.editor.SparkEditor
import cn.velvatec.ui.skill_editor.SkillEditorSelection
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import com.lowdragmc.lowdraglib2.editor.ui.Editor
import com.lowdragmc.lowdraglib2.editor.ui.EditorLayout
import com.lowdragmc.lowdraglib2.editor.ui.EditorLayoutStore
import com.lowdragmc.lowdraglib2.editor.ui.SplittableWindow
import com.lowdragmc.lowdraglib2.gui.ui.elements.SplitView
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import com.lowdragmc.lowdraglib2.gui.ui.layout.LayoutProperties
import com.lowdragmc.lowdraglib2.gui.ui.style.StyleOrigin
import kotlin.Pair
import java.util.UUID
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import org.lwjgl.glfw.GLFW

class AnimationEditor : SparkEditor, ActionNotifyGraphDraftOwner {
    private val navigationParent: Screen?
    private val view: AnimationEditorViews
    private val legacyOwner: AnimationEditorScreen?
    private val typedViewport: AnimationEditorTypedViewportElement?
    private val typedTimeline: AnimationEditorTypedTimelineElement?
    private lateinit var selectedTab: String
    private lateinit var lastConnectedTab: String
    private var navigatorRowsSignature: String? = null
    private var inspectorProjectionSignature: String? = null
    private var sidebarsEqualized: Boolean = false
    private var modelSelectorState: Pair<ModelIndex, Boolean>? = null
    private var detailsInspector: AnimationEditorTypedDetailsInspector? = null
    private var actionInspector: AnimationEditorTypedActionInspector? = null
    private var particleGlowInspector: AnimationEditorTypedParticleGlowInspector? = null
    private var particleGlowEditorNodeId: UUID? = null
    private val navigatorContextMenu: AnimationEditorTypedContextMenuElement
    private lateinit var skillTab: String
    private var skillPackAvailable: Boolean = false
    private lateinit var selectSkillTab: (String) -> Unit
    private lateinit var openSkillAsset: (String, String) -> Unit
    private lateinit var resolveSkillExit: (() -> Unit) -> Unit

    /**
     * Only "glow_override" gets a dedicated inspector, and only when exactly one node is selected;
     * any other case does nothing.
     */
    internal fun openDedicatedInspectorField(fieldName: String) {
        if (fieldName != "glow_override") return
        val document = legacyOwner?.document ?: return
        val node = document.selectedNodes().singleOrNull() ?: return
        particleGlowEditorNodeId = node.guid
        detailsInspector?.detach()
        // Clearing the signature makes the sync below rebuild the inspector instead of skipping it
        // as unchanged.
        inspectorProjectionSignature = null
        syncInspectorProjection(document)
    }

    private fun endTypedInspectorUndo() {
        detailsInspector?.endUndoTransaction()
        actionInspector?.endUndoTransaction()
        particleGlowInspector?.endUndoTransaction()
        endSimpleSelectionUndo()
    }

    override fun getTitle(): Component = TITLE

    override fun saveLayoutAndCloseFloating() {
        // The layout is stored before the base call closes floating windows, so the saved state
        // still includes them.
        EditorLayoutStore.save(LAYOUT_ID, captureLayout())
        super.saveLayoutAndCloseFloating()
    }

    override fun exit(onFinish: Runnable?) {
        // The skill side resolves first; after it, inspector undo closes and unsaved animation
        // changes are settled before the editor really exits.
        resolveSkillExit {
            endTypedInspectorUndo()
            val finish = { super.exit(onFinish) }
            if (legacyOwner == null) finish() else legacyOwner.resolveUnsavedForExit(finish)
        }
    }

    private fun animationDefaultLayout(): EditorLayout = EditorLayout(
        SplittableWindow.LayoutConfig(
            "root", false, 19f,
            animationDefaultLayoutLeaf("left"),
            SplittableWindow.LayoutConfig(
                null, false, 76.5f,
                SplittableWindow.LayoutConfig(
                    null, true, 58f,
                    animationDefaultLayoutLeaf("center"),
                    animationDefaultLayoutLeaf("bottom")
                ),
                animationDefaultLayoutLeaf("right")
            )
        ),
        emptyList()
    )

    internal fun openSkill(packId: String, assetId: String) = openSkillAsset(packId, assetId)

    private fun openSkillManagement(preferredPack: String?) {
        val packs = SkillEditorSelection.loadedPacks()
        // Prefer the requested pack, then the current selection, then the first loaded pack.
        val pack = listOfNotNull(preferredPack, SkillEditorSelection.pack).firstOrNull(packs::contains)
            ?: packs.firstOrNull()
        skillPackAvailable = pack != null
        pack?.let(SkillEditorSelection::selectPack)
        selectSkillTab("skills")
    }

    private fun setInspectorVisible(visible: Boolean) {
        val inspector = rightWindow.leftTop
        inspector.expand()
        // The inspector dock is always expanded with its collapse button hidden; the whole dock is
        // shown or hidden instead.
        inspector.collapseButton.setDisplay(false)
        setDockVisible(rightWindow, visible)
        if (visible) {
            inspector.selectView(view.inspectorView)
            // Showing the dock again resets the flag so the sidebar widths are equalized once
            // more.
            sidebarsEqualized = false
        }
        syncInspectorToggle()
    }

    private fun configureModelSelector() {
        val owner = legacyOwner
        view.modelRow.setDisplay(owner != null)
        view.navigatorView.packRow.setDisplay(owner != null)
        owner ?: return
        val packs = LocalPackIndex.listPackIds().associateWith(owner::typedModelOptions)
        // Only packs that offer models are listed, plus the current pack, which always stays
        // selectable even with no models.
        view.navigatorView.packSelector.setCandidates((packs.filterValues { it.isNotEmpty() }.keys + owner.packId).distinct())
        view.navigatorView.packSelector.setSelected(owner.packId, false)
        view.navigatorView.packSelector.setOnValueChanged { pack ->
            packs[pack].orEmpty().takeIf { it.isNotEmpty() }?.let { modelIndices ->
                val selected = modelIndices.firstOrNull { it.pack == pack && it.categoryName == "entity" && it.id == "bip" }
                    ?: modelIndices.firstOrNull { it.pack == pack && it.categoryName == "entity" }
                    ?: modelIndices.first()
                owner.typedOpenModel(selected, selectedTab, pack)
            } ?: owner.typedRefreshPackOptions(pack)
        }
        view.modelSelector.setCandidates(owner.typedModelOptions(owner.packId))
        view.modelSelector.style { it.tooltips(Component.translatable("screen.dbe_npc.animation_editor.model_selector.tooltip")) }
        syncModelSelectorState()
        view.modelSelector.setOnValueChanged { requestModelSwitch(it, owner.packId) }
    }

    private fun syncModelSelectorState() {
        val owner = legacyOwner ?: return
        val pending = owner.typedPendingModelSwitch()
        view.navigatorView.packSelector.setSelected(owner.packId, false)
        // The pack selector is only usable with no switch pending and more than one pack to choose
        // from.
        view.navigatorView.packSelector.setActive(pending == null && view.navigatorView.packSelector.candidates.size > 1)
        val state = owner.document.modelIndex to
            (pending == null && view.modelSelector.candidates.size > 1)
        // The cached pair skips selector updates when the model and the enabled state are both
        // unchanged.
        if (state == modelSelectorState) return
        modelSelectorState = state
        view.modelSelector.setSelected(state.first, false)
        view.modelSelector.setActive(state.second)
    }

    private fun requestModelSwitch(modelIndex: ModelIndex, targetPack: String) {
        val owner = legacyOwner ?: return
        // Clearing the cached state forces the next sync to reapply selection and activity,
        // undoing the value the user just picked in the selector.
        modelSelectorState = null
        // Picking the model and pack that are already open, or asking while another switch is
        // pending, only restores the selector to the document's real state.
        if (modelIndex == owner.document.modelIndex && targetPack == owner.packId || owner.typedPendingModelSwitch() != null) {
            syncModelSelectorState()
            return
        }
        // Open inspector undo transactions are closed before any dialog or model load, so edits to
        // the outgoing document are not merged with later ones.
        endTypedInspectorUndo()
        owner.resolveUnsavedForExit {
            // Only a dirty document gets the save-or-discard dialog; a clean one switches straight
            // away.
            if (owner.document.dirty) {
                AnimationEditorModelSwitchUnsavedDialog(
                    "[${owner.packId}] ${owner.document.modelIndex.displayName}",
                    "[$targetPack] ${modelIndex.displayName}",
                    { owner.typedSaveForModelSwitch(modelIndex, selectedTab, targetPack) },
                    { owner.typedOpenModel(modelIndex, selectedTab, targetPack) },
                ).show(editorUi())
            } else owner.typedOpenModel(modelIndex, selectedTab, targetPack)
        }
        // Runs right after the request, while a switch may still be pending, so both selectors are
        // disabled until it resolves.
        syncModelSelectorState()
    }

    private fun equalizeSidebars(): Boolean {
        val navigator = view.navigatorView.window ?: return false
        val inspector = view.inspectorView.window ?: return false
        val parent = inspector.parentWindow ?: return false
        val split = parent.splitView as? SplitView.Horizontal ?: return false
        val generation = "animation-editor-inspector-split"
        // The id marks a split that has already been patched, so the capture listener is added
        // once per split view, not on every equalize call.
        if (split.id != generation) {
            split.id = generation
            // Run the divider's existing mouse-down listeners in the capture phase and stop the event while this split is dragged.
            val bubbleListeners = split.getBubbleListeners("mouseDown")
            // The bubble listeners are copied before the capture listener is added, so the new
            // listener only replays the ones that existed at that moment.
            val dividerListeners = bubbleListeners.toList()
            split.addEventListener("mouseDown", { event ->
                for (listener in dividerListeners) listener.handleEvent(event)
                if (editorUi().dragHandler.dragSource === split) event.stopPropagation()
            }, true)
        }
        val width = split.contentWidth
        val navigatorWidth = navigator.sizeWidth
        // Before layout, widths can still be zero; returning false lets the caller try again later
        // instead of dividing by zero.
        if (width <= 0f || navigatorWidth <= 0f) return false
        // Important-origin width and flex rules on either pane would override the percentage set
        // below, so they are dropped first.
        listOf(split.first, split.second).forEach {
            it.styleBag.removeCandidates(LayoutProperties.WIDTH) { candidate -> candidate.origin() == StyleOrigin.IMPORTANT }
            it.styleBag.removeCandidates(LayoutProperties.FLEX) { candidate -> candidate.origin() == StyleOrigin.IMPORTANT }
        }
        // Divider percentage of the first pane, chosen so the inspector matches the navigator's
        // width: with width 1000 and navigator 190, an inspector on the first side gets 19%,
        // otherwise 81%.
        split.setPercentage((if (parent.first === inspector) navigatorWidth else width - navigatorWidth) / width * 100f)
        return true
    }

    private fun isInspectorVisible(): Boolean = isDockVisible(rightWindow)

    private fun syncInspectorToggle() {
        val visible = isInspectorVisible()
        view.inspectorToggle.setText(Component.literal(if (visible) ">" else "<"))
        view.inspectorToggle.style {
            it.tooltips(Component.translatable(if (visible) "screen.dbe_npc.animation_editor.bbs.details.collapse" else "screen.dbe_npc.animation_editor.bbs.details.expand"))
        }
    }

    /**
     * Returning false hands the key on to other handlers. Every Escape branch returns true, so the
     * order of checks sets which open thing Escape closes first.
     */
    internal fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (editorUi().select("#tag-input-capture").findFirst().isPresent) return false
        // Leave keys to an open confirm dialog.
        if (editorUi().select(".animation-editor-confirm-dialog").findFirst().isPresent) return false
        // Outside the "actions" skill tab, only Escape is handled here, and it closes the editor.
        if (skillTab != "actions") {
            if (editorUi().select("#attribute-invalid-exit").findFirst().isPresent) return false
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                close()
                return true
            }
            return false
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && navigatorContextMenu.dismissOnEscape()) return true
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && hasFocusedTypedTextField()) {
            blurFocusedTypedTextFields()
            return true
        }
        // While any text field has focus, keys other than Escape reach the field and not the
        // editor shortcuts.
        if (editorUi().focusedElement is TextField) return false
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && view.findReplaceHost.isDisplayed) {
            closeFindReplacePanel()
            return true
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && typedTimeline?.dismissContextMenuOnEscape() == true) return true
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && typedViewport?.dismissContextMenuOnEscape() == true) return true
        // Escape hides the inspector only when the editor is not inside the workspace shell
        // screen.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && isInspectorVisible() && navigationParent !is DbeWorkspaceTypedShellScreen) {
            endTypedInspectorUndo()
            setInspectorVisible(false)
            return true
        }
        // Escape leaves the curves tab for the last connected tab rather than closing the editor.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && selectedTab == "curves") {
            selectTab(lastConnectedTab)
            return true
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            close()
            return true
        }
        if (keyCode == GLFW.GLFW_KEY_F2 && focusVisibleRenameTarget()) return true
        if (hasFocusedTypedTextField()) return false
        // A key the owner handles may change rows or inspector content, so both signatures are
        // cleared to force a full resync.
        if (legacyOwner?.typedKeyPressed(keyCode, typedKeyboardState(modifiers)) == true) {
            navigatorRowsSignature = null
            inspectorProjectionSignature = null
            syncNavigatorProjection()
            syncLegacyFooter()
            return true
        }
        return false
    }

    constructor(parent: Screen?) : this(parent, AnimationEditorViews(), null, null, null)

    /**
     * Opening with a preferred pack goes straight to skill management.
     */
    constructor(parent: Screen?, preferredPack: String?) : this(parent) {
        openSkillManagement(preferredPack)
    }

    constructor(
        navigationParent: Screen?,
        legacyOwner: AnimationEditorScreen,
        viewport: AnimationEditorTypedViewportElement,
        timeline: AnimationEditorTypedTimelineElement,
    ) : this(navigationParent, AnimationEditorViews().mount(timeline, viewport), legacyOwner, viewport, timeline)

    override fun onPrepareInspectorView() = Unit
    override fun onPrepareHistoryView() = Unit
    override fun onPrepareResourceView() = Unit

    override fun createNewEditorInstance(): Editor = AnimationEditor(navigationParent)

    override fun initMenus() {
        menuContainer.addChild(viewMenu.createMenuTab())
    }

    companion object {
        private const val LAYOUT_ID = "spark.animation_editor.v3"
        private val TITLE: MutableComponent = Component.translatable("screen.dbe_npc.animation_editor.title")
    }
}
