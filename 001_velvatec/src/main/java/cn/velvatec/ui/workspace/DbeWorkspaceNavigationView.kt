/*
 * Builds a sidebar that lists local packs as an indented tree, with a header holding a refresh
 * button, an empty-state label, a column of pack action buttons and a context menu. The
 * constructor only lays out the widgets. bind must run before the buttons do anything, because it
 * sets their texts, tooltip and click handlers and stores the owner. replacePackTree rebuilds the
 * rows on each call: left clicks and folder toggles go to the supplied accept callback, and right
 * clicks ask the stored owner for node actions and show them in the shared menu.
 */
package cn.velvatec.ui.workspace

import com.lowdragmc.lowdraglib2.editor.ui.View
import dev.vfyjxf.taffy.style.FlexDirection
import net.minecraft.network.chat.Component

/**
 * 本地包树容器。行内容在每次调用 replacePackTree 时清空并重新渲染。
 */
class DbeWorkspaceNavigationView : View() {
    val refresh = workspaceButton("dbe-workspace-refresh", "dbe-workspace-toolbar-button")
    val packList = workspacePanel("dbe-workspace-pack-list", "dbe-workspace-list")
    /**
     * Hidden at construction; replacePackTree shows it only when the row list is empty.
     */
    val packEmpty = workspaceLabel("dbe-workspace-pack-empty", "dbe-workspace-empty")
    private val packCreate = workspaceButton("dbe-workspace-pack-create", "dbe-workspace-pack-action")
    private val packCopy = workspaceButton("dbe-workspace-pack-copy", "dbe-workspace-pack-action")
    private val packDelete = workspaceButton("dbe-workspace-pack-delete", "dbe-workspace-pack-action", "danger")
    private val packRename = workspaceButton("dbe-workspace-pack-rename", "dbe-workspace-pack-action")
    private val packOpenFolder = workspaceButton("dbe-workspace-pack-open-folder", "dbe-workspace-pack-action")

    /**
     * One menu instance is reused by every row, and init adds it as the last child.
     */
    private val contextMenu = DbeWorkspaceContextMenuElement()
    /**
     * Stays null until bind, and right clicks on rows do nothing while it is null.
     */
    private var owner: DbeWorkspaceTypedOwner? = null

    init {
        workspaceNamed(this, "dbe-workspace-navigation-view", "dbe-workspace-root", "dbe-workspace-sidebar")
        overflowVisible = true
        layout {
            it.widthPercent(100f)
                .heightPercent(100f)
                .flexDirection(FlexDirection.COLUMN)
        }

        // 标题栏：左标题右刷新。
        val header = workspacePanel("dbe-workspace-sidebar-header", "dbe-workspace-sidebar-header")
        header.layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
        val label = workspaceLabel("dbe-workspace-pack-label", "dbe-workspace-pack-label")
        label.setText(Component.translatable("screen.dbe_npc.workspace.pack.local"))
        header.addChild(label)
        header.addChild(refresh)
        addChild(header)

        addChild(workspaceScroller("dbe-workspace-pack-scroller", packList))
        addChild(packEmpty)
        packEmpty.isDisplay = false
        val actions = workspacePanel("dbe-workspace-pack-actions", "dbe-workspace-pack-actions")
        actions.layout {
            it.widthPercent(100f)
                .flexDirection(FlexDirection.COLUMN)
        }
        actions.addChild(packCreate)
        actions.addChild(packCopy)
        actions.addChild(packDelete)
        actions.addChild(packRename)
        actions.addChild(packOpenFolder)
        addChild(actions)
        addChild(contextMenu)
    }

    /**
     * Each action button sends a fixed key string to runPackAction. Later right clicks use
     * whichever owner was stored last.
     */
    fun bind(owner: DbeWorkspaceTypedOwner) {
        this.owner = owner
        refresh.setText(Component.literal("↻"))
        refresh.style { style ->
            style.tooltips(arrayOf(Component.translatable("screen.dbe_npc.workspace.refresh_packs")))
        }
        refresh.setOnClick { owner.refreshPacks() }
        packCreate.setText(Component.translatable("screen.dbe_npc.workspace.pack.create"))
        packCopy.setText(Component.translatable("screen.dbe_npc.workspace.pack.copy"))
        packDelete.setText(Component.translatable("screen.dbe_npc.workspace.pack.delete"))
        packRename.setText(Component.translatable("screen.dbe_npc.workspace.pack.rename"))
        packOpenFolder.setText(Component.translatable("screen.dbe_npc.workspace.pack.open_folder"))
        packCreate.setOnClick { owner.runPackAction("create") }
        packCopy.setOnClick { owner.runPackAction("copy") }
        packDelete.setOnClick { owner.runPackAction("delete") }
        packRename.setOnClick { owner.runPackAction("rename") }
        packOpenFolder.setOnClick { owner.runPackAction("open_folder") }
    }

    /**
     * Removes all rows and builds one per entry in list order, so element ids like
     * dbe-workspace-pack-<index> follow position, not entry identity. Folder toggles send
     * "toggle:" plus toggleId to accept, and content clicks send the raw entry id, so the prefix
     * is what tells the two apart.
     */
    fun replacePackTree(rows: List<DbeWorkspaceTreeRow>, accept: (String) -> Unit) {
        packList.clearAllChildren()
        rows.forEachIndexed { index, entry ->
            val row = workspacePanel("dbe-workspace-pack-$index", "dbe-workspace-tree-row")
            // Indent grows by 10 per depth level, e.g. depth 3 gives 30 of left padding.
            row.layout {
                it.widthPercent(100f)
                    .height(20f)
                    .paddingLeft(entry.depth * 10f)
                    .flexDirection(FlexDirection.ROW)
            }
            if (entry.folder) {
                val disclosure = workspaceButton(
                    "dbe-workspace-pack-$index-disclosure",
                    "dbe-workspace-option-disclosure",
                )
                disclosure.setText(Component.literal(if (entry.expanded) "⌄" else "›"))
                disclosure.setOnClick { accept("toggle:${entry.toggleId}") }
                row.addChild(disclosure)
            } else {
                // Leaf rows get a non-shrinking 24 by 20 spacer where folder rows have their
                // disclosure button.
                val space = workspacePanel("dbe-workspace-pack-$index-disclosure-space")
                space.layout { it.width(24f).height(20f).flexShrink(0f) }
                row.addChild(space)
            }
            val content = workspaceButton(
                "dbe-workspace-pack-$index-content",
                "dbe-workspace-tree-content",
            )
            if (entry.selected) content.addClass("selected")
            if (entry.active) content.addClass("active")
            // The button's own text is hidden; the visible text comes from the child label added
            // below.
            content.text.isDisplay = false
            content.layout {
                it.flex(1f)
                    .minWidth(0f)
                    .heightPercent(100f)
                    .flexDirection(FlexDirection.ROW)
            }
            val label = workspaceLabel(
                "dbe-workspace-pack-$index-label",
                "dbe-workspace-tree-label",
            )
            // Copied so appending the detail leaves the entry's own label component unchanged.
            val text = entry.label.copy()
            // The detail is appended after one space only when its plain string is not blank, e.g.
            // label Pack with detail (3) shows as Pack (3).
            if (entry.detail.string.isNotBlank()) text.append(" ").append(entry.detail)
            label.setText(text)
            content.addChild(label)
            content.setOnClick { accept(entry.id) }
            // 右键打开节点上下文菜单
            content.addEventListener("mouseDown") { event ->
                if (event.button == 1) {
                    val activeOwner = owner ?: return@addEventListener
                    // The owner hands over the actions through a callback. The menu opens at the
                    // mouse position and reports the picked action together with this row's id.
                    activeOwner.openPackNodeContext(entry.id) { actions ->
                        contextMenu.open(
                            event.x,
                            event.y,
                            actions,
                        ) { action -> activeOwner.runPackNodeContextAction(entry.id, action) }
                    }
                    // Keeps parent elements from also handling this right click.
                    event.stopPropagation()
                }
            }
            row.addChild(content)
            packList.addChild(row)
        }
        // Set after the loop so the empty message matches the latest list.
        packEmpty.isDisplay = rows.isEmpty()
        packEmpty.setText(Component.translatable("screen.dbe_npc.workspace.pack.empty"))
    }

}
