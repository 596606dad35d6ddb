/*
 * Builds a one-line status bar for the workspace as a view that holds a single label; the status
 * label is a public property, so its text can be set from outside the view.
 */
package cn.velvatec.ui.workspace

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label

import dev.vfyjxf.taffy.style.FlexDirection

/**
 * One-line status surface for Workspace commands.
 */
class DbeWorkspaceStatusView : View() {
    val status: Label = workspaceLabel("dbe-workspace-status", "dbe-workspace-status")

    init {
        workspaceNamed("dbe-workspace-status-view", "dbe-workspace-root", "dbe-workspace-status-view")
        // The full width and fixed 20 height keep the bar a single line whatever text is shown.
        layout { it.widthPercent(100f).height(20f).flexDirection(FlexDirection.COLUMN) }
        addChild(status)
    }
}
