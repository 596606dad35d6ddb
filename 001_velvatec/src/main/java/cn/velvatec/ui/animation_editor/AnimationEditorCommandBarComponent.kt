/*
 * Draws the editor's command bar and opens its command context menu. State is read again from
 * `stateProvider` on every render and every menu open, so nothing is cached between calls.
 * Rendering passes only the animation name and dirty flag to the renderer. The menu also gets the
 * undo, redo and curve-selection flags, which the factory uses to build its actions.
 */
package cn.velvatec.ui.animation_editor

import net.minecraft.client.gui.GuiGraphics

class AnimationEditorCommandBarComponent(
    rendererHost: AnimationEditorCommandBarRenderer.Host,
    private val contextMenuFactory: AnimationEditorCommandContextMenuFactory,
    private val stateProvider: () -> AnimationEditorCommandBarComponentState,
    private val screenWidth: () -> Int,
    private val openMenu: (ContextMenu) -> Unit,
) : AnimationEditorComponent {
    /**
     * Text measuring and drawing come from `rendererHost`, which this component does not keep.
     */
    private val renderer = AnimationEditorCommandBarRenderer(rendererHost)

    override fun render(graphics: GuiGraphics, layout: EditorLayout, mouseX: Int, mouseY: Int, partialTick: Float) {
        val state = stateProvider()
        renderer.render(
            graphics,
            layout.commandBar,
            AnimationEditorCommandBarState(
                animationName = state.animationName,
                dirty = state.dirty,
            ),
        )
    }

    /**
     * Reads the latest state when called, so the menu shows the flags as they are at that moment.
     */
    fun openMenuAt(x: Int, y: Int) {
        openCommandMenu(x, y, stateProvider())
    }

    private fun openCommandMenu(x: Int, y: Int, state: AnimationEditorCommandBarComponentState) {
        openMenu(
            ContextMenu(
                AnimationEditorContextMenuOverlay.coerceX(x, screenWidth()),
                y,
                contextMenuFactory.actions(
                    AnimationEditorCommandContextMenuState(
                        dirty = state.dirty,
                        canUndo = state.canUndo,
                        canRedo = state.canRedo,
                        hasSelectedCurve = state.hasSelectedCurve,
                    ),
                ),
            ),
        )
    }
}
