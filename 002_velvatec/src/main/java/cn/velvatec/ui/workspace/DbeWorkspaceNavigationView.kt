/*
 * Builds a sidebar that lists workspace packs as an indented tree above a panel of pack action
 * buttons. The layout is built once in init, but buttons get no text or handlers until bind
 * attaches an owner, which receives every action as a string key. updatePackActions enables
 * buttons from selection, load and busy flags, while replacePackTree rebuilds the rows and wires
 * click, double-click, drag-and-drop and right-click menus back to the owner or the given
 * callbacks. Row hit areas and the accept callback are kept so clicks outside the context menu can
 * still select a row.
 */
package cn.velvatec.ui.workspace

import cn.velvatec.ui.skill_editor.skillText

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.texture.TextTexture
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label

import net.minecraft.network.chat.Component

import kotlin.math.abs

internal class DbeWorkspaceNavigationView : View() {
	val refresh: Button = workspaceButton("dbe-workspace-refresh", "dbe-workspace-toolbar-button")
	val packList: UIElement = workspacePanel("dbe-workspace-pack-list", "dbe-workspace-list")
	val packEmpty: Label = workspaceLabel("dbe-workspace-pack-empty", "dbe-workspace-empty")
	private val packCreate = workspaceButton("dbe-workspace-pack-create", "dbe-workspace-pack-action")
	private val packLoad = workspaceButton("dbe-workspace-pack-load", "dbe-workspace-pack-action")
	private val packExport = workspaceButton("dbe-workspace-pack-export", "dbe-workspace-pack-action")
	private val presetExport = workspaceButton("dbe-workspace-preset-export", "dbe-workspace-pack-action")
	private val presetLoad = workspaceButton("dbe-workspace-preset-load", "dbe-workspace-pack-action")
	private val packCopy = workspaceButton("dbe-workspace-pack-copy", "dbe-workspace-pack-action")
	private val packDelete = workspaceButton("dbe-workspace-pack-delete", "dbe-workspace-pack-action", "danger")
	private val packRename = workspaceButton("dbe-workspace-pack-rename", "dbe-workspace-pack-action")
	private val packOpenFolder = workspaceButton("dbe-workspace-pack-open-folder", "dbe-workspace-pack-action")
	/**
	 * The menu reports clicks outside itself to handleContextOutsideClick, which turns them into
	 * row selections.
	 */
	private val contextMenu = DbeWorkspaceContextMenuElement(::handleContextOutsideClick)
	/**
	 * Stays null until bind; drag and context handlers check it and do nothing while it is null.
	 */
	private var owner: DbeWorkspaceTypedOwner? = null
	/**
	 * A copy of the last rows shown, compared with list equality so an identical row list skips
	 * the rebuild.
	 */
	private var displayedRows: List<DbeWorkspaceTreeRow>? = null
	private var acceptNode: ((String) -> Unit)? = null
	/**
	 * Each row container paired with its row id, in display order; rebuilt on every tree
	 * replacement.
	 */
	private val rowClickTargets = mutableListOf<Pair<UIElement, String>>()
	/**
	 * Shared by all rows, so a double click only counts when both clicks hit the same id.
	 */
	private var lastClickAt = 0L
	private var lastClickId = ""

	init {
		workspaceNamed(this, "dbe-workspace-navigation-view", "dbe-workspace-root", "dbe-workspace-sidebar")
		setOverflowVisible(true)
		layout { it.widthPercent(100f).heightPercent(100f).flexDirection(dev.vfyjxf.taffy.style.FlexDirection.COLUMN) }
		addChild(workspacePanel("dbe-workspace-sidebar-header", "dbe-workspace-sidebar-header").apply {
			layout { it.widthPercent(100f).flexDirection(dev.vfyjxf.taffy.style.FlexDirection.ROW) }.addChild(workspaceLabel("dbe-workspace-pack-label", "dbe-workspace-pack-label").apply { setText(Component.translatable("screen.dbe_npc.workspace.pack.local")) })
			addChild(refresh)
		})
		addChild(workspaceScroller("dbe-workspace-pack-scroller", packList))
		addChild(packEmpty)
		packEmpty.setDisplay(false)
		addChild(workspacePanel("dbe-workspace-pack-actions", "dbe-workspace-pack-actions").apply {
			layout { it.widthPercent(100f).flexDirection(dev.vfyjxf.taffy.style.FlexDirection.COLUMN) }
			addChild(workspacePanel("dbe-workspace-pack-io").apply { layout { it.widthPercent(100f).flexDirection(dev.vfyjxf.taffy.style.FlexDirection.ROW).gapAll(3f) }; listOf(packLoad, packExport).forEach { button -> button.layout { it.flex(1f).minWidth(0f) }; addChild(button) } })
			addChild(workspacePanel("dbe-workspace-preset-io").apply { layout { it.widthPercent(100f).flexDirection(dev.vfyjxf.taffy.style.FlexDirection.ROW).gapAll(3f) }; listOf(presetExport, presetLoad).forEach { button -> button.layout { it.flex(1f).minWidth(0f) }; addChild(button) } })
			addChild(packCreate)
			addChild(packCopy)
			addChild(packDelete)
			addChild(packRename)
			addChild(packOpenFolder)
		})
		addChild(contextMenu)
	}

	/**
	 * Each handler captures the owner passed here rather than reading the field.
	 */
	fun bind(owner: DbeWorkspaceTypedOwner) {
		this.owner = owner
		packLoad.setText(Component.translatable("screen.dbe_npc.workspace.pack.load"))
		packExport.setText(Component.translatable("screen.dbe_npc.workspace.pack.export"))
		packExport.style { it.tooltips(Component.translatable("screen.dbe_npc.workspace.pack.export_hint")) }
		packLoad.setOnClick { owner.runPackAction("load") }
		packExport.setOnClick { owner.runPackAction("export") }
		presetExport.setText(skillText("text.export_preset", "导出预设"))
		presetLoad.setText(skillText("text.load_preset", "加载预设"))
		presetExport.setOnClick { owner.runPackAction("export_preset") }
		presetLoad.setOnClick { owner.runPackAction("load_preset") }
		refresh.setText(Component.literal("↻"))
		refresh.style { it.tooltips(Component.translatable("screen.dbe_npc.workspace.refresh_packs")) }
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
	 * Load needs a selected, unloaded pack; export, presets, copy and rename need it loaded;
	 * delete needs only a selection; create needs only idle. Refresh and open-folder are never
	 * changed here. Example: selected, not loaded, idle leaves load, delete and create active.
	 */
	fun updatePackActions(selected: Boolean, loaded: Boolean, busy: Boolean) {
		packLoad.setActive(selected && !loaded && !busy)
		packExport.setActive(selected && loaded && !busy)
		presetExport.setActive(selected && loaded && !busy)
		presetLoad.setActive(selected && loaded && !busy)
		packCopy.setActive(selected && loaded && !busy)
		packRename.setActive(selected && loaded && !busy)
		packDelete.setActive(selected && !busy)
		packCreate.setActive(!busy)
	}

	fun replacePackTree(
		rows: List<DbeWorkspaceTreeRow>,
		accept: (String) -> Unit,
		activate: (String) -> Unit = {},
	) {
		// Storing a copy means later changes to the caller's list cannot make it look already
		// displayed.
		if (displayedRows == rows) return
		displayedRows = rows.toList()
		acceptNode = accept
		// Cleared together with the children so the outside-click hit test never sees rows from an
		// older tree.
		rowClickTargets.clear()
		packList.clearAllChildren()
		rows.forEachIndexed { index, row ->
			val container = workspacePanel("dbe-workspace-pack-$index", "dbe-workspace-tree-row")
			// Indents 10 pixels per depth level, so a depth 2 row starts 20 pixels in.
			container.layout { it.widthPercent(100f).height(18f).paddingLeft(row.depth * 10f).flexDirection(dev.vfyjxf.taffy.style.FlexDirection.ROW) }
			if (row.folder) {
				val disclosure = workspaceButton("dbe-workspace-pack-$index-disclosure", "dbe-workspace-option-disclosure")
				disclosure.setText(Component.literal(if (row.expanded) "⌄" else "›"))
				// Folder toggles go through accept as "toggle:" plus the toggle id, so accept must
				// tell these apart from plain row ids.
				disclosure.setOnClick { accept("toggle:${row.toggleId}") }
				container.addChild(disclosure)
			} else {
				// Leaf rows get an empty 24-pixel spacer in place of the disclosure button, so
				// their labels line up with folder labels.
				container.addChild(workspacePanel("dbe-workspace-pack-$index-disclosure-space").apply { layout { it.width(24f).height(20f).flexShrink(0f) } })
			}
			val clickable = workspaceButton("dbe-workspace-pack-$index-content", "dbe-workspace-tree-content")
			// The whole container is registered, so a hit on the disclosure area also selects the
			// row.
			rowClickTargets.add(container to row.id)
			if (row.selected) clickable.addClass("selected")
			if (row.active) clickable.addClass("active")
			// The button's own text is hidden because the label child added below shows the row
			// text.
			clickable.text.setDisplay(false)
			clickable.layout { it.flex(1f).minWidth(0f).heightPercent(100f).flexDirection(dev.vfyjxf.taffy.style.FlexDirection.ROW) }
			clickable.style { it.tooltips(row.label) }
			val line = row.label.copy()
			val detail = row.detail.string
			// The detail follows a space only when it is not blank; a label "Pack" with detail "3"
			// shows as "Pack 3".
			if (detail.isNotBlank()) {
				line.append(" ").append(row.detail)
			}
			clickable.addChild(workspaceLabel("dbe-workspace-pack-$index-label", "dbe-workspace-tree-label").apply {
				layout { it.flex(1f).minWidth(0f) }
				setText(line)
			})
			// dragEnter highlights only when the owner allows the move, and dragPerform checks
			// again before moving and stops propagation.
			if (row.dropTarget) {
				clickable.addEventListener("dragEnter") { event ->
					val payload = event.dragHandler.draggingObject as? DbeWorkspaceTreeDragPayload ?: return@addEventListener
					if (owner?.canMovePackNode(payload.rowId, row.id) == true) clickable.addClass("drag-target")
				}
				clickable.addEventListener("dragLeave") { clickable.removeClass("drag-target") }
				clickable.addEventListener("dragPerform") { event ->
					val payload = event.dragHandler.draggingObject as? DbeWorkspaceTreeDragPayload ?: return@addEventListener
					if (owner?.canMovePackNode(payload.rowId, row.id) != true) return@addEventListener
					owner?.movePackNode(payload.rowId, row.id)
					clickable.removeClass("drag-target")
					event.stopPropagation()
				}
			}
			if (row.dragSource) {
				// These locals are created per row and captured by that row's handlers, so press
				// state is never shared between rows.
				var pointerDown = false
				var dragStartX = 0f
				var dragStartY = 0f
				var committed = false
				clickable.addEventListener("mouseDown") { event ->
					if (event.button != 0) return@addEventListener
					pointerDown = true
					dragStartX = event.x
					dragStartY = event.y
					committed = false
					// A drag starts on every left press; whether the later click counts is decided
					// by how far the pointer moves.
					clickable.startDrag(DbeWorkspaceTreeDragPayload(row.id), TextTexture("    ${row.label.string}").setBackgroundColor(0xFF23262C.toInt()))
						.setDragTexture(0f, 0f, clickable.sizeWidth, 18f)
					event.stopPropagation()
				}
				// Moving more than 3 pixels while pressed counts as a drag, so the following click is ignored.
				clickable.addEventListener("dragSourceUpdate") { event ->
					if (!pointerDown || committed) return@addEventListener
					if (abs(event.x - dragStartX) > 3f || abs(event.y - dragStartY) > 3f) committed = true
				}
				clickable.setOnClick {
					if (committed) return@setOnClick
					val now = System.currentTimeMillis()
					// Counts as double when the same row is clicked again within 350 ms: clicks at
					// 1000 and 1300 activate, at 1000 and 1400 do not.
					val doubleClick = lastClickId == row.id && now - lastClickAt <= 350L
					lastClickId = row.id
					lastClickAt = now
					// Selection always runs first, so a double click both selects and activates
					// the row.
					accept(row.id)
					if (doubleClick) activate(row.id)
				}
				clickable.addEventListener("mouseUp") { event ->
					if (event.button == 0) pointerDown = false
				}
				clickable.addEventListener("dragEnd") { pointerDown = false }
			} else {
				// Rows that cannot be dragged use the same click and double-click rules without
				// the drag check.
				clickable.setOnClick {
					val now = System.currentTimeMillis()
					val doubleClick = lastClickId == row.id && now - lastClickAt <= 350L
					lastClickId = row.id
					lastClickAt = now
					accept(row.id)
					if (doubleClick) activate(row.id)
				}
			}
			// Button 1 opens the context menu; the owner passes the available actions to the
			// callback, and the chosen action is sent back with this row's id.
			clickable.addEventListener("mouseDown") { event ->
				if (event.button != 1) return@addEventListener
				val rowOwner = owner ?: return@addEventListener
				rowOwner.openPackNodeContext(row.id) { actions ->
					contextMenu.open(event.x, event.y, actions) { action ->
						rowOwner.runPackNodeContextAction(row.id, action)
					}
				}
				event.stopPropagation()
			}
			container.addChild(clickable)
			packList.addChild(container)
		}
		// The empty label shows only when the tree has no rows.
		packEmpty.setDisplay(rows.isEmpty())
		packEmpty.setText(Component.translatable("screen.dbe_npc.workspace.pack.empty"))
	}

	// A click outside the open context menu selects the row under the cursor, if any.
	private fun handleContextOutsideClick(mouseX: Float, mouseY: Float) {
		// Uses a half-open content box and takes the first matching container in row order;
		// nothing happens outside every row or before any tree was set.
		rowClickTargets.firstOrNull { (element, _) ->
			mouseX >= element.contentX && mouseX < element.contentX + element.contentWidth &&
				mouseY >= element.contentY && mouseY < element.contentY + element.contentHeight
		}?.second?.let { acceptNode?.invoke(it) }
	}
}
