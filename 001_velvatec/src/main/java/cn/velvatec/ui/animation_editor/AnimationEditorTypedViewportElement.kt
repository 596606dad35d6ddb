/*
 * A viewport element that forwards mouse input and drawing to an animation editor viewport
 * session, with a toolbar of preview toggles and an optional context menu. Each handler builds an
 * EditorLayout from the element's current content rectangle, so the session always sees fresh
 * bounds. A press that the session accepts starts a drag and stores its button in
 * activeDragButton. Later drag, release and dragEnd events use or clear that value. Toggle
 * highlights are recomputed from the session's show flags on creation, after each click and on
 * every tick.
 */
package cn.velvatec.ui.animation_editor

import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext
import dev.vfyjxf.taffy.style.FlexDirection
import net.minecraft.network.chat.Component

internal class AnimationEditorTypedViewportElement(
    private val session: AnimationEditorViewportComponent,
    private val contextMenuFactory: AnimationEditorViewportContextMenuFactory? = null,
) : UIElement() {
    // Mouse button that started the current drag, or -1 when no drag is active.
    private var activeDragButton = -1
    /**
     * Overlay that hosts opened context menus and reports their status through the session.
     */
    private val contextMenuChrome = AnimationEditorTypedContextMenuElement(session::showContextStatus, "animation-editor-viewport-context-menu-layer")
    private val gridToggle = toggleButton("animation-editor-viewport-grid", aeText("viewport.grid"), AnimationEditorPreviewShowFlag.GRID)
    private val floorToggle = toggleButton("animation-editor-viewport-floor", aeText("viewport.floor"), AnimationEditorPreviewShowFlag.FLOOR)
    private val notifiesToggle = toggleButton("animation-editor-viewport-notifies", aeText("viewport.notifies"), AnimationEditorPreviewShowFlag.NOTIFIES, wide = true)
    private val moreButton =
        Button().apply {
            setId("animation-editor-viewport-more")
            addClass("animation-editor-viewport-toggle")
            setText(Component.literal("⋯"))
            layout { it.width(24f).height(18f) }
            // Without a factory the click does nothing. Otherwise the menu opens at the button's
            // bottom-left corner, with actions built from the session's current menu state.
            setOnClick {
                val factory = contextMenuFactory ?: return@setOnClick
                contextMenuChrome.open(ContextMenu(contentX.toInt(), (contentY + contentHeight).toInt(), factory.actions(session.contextMenuState())))
            }
        }
    private val toolbar =
        UIElement().apply {
            setId("animation-editor-viewport-toolbar")
            addClass("animation-editor-viewport-toolbar")
            layout { it.widthPercent(100f).height(22f).flexDirection(FlexDirection.ROW) }
            addChild(gridToggle)
            addChild(floorToggle)
            addChild(notifiesToggle)
            addChild(moreButton)
        }

    /**
     * Syncing here makes the toggles start out matching the session's flags.
     */
    init {
        setId("animation-editor-viewport-element")
        layout { it.widthPercent(100f).heightPercent(100f).flexDirection(FlexDirection.COLUMN) }
        setOverflowVisible(false)
        addChild(toolbar)
        addChild(contextMenuChrome)
        syncToolbarState()
        addEventListener("mouseDown", ::onMouseDown)
        addEventListener("dragSourceUpdate", ::onMouseDrag)
        addEventListener("mouseUp", ::onMouseUp)
        // Sends a release if a drag ends while a button is still recorded, then clears the
        // recorded button.
        addEventListener("dragEnd") {
            if (activeDragButton >= 0) {
                session.mouseReleased(editorLayout(), it.x.toDouble(), it.y.toDouble(), activeDragButton)
                activeDragButton = -1
            }
        }
        addEventListener("mouseWheel", ::onMouseWheel)
    }

    override fun drawBackgroundAdditional(guiContext: GUIContext) {
        // The session draws the whole viewport every frame, sized to the element's current bounds.
        session.render(guiContext.graphics, editorLayout(), guiContext.mouseX.toInt(), guiContext.mouseY.toInt(), guiContext.partialTick)
    }

    private fun onMouseDown(event: UIEvent) {
        // Only button 0 and button 1 are forwarded. Other buttons fall through to other listeners.
        if (event.button != 0 && event.button != 1) return
        if (session.mouseClicked(editorLayout(), event.x.toDouble(), event.y.toDouble(), event.button)) {
            activeDragButton = event.button
            // A drag with no payload is started only when the session accepts the press, and only
            // then is the button recorded.
            startDrag(null, null)
            event.stopPropagation()
        }
    }

    private fun onMouseDrag(event: UIEvent) {
        // Drag updates use the recorded button, not the event's button, and are ignored when no
        // drag is active.
        if (activeDragButton < 0) return
        if (session.mouseDragged(editorLayout(), event.x.toDouble(), event.y.toDouble(), activeDragButton, event.deltaX.toDouble(), event.deltaY.toDouble())) event.stopPropagation()
    }

    private fun onMouseUp(event: UIEvent) {
        // Any release is forwarded, but the drag state is cleared only when the released button is
        // the one that started the drag.
        if (session.mouseReleased(editorLayout(), event.x.toDouble(), event.y.toDouble(), event.button)) event.stopPropagation()
        if (event.button == activeDragButton) activeDragButton = -1
    }

    private fun onMouseWheel(event: UIEvent) {
        // Only vertical wheel movement is passed on. The horizontal amount is always 0.
        if (session.mouseScrolled(editorLayout(), event.x.toDouble(), event.y.toDouble(), 0.0, event.deltaY.toDouble())) event.stopPropagation()
    }

    internal fun tickSession() {
        session.tick()
        // Resyncing after each tick keeps the highlights matching flags changed by the session.
        syncToolbarState()
    }

    internal fun closeSession() {
        // Drag state and open menus are cleared before the session is told it was removed.
        activeDragButton = -1
        contextMenuChrome.clear()
        session.removed()
    }

    internal fun dismissContextMenuOnEscape(): Boolean = contextMenuChrome.dismissOnEscape()

    internal fun cameraRotationForFixture(): Pair<Float, Float> = session.cameraRotationForFixture()

    private fun editorLayout(): EditorLayout {
        val rect = elementRect()
        // Every region the session uses is the whole element. Unused regions get empty rectangles
        // and both flags are false.
        return EditorLayout(rect, rect, Rect(0, 0, 0, 0), false, rect, rect, Rect(0, 0, 0, 0), rect, rect, Rect(0, 0, 0, 0), false)
    }

    /**
     * Width and height are kept at least 1, so a collapsed 0×0 element gives a 1×1 rectangle.
     */
    private fun elementRect(): Rect = Rect(contentX.toInt(), contentY.toInt(), contentWidth.toInt().coerceAtLeast(1), contentHeight.toInt().coerceAtLeast(1))

    private fun toggleButton(
        id: String,
        label: String,
        flag: AnimationEditorPreviewShowFlag,
        wide: Boolean = false,
    ): Button =
        Button().apply {
            setId(id)
            addClass("animation-editor-viewport-toggle")
            if (wide) addClass("wide")
            leftAlignEditorText()
            setText(Component.literal(label))
            setOnClick {
                // The flag is flipped first, then every toggle's highlight is recomputed at once.
                session.toggleShowFlag(flag)
                syncToolbarState()
            }
        }

    private fun syncToolbarState() {
        syncToggle(gridToggle, AnimationEditorPreviewShowFlag.GRID)
        syncToggle(floorToggle, AnimationEditorPreviewShowFlag.FLOOR)
        syncToggle(notifiesToggle, AnimationEditorPreviewShowFlag.NOTIFIES)
    }

    private fun syncToggle(
        button: Button,
        flag: AnimationEditorPreviewShowFlag,
    ) {
        // Removing before a conditional add leaves "selected" present at most once and only while
        // the flag is on.
        button.removeClass("selected")
        if (session.isShowFlagEnabled(flag)) button.addClass("selected")
    }
}
