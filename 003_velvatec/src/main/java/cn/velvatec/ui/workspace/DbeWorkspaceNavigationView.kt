/*
 * A sidebar view that shows a pack tree in a scroller, with a header refresh button and a block of
 * pack action buttons below it, and forwards user input to a DbeWorkspaceTypedOwner. The init
 * block builds the widgets and layout, bind attaches labels and click handlers that call the
 * owner, and updatePackActions switches each button's active state from flags and the selected
 * node's context actions. replacePackTree rebuilds every row from a list, wiring selection,
 * double-click activation, drag-and-drop moves and right-click context menus. The rows share the
 * click-timing fields, and nodeAt hit-tests the rebuilt rows so a click outside the context menu
 * can select the row under the pointer.
 */
package cn.velvatec.ui.workspace

import cn.velvatec.model.ModelIndex
import cn.velvatec.ui.npc.NpcModelPreviewWidget
import cn.velvatec.ui.skill_editor.skillText
import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.texture.TextTexture
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import dev.vfyjxf.taffy.style.FlexDirection
import dev.vfyjxf.taffy.style.FlexWrap
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import kotlin.math.abs

internal class DbeWorkspaceNavigationView : View() {
    val refresh: Button
    val packList: UIElement
    private val packScroller: ScrollerView
    val packEmpty: Label
    private val packCreate: Button
    private val packLoad: Button
    private val packUnload: Button
    private val packExport: Button
    private val presetExport: Button
    private val presetLoad: Button
    private val packCopy: Button
    private val packDelete: Button
    private val packRename: Button
    private val packOpenFolder: Button
    private val contextMenu: DbeWorkspaceContextMenuElement
    /**
     * Stays null until bind; the drag, drop and right-click handlers check for null, so they do
     * nothing before bind.
     */
    private var owner: DbeWorkspaceTypedOwner? = null
    /**
     * Holds a new list made by toList, so later changes to the caller's list cannot make the
     * equality check in replacePackTree skip a rebuild that is needed.
     */
    private var displayedRows: List<DbeWorkspaceTreeRow>? = null
    /**
     * The accept callback from the latest replacePackTree; handleContextOutsideClick uses it to
     * select the row under the pointer.
     */
    private var acceptNode: ((String) -> Unit)? = null
    /**
     * Each row's entry panel paired with its row id, in row order; cleared and refilled by
     * replacePackTree, and nodeAt returns the first entry that contains the point.
     */
    private val rowClickTargets = mutableListOf<Pair<UIElement, String>>()
    /**
     * Shared by every row, so a double-click is detected only when the same row id is clicked
     * twice within 350 ms; a right-click resets both fields.
     */
    private var lastClickId = ""
    private var lastClickAt = 0L

    init {
        refresh = workspaceButton("dbe-workspace-refresh", "dbe-workspace-toolbar-button")
        packList = workspacePanel("dbe-workspace-pack-list", "dbe-workspace-list")
        packScroller = workspaceScroller("dbe-workspace-pack-scroller", packList)
        packEmpty = workspaceLabel("dbe-workspace-pack-empty", "dbe-workspace-empty")
        packCreate = workspaceButton("dbe-workspace-pack-create", "dbe-workspace-pack-action")
        packLoad = workspaceButton("dbe-workspace-pack-load", "dbe-workspace-pack-action")
        packUnload = workspaceButton("dbe-workspace-pack-unload", "dbe-workspace-pack-action")
        packExport = workspaceButton("dbe-workspace-pack-export", "dbe-workspace-pack-action")
        presetExport = workspaceButton("dbe-workspace-preset-export", "dbe-workspace-pack-action")
        presetLoad = workspaceButton("dbe-workspace-preset-load", "dbe-workspace-pack-action")
        packCopy = workspaceButton("dbe-workspace-pack-copy", "dbe-workspace-pack-action")
        packDelete = workspaceButton("dbe-workspace-pack-delete", "dbe-workspace-pack-action", "danger")
        packRename = workspaceButton("dbe-workspace-pack-rename", "dbe-workspace-pack-action")
        packOpenFolder = workspaceButton("dbe-workspace-pack-open-folder", "dbe-workspace-pack-action")
        // Clicks outside the open menu go to handleContextOutsideClick.
        contextMenu = DbeWorkspaceContextMenuElement(::handleContextOutsideClick)
        // The children added below stack top to bottom in this order: header, scroller, empty
        // label, action block, then the context menu last.
        workspaceNamed("dbe-workspace-navigation-view", "dbe-workspace-root", "dbe-workspace-sidebar")
        setOverflowVisible(true)
        layout { it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }

        val sidebarHeader = workspacePanel("dbe-workspace-sidebar-header", "dbe-workspace-sidebar-header")
        sidebarHeader.layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
        val packLabel = workspaceLabel("dbe-workspace-pack-label", "dbe-workspace-pack-label")
        packLabel.setText(Component.translatable("screen.dbe_npc.workspace.pack.local"))
        sidebarHeader.addChild(packLabel)
        sidebarHeader.addChild(refresh)
        addChild(sidebarHeader)

        // Keeps the list area at least 48 high even when it has no rows.
        packScroller.layout { it.minHeight(48f) }
        addChild(packScroller)
        addChild(packEmpty)
        // Hidden until replacePackTree finds an empty row list.
        packEmpty.setDisplay(false)

        val packActions = workspacePanel("dbe-workspace-pack-actions", "dbe-workspace-pack-actions")
        packActions.layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }
        val ioRow = workspacePanel("dbe-workspace-pack-io")
        ioRow.layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW).gapAll(3f) }
        // flex(1) with minWidth(0) splits the row into equal shares and lets each button shrink
        // below its text width.
        listOf(packLoad, packUnload, packExport).forEach { button ->
            button.layout { it.flex(1f).minWidth(0f) }
            ioRow.addChild(button)
        }
        packActions.addChild(ioRow)
        val presetRow = workspacePanel("dbe-workspace-preset-io")
        presetRow.layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW).gapAll(3f) }
        listOf(presetExport, presetLoad).forEach { button ->
            button.layout { it.flex(1f).minWidth(0f) }
            presetRow.addChild(button)
        }
        packActions.addChild(presetRow)
        // Builds two edit rows, with ids ending -0 (create, copy) and -1 (delete, rename).
        listOf(listOf(packCreate, packCopy), listOf(packDelete, packRename)).forEachIndexed { rowIndex, buttons ->
            val row = workspacePanel("dbe-workspace-pack-edit-$rowIndex")
            row.layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW).gapAll(3f) }
            buttons.forEach { button ->
                button.layout { it.flex(1f).minWidth(0f) }
                row.addChild(button)
            }
            packActions.addChild(row)
        }
        packActions.addChild(packOpenFolder)
        addChild(packActions)
        addChild(contextMenu)
    }

    fun dismissContextMenu(): Boolean = contextMenu.dismiss()

    fun dismissContextMenuOutside(x: Float, y: Float) {
        contextMenu.dismissOutside(x, y)
    }

    /**
     * All labels, tooltips and click handlers are set here rather than in init, so until bind runs
     * the buttons have no handler from this class.
     */
    fun bind(owner: DbeWorkspaceTypedOwner) {
        this.owner = owner
        packLoad.setText(Component.translatable("screen.dbe_npc.workspace.pack.load"))
        packUnload.setText(Component.translatable("screen.dbe_npc.workspace.pack.unload"))
        packExport.setText(Component.translatable("screen.dbe_npc.workspace.pack.export"))
        packExport.style { it.tooltips(Component.translatable("screen.dbe_npc.workspace.pack.export_hint")) }
        // The owner receives only a string id; these ids must match the ones the owner handles.
        packLoad.setOnClick { owner.runPackAction("load") }
        packUnload.setOnClick { owner.runPackAction("unload") }
        packExport.setOnClick { owner.runPackAction("export") }
        presetExport.setText(skillText("text.export_preset", "导出预设"))
        presetLoad.setText(skillText("text.load_preset", "加载预设"))
        presetExport.setOnClick { owner.runPackAction("export_preset") }
        presetLoad.setOnClick { owner.runPackAction("load_preset") }
        refresh.setText(Component.literal("\u21BB"))
        refresh.style { it.tooltips(Component.translatable("screen.dbe_npc.workspace.refresh_packs")) }
        refresh.setOnClick { owner.refreshPacks() }
        packCreate.setText(Component.translatable("screen.dbe_npc.workspace.common.create"))
        packCopy.setText(Component.translatable("screen.dbe_npc.workspace.common.copy"))
        packDelete.setText(Component.translatable("screen.dbe_npc.workspace.common.delete"))
        packRename.setText(Component.translatable("screen.dbe_npc.workspace.common.rename"))
        packOpenFolder.setText(Component.translatable("screen.dbe_npc.workspace.common.open_folder"))
        // With one enabled create_ action it runs at once; with several, for example create_a and
        // create_b, a menu opens at the button and the chosen id runs. With none, the plain
        // "create" pack action runs only if the selected node is blank or starts with "pack:", and
        // otherwise the click does nothing.
        packCreate.setOnClick {
            val actions = matchingActions(owner, "create_")
            when {
                actions.size == 1 -> runContextAction(owner, actions.single())
                actions.size > 1 -> contextMenu.open(packCreate.contentX, packCreate.contentY, actions) {
                    actions.firstOrNull { action -> action.id == it }?.let { action -> runContextAction(owner, action) }
                }
                owner.selectedPackNodeForClipboard().isBlank() ||
                    owner.selectedPackNodeForClipboard().startsWith("pack:") -> owner.runPackAction("create")
            }
        }
        // Copy, delete and rename each run the first enabled action with their prefix against the
        // owner's selected node.
        packCopy.setOnClick { matchingActions(owner, "copy_").firstOrNull()?.let { runContextAction(owner, it) } }
        packDelete.setOnClick { matchingActions(owner, "delete_").firstOrNull()?.let { runContextAction(owner, it) } }
        packRename.setOnClick { matchingActions(owner, "rename_").firstOrNull()?.let { runContextAction(owner, it) } }
        // Runs the first enabled action among the three folder ids, so one button covers pack,
        // asset and section nodes.
        packOpenFolder.setOnClick {
            owner.selectedTreeActions().firstOrNull {
                it.enabled && it.id in setOf("open_pack_folder", "open_asset_folder", "open_section_folder")
            }?.let { runContextAction(owner, it) }
        }
    }

    /**
     * busy turns off every button. With selected=true, loaded=false, pending=false and busy=false,
     * Load is active while Export and both preset buttons are not; Unload depends only on
     * selected, unloadable and busy, not on loaded or pending.
     */
    fun updatePackActions(
        selected: Boolean,
        loaded: Boolean,
        unloadable: Boolean,
        busy: Boolean,
        pending: Boolean,
        selectedNodeId: String,
        actions: List<DbeWorkspaceContextAction>,
    ) {
        packLoad.setActive(selected && !loaded && !pending && !busy)
        packUnload.setActive(selected && unloadable && !busy)
        packExport.setActive(selected && loaded && !busy)
        presetExport.setActive(selected && loaded && !busy)
        presetLoad.setActive(selected && loaded && !busy)
        packCopy.setActive(actions.isAvailable("copy_") && !busy)
        packRename.setActive(actions.isAvailable("rename_") && !busy)
        packDelete.setActive(actions.isAvailable("delete_") && !busy)
        // Follows the fallback in the create click handler, so Create stays active on a blank or
        // pack: node even with no create_ action.
        packCreate.setActive((actions.isAvailable("create_") || selectedNodeId.isBlank() || selectedNodeId.startsWith("pack:")) && !busy)
        packOpenFolder.setActive(actions.any {
            it.enabled && it.id in setOf("open_pack_folder", "open_asset_folder", "open_section_folder")
        } && !busy)
    }

    /**
     * Does nothing if rows equal the list shown last; otherwise it drops all rows and click
     * targets and rebuilds them, so any highlight or drag state on the old widgets is lost.
     */
    fun replacePackTree(rows: List<DbeWorkspaceTreeRow>, accept: (String) -> Unit, activate: (String) -> Unit = {}) {
        if (displayedRows == rows) return
        displayedRows = rows.toList()
        acceptNode = accept
        rowClickTargets.clear()
        packList.clearAllChildren()
        var modelGrid: UIElement? = null
        var modelGridPack: Any? = null
        rows.forEachIndexed { index, row ->
            val modelIndex = row.modelIndex?.let { ModelIndex.parse(it) }
            // Consecutive model rows of the same pack share one wrapping grid.
            val target = when {
                modelIndex != null -> {
                    // A new grid starts when none is open or the pack id changes; a non-model row
                    // clears the grid, so model rows of the same pack that come after it open a
                    // new grid. The indent is 24 plus 10 for each level past the first: depth 3
                    // gives 44, and depth 0 or 1 gives 24.
                    if (modelGrid == null || modelGridPack != row.packId) {
                        modelGrid = workspacePanel("dbe-workspace-model-grid-$index").apply {
                            layout {
                                it.widthPercent(100f)
                                    .paddingLeft(24f + (row.depth - 1).coerceAtLeast(0) * 10f)
                                    .flexDirection(FlexDirection.ROW)
                                    .flexWrap(FlexWrap.WRAP)
                                    .gapAll(2f)
                            }
                        }
                        // The not-null assertion is needed because modelGrid is a local var
                        // captured by the lambdas below, so Kotlin cannot smart-cast it.
                        packList.addChild(modelGrid!!)
                        modelGridPack = row.packId
                    }
                    modelGrid!!
                }
                else -> {
                    modelGrid = null
                    packList
                }
            }
            val entry = workspacePanel("dbe-workspace-pack-$index", "dbe-workspace-tree-row")
            if (modelIndex != null) entry.addClass("dbe-workspace-model-row")
            // A model tile is a fixed 48 by 56 cell that never shrinks inside the wrapping grid;
            // any other row is full width and 18 high, indented depth × 10, so depth 2 gives 20.
            entry.layout {
                if (modelIndex != null) {
                    it.width(48f).height(56f).flexShrink(0f).paddingLeft(0f)
                } else {
                    it.widthPercent(100f).height(18f).paddingLeft(row.depth * 10f)
                }
                it.flexDirection(FlexDirection.ROW)
            }
            // The disclosure click sends "toggle:" plus toggleId to accept instead of the row id.
            // Non-folder tree rows get a 24-wide spacer so their labels line up with folder rows,
            // while model tiles get neither.
            if (row.folder) {
                val disclosure = workspaceButton("dbe-workspace-pack-$index-disclosure", "dbe-workspace-option-disclosure")
                disclosure.layout { it.flexShrink(1f).minWidth(0f) }
                disclosure.setText(Component.literal(if (row.expanded) "⌄" else "›"))
                disclosure.setOnClick { accept("toggle:${row.toggleId}") }
                entry.addChild(disclosure)
            } else if (modelIndex == null) {
                val space = workspacePanel("dbe-workspace-pack-$index-disclosure-space")
                space.layout { it.width(24f).height(20f).flexShrink(1f) }
                entry.addChild(space)
            }
            val content = workspaceButton("dbe-workspace-pack-$index-content", "dbe-workspace-tree-content")
            if (modelIndex != null) content.addClass("dbe-workspace-model-tile")
            // The whole entry, disclosure included, is registered for hit testing, not just the
            // content button.
            rowClickTargets += entry to row.id
            if (row.selected) content.addClass("selected")
            if (row.active) content.addClass("active")
            // The button's own text is hidden because its content is the preview or label child
            // added below.
            content.textElement.setDisplay(false)
            content.layout { it.flex(1f).minWidth(12f).heightPercent(100f).flexDirection(FlexDirection.ROW) }
            content.style { it.tooltips(row.tooltip) }
            if (modelIndex != null) {
                val preview = NpcModelPreviewWidget(
                    Minecraft.getInstance().player,
                    null,
                    { modelIndex },
                    false,
                    false,
                    { _, _ -> false },
                    0f,
                    0f,
                    true,
                )
                preview.setId("dbe-workspace-pack-$index-preview")
                content.addChild(preview)
            } else {
                val content2 = workspaceLabel("dbe-workspace-pack-$index-label", "dbe-workspace-tree-label")
                content2.layout { it.flex(1f).minWidth(0f) }
                // The label is copied so appending the detail leaves row.label unchanged; the
                // detail is added after a space only when its text is not blank.
                content2.setText(row.label.copy().also { label ->
                        val tag = row.detail.string
                        if (tag.isNotBlank()) label.append(" ").append(row.detail)
                    })
                content.addChild(content2)
            }
            // Only drag payloads of type DbeWorkspaceTreeDragPayload are handled. dragEnter
            // highlights the row only if the owner allows the move, and dragPerform checks again
            // before moving so a drop the owner refuses does nothing.
            if (row.dropTarget) {
                content.addEventListener("dragEnter") { event ->
                    val payload = event.dragHandler.draggingObject as? DbeWorkspaceTreeDragPayload ?: return@addEventListener
                    if (owner?.canMovePackNode(payload.rowId, row.id) == true) content.addClass("drag-target")
                }
                content.addEventListener("dragLeave") { content.removeClass("drag-target") }
                content.addEventListener("dragPerform") { event ->
                    val payload = event.dragHandler.draggingObject as? DbeWorkspaceTreeDragPayload ?: return@addEventListener
                    if (owner?.canMovePackNode(payload.rowId, row.id) != true) return@addEventListener
                    owner?.movePackNode(payload.rowId, row.id)
                    content.removeClass("drag-target")
                    event.stopPropagation()
                }
            }
            // pressed, dragMoved and the press position are fresh locals for each row and are
            // shared only by that row's listeners.
            if (row.dragSource) {
                var pressed = false
                var dragMoved = false
                var pressX = 0f
                var pressY = 0f
                // A left press starts the drag at once, with a ghost made from the row label;
                // whether it counts as a drag is decided later by distance.
                content.addEventListener("mouseDown") { event ->
                    if (event.button != 0) return@addEventListener
                    pressed = true
                    dragMoved = false
                    pressX = event.x
                    pressY = event.y
                    val ghost = TextTexture("    ${row.label.string}")
                        .setBackgroundColor(0xFF23262C.toInt())
                    content.startDrag(DbeWorkspaceTreeDragPayload(row.id), ghost)
                        .setDragTexture(0f, 0f, content.sizeWidth, 18f)
                    event.stopPropagation()
                }
                // A press that moves more than 3px counts as a drag and suppresses the click.
                content.addEventListener("dragSourceUpdate") { event ->
                    if (pressed && !dragMoved && (abs(event.x - pressX) > 3f || abs(event.y - pressY) > 3f)) dragMoved = true
                }
                // A click after a press that moved more than 3px does nothing. Otherwise, a click
                // at t=1000 and another on the same row at t=1300 differ by 300 ≤ 350, so accept
                // runs and then activate; a third click at t=1500 is compared with t=1300 and
                // activates again.
                content.setOnClick {
                    if (dragMoved) return@setOnClick
                    val now = System.currentTimeMillis()
                    val isDoubleClick = lastClickId == row.id && now - lastClickAt <= 350
                    lastClickId = row.id
                    lastClickAt = now
                    accept(row.id)
                    if (isDoubleClick) activate(row.id)
                }
                // pressed clears on a left release or at drag end; dragMoved stays set until the
                // next left press resets it.
                content.addEventListener("mouseUp") { event ->
                    if (event.button == 0) pressed = false
                }
                content.addEventListener("dragEnd") {
                    pressed = false
                }
            } else {
                // Rows that cannot be dragged use the same timing rule with no movement check.
                content.setOnClick {
                    val now = System.currentTimeMillis()
                    val isDoubleClick = lastClickId == row.id && now - lastClickAt <= 350
                    lastClickId = row.id
                    lastClickAt = now
                    accept(row.id)
                    if (isDoubleClick) activate(row.id)
                }
            }
            // A right press (button 1) clears the double-click state, so a left click just after
            // it cannot count as a double-click. It asks the owner for the row's actions and opens
            // the menu at the pointer; the chosen id runs against this row.
            content.addEventListener("mouseDown") { event ->
                if (event.button != 1) return@addEventListener
                val workspaceOwner = owner ?: return@addEventListener
                lastClickId = ""
                lastClickAt = 0L
                workspaceOwner.openPackNodeContext(row.id) { actions ->
                    contextMenu.open(event.x, event.y, actions) { action ->
                        workspaceOwner.runPackNodeContextAction(row.id, action)
                    }
                }
                event.stopPropagation()
            }
            entry.addChild(content)
            target.addChild(entry)
        }
        // The empty label is shown only for an empty list, and its text is set again on each
        // rebuild.
        packEmpty.setDisplay(rows.isEmpty())
        packEmpty.setText(Component.translatable("screen.dbe_npc.workspace.pack.empty"))
    }

    /**
     * Does nothing if no row is under the point or replacePackTree has not yet set acceptNode.
     */
    private fun handleContextOutsideClick(mouseX: Float, mouseY: Float) {
        nodeAt(mouseX, mouseY)?.let { nodeId ->
            acceptNode?.invoke(nodeId)
        }
    }

    fun nodeAt(mouseX: Float, mouseY: Float): String? {
        // The viewport test comes first, so rows scrolled outside the visible area cannot be hit.
        // The ranges are half-open: with a viewport from x=10 and width 100, x=110 is outside.
        if (packScroller.viewPort.run { mouseX < contentX || mouseX >= contentX + contentWidth || mouseY < contentY || mouseY >= contentY + contentHeight }) {
            return null
        }
        return rowClickTargets.firstOrNull { (row, _) ->
            mouseX >= row.contentX && mouseX < row.contentX + row.contentWidth &&
                mouseY >= row.contentY && mouseY < row.contentY + row.contentHeight
        }?.second
    }

    /**
     * Acts on the owner's selected node, not on a row passed in; a blank selection does nothing.
     */
    private fun runContextAction(owner: DbeWorkspaceTypedOwner, action: DbeWorkspaceContextAction) {
        val nodeId = owner.selectedPackNodeForClipboard()
        if (nodeId.isNotBlank()) owner.runPackNodeContextAction(nodeId, action.id)
    }

    /**
     * Reads the owner's current actions at click time and keeps only enabled ones with the prefix.
     */
    private fun matchingActions(owner: DbeWorkspaceTypedOwner, prefix: String) =
        owner.selectedTreeActions().filter { it.id.startsWith(prefix) && it.enabled }

    /**
     * Uses the same prefix and enabled test as matchingActions, but on the list given to
     * updatePackActions.
     */
    private fun List<DbeWorkspaceContextAction>.isAvailable(prefix: String) = any {
        it.id.startsWith(prefix) && it.enabled
    }
}
