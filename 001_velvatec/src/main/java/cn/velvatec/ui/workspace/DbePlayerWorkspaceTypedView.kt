/*
 * Builds a player workspace pane from nested panels, labels, one text field and buttons, and lets
 * an owner object fill and drive it. The init block assembles the tree once: a binding-card
 * overview, a hint heading, a workbench row, a status label and a context-menu overlay. The
 * workbench row holds the mounted-asset list with the name field, a fixed action rail and the
 * model preview. `bind` links the name field to the owner both ways and then asks the owner to
 * refresh this view. The replace and update methods rebuild lists by clearing and re-adding
 * children, or toggle sections, with every click routed back to the owner by item id.
 */
package cn.velvatec.ui.workspace

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UIElement

import dev.vfyjxf.taffy.style.AlignItems
import dev.vfyjxf.taffy.style.FlexDirection

import net.minecraft.network.chat.Component

internal class DbePlayerWorkspaceTypedView : View() {
    private val bindingOverview = workspacePanel("dbe-player-binding-overview", "dbe-workspace-detail-section")
    val bindingCards = workspacePanel("dbe-player-binding-cards", "dbe-player-binding-cards")
    val nameDraft = workspaceField("dbe-player-name-draft", "dbe-workspace-search")
    val actions = workspacePanel("dbe-player-actions", "dbe-player-action-rail")
    val hint = workspaceLabel("dbe-player-hint", "dbe-player-hint")
    val panelStatus = workspaceLabel("dbe-player-status", "dbe-player-status")

    private val selectionDetails = workspacePanel("dbe-player-selection", "dbe-workspace-detail-section", "dbe-player-selection")
    private val mountedRows = workspacePanel("dbe-player-mounted-rows", "dbe-player-mounted-rows")
    /**
     * Ids from the previous `replaceMountedAssets` call, kept only to decide whether the list
     * scroll position should be reset.
     */
    private var mountedAssetIds: List<String> = emptyList()
    /**
     * Padding is removed and the horizontal bar is collapsed to zero height and hidden, so the
     * mounted list only ever scrolls vertically.
     */
    private val mountedScroller = workspaceScroller("dbe-player-mounted-scroller", mountedRows).apply {
        viewPort.layout { it.paddingAll(0f) }
        horizontalScroller.layout { it.height(0f) }
        horizontalScroller.setDisplay(false)
    }
    private val selectionTitle = workspaceLabel("dbe-player-selection-title", "dbe-workspace-pane-title")
    private val modelPreviewSection = workspacePanel("dbe-player-model-preview-section", "dbe-workspace-detail-section")
    private val modelPreviewHost = workspacePanel("dbe-player-model-preview", "dbe-workspace-model-preview")
    private val nameRow = workspacePanel("dbe-player-name-row", "dbe-workspace-field-row")

    /**
     * Added as the last child of the pane, after all content, and opened from the mounted-row
     * right-click handler.
     */
    private val contextMenu = DbeWorkspaceContextMenuElement()

    init {
        workspaceNamed("dbe-player-workspace-typed", "dbe-workspace-pane")
        layout { it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }

        bindingOverview.layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN).gapAll(6f) }
        bindingOverview.addChild(workspaceLabel("dbe-player-binding-title", "dbe-workspace-pane-title").apply {
            setText(Component.translatable("screen.dbe_npc.workspace.player.binding.overview"))
        })
        bindingCards.layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW).gapAll(2f) }
        bindingOverview.addChild(bindingCards)
        addChild(bindingOverview)

        addChild(workspacePanel("dbe-player-heading", "dbe-player-heading").apply {
            layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
            // Flex 1 lets the hint take all remaining width of the heading row.
            hint.layout { style -> style.flex(1f) }
            addChild(hint)
        })

        // Children go left to right as selection details, action rail and preview section, so the
        // 76-wide rail always sits between the two flexible sections.
        val modelWorkbench = workspacePanel("dbe-player-model-workbench", "dbe-player-model-workbench").apply {
            layout { it.widthPercent(100f).flex(1f).minWidth(0f).minHeight(0f).flexDirection(FlexDirection.ROW) }
        }
        // Flex 0.85 against the preview's 1.15 splits the width left after the rail; the zero
        // minimums let both sections shrink below their content size.
        selectionDetails.layout { it.flex(0.85f).minWidth(0f).minHeight(0f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
        selectionDetails.addChild(workspaceLabel("dbe-player-mounted-title", "dbe-workspace-pane-title").apply {
            setText(Component.translatable("screen.dbe_npc.workspace.player.mounted.title"))
        })
        mountedRows.layout { it.widthPercent(100f).minWidth(0f).flexShrink(0f).flexDirection(FlexDirection.COLUMN) }
        selectionDetails.addChild(mountedScroller)
        selectionDetails.addChild(workspaceLabel("dbe-player-selection-heading", "dbe-player-selection-heading").apply {
            setText(Component.translatable("screen.dbe_npc.workspace.player.selection.title"))
        })
        selectionDetails.addChild(selectionTitle)
        nameRow.layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
        nameRow.addChild(workspaceLabel("dbe-player-name-label", "dbe-workspace-field-label").apply {
            setText(Component.translatable("screen.dbe_npc.workspace.player.field.name"))
        })
        nameDraft.layout { it.flex(1f) }
        nameRow.addChild(nameDraft)
        selectionDetails.addChild(nameRow)
        modelWorkbench.addChild(selectionDetails)
        actions.layout {
            it.width(76f).heightPercent(100f).flexShrink(0f).flexDirection(FlexDirection.COLUMN)
                .alignItems(AlignItems.CENTER).gapAll(2f)
        }
        modelWorkbench.addChild(actions)
        modelPreviewSection.layout { it.flex(1.15f).minWidth(0f).minHeight(0f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
        modelPreviewSection.addChild(workspaceLabel("dbe-player-model-preview-title", "dbe-workspace-pane-title").apply {
            setText(Component.translatable("screen.dbe_npc.workspace.npc.preview"))
        })
        modelPreviewSection.addChild(workspacePanel(
            "dbe-player-model-preview-frame",
            "dbe-workspace-model-preview-frame", "dbe-player-model-preview-frame",
        ).apply { addChild(modelPreviewHost) })
        modelWorkbench.addChild(modelPreviewSection)
        addChild(modelWorkbench)
        addChild(panelStatus)
        addChild(contextMenu)
    }

    /**
     * The owner's draft is copied into the field first, then edits are written back to it, and
     * only then does the owner populate this view through `refresh`.
     */
    fun bind(owner: DbePlayerWorkspaceTypedOwner) {
        nameDraft.setWorkspaceText(owner.nameDraft)
        nameDraft.setTextResponder { owner.nameDraft = it }
        owner.refresh(this)
    }

    /**
     * Only the name field is checked, as it is the only text input this view creates.
     */
    fun hasFocusedTextInput() = nameDraft.isFocused

    fun updateModelPreview(visible: Boolean) {
        modelPreviewSection.setDisplay(visible)
    }

    /**
     * The host is cleared first, so it holds exactly one preview after each call.
     */
    fun setModelPreview(preview: UIElement) {
        modelPreviewHost.clearAllChildren()
        modelPreviewHost.addChild(preview)
    }

    /**
     * The text is written even when the row is hidden, so it is current when the row is shown
     * again.
     */
    fun updateNameDraft(value: String, visible: Boolean) {
        nameRow.setDisplay(visible)
        nameDraft.setWorkspaceText(value)
    }

    fun updateSelection(title: Component, selected: Boolean) {
        // The given title is ignored unless `selected` is true.
        selectionTitle.setText(if (selected) title else Component.translatable("screen.dbe_npc.workspace.common.not_selected"))
    }

    fun replaceMountedAssets(owner: DbePlayerWorkspaceTypedOwner, entries: List<DbeWorkspaceOptionRow>) {
        val nextIds = entries.map { it.id }
        mountedRows.clearAllChildren()
        // Height is max(count, 1) × 20 + 5. For 3 entries that is 65, which fits three 19-high
        // rows. An empty list gets 25, which leaves room for the single placeholder label.
        mountedRows.layout { it.height((entries.size.coerceAtLeast(1) * 20 + 5).toFloat()) }
        if (entries.isEmpty()) {
            mountedRows.addChild(workspaceLabel("dbe-player-mounted-empty", "dbe-player-mounted-empty").apply {
                setText(Component.translatable("screen.dbe_npc.workspace.common.unbound"))
            })
        } else {
            entries.forEachIndexed { index, entry ->
                val row = workspaceButton("dbe-player-mounted-$index", "dbe-player-mounted-row")
                if (entry.selected) row.addClass("selected")
                row.setText(entry.label)
                row.layout { it.widthPercent(100f).height(19f).minHeight(19f).flexDirection(FlexDirection.ROW) }
                // A left click only selects. The right-button listener below also selects and may
                // open the menu.
                row.setOnClick { owner.selectMountedAsset(entry.id) }
                // Right mouse button selects the asset and opens its context menu.
                row.addEventListener("mouseDown") { event ->
                    if (event.button != 1) return@addEventListener
                    owner.selectMountedAsset(entry.id)
                    val contextActions = owner.mountedAssetContextActions(entry.id)
                    if (contextActions.isNotEmpty()) {
                        contextMenu.open(event.x, event.y, contextActions) { action ->
                            owner.runMountedAssetContextAction(entry.id, action)
                        }
                        // Propagation is stopped only when the menu actually opens. With no
                        // context actions, the event continues past the row.
                        event.stopPropagation()
                    }
                }
                mountedRows.addChild(row)
            }
        }
        // Hidden again after the rows are rebuilt, so changed content never brings the horizontal
        // bar back.
        mountedScroller.horizontalScroller.setDisplay(false)
        // The scroll jumps to the top only when the id list changes in content or order. Changes
        // to labels or selection alone keep the position.
        if (nextIds != mountedAssetIds) mountedScroller.verticalScroller.setValue(0f, true)
        mountedAssetIds = nextIds
    }

    fun replaceBindingCards(owner: DbePlayerWorkspaceTypedOwner, cards: List<DbeWorkspaceBindingCard>) {
        bindingCards.clearAllChildren()
        cards.forEach { card ->
            val button = workspaceButton("dbe-player-binding-${card.id}", "dbe-player-binding-card")
            // A card is marked selected when its id equals the owner's active section, and
            // clicking it makes that section active.
            if (card.id == owner.activeSection) button.addClass("selected")
            button.layout { it.flex(1f).minWidth(0f).height(19f) }
            // The title is copied before appending, so the card's own component is left unchanged.
            // For example, "Skin" and "3" give "Skin  3".
            button.setText(card.title.copy().append("  ").append(card.value))
            button.setOnClick { owner.selectSection(card.id) }
            bindingCards.addChild(button)
        }
    }

    /**
     * Buttons keep the order of `entries` and pass only their id to `accept`. Unlike the other
     * rebuild methods, this one needs no owner.
     */
    fun replaceActions(entries: List<Pair<String, Component>>, accept: (String) -> Unit) {
        actions.clearAllChildren()
        entries.forEach { (id, label) ->
            val button = workspaceButton("dbe-player-action-$id", "dbe-workspace-action")
            button.setText(label)
            button.setOnClick { accept(id) }
            actions.addChild(button)
        }
    }
}
