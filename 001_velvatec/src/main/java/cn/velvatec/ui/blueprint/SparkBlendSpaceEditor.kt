/*
 * Builds a fixed three-pane blend-space editor whose buttons and keys pass work to an optional
 * owner, refreshing the view after each owner action. With no owner, the buttons stay unwired and
 * exit goes straight to the base editor. With an owner, exit shows a saving dialog and finishes
 * only when the owner's applyAndReturn calls its success callback. The shell screen calls
 * attachHost on init and detachHost on removal, and routes keys to handlePriorityKey before
 * keyPressed.
 */
package cn.velvatec.ui.blueprint

import cn.velvatec.tools.editor.SparkEditor
import com.lowdragmc.lowdraglib2.editor.ui.Editor
import com.lowdragmc.lowdraglib2.editor.ui.EditorLayoutStore
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.mojang.blaze3d.platform.InputConstants
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

class SparkBlendSpaceEditor(
    private val owner: SparkBlendSpaceEditorOwner? = null,
) : SparkEditor() {
    private val view = SparkBlendSpaceEditorView()
    /**
     * Set while a saving dialog is up, so repeated exit requests cannot start a second apply.
     */
    private var savingDialogOpen = false

    init {
        view.listView.name = "screen.dbe_npc.blend_space.asset_title"
        view.canvasView.name = "screen.dbe_npc.blend_space.title"
        view.inspectorView.name = "screen.dbe_npc.blend_space.settings"
        // Every pane is pinned, so none can be removed or floated and the fixed three-pane layout
        // stays intact.
        view.all.forEach {
            it.canRemove = false
            it.floatable = false
        }
        useFixedThreePaneLayout(view.listView, view.canvasView, view.inspectorView)
        // Each button action is followed by refresh, so the view shows the owner's state after
        // every change.
        owner?.let { activeOwner ->
            view.title.text = Component.translatable("screen.dbe_npc.blend_space.header")
            view.context.text = activeOwner.context
            view.addBlendSpace.text = Component.translatable("screen.dbe_npc.blend_space.button.create")
            view.addBlendSpace.setOnClick { activeOwner.addBlendSpace(); activeOwner.refresh(view) }
            view.deleteBlendSpace.text = Component.translatable("screen.dbe_npc.blend_space.button.delete_current")
            view.deleteBlendSpace.setOnClick { activeOwner.deleteBlendSpace(); activeOwner.refresh(view) }
            view.apply.text = Component.translatable("screen.dbe_npc.blend_space.button.apply")
            view.apply.setOnClick { activeOwner.apply(); activeOwner.refresh(view) }
            view.applyReturn.text = Component.translatable("screen.dbe_npc.blend_space.button.apply_return")
            view.applyReturn.setOnClick { close() }
            activeOwner.refresh(view)
        }
    }

    override fun initMenus() {
        menuContainer.addChild(viewMenu.createMenuTab())
    }

    override fun getTitle(): Component = owner?.title ?: TITLE

    override fun onPrepareInspectorView() = Unit

    override fun onPrepareHistoryView() = Unit

    override fun onPrepareResourceView() = Unit

    /**
     * Instances made through this factory have no owner, so they skip the button wiring and exit
     * without applying.
     */
    override fun createNewEditorInstance(): Editor = SparkBlendSpaceEditor()

    /**
     * The layout is stored under LAYOUT_KEY before the base class closes floating panes.
     */
    override fun saveLayoutAndCloseFloating() {
        EditorLayoutStore.save(LAYOUT_KEY, captureLayout())
        super.saveLayoutAndCloseFloating()
    }

    override fun exit(onFinish: Runnable?) {
        val activeOwner = owner
        if (activeOwner == null) {
            super.exit(onFinish)
            return
        }
        // A second exit while saving returns without calling onFinish; the pending request's
        // callbacks decide the outcome.
        if (savingDialogOpen) return
        savingDialogOpen = true
        // Keep the saving dialog up until the owner reports whether applying succeeded
        val dialog = showSavingDialog()
        activeOwner.applyAndReturn({
            savingDialogOpen = false
            dialog.close()
            super.exit(onFinish)
        }, {
            savingDialogOpen = false
            dialog.close()
        })
    }

    private fun showSavingDialog(): Dialog =
        Dialog()
            .setTitle(Component.translatable("screen.dbe_npc.animation_graph.unsaved.title").string)
            .also { dialog ->
                dialog.overlay.layout { it.width(390f) }
                dialog.addContent(Label().apply {
                    addClass("spark-authoring-dialog-message")
                    text = Component.translatable("screen.dbe_npc.animation_graph.unsaved.saving")
                    layout { it.widthPercent(100f).height(28f) }
                })
                // requireNotNull throws if the editor has no ModularUI yet.
                dialog.darkenBackground().show(requireNotNull(modularUI))
            }

    internal fun attachHost() {
        val activeOwner = owner ?: return
        view.canvas.attachHost(activeOwner.canvasHost)
        activeOwner.refresh(view)
    }

    internal fun detachHost() {
        view.canvas.detachHost()
    }

    /**
     * The view's animation suggestion handler gets first claim on every key, so Escape closes the
     * editor only when that handler declines it.
     */
    internal fun handlePriorityKey(keyCode: Int): Boolean {
        if (view.handleAnimationSuggestionKey(keyCode)) return true
        if (keyCode == InputConstants.KEY_ESCAPE) {
            close()
            return true
        }
        return false
    }

    /**
     * Returns false with no owner, and the view is refreshed only when the owner reports the key
     * as handled.
     */
    internal fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        val activeOwner = owner ?: return false
        val handled = activeOwner.keyPressed(keyCode, scanCode, modifiers)
        if (handled) activeOwner.refresh(view)
        return handled
    }

    companion object {
        internal val WINDOW_ID: ResourceLocation = ResourceLocation.fromNamespaceAndPath("dbe_npc", "blend_space_editor")
        private const val LAYOUT_KEY = "spark.blend_space_editor"
        private val TITLE = Component.translatable("screen.dbe_npc.blend_space.title")
    }
}
