/*
 * Builds the menu workspace pane: a pack-path row with an open-folder button, a placement section
 * with header labels and a viewport, and a context-menu overlay. Mouse input on the viewport is
 * split between two receivers. Left clicks, NPC selection and menu actions go to the owner's
 * runPlacementAction. Right and middle drags and the wheel go to RtsNpcPlacementClient. The
 * viewport handlers do nothing until bind supplies an owner, and bind also runs the first refresh.
 * Press, drag-end and release events hand over drag state through two flags.
 */
package cn.velvatec.ui.workspace

import cn.velvatec.npc.integration.rts.client.RtsNpcPlacementClient
import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import dev.vfyjxf.taffy.style.FlexDirection
import net.minecraft.network.chat.Component

internal class DbeMenuWorkspaceTypedView : View() {
    /**
     * Public so the owner's refresh can write the pack path and placement details into these
     * labels.
     */
    val pathLabel = workspaceLabel("dbe-menu-pack-path", "dbe-workspace-path-label")
    val openFolder = workspaceButton("dbe-menu-open-folder", "dbe-workspace-action", "dbe-workspace-open-folder")
    val placementTemplate = workspaceLabel("dbe-menu-placement-template", "dbe-workspace-detail-value")
    val placementNpc = workspaceLabel("dbe-menu-placement-npc", "dbe-workspace-detail-value")
    val placementPending = workspaceLabel("dbe-menu-placement-pending", "dbe-workspace-detail-value")
    private val contextMenu = DbeWorkspaceContextMenuElement()
    private val placementViewport: UIElement
    private var owner: DbeMenuWorkspaceTypedOwner? = null

    // Set when the drag-end event already ended the viewport drag before mouse-up arrives.
    private var dragReleaseHandled = false
    /**
     * Holds the drag-end event's result for the mouse-up handler to read while dragReleaseHandled
     * is true.
     */
    private var releasedWasDrag = false

    init {
        workspaceNamed(this, "dbe-menu-workspace-typed", "dbe-workspace-pane", "dbe-menu-workspace")
        layout { it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }

        val pathRow = workspacePanel("dbe-menu-path-row", "dbe-workspace-path-row").apply {
            layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
        }
        // flex(1f) lets the path label take the spare width, which keeps the open-folder button at
        // the end of the row.
        pathLabel.layout { it.flex(1f) }
        pathRow.addChild(pathLabel)
        openFolder.setText(Component.translatable("screen.dbe_npc.workspace.open_folder"))
        pathRow.addChild(openFolder)
        addChild(pathRow)

        val placement = workspacePanel(
            "dbe-menu-placement",
            "dbe-workspace-detail-section",
            "dbe-menu-placement",
        ).apply {
            layout {
                it.widthPercent(100f)
                    .flex(1f)
                    .flexDirection(FlexDirection.COLUMN)
            }
        }
        val header = workspacePanel(
            "dbe-menu-placement-header",
            "dbe-menu-placement-header",
        ).apply {
            layout {
                it.widthPercent(100f)
                    .flexDirection(FlexDirection.COLUMN)
            }
        }
        header.addChild(workspaceLabel("dbe-menu-placement-title", "dbe-workspace-pane-title").apply {
            setText(Component.translatable("screen.dbe_npc.workspace.placement.title"))
        })
        header.addChild(placementTemplate)
        header.addChild(placementNpc)
        header.addChild(placementPending)
        placement.addChild(header)
        placementViewport = workspacePanel(
            "dbe-menu-placement-viewport",
            "dbe-menu-placement-viewport",
        ).apply { layout { it.widthPercent(100f).flex(1f) } }
        // Only buttons 0, 1 and 2 are handled; any other button passes through untouched.
        placementViewport.addEventListener("mouseDown") { event ->
            val activeOwner = owner ?: return@addEventListener
            when (event.button) {
                0 -> {
                    activeOwner.runPlacementAction("primary")
                    event.stopPropagation()
                }

                1, 2 -> {
                    // Clearing both flags before the new drag stops a previous drag-end result
                    // from being reused at this press's release. startDrag runs only when the
                    // placement client accepts the drag, so that the drag-update and drag-end
                    // listeners below can fire.
                    if (
                        RtsNpcPlacementClient.beginViewportDrag(
                            event.button,
                            event.x.toDouble(),
                            event.y.toDouble(),
                        )
                    ) {
                        dragReleaseHandled = false
                        releasedWasDrag = false
                        placementViewport.startDrag(null, null)
                    }
                    // Right and middle presses are consumed even when the client refuses the drag.
                    event.stopPropagation()
                }
            }
        }
        // Passes both the pointer position and the movement delta to the client; the event keeps
        // propagating unless the client reports it handled the update.
        placementViewport.addEventListener("dragSourceUpdate") { event ->
            if (
                RtsNpcPlacementClient.updateViewportDrag(
                    event.x.toDouble(),
                    event.y.toDouble(),
                    event.deltaX.toDouble(),
                    event.deltaY.toDouble(),
                )
            ) {
                event.stopPropagation()
            }
        }
        placementViewport.addEventListener("mouseUp") { event ->
            val activeOwner = owner ?: return@addEventListener
            // The viewport drag is ended exactly once per press. If dragEnd already ended it, its
            // stored result is reused; otherwise the drag is ended here using the released button.
            val wasDrag = if (dragReleaseHandled) {
                releasedWasDrag
            } else {
                RtsNpcPlacementClient.endViewportDrag(event.button)
            }
            // Reset after every release so the next press starts with no carried-over drag state.
            dragReleaseHandled = false
            releasedWasDrag = false
            // Short-circuit order means "select_npc" runs only after a right-button release that
            // was not a drag. Example: a right press followed by a drag makes wasDrag true, so
            // nothing is selected and no menu opens. A right click in place selects the NPC, and
            // only if that returns true does the menu open at the cursor.
            if (
                event.button == 1 &&
                !wasDrag &&
                activeOwner.runPlacementAction("select_npc")
            ) {
                contextMenu.open(
                    event.x.toFloat(),
                    event.y.toFloat(),
                    listOf(
                        DbeWorkspaceContextAction(
                            "save",
                            Component.translatable("screen.dbe_npc.workspace.action.save"),
                        ),
                        DbeWorkspaceContextAction(
                            "delete",
                            Component.translatable("screen.dbe_npc.workspace.action.delete_discard"),
                        ),
                        DbeWorkspaceContextAction(
                            "move",
                            Component.translatable("screen.dbe_npc.workspace.action.move"),
                        ),
                        DbeWorkspaceContextAction(
                            "copy",
                            Component.translatable("screen.dbe_npc.workspace.action.copy"),
                        ),
                    ),
                    activeOwner::runPlacementAction,
                )
            }
            // Left-button releases are not consumed here, unlike right and middle releases.
            if (event.button == 1 || event.button == 2) {
                event.stopPropagation()
            }
        }
        // Ends the client drag without a button and records the outcome for the mouse-up that
        // follows, which then skips its own end call.
        placementViewport.addEventListener("dragEnd") { event ->
            releasedWasDrag = RtsNpcPlacementClient.endViewportDrag()
            dragReleaseHandled = true
            if (releasedWasDrag) event.stopPropagation()
        }
        // The wheel delta is consumed only when the client reports the scroll as handled.
        placementViewport.addEventListener("mouseWheel") { event ->
            if (RtsNpcPlacementClient.scrollViewport(event.deltaY.toDouble())) {
                event.stopPropagation()
            }
        }
        placement.addChild(placementViewport)
        addChild(placement)
        addChild(contextMenu)
    }

    /**
     * Returns whatever the menu's dismiss reports.
     */
    fun dismissContextMenu(): Boolean = contextMenu.dismiss()

    fun dismissContextMenuOutside(x: Float, y: Float) {
        contextMenu.dismissOutside(x, y)
    }

    /**
     * Stores the owner first because the viewport handlers and the immediate refresh both depend
     * on it.
     */
    fun bind(owner: DbeMenuWorkspaceTypedOwner) {
        this.owner = owner
        openFolder.setOnClick { owner.openPackFolder() }
        owner.refresh(this)
    }
}
