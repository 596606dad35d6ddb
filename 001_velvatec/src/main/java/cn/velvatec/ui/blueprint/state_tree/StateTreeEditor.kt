/*
 * Runs the state tree editor window: it lays out a fixed outline and canvas pair, binds top-bar
 * buttons and keyboard shortcuts to commands on an optional owner, and rebuilds the outline from
 * the owner's projection after each command. The field projectionSignature caches a string built
 * from the owner's tree id, dirty flag, outline items and inspector key and title. Clearing it and
 * calling syncOwnerProjection(force = true) forces a full rebuild. tickEditor syncs without force,
 * so an unchanged projection only gets a light inspector sync. Without an owner, commands only
 * report that the session is unavailable. Leaving while the owner is dirty goes through an
 * unsaved-changes dialog before the base exit runs.
 */
package cn.velvatec.ui.blueprint.state_tree

import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.tools.blueprint.client.BlueprintEditorClient
import cn.velvatec.tools.editor.SparkEditor

import com.lowdragmc.lowdraglib2.editor.ui.Editor
import com.lowdragmc.lowdraglib2.editor.ui.EditorLayoutStore
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label

import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.resources.ResourceLocation

import org.lwjgl.glfw.GLFW

/**
 * State Tree 专用编辑器窗口。
 *
 * 编辑器负责头部操作、Hierarchy 投影、Canvas Host 和 Inspector；节点变更通过
 * [StateTreeEditorOwner] 命令完成。
 */
internal class StateTreeEditor private constructor(
    private val treeId: String,
    private val documentJson: String,
    private val scxmlXml: String,
    private val warnings: List<String>,
    private val parent: Screen?,
    private val packId: String,
    private val owner: StateTreeEditorOwner?,
    private val view: StateTreeEditorViews
) : SparkEditor() {
    /**
     * Public entry point: a null canvasHost falls back to owner?.createCanvasHost(), and packId
     * defaults to "default". The result is handed to StateTreeEditorViews before the private
     * constructor runs.
     */
    constructor(
        treeId: String,
        documentJson: String,
        scxmlXml: String,
        warnings: List<String>,
        parent: Screen?,
        packId: String = "default",
        canvasHost: StateTreeCanvasHost? = null,
        owner: StateTreeEditorOwner? = null
    ) : this(
        treeId,
        documentJson,
        scxmlXml,
        warnings,
        parent,
        packId,
        owner,
        StateTreeEditorViews(canvasHost = canvasHost ?: owner?.createCanvasHost())
    )

    /**
     * The inspector receives the owner through a lambda, so it reads the owner each time it needs
     * it instead of holding its own copy.
     */
    private val typedInspector = StateTreeTypedInspector(view.inspectorContent) { owner }
    /**
     * Empty means "rebuild on next sync"; the value "missing" marks that the last sync ran without
     * an owner.
     */
    private var projectionSignature = ""
    /**
     * Set while the unsaved-changes dialog is shown, so a second exit request does not open
     * another dialog on top of it.
     */
    private var unsavedDialogOpen = false

    init {
        view.outlineView.setName("screen.dbe_npc.state_tree_editor.outline")
        view.canvasView.setName("screen.dbe_npc.state_tree_editor.title")
        // 所有视图都禁止移除和浮动。
        view.all.forEach {
            it.canRemove = false
            it.floatable = false
        }
        // Outline and canvas are the two panes; the views above have already been locked against
        // removal and floating.
        useFixedTwoPaneLayout(view.outlineView, view.canvasView)
        // Attaches a host created by the owner here; with no owner this passes null.
        view.canvasElement.attachHost(owner?.createCanvasHost())
        view.title.setText(Component.translatable("screen.dbe_npc.state_tree_editor.shell.title", treeId))
        // The warning row is hidden when the list is empty; otherwise all warnings are shown on
        // one line joined by " | ".
        view.warning.setDisplay(warnings.isNotEmpty())
        view.warning.setText(Component.literal(warnings.joinToString(" | ")))
        view.sidebarTitle.setText(Component.translatable("screen.dbe_npc.state_tree_editor.outline"))
        view.canvasTitle.setText(Component.translatable("screen.dbe_npc.state_tree_editor.top_bar.title"))
        view.canvasMessage.setDisplay(false)
        view.inspectorTitle.setText(Component.translatable("screen.dbe_npc.state_tree_editor.inspector"))
        // Each bind sets a label from the "screen.dbe_npc.state_tree_editor." key prefix and, when
        // an action is given, a click handler.
        view.back.bind("top_bar.back", this::close)
        view.openCanvas.setDisplay(false)
        // Every command button goes through runOwnerCommand, which forces a projection rebuild and
        // then shows the matching status key.
        view.undo.bind("top_bar.undo") { runOwnerCommand("status.undone") { it.undoEdit() } }
        view.redo.bind("top_bar.redo") { runOwnerCommand("status.redone") { it.redoEdit() } }
        view.save.bind("top_bar.save") { runOwnerCommand("status.saved") { it.saveDocument() } }
        view.addState.bind("top_bar.add_state") { runOwnerCommand("status.state_added") { it.addStateNode() } }
        view.addConduit.bind("top_bar.add_conduit") { runOwnerCommand("status.conduit_added") { it.addConduitNode() } }
        view.delete.bind("top_bar.delete") { runOwnerCommand("status.selection_deleted") { it.deleteSelection() } }
        view.resetView.bind("top_bar.reset_view") { runOwnerCommand("status.view_reset") { it.resetView() } }
        view.autoLayout.bind("top_bar.auto_layout") { runOwnerCommand("status.layout_complete") { it.autoLayout() } }

        // The first sync is forced so the outline and status are filled as soon as the window is
        // built.
        syncOwnerProjection(force = true)
        BlueprintEditorClient.prewarmMgmcBlueprintEditor()
    }

    /**
     * Only the view menu tab is added to the menu bar.
     */
    override fun initMenus() {
        menuContainer.addChild(viewMenu.createMenuTab())
    }

    /**
     * State Tree 编辑器不使用默认的 Inspector / History / Resources 面板，这些准备钩子留空；
     * Inspector 内容由 [StateTreeTypedInspector] 在 [syncOwnerProjection] 中填充。
     */
    override fun onPrepareInspectorView() {
        // 不调用 super。
    }

    override fun onPrepareHistoryView() {
        // 跳过默认 HistoryView；撤销/重做走顶栏按钮。
    }

    override fun onPrepareResourceView() {
        // 跳过默认资源面板。
    }

    /**
     * The copy is built through the public constructor without canvasHost or owner, so owner is
     * null in the new instance and its commands only report an unavailable session.
     */
    override fun createNewEditorInstance(): Editor = StateTreeEditor(
        treeId,
        documentJson,
        scxmlXml,
        warnings,
        parent,
        packId
    )

    override fun getTitle(): Component = Component.translatable("screen.dbe_npc.state_tree_editor.shell.title", treeId)

    /**
     * The current layout is stored under LAYOUT_KEY before the base class closes floating views.
     */
    override fun saveLayoutAndCloseFloating() {
        EditorLayoutStore.save(LAYOUT_KEY, captureLayout())
        super.saveLayoutAndCloseFloating()
    }

    /**
     * The inspector's edit is ended first, so the dirty check below sees the owner after that
     * step.
     */
    override fun exit(onFinish: Runnable?) {
        typedInspector.endEdit()
        // Base exit is wrapped so the unsaved dialog can run it later, only after the owner has
        // saved or discarded.
        val finish = { super.exit(onFinish) }
        val currentOwner = owner
        if (currentOwner?.isDirty() == true) {
            showUnsavedLeaveDialog(finish)
        } else {
            finish()
        }
    }

    /**
     * Unforced sync: when the signature is unchanged, only typedInspector.sync() runs.
     */
    internal fun tickEditor() {
        syncOwnerProjection()
    }

    /**
     * 处理 state-tree 编辑器的全局快捷键。
     *
     * Esc 关闭编辑器；Ctrl+Z / Ctrl+Y 始终处理。文本输入框拥有焦点时，其余按键中只接管 Ctrl+S，
     * 其他键继续交给输入框处理。
     */
    internal fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // Esc closes the window even when there is no owner.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            close()
            return true
        }
        // All other shortcuts need an owner; without one the key is reported as unhandled.
        val currentOwner = owner ?: return false
        val control = (modifiers and GLFW.GLFW_MOD_CONTROL) != 0
        val shift = (modifiers and GLFW.GLFW_MOD_SHIFT) != 0

        // Ctrl+Z undoes; Ctrl+Y or Ctrl+Shift+Z redoes. Any pending field edit is finished first
        // so the history step acts on committed values. This branch runs even while a text field
        // has focus.
        if (control && (keyCode == GLFW.GLFW_KEY_Z || keyCode == GLFW.GLFW_KEY_Y)) {
            typedInspector.finishEditForGlobalCommand()
            if (keyCode == GLFW.GLFW_KEY_Y || shift) {
                currentOwner.redoEdit()
            } else {
                currentOwner.undoEdit()
            }
            projectionSignature = ""
            syncOwnerProjection(force = true)
            return true
        }

        // While a field has focus, Ctrl+S is the only other key taken; every other key returns
        // false so the field receives it.
        if (typedInspector.hasFocusedField()) {
            if (control && keyCode == GLFW.GLFW_KEY_S) {
                typedInspector.finishEditForGlobalCommand()
                currentOwner.saveDocument()
                projectionSignature = ""
                syncOwnerProjection(force = true)
                return true
            }
            return false
        }

        // Ctrl with any key other than S, C, V or A returns false without resyncing.
        if (control) {
            when (keyCode) {
                GLFW.GLFW_KEY_S -> currentOwner.saveDocument()
                GLFW.GLFW_KEY_C -> currentOwner.shortcutCopySelectedNodes()
                GLFW.GLFW_KEY_V -> currentOwner.shortcutPasteNodes()
                GLFW.GLFW_KEY_A -> currentOwner.shortcutSelectAllNodes()
                else -> return false
            }
            projectionSignature = ""
            syncOwnerProjection(force = true)
            return true
        }

        // Plain keys without Ctrl act on the tree. S saves here as well, and Delete and Backspace
        // both delete the selection. Shift alone does not change which branch is taken.
        when (keyCode) {
            GLFW.GLFW_KEY_S -> currentOwner.saveDocument()
            GLFW.GLFW_KEY_A -> currentOwner.addStateNode()
            GLFW.GLFW_KEY_F -> currentOwner.addFinalNode()
            GLFW.GLFW_KEY_DELETE, GLFW.GLFW_KEY_BACKSPACE -> currentOwner.deleteSelection()
            GLFW.GLFW_KEY_E -> currentOwner.shortcutSetSelectedAsInitial()
            GLFW.GLFW_KEY_C -> currentOwner.shortcutMakeSelectedComposite()
            GLFW.GLFW_KEY_O -> currentOwner.shortcutOpenSelectedBlueprint()
            else -> return false
        }
        // Every handled shortcut resets the signature and forces a rebuild, because the owner's
        // projection may have changed.
        projectionSignature = ""
        syncOwnerProjection(force = true)
        return true
    }

    /**
     * Detaches inspector and canvas host and empties the outline. The reset signature makes the
     * next sync rebuild everything.
     */
    override fun onRemoved() {
        typedInspector.detach()
        view.canvasElement.detachHost()
        view.outlineContent.clearAllChildren()
        projectionSignature = ""
        super.onRemoved()
    }

    /** 把画布宿主挂载到 canvas 元素。 */
    fun attachCanvasHost(host: StateTreeCanvasHost?) {
        view.canvasElement.attachHost(host)
    }

    /**
     * 重新挂载 Owner 提供的画布宿主，并强制刷新投影。
     */
    internal fun resumeCanvasHost() {
        // Asks the owner for a fresh host and forces a rebuild; with no owner the host is null and
        // the sync takes the "missing" path.
        view.canvasElement.attachHost(owner?.createCanvasHost())
        projectionSignature = ""
        syncOwnerProjection(force = true)
    }

    /** 返回本窗口持有的 Owner。 */
    internal fun editorOwner(): StateTreeEditorOwner? = owner

    /** Owner 为旧 [StateTreeEditorScreen] 时返回它，否则返回 null。 */
    fun legacyEditorScreen(): StateTreeEditorScreen? = owner as? StateTreeEditorScreen

    /**
     * 用 Dialog 显示保存覆盖确认。候选 Owner 不是本窗口持有的 Owner 时不显示并返回 false。
     */
    internal fun showOverwriteConfirmation(candidate: StateTreeEditorOwner, confirm: () -> Unit, cancel: () -> Unit): Boolean {
        // Identity check: the dialog appears only for the same owner instance this window holds,
        // and returning true tells the caller it was shown.
        if (owner !== candidate) return false
        val dialog = Dialog().setTitle("screen.dbe_npc.state_tree_editor.overwrite.title")
        dialog.overlay.layout { it.width(390f) }
        dialog.addContent(Label().apply {
            addClass("state-tree-dialog-message")
            setText(Component.translatable("screen.dbe_npc.state_tree_editor.overwrite.message"))
            layout { it.widthPercent(100f).height(28f) }
        })
        dialog.addButton(Button().apply {
            addClass("__confirm-button__")
            setText(Component.translatable("screen.dbe_npc.common.overwrite"))
            setOnClick {
                dialog.close()
                confirm()
            }
        })
        dialog.addButton(Button().apply {
            addClass("__cancel-button__")
            setText(Component.translatable("screen.dbe_npc.common.cancel"))
            setOnClick {
                dialog.close()
                cancel()
            }
        })
        // Shown over a darkened background on editorUi(), which throws if the window is not
        // mounted yet.
        dialog.darkenBackground().show(editorUi())
        return true
    }

    private fun runOwnerCommand(statusKey: String, command: (StateTreeEditorOwner) -> Unit) {
        val currentOwner = owner
        if (currentOwner == null) {
            view.status.setText(Component.translatable("screen.dbe_npc.state_tree_editor.status.session_unavailable"))
            return
        }
        // The status text is set after the forced sync. That sync writes the stats line, so the
        // command's status message replaces it and stays visible.
        command(currentOwner)
        // 命令执行后强制刷新投影。
        projectionSignature = ""
        syncOwnerProjection(force = true)
        view.status.setText(Component.translatable("screen.dbe_npc.state_tree_editor.$statusKey"))
    }

    private fun syncOwnerProjection(force: Boolean = false) {
        val currentOwner = owner
        if (currentOwner == null) {
            // Without an owner, the views are cleared once when the state changes to "missing" (or
            // when forced), not on every tick.
            if (force || projectionSignature != "missing") {
                projectionSignature = "missing"
                view.outlineContent.clearAllChildren()
                view.inspectorContent.clearAllChildren()
                view.status.setText(Component.translatable("screen.dbe_npc.state_tree_editor.status.canvas_host_seam", warnings.size))
            }
            return
        }

        val items = currentOwner.outlineItems()
        val inspector = currentOwner.inspectorProjection()
        // Example signature: "t1|false|STATE:a:Idle:0:true;|k:Title". Any change to selection,
        // labels, depth, dirty flag or inspector key changes it.
        val signature = buildString {
            append(currentOwner.treeId).append('|').append(currentOwner.isDirty()).append('|')
            items.forEach { append(it.kind).append(':').append(it.id).append(':').append(it.label).append(':').append(it.depth).append(':').append(it.selected).append(';') }
            append('|').append(inspector.key).append(':').append(inspector.title)
        }
        if (!force && signature == projectionSignature) {
            // 签名未变时只让 Inspector 做轻量同步。
            typedInspector.sync()
            return
        }
        projectionSignature = signature

        view.outlineContent.clearAllChildren()
        items.forEach { item ->
            view.outlineContent.addChild(Button().apply {
                // The id combines the lowercase kind with the element id passed through safeId,
                // e.g. "state-tree-outline-state-a-b".
                id = "state-tree-outline-${item.kind.name.lowercase()}-${safeId(item.id)}"
                addClass("state-tree-outline-row")
                if (item.selected) addClass("selected")
                // 按层级深度用空格缩进。
                setText(Component.literal("  ".repeat(item.depth.coerceAtLeast(0)) + item.label))
                layout { built -> built.widthPercent(100f).height(20f) }
                // Clicking a row selects that element in the owner and forces a rebuild, so the
                // "selected" class moves to the new row.
                setOnClick {
                    currentOwner.selectElement(item.kind, item.id)
                    projectionSignature = ""
                    syncOwnerProjection(force = true)
                }
            })
        }

        typedInspector.sync(force)
        val stateCount = items.count { it.kind == StateTreeEditorElementKind.STATE }
        // Every item whose kind is not STATE is counted in the second number, e.g. 5 items with 3
        // states give 3 and 2.
        val transitionCount = items.size - stateCount
        view.status.setText(
            Component.translatable(
                if (currentOwner.isDirty()) "screen.dbe_npc.state_tree_editor.status.stats_modified" else "screen.dbe_npc.state_tree_editor.status.stats",
                stateCount, transitionCount
            )
        )
    }

    private fun showUnsavedLeaveDialog(finish: () -> Unit) {
        // Returns without showing anything if a dialog is already open or there is no owner; in
        // either case finish is not called here.
        if (unsavedDialogOpen) return
        val currentOwner = owner ?: return
        unsavedDialogOpen = true
        val dialog = Dialog().setTitle("screen.dbe_npc.state_tree_editor.unsaved.title")
        dialog.overlay.layout { it.width(390f) }
        dialog.addContent(Label().apply {
            addClass("state-tree-dialog-message")
            setText(Component.translatable("screen.dbe_npc.state_tree_editor.unsaved.message"))
            layout { it.widthPercent(100f).height(28f) }
        })
        dialog.addButton(Button().apply {
            addClass("__confirm-button__")
            setText(Component.translatable("screen.dbe_npc.state_tree_editor.unsaved.save_exit"))
            setOnClick {
                // Each button clears the open flag before closing, so a later exit can show the
                // dialog again.
                unsavedDialogOpen = false
                dialog.close()
                // The owner receives finish and decides when, after saving, the base exit runs.
                currentOwner.saveAndLeaveToParent(finish)
            }
        })
        dialog.addButton(Button().apply {
            addClass("__reject-button__")
            setText(Component.translatable("screen.dbe_npc.state_tree_editor.unsaved.discard_exit"))
            setOnClick {
                unsavedDialogOpen = false
                dialog.close()
                // Discarding also hands finish to the owner instead of calling it directly.
                currentOwner.discardAndLeaveToParent(finish)
            }
        })
        dialog.addButton(Button().apply {
            addClass("__cancel-button__")
            setText(Component.translatable("screen.dbe_npc.state_tree_editor.unsaved.continue"))
            // "Continue" only closes the dialog; finish is never called, so the editor stays open.
            setOnClick {
                unsavedDialogOpen = false
                dialog.close()
            }
        })
        dialog.darkenBackground().show(editorUi())
    }

    /**
     * 返回状态树编辑器所属的 ModularUI；尚未挂载时抛出 `IllegalArgumentException`。
     */
    private fun editorUi(): ModularUI {
        return requireNotNull(modularUI)
    }

    private fun Button.bind(key: String, action: (() -> Unit)? = null) {
        setText(Component.translatable("screen.dbe_npc.state_tree_editor.$key"))
        // Buttons bound without an action get their label but no click handler.
        action?.let { handler -> setOnClick { handler() } }
    }

    /**
     * Every character other than a letter, digit, '-' or '_' becomes '-', e.g. "a.b c" becomes
     * "a-b-c"; the length is unchanged.
     */
    private fun safeId(value: String): String = value.map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '-' }.joinToString("")

    companion object {
        // Resource location under the "dbe_npc" namespace with path "state_tree_editor".
        internal val WINDOW_ID: ResourceLocation = ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor")

        // Key under which saveLayoutAndCloseFloating stores the captured layout.
        private const val LAYOUT_KEY = "spark.state_tree_editor"
        private val TITLE: MutableComponent = Component.translatable("screen.dbe_npc.state_tree_editor.title")
    }
}
