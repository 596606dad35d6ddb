/*
 * Lays out the workspace page as a row made of a binding-transfer rail, the pane body and a column
 * of tabs. The owner drives it: rebuildTabs() creates one tab per pane and marks the active one,
 * mountPane() swaps the content shown in the body, and bindTransfer() wires the rail's two arrow
 * buttons to the owner. updateTransfer() syncs the rail's visibility and the buttons' enabled
 * state with the owner's current state.
 */
package cn.velvatec.ui.workspace

import cn.velvatec.ui.documentation.PlayerGuide
import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import dev.vfyjxf.taffy.style.AlignContent
import dev.vfyjxf.taffy.style.AlignItems
import dev.vfyjxf.taffy.style.FlexDirection
import net.minecraft.network.chat.Component

class DbeWorkspacePageView : View() {
    val tabs = workspacePanel("dbe-workspace-tabs", "dbe-workspace-tabs")
    val paneBody = workspacePanel("dbe-workspace-pane-body", "dbe-workspace-pane-body")
    private val bindingTransferRail =
        workspacePanel("dbe-workspace-binding-transfer", "dbe-workspace-binding-transfer")
    private val bindingAdd = workspaceButton("dbe-workspace-binding-add", "dbe-workspace-binding-arrow")
    private val bindingRemove = workspaceButton("dbe-workspace-binding-remove", "dbe-workspace-binding-arrow")
    /**
     * Last mounted view and last selected pane; they let mountPane() and rebuildTabs() skip work
     * when nothing changed.
     */
    private var mountedPane: UIElement? = null
    private var selectedPane: DbeWorkspacePane? = null

    init {
        workspaceNamed(this, "dbe-workspace-page-view", "dbe-workspace-root", "dbe-workspace-main")
        setOverflowVisible(true)
        layout { it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.ROW) }
        tabs.layout { it.width(104f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
        // flex 1 with a zero minimum width lets the body take the remaining width and shrink below
        // its content's width.
        paneBody.layout { it.widthPercent(100f).minWidth(0f).flex(1f).flexDirection(FlexDirection.COLUMN) }
        bindingTransferRail.layout {
            it.width(24f).heightPercent(100f).flexShrink(0f)
                .flexDirection(FlexDirection.COLUMN).alignItems(AlignItems.CENTER)
                .justifyContent(AlignContent.CENTER).gapAll(2f)
        }
        // The rail stays hidden until updateTransfer() finds it should be visible.
        bindingTransferRail.display = false
        bindingAdd.setText(Component.literal("▶"))
        bindingRemove.setText(Component.literal("◀"))
        listOf(bindingAdd, bindingRemove).forEach { button ->
            button.layout { it.width(20f).height(22f).minWidth(20f) }
            bindingTransferRail.addChild(button)
        }
        // In a ROW layout the order in which children are added sets their left-to-right order.
        addChild(bindingTransferRail)
        addChild(paneBody)
        addChild(tabs)
    }

    fun rebuildTabs(owner: DbeWorkspaceTypedOwner) {
        // Tabs are rebuilt only when the active pane changes; any other change to the owner leaves
        // them as they are.
        if (selectedPane == owner.activePane) return
        selectedPane = owner.activePane
        tabs.clearAllChildren()
        // One tab per enum entry, in declaration order; clicking a tab asks the owner to select
        // that pane.
        DbeWorkspacePane.entries.forEach { pane ->
            val button = workspaceButton("dbe-workspace-tab-${pane.id}", "dbe-workspace-tab")
            if (pane == owner.activePane) button.addClass("selected")
            button.layout { it.widthPercent(100f).height(28f).minWidth(0f) }
            button.setText(pane.label)
            button.setOnClick { owner.selectPane(pane) }
            tabs.addChild(button)
        }
        // The guide button comes after the pane tabs, styled and sized like a tab, with its
        // supplier always returning "main".
        val guide = PlayerGuide.button("workspace-guide", { "main" })
        guide.addClass("dbe-workspace-tab")
        guide.layout { it.widthPercent(100f).height(28f).minWidth(0f) }
        tabs.addChild(guide)
    }

    fun mountPane(view: UIElement) {
        // Mounting the same view again is a no-op, so it is not detached and reattached.
        if (mountedPane == view) return
        mountedPane = view
        paneBody.clearAllChildren()
        paneBody.addChild(view)
    }

    fun bindTransfer(owner: DbeWorkspaceTypedOwner) {
        bindingAdd.style { it.tooltips(Component.translatable("screen.dbe_npc.workspace.player.binding.add_selected")) }
        bindingRemove.style { it.tooltips(Component.translatable("screen.dbe_npc.workspace.player.binding.remove_selected")) }
        // true runs the transfer that adds the selection, false the one that removes it.
        bindingAdd.setOnClick { owner.runBindingTransfer(true) }
        bindingRemove.setOnClick { owner.runBindingTransfer(false) }
        // Syncs the rail right away so the newly wired buttons start in the right state.
        updateTransfer(owner)
    }

    fun updateTransfer(owner: DbeWorkspaceTypedOwner) {
        val visible = owner.bindingTransferVisible
        bindingTransferRail.display = visible
        // Both buttons are inactive whenever the rail is hidden, whatever the owner reports as
        // available.
        bindingAdd.isActive = visible && owner.bindingTransferAvailable(add = true)
        bindingRemove.isActive = visible && owner.bindingTransferAvailable(add = false)
    }
}
