/*
 * Drives a UI test that reveals an asset in the workspace pack tree, right-clicks it and presses a
 * named context-menu action. The waitUntil block is polled repeatedly: each pass scrolls, expands
 * one collapsed ancestor, or finishes once the target row has a nonzero size. Tree row indexes
 * from buildPackTree become element id suffixes, and the press is split into down and up steps
 * that share menuX and menuY.
 */
package cn.velvatec.ui.workspace.uitest

import cn.velvatec.ui.workspace.DbeWorkspaceTreeRow
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder

internal fun ScenarioBuilder.workspaceAssetAction(
    owner: () -> DbeWorkspaceTypedShellScreen.Owner,
    action: String,
    node: () -> String = { owner().selectedPackNodeForClipboard() }
): ScenarioBuilder {
    // Set by the press step and reused by the release step, so the mouse-up lands where the
    // mouse-down did.
    var menuX = 0f
    var menuY = 0f
    // buildPackTree is not public, so the rows are read through reflection.
    @Suppress("UNCHECKED_CAST")
    fun rows(): List<DbeWorkspaceTreeRow> {
        val method = owner().javaClass.getDeclaredMethod("buildPackTree")
        method.isAccessible = true
        return method.invoke(owner()) as List<DbeWorkspaceTreeRow>
    }
    return this.waitUntil("reveal asset for $action") { c ->
        val target = node()
        // For "node:a/b/c" the path is [a, b, c]; at least three segments are required so the pack
        // and section ancestors can be named.
        val path = target.removePrefix("node:").split('/')
        check(target.startsWith("node:") && path.size >= 3) { target }
        // The first collapsed ancestor is expanded before the node itself is targeted.
        val closed = listOf(
            "pack:${path[0]}" to path[0],
            "section:${path[0]}:${path[1]}" to path.take(2).joinToString("/")
        ).firstOrNull {
            !owner().isPackNodeExpandedForTest(it.second)
        }
        val expandId = closed?.first
        // A closed ancestor's row is targeted through its disclosure control instead of the node's
        // content.
        val nodeId = expandId ?: target
        val row = (rows().indexOfFirst { it.id == nodeId }.takeIf { it >= 0 }
            ?: throw IllegalStateException("Missing asset row $nodeId"))
        val bounds = c.el("#dbe-workspace-pack-$row-${if (closed != null) "disclosure" else "content"}").bounds()
        val viewport = c.el("#dbe-workspace-pack-scroller").`as`(ScrollerView::class.java).viewPort
        // A centre on or past either viewport edge counts as outside; scrolling uses +1 when above
        // and -1 when below, then the block polls again.
        val outside = bounds.centerY() <= viewport.contentY || bounds.centerY() >= viewport.contentY + viewport.contentHeight
        if (outside) {
            c.input().scroll(
                viewport.contentX + viewport.contentWidth / 2f,
                viewport.contentY + viewport.contentHeight / 2f,
                if (bounds.centerY() <= viewport.contentY) 1.0 else -1.0
            )
            return@waitUntil false
        }
        if (closed != null) {
            c.input().mouseDown(bounds.centerX(), bounds.centerY(), 0)
            c.input().mouseUp(bounds.centerX(), bounds.centerY(), 0)
            // Returns false so the next pass re-reads the rows, whose indexes shift after an
            // expansion.
            return@waitUntil false
        }
        bounds.width() > 0f && bounds.height() > 0f
    }
        .step("right click selected asset for $action") { c ->
            val row = rows().indexOfFirst { it.id == node() }
            val bounds = c.el("#dbe-workspace-pack-$row-content").bounds()
            c.input().mouseDown(bounds.centerX(), bounds.centerY(), 1)
            c.input().mouseUp(bounds.centerX(), bounds.centerY(), 1)
        }
        .awaitElement("#dbe-workspace-context-menu")
        .step("press asset menu $action") { c ->
            val actions = owner().selectedTreeActions()
            // Menu items are numbered in selectedTreeActions order, so this index selects the
            // matching element id.
            val index = actions.indexOfFirst { it.id == action && it.enabled }
            check(index >= 0) { "Missing enabled action $action for ${node()}: $actions" }
            val item = c.el("#dbe-workspace-context-$index")
            val bounds = item.bounds()
            check(item.element().isVisible && item.element().isActive && bounds.width() > 0f && bounds.height() > 0f)
            menuX = bounds.centerX(); menuY = bounds.centerY()
            c.input().mouseDown(menuX, menuY, 0)
        }
        .step("release asset menu $action") { c -> c.input().mouseUp(menuX, menuY, 0) }
}
