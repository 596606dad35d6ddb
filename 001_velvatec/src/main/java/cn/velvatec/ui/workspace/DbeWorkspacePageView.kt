/*
 * Lays out the main editing area as a row that holds a hidden binding transfer rail, the body that
 * hosts the active pane, and a fixed-width column of pane tabs. The owner drives it: rebuildTabs
 * redraws one tab per DbeWorkspacePane entry and marks the active one, and mountPane swaps the
 * body content. bindTransfer attaches the arrow handlers, then updateTransfer syncs the rail's
 * visibility and the arrow states with the owner.
 */
package cn.velvatec.ui.workspace

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import dev.vfyjxf.taffy.style.AlignContent
import dev.vfyjxf.taffy.style.AlignItems
import dev.vfyjxf.taffy.style.FlexDirection
import net.minecraft.network.chat.Component

/** 挂载所有本地编辑面板的编辑工作区。 */
internal class DbeWorkspacePageView : View() {
    val tabs = workspacePanel("dbe-workspace-tabs", "dbe-workspace-tabs")
    val paneBody = workspacePanel("dbe-workspace-pane-body", "dbe-workspace-pane-body")
    /**
     * Collapsed at construction; only updateTransfer shows it, based on the owner's
     * bindingTransferVisible.
     */
    private val bindingTransferRail =
        workspacePanel("dbe-workspace-binding-transfer", "dbe-workspace-binding-transfer")
    private val bindingAdd =
        workspaceButton("dbe-workspace-binding-add", "dbe-workspace-binding-arrow")
    private val bindingRemove =
        workspaceButton("dbe-workspace-binding-remove", "dbe-workspace-binding-arrow")

    init {
        workspaceNamed(this, "dbe-workspace-page-view", "dbe-workspace-root", "dbe-workspace-main")
        overflowVisible = true
        layout { it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.ROW) }
        tabs.layout { it.width(104f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
        paneBody.layout {
            it.widthPercent(100f)
                .minWidth(0f)
                .flex(1f)
                .flexDirection(FlexDirection.COLUMN)
        }
        // 两个方向箭头在转移栏中纵向居中排列。
        bindingTransferRail.layout {
            it.width(24f)
                .heightPercent(100f)
                .flexShrink(0f)
                .flexDirection(FlexDirection.COLUMN)
                .alignItems(AlignItems.CENTER)
                .justifyContent(AlignContent.CENTER)
                .gapAll(2f)
        }
        bindingTransferRail.isDisplay = false
        bindingAdd.setText(Component.literal("▶"))
        bindingRemove.setText(Component.literal("◀"))
        listOf(bindingAdd, bindingRemove).forEach { button ->
            button.layout { it.width(20f).height(22f).minWidth(20f) }
            bindingTransferRail.addChild(button)
        }
        // Children are added in the order rail, body, tabs, so in this row the tabs come last.
        addChild(bindingTransferRail)
        addChild(paneBody)
        addChild(tabs)
    }

    /**
     * Clears and recreates every tab, so it has to run again after the active pane changes for the
     * selected class to move.
     */
    fun rebuildTabs(owner: DbeWorkspaceTypedOwner) {
        tabs.clearAllChildren()
        DbeWorkspacePane.entries.forEach { pane ->
            val button = workspaceButton("dbe-workspace-tab-${pane.id}", "dbe-workspace-tab")
            if (pane == owner.activePane) button.addClass("selected")
            button.layout { it.widthPercent(100f).height(28f).minWidth(0f) }
            button.setText(pane.label)
            button.setOnClick { owner.selectPane(pane) }
            tabs.addChild(button)
        }
    }

    /**
     * One pane view at a time: the previous content is removed before the new view is added.
     */
    fun mountPane(view: UIElement) {
        paneBody.clearAllChildren()
        paneBody.addChild(view)
    }

    fun bindTransfer(owner: DbeWorkspaceTypedOwner) {
        bindingAdd.style {
            it.tooltips(arrayOf(Component.translatable("screen.dbe_npc.workspace.player.binding.add_selected")))
        }
        bindingRemove.style {
            it.tooltips(arrayOf(Component.translatable("screen.dbe_npc.workspace.player.binding.remove_selected")))
        }
        bindingAdd.setOnClick { owner.runBindingTransfer(true) }
        bindingRemove.setOnClick { owner.runBindingTransfer(false) }
        updateTransfer(owner)
    }

    /**
     * Each arrow is active only while the rail is visible and the owner allows that direction. For
     * example, if the rail is visible and add is unavailable, only the remove arrow is usable.
     */
    fun updateTransfer(owner: DbeWorkspaceTypedOwner) {
        val visible = owner.bindingTransferVisible
        bindingTransferRail.isDisplay = visible
        bindingAdd.active = visible && owner.bindingTransferAvailable(true)
        bindingRemove.active = visible && owner.bindingTransferAvailable(false)
    }
}
