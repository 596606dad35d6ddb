/*
 * Builds the animation editor's viewport shell as a full-size column: a row toolbar of buttons, a
 * title and a hidden status label, then a workspace that fills the remaining height. The workspace
 * holds the viewport host with a hidden find-replace overlay stacked over it, and an absolutely
 * placed inspector toggle sits near the right edge. Every child is created and arranged once in
 * init and exposed as a property.
 */
package cn.velvatec.ui.animation_editor

import com.lowdragmc.lowdraglib2.editor.ui.View
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label

import dev.vfyjxf.taffy.style.FlexDirection
import dev.vfyjxf.taffy.style.TaffyPosition

import net.minecraft.network.chat.Component

class AnimationEditorViewportView : View() {
    val back: Button
    val undo: Button
    val redo: Button
    val save: Button
    val resetLayout: Button
    val title: Label
    val dirtyStatus: Label
    val inspectorToggle: Button
    val viewportHost: UIElement
    /**
     * Overlay spanning the whole workspace; it starts hidden.
     */
    val findReplaceHost: UIElement

    init {
        back = button("animation-editor-back", "screen.dbe_npc.animation_editor.bbs.back", "animation-editor-toolbar-button")
        undo = button("animation-editor-undo", "screen.dbe_npc.animation_editor.command.undo", "animation-editor-toolbar-button")
        redo = button("animation-editor-redo", "screen.dbe_npc.animation_editor.command.redo", "animation-editor-toolbar-button")
        save = button("animation-editor-save", "screen.dbe_npc.animation_editor.command.save", "animation-editor-toolbar-button", "primary")
        resetLayout = button("animation-editor-reset-layout", "screen.dbe_npc.animation_editor.command.reset_layout", "animation-editor-toolbar-button")
        title = label("animation-editor-title", "screen.dbe_npc.animation_editor.title.short", "animation-editor-title-label")
        // It is given the same text key as the save button, and it is hidden right after
        // construction.
        dirtyStatus = label("animation-editor-dirty-status", "screen.dbe_npc.animation_editor.command.save", "animation-editor-dirty-status")
        inspectorToggle = Button().named("animation-editor-inspector-toggle", "animation-editor-sidecar-toggle")
        inspectorToggle.setText(Component.literal("<"))
        // Absolute placement takes the toggle out of the column flow, so it becomes a 12 by 36 tab
        // 2 units from the right edge and 72 from the top.
        inspectorToggle.layout { layout ->
            layout.positionType(TaffyPosition.ABSOLUTE)
                .right(2f)
                .top(72f)
                .width(12f)
                .height(36f)
        }
        viewportHost = element("animation-editor-viewport-host", "animation-editor-viewport-host")
        findReplaceHost = element("animation-editor-find-replace", "animation-editor-find-replace")

        named("animation-editor-viewport-view", "animation-editor-shell", "animation-editor-editor-pane", "animation-editor-workspace-pane")
        // The root fills its parent and stacks the toolbar above the workspace.
        layout {
            it.widthPercent(100f)
                .heightPercent(100f)
                .flexDirection(FlexDirection.COLUMN)
        }

        dirtyStatus.setDisplay(false)

        val toolbar = element("animation-editor-toolbar", "animation-editor-toolbar")
        // Row direction lays the children out left to right, in the order they are added below.
        toolbar.layout { layout ->
            layout.widthPercent(100f)
                .flexDirection(FlexDirection.ROW)
        }
        toolbar.addChild(back)
        toolbar.addChild(undo)
        toolbar.addChild(redo)
        toolbar.addChild(title)
        toolbar.addChild(dirtyStatus)
        toolbar.addChild(save)
        toolbar.addChild(resetLayout)
        addChild(toolbar)

        val workspace = element("animation-editor-workspace", "animation-editor-workspace")
        // With flex 1 the workspace takes all height the toolbar leaves. minHeight 0 lets it
        // shrink below its content's size, which flexbox otherwise forbids, so the column cannot
        // grow past 100% height.
        workspace.layout { layout ->
            layout.widthPercent(100f)
                .flex(1f)
                .minHeight(0f)
                .flexDirection(FlexDirection.COLUMN)
        }
        viewportHost.layout { layout ->
            layout.widthPercent(100f)
                .flex(1f)
                .minHeight(0f)
        }
        // Absolute position with all four insets at 0 pins the overlay to the workspace bounds.
        // When shown, it covers the viewport host instead of sharing space with it.
        findReplaceHost.layout { layout ->
            layout.widthPercent(100f)
                .heightPercent(100f)
                .positionType(TaffyPosition.ABSOLUTE)
                .left(0f)
                .right(0f)
                .top(0f)
                .bottom(0f)
                .flexDirection(FlexDirection.COLUMN)
        }
        findReplaceHost.setDisplay(false)
        workspace.addChild(viewportHost)
        workspace.addChild(findReplaceHost)
        addChild(workspace)
        // Being absolute, the toggle takes no room in the column and is placed by insets from this
        // view's edges.
        addChild(inspectorToggle)
    }

}
