/*
 * Draws one frame of the navigator drawer and hands back the scroll offsets for the next frame.
 * `render` fills the drawer and asks the host for the inner content rect. It then draws the open
 * tab's header buttons and reduces that tab's data to a flat list of `Row` values, taken from the
 * document or from lists already prepared in the state. Finally it paints the window of rows that
 * starts at the clamped scroll offset. All text, fitting and button work goes through `Host`, and
 * the renderer keeps nothing between frames, so the caller must feed the returned offsets into the
 * next frame's state.
 */
package cn.velvatec.ui.animation_editor

import net.minecraft.client.gui.GuiGraphics

/**
 * Draws the navigator drawer: the open tab's header buttons and its rows at the navigator layout's
 * geometry. Button presses go to the given actions; the returned scroll offsets are clamped to the
 * rows the open tab has now, the other tabs' offsets pass through unchanged.
 */
internal class AnimationEditorNavigatorRenderer(private val host: Host) {
    fun render(
        graphics: GuiGraphics,
        drawer: Rect,
        mouseX: Int,
        mouseY: Int,
        document: AnimationEditorDocument,
        state: AnimationEditorNavigatorRenderState,
        actions: AnimationEditorNavigatorRenderActions,
    ): AnimationEditorNavigatorRenderResult {
        // The background is filled first so that the header buttons and rows drawn after it land
        // on top.
        graphics.fill(drawer.x, drawer.y, drawer.right, drawer.bottom, BACKGROUND)
        val content = host.contentRect(drawer)
        renderHeader(graphics, content, mouseX, mouseY, state, actions)
        // The rows are built before the scroll is clamped because the largest allowed offset
        // depends on how many rows the open tab has in this frame.
        val rows = rows(document, state)
        val list = AnimationEditorNavigatorLayout.list(content, state.tab)
        // A stored offset that the list no longer allows, for example after a group collapses or a
        // filter narrows the rows, is pulled back to `list.maxScroll(rows.size)`; a negative
        // offset becomes 0.
        val scroll = requestedScroll(state).coerceIn(0, list.maxScroll(rows.size))
        // The empty label sits where the first row would be; the loop below then draws nothing
        // because `getOrNull` returns null for the first slot.
        if (rows.isEmpty()) {
            host.drawUiString(graphics, aeText("value.empty"), content.x + 6, list.rowY(0) + 3, MUTED, false)
        }
        // A slot counts from the top of the visible window, and the row it shows is at index
        // scroll + slot, so with scroll 5, slot 0 draws row 5.
        for (slot in 0 until list.visibleRows) {
            // The loop stops at the end of the rows when fewer than `visibleRows` remain below the
            // offset.
            val row = rows.getOrNull(scroll + slot) ?: break
            val y = list.rowY(slot)
            // A row whose bottom would cross `clipBottom` is not drawn and no later slot is tried,
            // so a partly visible last row is left out.
            if (y + list.rowHeight > list.clipBottom) break
            // Both ranges are half-open, so a pointer exactly on `content.right` or on y +
            // `rowHeight` does not count as hovering this row.
            val hovered = mouseX in content.x until content.right && mouseY in y until y + list.rowHeight
            // When a row is both selected and hovered, the selected colour is used; the fill is
            // inset 2 px from each side of the content rect.
            if (row.selected || hovered) {
                graphics.fill(content.x + 2, y, content.right - 2, y + list.rowHeight, if (row.selected) SELECTED else HOVERED)
            }
            // Each depth level shifts the text `INDENT` pixels to the right, so a depth 1 row
            // starts at content.x + 14.
            val x = content.x + 6 + row.depth * INDENT
            // The label is cut to the width left between its start and content.right, minus a 4 px
            // margin.
            host.drawUiString(graphics, host.fitText(row.label, content.right - x - 4), x, y + 3, if (row.muted) MUTED else TEXT, false)
        }
        // Only the open tab's offset is replaced with the clamped value; the other tabs get back
        // exactly what the state held, without any clamping.
        return AnimationEditorNavigatorRenderResult(
            skeletonScroll = if (state.tab == NavigatorTab.SKELETON) scroll else state.skeletonScroll,
            assetScroll = if (state.tab == NavigatorTab.ASSETS) scroll else state.assetScroll,
            actionScroll = if (state.tab == NavigatorTab.ACTIONS) scroll else state.actionScroll,
            notifyNameScroll = if (state.tab == NavigatorTab.NOTIFIES) scroll else state.notifyNameScroll,
            curveScroll = if (state.tab == NavigatorTab.CURVES) scroll else state.curveScroll,
        )
    }

    private fun renderHeader(
        graphics: GuiGraphics,
        content: Rect,
        mouseX: Int,
        mouseY: Int,
        state: AnimationEditorNavigatorRenderState,
        actions: AnimationEditorNavigatorRenderActions,
    ) {
        // `x` is captured by the local `button` function, which moves it on by each button's
        // returned width plus a 4 px gap, so buttons are placed left to right in the order they
        // are called.
        var x = content.x + 4
        val y = content.y + 4
        fun button(text: String, tooltip: String = text, enabled: Boolean = true, action: () -> Unit) {
            x += host.tinyButton(graphics, x, y, text, mouseX, mouseY, enabled, tooltip, action) + 4
        }
        when (state.tab) {
            NavigatorTab.ASSETS -> {
                button("<", aeText("status.opened_previous_animation", ""), action = actions.openPreviousAsset)
                button(">", aeText("status.opened_next_animation", ""), action = actions.openNextAsset)
            }
            NavigatorTab.ACTIONS -> {
                button(aeText("action.create"), aeText("action.create.tooltip"), action = actions.createAction)
                button(aeText("action.category.create"), aeText("action.category.create.tooltip"), action = actions.createActionCategory)
            }
            NavigatorTab.NOTIFIES -> {
                button("+", action = actions.createNotification)
                // The second and third notification buttons are drawn disabled until a
                // notification is selected, so they need a selection to act.
                button("++", enabled = state.selectedNotificationId != null, action = actions.createDefaultNotification)
                button(aeText("command.open"), enabled = state.selectedNotificationId != null, action = actions.openNotification)
                // The filters sit on a second line, the selected one drawn disabled.
                x = content.x + 4
                // `x` has been moved back to the left edge above, and this line sits `FILTER_LINE`
                // pixels below the first button line.
                val filterY = y + FILTER_LINE
                // Every source filter gets a button, and the type filters continue on the same
                // line after them; the current filter is passed as not enabled, so pressing it
                // again does nothing.
                AnimationEditorNotificationSourceFilter.entries.forEach { filter ->
                    x += host.tinyButton(graphics, x, filterY, filter.label, mouseX, mouseY, filter != state.notificationSourceFilter, filter.label) {
                        actions.setNotificationSourceFilter(filter)
                    } + 4
                }
                AnimationEditorNotificationTypeFilter.entries.forEach { filter ->
                    x += host.tinyButton(graphics, x, filterY, filter.label, mouseX, mouseY, filter != state.notificationTypeFilter, filter.label) {
                        actions.setNotificationTypeFilter(filter)
                    } + 4
                }
            }
            // The skeleton and curves tabs have no header buttons, but their row positions still
            // come from the layout for that tab.
            NavigatorTab.SKELETON, NavigatorTab.CURVES -> Unit
        }
    }

    /**
     * Chooses the stored offset of the open tab; the result built in `render` writes the offset
     * back to the same field.
     */
    private fun requestedScroll(state: AnimationEditorNavigatorRenderState): Int = when (state.tab) {
        NavigatorTab.SKELETON -> state.skeletonScroll
        NavigatorTab.ASSETS -> state.assetScroll
        NavigatorTab.ACTIONS -> state.actionScroll
        NavigatorTab.NOTIFIES -> state.notifyNameScroll
        NavigatorTab.CURVES -> state.curveScroll
    }

    /**
     * The single shape every tab is reduced to: `depth` sets the indent, `selected` picks the
     * selected fill and `muted` picks the muted text colour.
     */
    private data class Row(val label: String, val depth: Int = 0, val selected: Boolean = false, val muted: Boolean = false)

    private fun rows(document: AnimationEditorDocument, state: AnimationEditorNavigatorRenderState): List<Row> = when (state.tab) {
        NavigatorTab.SKELETON -> {
            // While a curve copy is active, every bone is listed and `collapsedBones` is ignored.
            val bones = if (state.curveCopyActive) AnimationEditorNavigatorRows.allBones(document)
            else AnimationEditorNavigatorRows.bones(document, state.collapsedBones)
            bones.map { bone ->
                val marker = if (!bone.hasChildren) "  " else if (bone.expanded) "- " else "+ "
                // Bones are matched to the selection by name.
                Row(marker + bone.name, bone.depth, selected = bone.name == document.selectedBone)
            }
        }
        /**
         * Source groups are drawn muted at depth 0 with an expand marker and their animation
         * count, and their entries are drawn at depth 1; an animation is matched to the selection
         * by `animationName`, while its label uses the display name.
         */
        NavigatorTab.ASSETS -> AnimationEditorNavigatorRows.assets(document, state.collapsedAssetGroups).map { row ->
            when (row) {
                is AnimationEditorAssetBrowserRow.SourceGroup ->
                    Row("${if (row.expanded) "- " else "+ "}${row.label} (${row.animationCount})", muted = true)
                is AnimationEditorAssetBrowserRow.Animation ->
                    Row(row.asset.displayAnimationName(), 1, selected = row.asset.animationName == document.selectedAssetName)
                is AnimationEditorAssetBrowserRow.ReactionTable -> Row(row.displayName, 1)
            }
        }
        /**
         * Action rows arrive already built in the state; actions that belong to a category are
         * indented one level.
         */
        NavigatorTab.ACTIONS -> state.actionRows.map { row ->
            when (row) {
                is AnimationEditorActionBrowserRow.Category ->
                    Row("${if (row.expanded) "- " else "+ "}${row.label} (${row.actionCount})", muted = true)
                is AnimationEditorActionBrowserRow.Action ->
                    Row(row.item.displayName, if (row.grouped) 1 else 0, selected = row.item.id == state.selectedActionId)
            }
        }
        /**
         * Notifications form a flat list; items that cannot be edited are drawn muted.
         */
        NavigatorTab.NOTIFIES -> state.notifications.map { item ->
            Row(item.displayName, selected = item.id == state.selectedNotificationId, muted = !item.editable)
        }
        /**
         * A curve row shows its name and key count, such as "Jaw (3)", and is never marked as
         * selected.
         */
        NavigatorTab.CURVES -> document.filteredCurveItems().map { curve -> Row("${curve.displayName} (${curve.keyCount})") }
    }

    /**
     * The renderer draws only through this host: it supplies the inset content rect, text drawing,
     * width fitting and buttons.
     */
    interface Host {
        fun contentRect(rect: Rect): Rect

        fun drawUiString(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int, shadow: Boolean)

        fun fitText(value: String, maxWidth: Int): String

        /** Draws a small button and returns its width; a press runs the action when enabled. */
        fun tinyButton(graphics: GuiGraphics, x: Int, y: Int, text: String, mouseX: Int, mouseY: Int, enabled: Boolean, tooltip: String, action: () -> Unit): Int
    }

    /**
     * These are ARGB colours; a literal that starts with 0xFF is larger than `Int.MAX_VALUE`, so
     * Kotlin reads it as a `Long` and `toInt()` keeps the same 32 bits.
     */
    private companion object {
        const val BACKGROUND = 0xFF252526.toInt()
        const val SELECTED = 0xFF094771.toInt()
        const val HOVERED = 0xFF2A2D2E.toInt()
        const val TEXT = 0xFFD7D7D7.toInt()
        const val MUTED = 0xFF9A9A9A.toInt()
        const val INDENT = 8
        const val FILTER_LINE = 18
    }
}
