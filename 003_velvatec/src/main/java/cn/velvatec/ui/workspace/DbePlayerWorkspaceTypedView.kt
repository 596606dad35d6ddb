/*
 * Builds the player workspace pane and hands its updates to an owner object. The init block
 * assembles a fixed column: a row of binding cards, a hint heading, a model workbench
 * (mounted-asset list, selection and name editing, model preview), a hidden attribute host, a
 * status label and a context menu. `bind` wires the native-player button and the name field to the
 * owner, then passes the view to the owner's `refresh`. The owner then fills the pane through the
 * replace/update methods. The mounted list keeps the last id list and the last click across
 * rebuilds, for scroll resets and double-click detection.
 */
package cn.velvatec.ui.workspace

import cn.velvatec.attributes.AttributeSnapshotPayload
import cn.velvatec.ui.skill_editor.AttributeBindingView

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UIElement

import dev.vfyjxf.taffy.style.FlexDirection

import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

internal class DbePlayerWorkspaceTypedView : View() {
    /**
     * The model workbench and the attribute host are never shown together; `showAttributes` flips
     * both, and `attributeView` is non-null only while the host holds a live view.
     */
    private val modelWorkbench = workspacePanel("dbe-player-model-workbench", "dbe-player-model-workbench")
    private val attributeHost = workspacePanel("dbe-player-attribute-host")
    private var attributeView: AttributeBindingView? = null

    private val bindingOverview = workspacePanel("dbe-player-binding-overview", "dbe-workspace-detail-section")
    /**
     * Public so the owner can reach it, but its children are replaced wholesale by
     * `replaceBindingCards`.
     */
    val bindingCards = workspacePanel("dbe-player-binding-cards", "dbe-player-binding-cards")

    val nameDraft = workspaceField("dbe-player-name-draft", "dbe-workspace-search")
    private val createAsset = workspaceButton("dbe-player-create", "dbe-player-create")
    val hint = workspaceLabel("dbe-player-hint", "dbe-player-hint")
    val panelStatus = workspaceLabel("dbe-player-status", "dbe-player-status")

    private val selectionDetails = workspacePanel(
        "dbe-player-selection",
        "dbe-workspace-detail-section",
        "dbe-player-selection",
    )
    private val mountedRows = workspacePanel("dbe-player-mounted-rows", "dbe-player-mounted-rows")
    /**
     * Ids from the previous `replaceMountedAssets` call, compared with the next list to decide
     * whether the scroll position is reset.
     */
    private var mountedAssetIds: List<String> = emptyList()
    /**
     * Shared by every mounted row button, so a click on one row followed by a click on another
     * never counts as a double click.
     */
    private var mountedLastClickId = ""
    private var mountedLastClickAt = 0L
    /**
     * The scroller is set up for vertical use only: the viewport has no padding and the horizontal
     * bar has zero height and is hidden.
     */
    private val mountedScroller = workspaceScroller("dbe-player-mounted-scroller", mountedRows).apply {
        viewPort.layout { layout -> layout.paddingAll(0f) }
        horizontalScroller.layout { layout -> layout.height(0f) }
        horizontalScroller.setDisplay(false)
    }
    private val selectionTitle = workspaceLabel("dbe-player-selection-title", "dbe-workspace-pane-title")
    private val modelPreviewSection = workspacePanel("dbe-player-model-preview-section", "dbe-workspace-detail-section")
    private val modelPreviewHost = workspacePanel("dbe-player-model-preview", "dbe-workspace-model-preview")
    private val nameRow = workspacePanel("dbe-player-name-row", "dbe-workspace-field-row")
    private val nativePlayer = workspaceButton("dbe-player-native-model", "dbe-workspace-action")
    /**
     * Added as the last child of the pane; rows open it on right-button presses and the owner
     * dismisses it through the two dismiss methods.
     */
    private val contextMenu = DbeWorkspaceContextMenuElement()

    init {
        // Children are added in the order they appear in the column: binding overview, heading,
        // workbench, attribute host, status, context menu.
        workspaceNamed("dbe-player-workspace-typed", "dbe-workspace-pane")
        layout { layout -> layout.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }

        bindingOverview.layout { layout -> layout.widthPercent(100f).flexDirection(FlexDirection.COLUMN).gapAll(6f) }
        bindingOverview.addChild(workspaceLabel("dbe-player-binding-title", "dbe-workspace-pane-title").apply {
            setText(Component.translatable("screen.dbe_npc.workspace.player.binding.overview"))
        })
        bindingCards.layout { layout -> layout.widthPercent(100f).flexDirection(FlexDirection.ROW).gapAll(2f) }
        bindingOverview.addChild(bindingCards)
        addChild(bindingOverview)

        val heading = workspacePanel("dbe-player-heading", "dbe-player-heading")
        heading.layout { layout -> layout.widthPercent(100f).flexDirection(FlexDirection.ROW) }
        // flex 1 lets the hint take all of the heading row's width.
        hint.layout { layout -> layout.flex(1f) }
        heading.addChild(hint)
        addChild(heading)

        // Zero minimum sizes let the workbench shrink below its content inside the column instead
        // of overflowing it.
        modelWorkbench.layout {
            it.widthPercent(100f).flex(1f).minWidth(0f).minHeight(0f).flexDirection(FlexDirection.ROW)
        }
        selectionDetails.addChild(workspacePanel("dbe-player-mounted-header").apply {
            addChild(workspaceLabel("dbe-player-mounted-title", "dbe-workspace-pane-title").apply {
                setText(Component.translatable("screen.dbe_npc.workspace.player.mounted.title"))
            })
            // The create button starts visible with no click handler; `updateCreateAction` later
            // hides it or gives it an action.
            createAsset.setText(Component.translatable("screen.dbe_npc.workspace.common.create"))
            addChild(createAsset)
        })
        mountedRows.layout { layout ->
            layout.widthPercent(100f)
                .minWidth(0f)
                .flexShrink(0f)
                .flexDirection(FlexDirection.COLUMN)
        }
        selectionDetails.addChild(mountedScroller)
        selectionDetails.addChild(workspaceLabel("dbe-player-selection-heading", "dbe-player-selection-heading").apply {
            setText(Component.translatable("screen.dbe_npc.workspace.player.selection.title"))
        })
        selectionDetails.addChild(selectionTitle)
        nameRow.addChild(workspaceLabel("dbe-player-name-label", "dbe-workspace-field-label").apply {
            setText(Component.translatable("screen.dbe_npc.workspace.player.field.name"))
        })
        nameRow.addChild(nameDraft)
        selectionDetails.addChild(nameRow)
        nativePlayer.setText(Component.translatable("screen.dbe_npc.workspace.player.model.animated_vanilla"))
        nativePlayer.layout { layout -> layout.widthPercent(100f).height(20f).flexShrink(0f) }
        selectionDetails.addChild(nativePlayer)
        modelWorkbench.addChild(selectionDetails)
        modelPreviewSection.layout { layout ->
            layout.flexDirection(FlexDirection.COLUMN)
        }
        modelPreviewSection.addChild(
            workspaceLabel("dbe-player-model-preview-title", "dbe-workspace-pane-title").apply {
                setText(Component.translatable("screen.dbe_npc.workspace.npc.preview"))
            },
        )
        modelPreviewSection.addChild(
            workspacePanel("dbe-player-model-preview-frame", "dbe-workspace-model-preview-frame", "dbe-player-model-preview-frame").apply {
                addChild(modelPreviewHost)
            },
        )
        modelWorkbench.addChild(modelPreviewSection)
        addChild(modelWorkbench)

        // Hidden at start; when shown it takes the remaining column height in place of the
        // workbench.
        attributeHost.layout { it.flex(1f).widthPercent(100f).minWidth(0f).minHeight(0f) }
        attributeHost.setDisplay(false)
        addChild(attributeHost)
        addChild(panelStatus)
        addChild(contextMenu)
    }

    /**
     * The field is filled from the owner before the responder is attached, and each later edit is
     * then written back into `owner.nameDraft`.
     */
    fun bind(owner: DbePlayerWorkspaceTypedOwner) {
        nativePlayer.setOnClick { owner.runAction("use_native_player") }
        nameDraft.setWorkspaceText(owner.nameDraft)
        nameDraft.setTextResponder { value -> owner.nameDraft = value }
        owner.refresh(this)
    }

    fun dismissContextMenu(): Boolean {
        return contextMenu.dismiss()
    }

    fun dismissContextMenuOutside(x: Float, y: Float) {
        contextMenu.dismissOutside(x, y)
    }

    /**
     * Only the name field is checked; no other input in this view takes text.
     */
    fun hasFocusedTextInput(): Boolean = nameDraft.isFocused()

    fun updateModelPreview(visible: Boolean) {
        modelPreviewSection.setDisplay(visible)
    }

    fun showNativePlayer(visible: Boolean) {
        nativePlayer.setDisplay(visible)
    }

    /**
     * If there is no local player, the method returns after swapping visibility but creates no
     * view, so a later `showAttributes(true)` tries again. A second show while a view exists does
     * nothing more. The view is built for the local player's entity id and asked for data at once
     * through `request`.
     */
    fun showAttributes(show: Boolean) {
        modelWorkbench.setDisplay(!show)
        attributeHost.setDisplay(show)
        if (show && attributeView == null) {
            val player = Minecraft.getInstance().player ?: return
            val view = AttributeBindingView(player.id)
            attributeHost.addChild(view)
            view.request()
            attributeView = view
        } else if (!show && attributeView != null) {
            // Drop the attribute view's elements instead of keeping them mounted while hidden.
            attributeHost.clearAllChildren()
            attributeView = null
        }
    }

    /**
     * Snapshots that arrive while the attribute view is hidden or was never built are dropped.
     */
    fun acceptAttributeSnapshot(payload: AttributeSnapshotPayload) {
        attributeView?.update(payload)
    }

    /**
     * Clearing first keeps at most one preview inside the host.
     */
    fun setModelPreview(preview: UIElement) {
        modelPreviewHost.clearAllChildren()
        modelPreviewHost.addChild(preview)
    }

    /**
     * The name row and the plain selection title swap places, so only one of them shows for a
     * given selection.
     */
    fun updateNameDraft(value: String, visible: Boolean) {
        nameRow.setDisplay(visible)
        selectionTitle.setDisplay(!visible)
        nameDraft.setWorkspaceText(value)
    }

    /**
     * When nothing is selected, the given title is ignored and a fixed "not selected" text is
     * shown.
     */
    fun updateSelection(title: Component, selected: Boolean) {
        selectionTitle.setText(
            if (selected) title else Component.translatable("screen.dbe_npc.workspace.common.not_selected"),
        )
    }

    fun replaceMountedAssets(owner: DbePlayerWorkspaceTypedOwner, entries: List<DbeWorkspaceOptionRow>) {
        val nextIds = entries.map(DbeWorkspaceOptionRow::id)
        mountedRows.clearAllChildren()
        // Height is max(count, 1) × 20 + 5. For example, 3 entries give 65 and an empty list gives
        // 25, room for the single "unbound" label. Each row is 19 tall.
        mountedRows.layout { layout -> layout.height((entries.size.coerceAtLeast(1) * 20 + 5).toFloat()) }
        if (entries.isEmpty()) {
            mountedRows.addChild(workspaceLabel("dbe-player-mounted-empty", "dbe-player-mounted-empty").apply {
                setText(Component.translatable("screen.dbe_npc.workspace.common.unbound"))
            })
        } else {
            entries.forEachIndexed { index, entry ->
                mountedRows.addChild(workspaceButton("dbe-player-mounted-$index", "dbe-player-mounted-row").apply {
                    if (entry.selected) addClass("selected")
                    setText(entry.label)
                    layout { layout -> layout.widthPercent(100f).height(19f).minHeight(19f).flexDirection(FlexDirection.ROW) }
                    setOnClick {
                        // A second click on the same row within 350 ms opens tree/graph assets.
                        val now = System.currentTimeMillis()
                        // Example: clicks on the same id at 1000 ms and 1300 ms differ by 300 ≤
                        // 350, which is a double click. Both fields are updated on every click, so
                        // a third quick click also counts as a double.
                        val doubleClick = mountedLastClickId == entry.id && now - mountedLastClickAt <= 350L
                        mountedLastClickId = entry.id
                        mountedLastClickAt = now
                        // Only ids with the `state_tree:` or `animation_graph:` prefix have a
                        // double-click action; every other click, and any single click, selects
                        // the asset.
                        val contextAction = when {
                            entry.id.startsWith("state_tree:") -> "open_tree"
                            entry.id.startsWith("animation_graph:") -> "open_graph"
                            else -> null
                        }
                        if (doubleClick && contextAction != null) owner.runMountedAssetContextAction(entry.id, contextAction)
                        else owner.selectMountedAsset(entry.id)
                    }
                    addEventListener("mouseDown") { event ->
                        if (event.button != 1) return@addEventListener
                        val actions = owner.mountedAssetContextActions(entry.id)
                        if (actions.isNotEmpty()) {
                            contextMenu.open(event.x, event.y, actions) { action ->
                                owner.runMountedAssetContextAction(entry.id, action)
                            }
                            event.stopPropagation()
                        }
                    }
                })
            }
        }
        mountedScroller.horizontalScroller.setDisplay(false)
        // List equality is element-wise and ordered, so a rebuild with the same ids in the same
        // order keeps the scroll position. Any change jumps back to the top.
        if (nextIds != mountedAssetIds) {
            mountedScroller.verticalScroller.setValue(0f, true)
        }
        mountedAssetIds = nextIds
    }

    /**
     * Every card has flex 1, so the cards split the row width evenly. The card whose id equals
     * `owner.activeSection` gets the `selected` class.
     */
    fun replaceBindingCards(owner: DbePlayerWorkspaceTypedOwner, cards: List<DbeWorkspaceBindingCard>) {
        bindingCards.clearAllChildren()
        cards.forEach { cardData ->
            bindingCards.addChild(workspaceButton("dbe-player-binding-${cardData.id}", "dbe-player-binding-card").apply {
                if (cardData.id == owner.activeSection) addClass("selected")
                layout { layout -> layout.flex(1f).minWidth(0f).height(19f) }
                // The title is copied before appending, so the caller's component is not changed
                // by the appended spacing and value.
                setText(cardData.title.copy().append("  ").append(cardData.value))
                setOnClick { owner.selectSection(cardData.id) }
            })
        }
    }

    /**
     * A null action hides the button. The handler is replaced on every call, and with a null
     * action it does nothing when clicked.
     */
    fun updateCreateAction(action: String?, accept: (String) -> Unit) {
        createAsset.setDisplay(action != null)
        createAsset.setOnClick { action?.let(accept) }
    }
}
