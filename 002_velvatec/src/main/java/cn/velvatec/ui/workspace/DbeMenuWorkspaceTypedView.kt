/*
 * A workspace pane with a pack-path row (path label plus open-folder button), a placement section
 * (title, three detail labels and a viewport), and a popup context menu. The viewport turns mouse
 * events into calls on RtsNpcPlacementClient and on the bound owner. A left press runs the
 * "primary" placement action. A right or middle press starts a viewport drag, which later drag and
 * release events update and finish. A right release that was not a drag selects an NPC and opens
 * the menu. Nothing owner-related reacts until bind supplies the owner.
 */
package cn.velvatec.ui.workspace

import cn.velvatec.npc.integration.rts.client.RtsNpcPlacementClient
import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import dev.vfyjxf.taffy.style.FlexDirection
import net.minecraft.network.chat.Component

class DbeMenuWorkspaceTypedView : View() {
    val pathLabel: Label = workspaceLabel("dbe-menu-pack-path", "dbe-workspace-path-label")
    val openFolder: Button = workspaceButton("dbe-menu-open-folder", "dbe-workspace-action", "dbe-workspace-open-folder")
    val placementTemplate: Label = workspaceLabel("dbe-menu-placement-template", "dbe-workspace-detail-value")
    val placementNpc: Label = workspaceLabel("dbe-menu-placement-npc", "dbe-workspace-detail-value")
    val placementPending: Label = workspaceLabel("dbe-menu-placement-pending", "dbe-workspace-detail-value")
    /**
     * Popup opened only by a right-button release in the viewport; the chosen action id is passed
     * to the owner's runPlacementAction.
     */
    private val contextMenu = DbeWorkspaceContextMenuElement()
    /**
     * Null until bind; the mouseDown and mouseUp handlers return early while it is null, but the
     * drag-update, dragEnd and wheel handlers still reach the placement client.
     */
    private var owner: DbeMenuWorkspaceTypedOwner? = null
    // Set when dragEnd already finished the viewport drag, so mouseUp reuses its result.
    private var dragReleaseHandled = false
    /**
     * Drag result captured by dragEnd and consumed once by the next mouseUp, which then resets it.
     */
    private var releasedWasDrag = false
    private val placementViewport = workspacePanel("dbe-menu-placement-viewport", "dbe-menu-placement-viewport").apply {
        layout { it.widthPercent(100f).flex(1f) }
        addEventListener("mouseDown") { event ->
            val activeOwner = owner ?: return@addEventListener
            when (event.button) {
                0 -> {
                    activeOwner.runPlacementAction("primary")
                    event.stopPropagation()
                }
                1, 2 -> {
                    // Both flags are cleared before the drag starts, so this press's mouseUp
                    // cannot reuse a result left behind by an earlier dragEnd.
                    if (RtsNpcPlacementClient.beginViewportDrag(event.button, event.x, event.y)) {
                        dragReleaseHandled = false
                        releasedWasDrag = false
                        startDrag(null, null)
                    }
                    event.stopPropagation()
                }
            }
        }
        addEventListener("dragSourceUpdate") { event ->
            if (RtsNpcPlacementClient.updateViewportDrag(event.x, event.y, event.deltaX, event.deltaY)) {
                event.stopPropagation()
            }
        }
        addEventListener("mouseUp") { event ->
            val activeOwner = owner ?: return@addEventListener
            // If dragEnd already ended the drag, its result is reused; otherwise the drag is ended
            // here with the released button. For example, a right press released without dragEnd
            // having run gives whatever endViewportDrag(1) returns, and false leads to the menu
            // check below.
            val wasDrag = if (dragReleaseHandled) {
                releasedWasDrag
            } else {
                RtsNpcPlacementClient.endViewportDrag(event.button)
            }
            dragReleaseHandled = false
            releasedWasDrag = false
            // The menu opens only for the right button, only when no drag happened, and only if
            // "select_npc" reports success. The four entries route their ids back through
            // runPlacementAction.
            if (event.button == 1 && !wasDrag && activeOwner.runPlacementAction("select_npc")) {
                contextMenu.open(
                    event.x,
                    event.y,
                    listOf(
                        DbeWorkspaceContextAction("save", Component.translatable("screen.dbe_npc.workspace.action.save")),
                        DbeWorkspaceContextAction("delete", Component.translatable("screen.dbe_npc.workspace.action.delete_discard")),
                        DbeWorkspaceContextAction("move", Component.translatable("screen.dbe_npc.workspace.action.move")),
                        DbeWorkspaceContextAction("copy", Component.translatable("screen.dbe_npc.workspace.action.copy"))
                    ),
                    activeOwner::runPlacementAction
                )
            }
            // Right and middle releases are consumed whether or not the menu opened; left presses
            // were already consumed in mouseDown.
            if (event.button == 1 || event.button == 2) {
                event.stopPropagation()
            }
        }
        addEventListener("dragEnd") { event ->
            releasedWasDrag = RtsNpcPlacementClient.endViewportDrag()
            dragReleaseHandled = true
            if (releasedWasDrag) {
                event.stopPropagation()
            }
        }
        // Only the vertical wheel delta is forwarded, and the event is consumed only when the
        // client reports it handled.
        addEventListener("mouseWheel") { event ->
            if (RtsNpcPlacementClient.scrollViewport(event.deltaY)) {
                event.stopPropagation()
            }
        }
    }

    /**
     * The tree is built top to bottom: the path row, then the placement section with its header
     * labels and a viewport that takes the remaining height through flex 1, then the context menu
     * as the last child.
     */
    init {
        workspaceNamed("dbe-menu-workspace-typed", "dbe-workspace-pane", "dbe-menu-workspace")
        layout {
            it.widthPercent(100f)
                .heightPercent(100f)
                .flexDirection(FlexDirection.COLUMN)
        }
        addChild(workspacePanel("dbe-menu-path-row", "dbe-workspace-path-row")
            .apply {
                layout {
                    it.widthPercent(100f)
                        .flexDirection(FlexDirection.ROW)
                }
                // Flex 1 lets the path label take the row's spare width, so the button sits at the
                // row's end.
                pathLabel.layout { layout -> layout.flex(1f) }
                addChild(pathLabel)
                openFolder.text = Component.translatable("screen.dbe_npc.workspace.open_folder")
                addChild(openFolder)
            })
        addChild(workspacePanel("dbe-menu-placement", "dbe-workspace-detail-section", "dbe-menu-placement")
            .apply {
                layout {
                    it.widthPercent(100f)
                        .flex(1f)
                        .flexDirection(FlexDirection.COLUMN)
                }
                addChild(workspacePanel("dbe-menu-placement-header", "dbe-menu-placement-header").apply {
                    layout {
                        it.widthPercent(100f)
                            .flexDirection(FlexDirection.COLUMN)
                    }
                    addChild(workspaceLabel("dbe-menu-placement-title", "dbe-workspace-pane-title").apply {
                        text = Component.translatable("screen.dbe_npc.workspace.placement.title")
                    })
                    addChild(placementTemplate)
                    addChild(placementNpc)
                    addChild(placementPending)
                })
                addChild(placementViewport)
            })
        addChild(contextMenu)
    }

    /**
     * Calling bind again replaces the owner and the folder click handler; refresh lets the owner
     * fill the labels.
     */
    fun bind(owner: DbeMenuWorkspaceTypedOwner) {
        this.owner = owner
        openFolder.setOnClick { owner.openPackFolder() }
        owner.refresh(this)
    }
}
