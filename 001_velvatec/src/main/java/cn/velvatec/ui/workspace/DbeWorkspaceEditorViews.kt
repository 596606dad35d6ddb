/*
 * Groups the workspace's three docked views and sends owner-driven updates to them. bind connects
 * navigation, builds the page tabs, hooks up transfer, and only then lets the owner refresh this
 * set. The other methods forward to a single view.
 */
package cn.velvatec.ui.workspace

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label

internal class DbeWorkspaceEditorViews {
    val navigationView = DbeWorkspaceNavigationView()
    val pageView = DbeWorkspacePageView()
    val statusView = DbeWorkspaceStatusView()
    /**
     * The list is ordered navigation, page, status, and the editor uses it to configure each view.
     */
    val all = listOf<View>(navigationView, pageView, statusView)
    val status: Label
        get() = statusView.status

    fun bind(owner: DbeWorkspaceTypedOwner) {
        navigationView.bind(owner)
        pageView.rebuildTabs(owner)
        pageView.bindTransfer(owner)
        owner.refresh(this)
    }

    fun rebuildTabs(owner: DbeWorkspaceTypedOwner) {
        pageView.rebuildTabs(owner)
    }

    fun replacePackTree(rows: List<DbeWorkspaceTreeRow>, accept: (String) -> Unit, activate: (String) -> Unit = {}) {
        navigationView.replacePackTree(rows, accept, activate)
    }

    fun mountPane(view: UIElement) {
        pageView.mountPane(view)
    }

    fun updateTransfer(owner: DbeWorkspaceTypedOwner) {
        pageView.updateTransfer(owner)
    }
}
