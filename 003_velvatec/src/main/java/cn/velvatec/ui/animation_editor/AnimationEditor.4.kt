package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.blueprint.ActionNotifyGraphDraftOwner
import cn.velvatec.ui.animation_editor.document.AnimationEditorDocument
import cn.velvatec.ui.animation_editor.inspector.AnimationEditorTypedActionInspector
import cn.velvatec.ui.animation_editor.inspector.AnimationEditorTypedDetailsInspector
import cn.velvatec.ui.animation_editor.inspector.AnimationEditorTypedNotificationInspector
import cn.velvatec.ui.animation_editor.inspector.AnimationEditorTypedParticleGlowInspector
import cn.velvatec.ui.animation_editor.preview.AnimationEditorTypedViewportElement
import cn.velvatec.ui.animation_editor.shared.aeText
import cn.velvatec.ui.animation_editor.shared.leftAlignEditorText
import cn.velvatec.ui.animation_editor.shared.DocumentTab
import cn.velvatec.ui.animation_editor.shared.NavigatorTab
import cn.velvatec.ui.animation_editor.timeline.AnimationEditorTypedTimelineElement
import cn.velvatec.ui.editor.SparkEditor
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import dev.vfyjxf.taffy.style.FlexDirection
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW

class AnimationEditor : SparkEditor(), ActionNotifyGraphDraftOwner {
    private val view: AnimationEditorViews

    private val legacyOwner: AnimationEditorScreen?
    private val typedViewport: AnimationEditorTypedViewportElement?
    private val typedTimeline: AnimationEditorTypedTimelineElement?

    private var selectedTab: String = "preview"
    private var inspectorMode: InspectorMode = InspectorMode.PREVIEW
    private var inspectorProjectionSignature: String? = null
    private var childEditorTransitionPending = false
    private var ownedSessionCloseCount = 0

    private var detailsInspector: AnimationEditorTypedDetailsInspector? = null
    private var actionInspector: AnimationEditorTypedActionInspector? = null
    private var notificationInspector: AnimationEditorTypedNotificationInspector? = null
    private var particleGlowInspector: AnimationEditorTypedParticleGlowInspector? = null
    private var simpleSelectionField: TextField? = null

    private val previewPlaybackSpeedField: TextField
    private var syncingFindReplaceFields = false

    private val findReplaceSearchField: TextField
    private val findReplaceReplacementField: TextField
    private val findReplaceProcessor: Label
    private val findReplaceReferences: Label
    private val findReplaceReplaceSelected: Button
    private val findReplaceReplaceAll: Button

    private fun focusVisibleRenameTarget(): Boolean {
        // Without an owner document there is nothing to rename, so false is returned.
        val document = legacyOwner?.document ?: return false
        selectInspectorMode(InspectorMode.DETAILS)
        syncInspectorProjection(document)
        // A single selected node is renamed through the details inspector's name field; with zero
        // or several nodes the simple selection field gets focus, if it exists.
        return if (document.selectedNodes().size == 1) {
            detailsInspector?.focusNodeNameField() ?: false
        } else {
            // True only when the simple selection field exists and was focused.
            simpleSelectionField?.also(TextField::focus) != null
        }
    }

    /**
     * True when any editor text field has focus, including those inside the inspectors; null
     * inspectors count as not focused.
     */
    private fun hasFocusedTypedTextField(): Boolean {
        return view.navigatorSearch.isFocused ||
            previewPlaybackSpeedField.isFocused ||
            findReplaceSearchField.isFocused ||
            findReplaceReplacementField.isFocused ||
            (detailsInspector?.hasFocusedTextField() ?: false) ||
            (actionInspector?.hasFocusedTextField() ?: false) ||
            (notificationInspector?.hasFocusedTextField() ?: false) ||
            (particleGlowInspector?.hasFocusedTextField() ?: false) ||
            (simpleSelectionField?.isFocused ?: false)
    }

    /**
     * Removes focus only from fields that have it, so fields without focus get no blur call.
     */
    internal fun blurFocusedTypedTextFields() {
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

    /**
     * Takes a snapshot of panel and tab state for keyboard handling; the preview is always
     * reported as visible.
     */
    private fun typedKeyboardState(modifiers: Int): AnimationEditorKeyboardState =
        AnimationEditorKeyboardState(
            timelineContextMenuOpen = typedTimeline?.isContextMenuOpen ?: false,
            inspectorVisible = isInspectorVisible(),
            previewVisible = true,
            curvesTabActive = selectedTab == "curves",
            activeDocumentTab = when {
                // The find and replace panel replaces the timeline in the document area, so
                // whichever one is shown counts as the active document tab.
                view.findReplaceHost.isDisplayed -> DocumentTab.FIND_REPLACE
                else -> DocumentTab.TIMELINE
            },
            activeNavigatorTab = when (selectedTab) {
                "actions" -> NavigatorTab.ACTIONS
                "notifies" -> NavigatorTab.NOTIFIES
                "curves" -> NavigatorTab.CURVES
                "skeleton" -> NavigatorTab.SKELETON
                else -> NavigatorTab.ASSETS
            },
            shiftDown = modifiers and GLFW.GLFW_MOD_SHIFT != 0,
            ctrlDown = modifiers and GLFW.GLFW_MOD_CONTROL != 0
        )


    override fun onRemoved() {
        // A pending child transition means this editor is only being covered, so only the
        // inspector undo is ended; otherwise the editor is really closing and its typed owners and
        // sessions are released.
        if (childEditorTransitionPending) {
            endTypedInspectorUndo()
            childEditorTransitionPending = false
        } else {
            detachTypedDetailsOwners()
            // Counted before the sessions close, so the count already includes this close while
            // closeSession runs.
            ownedSessionCloseCount += 1
            typedTimeline?.closeSession()
            typedViewport?.closeSession()
        }
        super.onRemoved()
    }

    internal fun openMgmcChild(owner: AnimationEditorScreen, open: (Screen) -> Boolean): Boolean {
        // Only the screen this editor was built for may open a child through it; any other owner
        // is refused and nothing changes.
        if (legacyOwner !== owner) return false
        childEditorTransitionPending = true
        var opened = false
        try {
            // Set before opening so that onRemoved, which runs when the host screen is replaced by
            // the child, takes the transition branch and keeps the timeline and viewport sessions
            // open.
            opened = open(hostScreen())
            return opened
        } finally {
            // The pending transition only survives when the child screen actually opened.
            if (!opened) {
                childEditorTransitionPending = false
            }
        }
    }

    private fun editorUi(): ModularUI = requireNotNull(getModularUI())

    /**
     * Throws when the editor has no ModularUI or that UI has no screen.
     */
    private fun hostScreen(): Screen = requireNotNull(editorUi().screen)

    private fun buildFindReplacePanel() {
        // Clears the panel before building it, so calling this again does not add a second set of
        // children.
        view.findReplaceHost.clearAllChildren()
        view.findReplaceHost.addChild(UIElement().also { header ->
            header.id = "animation-editor-find-replace-header"
            header.addClass("animation-editor-find-replace-header")
            header.layout { layout ->
                layout.widthPercent(100f).height(20f).flexDirection(FlexDirection.ROW)
            }
            header.addChild(Label().also { title ->
                title.id = "animation-editor-find-replace-title"
                title.addClass("animation-editor-find-replace-title")
                leftAlignEditorText(title)
                title.text = Component.literal(aeText("find_replace.title"))
                title.layout { layout ->
                    layout.flex(1f).minWidth(0f).height(18f)
                }
            })
            header.addChild(UIElement().also { closeButton ->
                closeButton.id = "animation-editor-find-replace-close"
                closeButton.addClass("animation-editor-find-replace-close-hit")
                closeButton.layout { layout ->
                    layout.width(24f).minWidth(24f).height(18f)
                }
                // Only the primary button closes the panel, and stopping propagation keeps the
                // click from reaching elements underneath.
                closeButton.addEventListener("mouseUp") { event ->
                    if (event.button == 0) {
                        closeFindReplacePanel()
                        event.stopPropagation()
                    }
                }
                closeButton.addChild(Label().also { close ->
                    close.id = "animation-editor-find-replace-close-glyph"
                    close.addClass("animation-editor-find-replace-close-glyph")
                    close.text = Component.literal("×")
                    close.layout { layout ->
                        layout.widthPercent(100f).heightPercent(100f)
                    }
                })
            })
        })
        view.findReplaceHost.addChild(findReplaceProcessor)

        view.findReplaceHost.addChild(Label().also { searchLabel ->
            searchLabel.addClass("animation-editor-find-replace-label")
            leftAlignEditorText(searchLabel)
            searchLabel.text = Component.literal(aeText("field.search"))
        })
        view.findReplaceHost.addChild(findReplaceSearchField)

        view.findReplaceHost.addChild(Label().also { replaceLabel ->
            replaceLabel.addClass("animation-editor-find-replace-label")
            leftAlignEditorText(replaceLabel)
            replaceLabel.text = Component.literal(aeText("find_replace.replace_with"))
        })
        view.findReplaceHost.addChild(findReplaceReplacementField)
        view.findReplaceHost.addChild(findReplaceReferences)
        view.findReplaceHost.addChild(UIElement().also { actionRow ->
            actionRow.addClass("animation-editor-find-replace-actions")
            actionRow.layout { layout ->
                layout.widthPercent(100f).height(20f).flexDirection(FlexDirection.ROW)
            }
            actionRow.addChild(findReplaceReplaceSelected)
            actionRow.addChild(findReplaceReplaceAll)
        })
    }

    internal fun showFindReplacePanel(owner: AnimationEditorScreen): Boolean {
        if (legacyOwner !== owner) return false
        val document = owner.document
        // The panel opens only when a find type is set and the search text is not blank; otherwise
        // false is returned and the timeline stays shown.
        if (document.findReplaceType == null || document.findReplaceSearch.isBlank()) return false
        // The timeline and the find and replace panel share one document area, so one is hidden
        // while the other is shown.
        typedTimeline?.setDisplay(false)
        view.findReplaceHost.setDisplay(true)
        syncFindReplacePanel(document)
        return true
    }

    private fun closeFindReplacePanel() {
        // Reverses showFindReplacePanel and then lets the owner close its find and replace tab.
        view.findReplaceHost.setDisplay(false)
        typedTimeline?.setDisplay(true)
        legacyOwner?.typedCloseFindReplaceTab()
    }

    private fun syncFindReplacePanel(document: AnimationEditorDocument) {
        val processor = document.findReplaceType?.label ?: aeText("find_replace.default_processor")
        val references = document.findReplaceReferences().size
        // Replace Selected acts only on selected nodes whose type matches the search type and
        // whose name equals the search text exactly; with no such node the button is turned off.
        val matchingSelection = document.selectedNodes().count { node ->
            node.nodeType == document.findReplaceType && node.name == document.findReplaceSearch
        }
        findReplaceProcessor.text = Component.literal(aeText("find_replace.processor", processor))
        findReplaceReferences.text = Component.literal(aeText("find_replace.references", references))
        findReplaceReplaceSelected.isActive = matchingSelection > 0
        findReplaceReplaceAll.isActive = references > 0
        // While this flag is set, text written into the find and replace fields comes from the
        // document, so any field listener that checks it can skip writing the same value back.
        syncingFindReplaceFields = true
        try {
            // The false argument asks for no change notification, which the flag above also
            // covers.
            findReplaceSearchField.setText(document.findReplaceSearch, false)
            findReplaceReplacementField.setText(document.findReplaceReplacement, false)
        } finally {
            syncingFindReplaceFields = false
        }
    }

    private enum class InspectorMode { DETAILS, PREVIEW }

    private fun selectInspectorMode(mode: InspectorMode) {
        // Detail owners are tied to the details view, so they are detached whenever any other mode
        // is chosen.
        if (mode != InspectorMode.DETAILS) detachTypedDetailsOwners()
        inspectorMode = mode
        setInspectorVisible(true)
        view.resetInspectorScroll()
        view.inspectorDetailsTab.removeClass("selected")
        view.inspectorPreviewTab.removeClass("selected")
        when (mode) {
            InspectorMode.DETAILS -> view.inspectorDetailsTab.addClass("selected")
            InspectorMode.PREVIEW -> view.inspectorPreviewTab.addClass("selected")
        }
        // Clearing the signature makes the next projection sync rebuild the inspector even when
        // the selection has not changed.
        inspectorProjectionSignature = null
        legacyOwner?.document?.also(::syncInspectorProjection)
    }

}
