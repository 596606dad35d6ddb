/*
 * Runs the find-and-replace side panel and the inspector tab switch of the animation editor, and
 * decides what happens to the timeline and viewport sessions when the editor leaves the screen.
 * The panel's text fields, labels and buttons are created once and added again to the host each
 * time it is rebuilt; showing the panel hides the timeline, rebuilds the panel, then copies values
 * in from the document, and closing it does the reverse. Calls that carry an AnimationEditorScreen
 * other than legacyOwner are refused with false. openMgmcChild and onRemoved share a pending flag,
 * so a child editor that replaces this screen leaves both sessions open.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.blueprint.ActionNotifyGraphDraftOwner
import cn.velvatec.tools.editor.SparkEditor
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import dev.vfyjxf.taffy.style.FlexDirection
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class AnimationEditor : SparkEditor(), ActionNotifyGraphDraftOwner {
    private enum class InspectorMode { DETAILS, PREVIEW }

    private val view: AnimationEditorViews
    private val legacyOwner: AnimationEditorScreen?
    private val typedViewport: AnimationEditorTypedViewportElement?
    private val typedTimeline: AnimationEditorTypedTimelineElement?
    private var inspectorMode = InspectorMode.DETAILS
    /**
     * Cleared to null on every inspector mode change, just before syncInspectorProjection runs
     * with the owner's document.
     */
    private var inspectorProjectionSignature: String? = null
    /**
     * Set only during openMgmcChild and kept only when the child opened; onRemoved reads it and
     * clears it.
     */
    private var childEditorTransitionPending = false
    /**
     * Goes up by one each time onRemoved closes the sessions, and stays the same on a child
     * handoff.
     */
    private var ownedSessionCloseCount = 0
    /**
     * Is true only while syncFindReplacePanel writes document values into the two text fields; a
     * finally block sets it back.
     */
    private var syncingFindReplaceFields = false

    /**
     * This field and the ones below belong to the editor, not to one panel build, so each rebuild
     * attaches the same instances again.
     */
    private val findReplaceSearchField = TextField().apply {
        setId("animation-editor-find-replace-search")
        addClass("animation-editor-find-replace-search")
        leftAlignEditorText()
        setPlaceholder(Component.literal(aeText("field.search")))
        setText("", false)
        textFieldStyle { it.supportShortcuts(true).supportCopyPaste(true).onlyNumbers(false) }
        layout { layout ->
            layout.width(238f).minWidth(0f).height(18f)
        }
    }
    private val findReplaceReplacementField = TextField().apply {
        setId("animation-editor-find-replace-replacement")
        addClass("animation-editor-find-replace-replacement")
        leftAlignEditorText()
        setPlaceholder(Component.literal(aeText("find_replace.replace_placeholder")))
        setText("", false)
        textFieldStyle { it.supportShortcuts(true).supportCopyPaste(true).onlyNumbers(false) }
        layout { layout ->
            layout.width(238f).minWidth(0f).height(18f)
        }
    }
    private val findReplaceProcessor = Label().apply {
        setId("animation-editor-find-replace-processor")
        addClass("animation-editor-find-replace-processor")
        leftAlignEditorText()
    }
    private val findReplaceReferences = Label().apply {
        setId("animation-editor-find-replace-references")
        addClass("animation-editor-find-replace-references")
        leftAlignEditorText()
    }
    /**
     * The button text is given as a translation key; a click goes to legacyOwner and does nothing
     * when there is no owner.
     */
    private val findReplaceReplaceSelected = Button().setText("animation_editor.action.replace_selected").apply {
        addClass("compact")
        setOnClick { _ -> legacyOwner?.typedReplaceSelectedFindReplaceNode() }
    }
    private val findReplaceReplaceAll = Button().setText("animation_editor.action.replace_all").apply {
        addClass("compact")
        setOnClick { _ -> legacyOwner?.typedReplaceAllFindReplaceNodes() }
    }

    /**
     * The flag is set before open runs, so an onRemoved triggered by the screen change inside open
     * already sees the handoff. If open returns false or throws, the finally block clears the flag
     * again; if it returns true, the flag stays set until onRemoved uses it.
     */
    internal fun openMgmcChild(owner: AnimationEditorScreen, open: (Screen) -> Boolean): Boolean {
        if (legacyOwner !== owner) return false
        childEditorTransitionPending = true
        var opened = false
        try {
            opened = open(hostScreen())
            return opened
        } finally {
            if (!opened) childEditorTransitionPending = false
        }
    }

    override fun onRemoved() {
        // Details owners are detached on every removal, whether or not a child editor takes over.
        detachTypedDetailsOwners()
        if (childEditorTransitionPending) {
            // A child editor is taking over this screen, so the sessions stay open.
            childEditorTransitionPending = false
        } else {
            ownedSessionCloseCount += 1
            typedTimeline?.closeSession()
            typedViewport?.closeSession()
        }
        super.onRemoved()
    }

    /**
     * Throws IllegalArgumentException when no ModularUI is attached.
     */
    private fun editorUi(): ModularUI = requireNotNull(modularUI)

    /**
     * Throws when the UI is not shown in a screen, so openMgmcChild cannot give a null parent to
     * open.
     */
    private fun hostScreen(): Screen = requireNotNull(editorUi().screen)

    private fun buildFindReplacePanel() {
        val host = view.findReplaceHost
        // The host is emptied first, so repeated builds do not stack duplicate children.
        host.clearAllChildren()
        val header = UIElement().apply {
            setId("animation-editor-find-replace-header")
            addClass("animation-editor-find-replace-header")
            layout { layout ->
                layout.widthPercent(100f).height(20f).flexDirection(FlexDirection.ROW)
            }
        }
        header.addChild(Label().apply {
            setId("animation-editor-find-replace-title")
            addClass("animation-editor-find-replace-title")
            leftAlignEditorText()
            setText(Component.literal(aeText("find_replace.title")))
            layout { layout ->
                layout.flex(1f).minWidth(0f).height(18f)
            }
        })
        val closeButton = UIElement().apply {
            setId("animation-editor-find-replace-close")
            addClass("animation-editor-find-replace-close-hit")
            layout { layout ->
                layout.width(24f).minWidth(24f).height(18f)
            }
            // Only mouse button 0 closes the panel; stopPropagation keeps the mouseUp from also
            // reaching the host or outer elements.
            addEventListener("mouseUp") { event ->
                if (event.button == 0) {
                    closeFindReplacePanel()
                    event.stopPropagation()
                }
            }
            addChild(Label().apply {
                setId("animation-editor-find-replace-close-glyph")
                addClass("animation-editor-find-replace-close-glyph")
                setText(Component.literal("×"))
                layout { layout ->
                    layout.widthPercent(100f).heightPercent(100f)
                }
            })
        }
        header.addChild(closeButton)
        host.addChild(header)
        host.addChild(findReplaceProcessor)
        host.addChild(Label().apply {
            addClass("animation-editor-find-replace-label")
            leftAlignEditorText()
            setText(Component.literal(aeText("field.search")))
        })
        host.addChild(findReplaceSearchField)
        host.addChild(Label().apply {
            addClass("animation-editor-find-replace-label")
            leftAlignEditorText()
            setText(Component.literal(aeText("find_replace.replace_with")))
        })
        host.addChild(findReplaceReplacementField)
        host.addChild(findReplaceReferences)
        host.addChild(UIElement().apply {
            addClass("animation-editor-find-replace-actions")
            layout { layout ->
                layout.widthPercent(100f).height(20f).flexDirection(FlexDirection.ROW)
            }
            addChild(findReplaceReplaceSelected)
            addChild(findReplaceReplaceAll)
        })
    }

    internal fun showFindReplacePanel(owner: AnimationEditorScreen): Boolean {
        if (legacyOwner !== owner) return false
        val document = owner.document
        // Both a type and a non-blank search are required; for example a search of "   " is blank,
        // so the panel stays hidden and the call returns false.
        if (document.findReplaceType == null || document.findReplaceSearch.isBlank()) return false
        // The timeline is hidden so the panel host takes its place; closeFindReplacePanel shows it
        // again.
        typedTimeline?.setDisplay(false)
        buildFindReplacePanel()
        view.findReplaceHost.setDisplay(true)
        syncFindReplacePanel(document)
        return true
    }

    private fun closeFindReplacePanel() {
        view.findReplaceHost.setDisplay(false)
        typedTimeline?.setDisplay(true)
        // The owner is told only after the timeline is visible again.
        legacyOwner?.typedCloseFindReplaceTab()
    }

    private fun syncFindReplacePanel(document: AnimationEditorDocument) {
        val processor = document.findReplaceType?.label ?: aeText("find_replace.default_processor")
        val references = document.findReplaceReferences().size
        // Counts selected nodes whose type and exact name both match; with three selected nodes
        // and one match, selected is 1 and Replace Selected is enabled.
        val selected = document.selectedNodes().count {
            it.nodeType == document.findReplaceType && it.name == document.findReplaceSearch
        }
        findReplaceProcessor.setText(Component.literal(aeText("find_replace.processor", processor)))
        findReplaceReferences.setText(Component.literal(aeText("find_replace.references", references)))
        // Each button is enabled only when its action has something to act on, so zero references
        // disables Replace All.
        findReplaceReplaceSelected.setActive(selected > 0)
        findReplaceReplaceAll.setActive(references > 0)
        // The flag is raised around the programmatic writes, and finally lowers it even if setText
        // throws.
        syncingFindReplaceFields = true
        try {
            findReplaceSearchField.setText(document.findReplaceSearch, false)
            findReplaceReplacementField.setText(document.findReplaceReplacement, false)
        } finally {
            syncingFindReplaceFields = false
        }
    }

    private fun selectInspectorMode(mode: InspectorMode) {
        // Moving away from DETAILS detaches the details owners; choosing DETAILS again keeps them
        // attached.
        if (mode != InspectorMode.DETAILS) detachTypedDetailsOwners()
        inspectorMode = mode
        setInspectorVisible(true)
        view.resetInspectorScroll()
        // Both tabs lose the class first, so after the when block only the chosen tab has it.
        view.inspectorDetailsTab.removeClass("selected")
        view.inspectorPreviewTab.removeClass("selected")
        when (mode) {
            InspectorMode.DETAILS -> view.inspectorDetailsTab.addClass("selected")
            InspectorMode.PREVIEW -> view.inspectorPreviewTab.addClass("selected")
        }
        // Clearing the signature before the sync means the projection for the new mode is compared
        // against nothing stored; the sync is skipped when there is no owner or document.
        inspectorProjectionSignature = null
        legacyOwner?.document?.let(::syncInspectorProjection)
    }

}
