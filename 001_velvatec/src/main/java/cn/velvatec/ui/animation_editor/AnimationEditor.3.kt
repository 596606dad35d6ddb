/*
 * Runs an animation editor inside a split-window layout and hands document state and most key
 * handling to an optional legacy owner screen. When an owner is present, model switches and exit
 * wait on the owner's runAfterActiveActionResolved, and open inspector undo transactions are ended
 * before each of these changes. The signature fields cache what was last projected, so the sync
 * methods can skip work when nothing changed, and setting one to null forces the next sync to
 * rebuild. Escape is handled as an ordered cascade, from context menus and focused fields through
 * find/replace and the inspector, ending with closing the editor.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.blueprint.ActionNotifyGraphDraftOwner
import cn.velvatec.model.ModelIndex
import cn.velvatec.tools.editor.SparkEditor
import com.lowdragmc.lowdraglib2.editor.ui.Editor
import com.lowdragmc.lowdraglib2.editor.ui.EditorLayout
import com.lowdragmc.lowdraglib2.editor.ui.EditorLayoutStore
import com.lowdragmc.lowdraglib2.editor.ui.SplittableWindow
import com.lowdragmc.lowdraglib2.gui.ui.elements.SplitView
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import com.lowdragmc.lowdraglib2.gui.ui.layout.LayoutProperties
import com.lowdragmc.lowdraglib2.gui.ui.style.StyleOrigin
import java.util.UUID
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import org.lwjgl.glfw.GLFW

class AnimationEditor :
    SparkEditor,
    ActionNotifyGraphDraftOwner
{
    companion object {
        private val TITLE: MutableComponent = Component.translatable("screen.dbe_npc.animation_editor.bbs.title")
    }

    // focusVisibleRenameTarget forces DETAILS before syncing, so the node name field it focuses is
    // part of the projected inspector.
    private enum class InspectorMode { DETAILS, PREVIEW }

    private val navigationParent: Screen?
    private val view: AnimationEditorViews
    // This is null for editors built with the one-argument constructor, and every method that
    // needs the owner returns early or falls back when it is null.
    private val legacyOwner: AnimationEditorScreen?
    private val typedViewport: AnimationEditorTypedViewportElement?
    private val typedTimeline: AnimationEditorTypedTimelineElement?
    private var selectedTab = "actions"
    // Escape on the "curves" tab switches back to this tab instead of closing the editor.
    private var lastConnectedTab = "actions"
    // keyPressed resets this to null after the owner handles a key, so syncNavigatorProjection
    // rebuilds the rows instead of treating them as unchanged.
    private var navigatorRowsSignature: String? = null
    // Setting this to null makes the next syncInspectorProjection rebuild the inspector even if
    // the selection looks the same.
    private var inspectorProjectionSignature: String? = null
    // setInspectorVisible resets this to false each time the inspector is shown.
    private var sidebarsEqualized = false
    // Holds the model shown by the selector and whether the selector is enabled; null means the
    // next syncModelSelectorState must reapply both.
    private var modelSelectorState: Pair<ModelIndex, Boolean>? = null
    private var detailsInspector: AnimationEditorTypedDetailsInspector? = null
    private var actionInspector: AnimationEditorTypedActionInspector? = null
    private var notificationInspector: AnimationEditorTypedNotificationInspector? = null
    private var particleGlowInspector: AnimationEditorTypedParticleGlowInspector? = null
    // The guid of the single node whose glow_override field is opened through
    // openDedicatedInspectorField.
    private var particleGlowEditorNodeId: UUID? = null
    private var simpleSelectionField: TextField? = null
    private val navigatorContextMenu: AnimationEditorTypedContextMenuElement
    private val previewPlaybackSpeedField: TextField
    private val findReplaceSearchField: TextField
    private val findReplaceReplacementField: TextField

    // Only "glow_override" is acted on, and only when exactly one node is selected. The details
    // inspector is detached and the signature cleared so the following sync builds the dedicated
    // view rather than skipping as unchanged.
    fun openDedicatedInspectorField(fieldName: String) {
        if (fieldName != "glow_override") return
        val owner = legacyOwner ?: return
        val document = owner.document
        val node = document.selectedNodes().singleOrNull() ?: return
        particleGlowEditorNodeId = node.guid
        detailsInspector?.detach()
        inspectorProjectionSignature = null
        syncInspectorProjection(document)
    }

    // Ends any open undo transaction on the inspectors and the simple selection field, so an edit
    // in progress is closed before the document, model or view changes under it.
    private fun endTypedInspectorUndo() {
        detailsInspector?.endUndoTransaction()
        actionInspector?.endUndoTransaction()
        particleGlowInspector?.endUndoTransaction()
        endSimpleSelectionUndo()
    }

    // Builds a standalone editor with fresh views and no owner, viewport or timeline, so the
    // owner-dependent features stay off.
    constructor(parent: Screen?) : this(parent, AnimationEditorViews(), null, null, null)

    // Mounts the given timeline and viewport into a fresh view set before delegating to the
    // primary constructor.
    constructor(
        navigationParent: Screen?,
        legacyOwner: AnimationEditorScreen,
        viewport: AnimationEditorTypedViewportElement,
        timeline: AnimationEditorTypedTimelineElement,
    ) : this(
        navigationParent,
        AnimationEditorViews().mount(timeline, viewport),
        legacyOwner,
        viewport,
        timeline,
    )

    override fun initMenus() {
        menuContainer.addChild(viewMenu.createMenuTab())
    }

    override fun onPrepareInspectorView() {
    }

    override fun onPrepareHistoryView() {
    }

    override fun onPrepareResourceView() {
    }

    // The new instance gets only the navigation parent, so it has no legacy owner.
    override fun createNewEditorInstance(): Editor {
        return AnimationEditor(navigationParent)
    }

    fun getTitle(): Component = TITLE

    override fun saveLayoutAndCloseFloating() {
        // The layout is saved before the base class closes floating windows.
        EditorLayoutStore.save("spark.animation_editor.v3", captureLayout())
        super.saveLayoutAndCloseFloating()
    }

    // Undo is ended first. With an owner, super.exit is deferred until the owner's active action
    // resolves, so closing does not cut an action short.
    override fun exit(onFinish: Runnable?) {
        endTypedInspectorUndo()
        val finish = { super.exit(onFinish) }
        val owner = legacyOwner
        if (owner == null) {
            finish()
        } else {
            owner.runAfterActiveActionResolved(finish)
        }
    }

    // Builds the default layout from leaves named left, center, bottom and right. The root gives
    // the left leaf 19, the next split gives the center/bottom group 76.5 against the right leaf,
    // and the innermost split gives center 58 against bottom.
    private fun animationDefaultLayout() = EditorLayout(
        SplittableWindow.LayoutConfig(
            "root",
            false,
            19f,
            animationDefaultLayoutLeaf("left"),
            SplittableWindow.LayoutConfig(
                null,
                false,
                76.5f,
                SplittableWindow.LayoutConfig(
                    null,
                    true,
                    58f,
                    animationDefaultLayoutLeaf("center"),
                    animationDefaultLayoutLeaf("bottom"),
                ),
                animationDefaultLayoutLeaf("right"),
            ),
        ),
        emptyList(),
    )

    // The container is always expanded and its collapse button hidden, so visibility changes only
    // through the dock. Showing the inspector also selects the inspector view and clears
    // sidebarsEqualized.
    private fun setInspectorVisible(visible: Boolean) {
        val container = rightWindow.leftTop
        container.expand()
        container.collapseButton.setDisplay(false)
        setDockVisible(rightWindow, visible)
        if (visible) {
            container.selectView(view.inspectorView)
            sidebarsEqualized = false
        }
        syncInspectorToggle()
    }

    private fun configureModelSelector() {
        val owner = legacyOwner
        view.modelRow.setDisplay(owner != null)
        if (owner == null) return
        view.modelSelector.setCandidates(owner.typedModelOptions())
        view.modelSelector.style { style -> style.tooltips(Component.translatable("screen.dbe_npc.animation_editor.model_selector.tooltip")) }
        syncModelSelectorState()
        view.modelSelector.setOnValueChanged { selected -> requestModelSwitch(selected!!) }
    }

    // Shows the pending model if a switch is pending, otherwise the current one. The selector is
    // enabled only with no pending switch and more than one candidate: with 3 candidates and
    // nothing pending the pair is (current, true), and after a request it becomes (pending,
    // false).
    private fun syncModelSelectorState() {
        val owner = legacyOwner ?: return
        val pending = owner.typedPendingModelSwitch()
        val selected = pending ?: owner.document.modelIndex
        val active = pending == null && view.modelSelector.candidates.size > 1
        val signature = selected to active
        if (signature == modelSelectorState) return
        modelSelectorState = signature
        view.modelSelector.setSelected(selected, false)
        view.modelSelector.setActive(active)
    }

    // The cache is cleared so the final sync reapplies the real state, reverting the selector when
    // the request is ignored. A clean document opens the model directly, while a dirty one shows a
    // dialog whose callbacks either save and switch or just switch. selectedTab is passed so the
    // new model opens on the same tab.
    private fun requestModelSwitch(modelIndex: ModelIndex) {
        val owner = legacyOwner ?: return
        modelSelectorState = null
        if (modelIndex == owner.document.modelIndex || owner.typedPendingModelSwitch() != null) {
            syncModelSelectorState()
            return
        }
        endTypedInspectorUndo()
        owner.runAfterActiveActionResolved {
            if (!owner.document.dirty) {
                owner.typedOpenModel(modelIndex, selectedTab)
                return@runAfterActiveActionResolved
            }
            AnimationEditorModelSwitchUnsavedDialog(
                owner.document.modelIndex,
                modelIndex,
                { owner.typedSaveForModelSwitch(modelIndex, selectedTab) },
                { owner.typedOpenModel(modelIndex, selectedTab) },
            ).show(editorUi())
        }
        // This runs right away, possibly before the deferred block, so the selector reflects any
        // pending switch at once.
        syncModelSelectorState()
    }

    // Sets the inspector width equal to the navigator's width. Returns false if either view is
    // undocked, the parent split is not horizontal, or a width is not positive. For example, with
    // a content width of 1000 and a navigator width of 190, the percentage is 19 if the inspector
    // is the first child, otherwise (1000-190)/1000*100 = 81.
    private fun equalizeSidebars(): Boolean {
        val leftWindow = view.navigatorView.window ?: return false
        val rightWindow = view.inspectorView.window ?: return false
        val splitWindow = rightWindow.parentWindow ?: return false
        val split = splitWindow.splitView as? SplitView.Horizontal ?: return false
        val width = split.contentWidth
        val previewWidth = leftWindow.sizeWidth
        if (width <= 0f || previewWidth <= 0f) return false

        // IMPORTANT width and flex overrides are removed so the new percentage takes effect.
        listOf(split.first, split.second).forEach { content ->
            content.styleBag.removeCandidates(LayoutProperties.WIDTH) { it.origin() == StyleOrigin.IMPORTANT }
            content.styleBag.removeCandidates(LayoutProperties.FLEX) { it.origin() == StyleOrigin.IMPORTANT }
        }
        val inspectorWidth = if (splitWindow.first === rightWindow) previewWidth else width - previewWidth
        split.setPercentage(inspectorWidth / width * 100f)
        return true
    }

    private fun isInspectorVisible(): Boolean = isDockVisible(rightWindow)

    private fun syncInspectorToggle() {
        val visible = isInspectorVisible()
        // ">" means the inspector is open and can be collapsed, and "<" means it can be expanded.
        view.inspectorToggle.setText(Component.literal(if (visible) ">" else "<"))
        view.inspectorToggle.style { style -> style.tooltips(Component.translatable(if (visible) "screen.dbe_npc.animation_editor.bbs.details.collapse" else "screen.dbe_npc.animation_editor.bbs.details.expand")) }
    }

    // After the Escape cascade and F2 rename, a focused text field makes this return false so the
    // key reaches the field. Otherwise the key goes to the owner, and if the owner handles it both
    // signatures are cleared and the navigator and footer are resynced.
    internal fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && navigatorContextMenu.dismissOnEscape()) return true
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && hasFocusedTypedTextField()) {
            blurFocusedTypedTextFields()
            return true
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && view.findReplaceHost.isDisplayed) {
            closeFindReplacePanel()
            return true
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && typedTimeline?.dismissContextMenuOnEscape() == true) return true
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && typedViewport?.dismissContextMenuOnEscape() == true) return true
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && isInspectorVisible()) {
            endTypedInspectorUndo()
            setInspectorVisible(false)
            return true
        }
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
        val owner = legacyOwner
        val handled = owner?.typedKeyPressed(keyCode, typedKeyboardState(modifiers)) == true
        if (handled) {
            navigatorRowsSignature = null
            inspectorProjectionSignature = null
            syncNavigatorProjection()
            syncLegacyFooter()
        }
        return handled
    }

    // The inspector is switched to DETAILS and synced first so the fields exist. With one selected
    // node, its name field is focused; otherwise the simple selection field is focused, and true
    // is returned only if that field exists.
    private fun focusVisibleRenameTarget(): Boolean {
        val document = legacyOwner?.document ?: return false
        selectInspectorMode(InspectorMode.DETAILS)
        syncInspectorProjection(document)
        val nodes = document.selectedNodes()
        return when {
            nodes.size == 1 -> detailsInspector?.focusNodeNameField() ?: false
            else -> simpleSelectionField?.also(TextField::focus) != null
        }
    }

    private fun hasFocusedTypedTextField(): Boolean = view.navigatorSearch.isFocused ||
        previewPlaybackSpeedField.isFocused ||
        findReplaceSearchField.isFocused ||
        findReplaceReplacementField.isFocused ||
        detailsInspector?.hasFocusedTextField() == true ||
        actionInspector?.hasFocusedTextField() == true ||
        notificationInspector?.hasFocusedTextField() == true ||
        particleGlowInspector?.hasFocusedTextField() == true ||
        simpleSelectionField?.isFocused == true

    fun blurFocusedTypedTextFields() {
        if (view.navigatorSearch.isFocused) view.navigatorSearch.blur()
        if (previewPlaybackSpeedField.isFocused) previewPlaybackSpeedField.blur()
        if (findReplaceSearchField.isFocused) findReplaceSearchField.blur()
        if (findReplaceReplacementField.isFocused) findReplaceReplacementField.blur()
        detailsInspector?.blurFocusedTextFields()
        actionInspector?.blurFocusedTextFields()
        notificationInspector?.blurFocusedTextFields()
        particleGlowInspector?.blurFocusedTextFields()
        simpleSelectionField?.takeIf(TextField::isFocused)?.blur()
    }

    // The third flag is always true. Any tab name not listed maps to ASSETS. Because `and` binds
    // tighter than `!=`, each modifier check tests (modifiers and mask) != 0, so Ctrl+Shift gives
    // true for both.
    private fun typedKeyboardState(modifiers: Int): AnimationEditorKeyboardState = AnimationEditorKeyboardState(
        typedTimeline?.isContextMenuOpen() ?: false,
        isInspectorVisible(),
        true,
        selectedTab == "curves",
        if (view.findReplaceHost.isDisplayed) DocumentTab.FIND_REPLACE else DocumentTab.TIMELINE,
        when (selectedTab) {
            "curves" -> NavigatorTab.CURVES
            "actions" -> NavigatorTab.ACTIONS
            "notifies" -> NavigatorTab.NOTIFIES
            "skeleton" -> NavigatorTab.SKELETON
            else -> NavigatorTab.ASSETS
        },
        modifiers and GLFW.GLFW_MOD_CONTROL != 0,
        modifiers and GLFW.GLFW_MOD_SHIFT != 0,
    )

}
