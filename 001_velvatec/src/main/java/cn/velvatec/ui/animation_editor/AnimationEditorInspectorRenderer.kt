/*
 * Draws the animation editor's right-hand inspector panel. The panel has a title and, depending on
 * the render state's tab, either a details view or preview settings. Details scroll by moving the
 * drawing rectangle upward, while a scissor and the host's button clip keep output inside the
 * visible area; a scrollbar is then drawn from a separately computed content height. Which details
 * appear follows a fixed priority: library template, asset focus, multi-selection, single node,
 * action, notify name, track, bone, curve, asset, and finally an empty hint. All text and buttons
 * go through Host, and clicks are routed to the AnimationEditorInspectorRenderActions callbacks;
 * the document is only read here.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.animation.playback.notify.AnimationNotifyDescriptor
import net.minecraft.client.gui.GuiGraphics
import java.util.Locale

/**
 * Keeps no state besides host, so each frame's output depends only on the arguments passed to
 * render. Labels are placed at coordinates taken from AnimationEditorInspectorLayout and its
 * sibling layout objects, so the same geometry must be used wherever those fields are handled.
 */
internal class AnimationEditorInspectorRenderer(private val host: Host) {
    /**
     * Drawing and widget primitives supplied by the owning screen. inlineActionRow returns an Int
     * that this class uses as the y for the next row, so stacked rows rely on that value being the
     * bottom of the row just drawn.
     */
    interface Host {
        fun drawUiString(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int, shadow: Boolean)
        fun fitText(value: String, maxWidth: Int): String
        fun tinyButton(graphics: GuiGraphics, x: Int, y: Int, text: String, mouseX: Int, mouseY: Int, enabled: Boolean, tooltip: String, action: () -> Unit): Int
        fun inlineActionRow(graphics: GuiGraphics, x: Int, y: Int, width: Int, mouseX: Int, mouseY: Int, actions: List<Pair<String, () -> Unit>>): Int
        fun renderTabs(graphics: GuiGraphics, x: Int, y: Int, width: Int, labels: List<String>, selected: Int, mouseX: Int, mouseY: Int, onSelect: (Int) -> Unit)
        /**
         * Receives the visible details rect while scrolled content is drawn and null once drawing
         * ends; the shown code never leaves it set after renderScrollableDetails returns.
         */
        fun setDynamicButtonClip(rect: Rect?)
    }

    /**
     * Entry point for each frame. It fills and borders the whole rect, draws the tab title at a
     * 10/9 pixel inset, and then hands an inner content rect to the renderer for the current tab.
     */
    fun render(
        graphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        document: AnimationEditorDocument,
        state: AnimationEditorInspectorRenderState,
        actions: AnimationEditorInspectorRenderActions
    ) {
        panel(graphics, rect)
        // Only DETAILS gets the details title; any other tab value falls to the preview title.
        host.drawUiString(
            graphics,
            if (state.tab == RightTopTab.DETAILS) aeText("right_tab.details") else aeText("right_tab.preview"),
            rect.x + 10,
            rect.y + 9,
            0xFFD7D7D7.toInt(),
            false
        )
        // The 18 passed to contentRect reserves the header strip that the title occupies; the
        // exact insets come from AnimationEditorLayoutEngine.
        val content = AnimationEditorLayoutEngine.contentRect(rect, 18)
        when (state.tab) {
            // The details path takes the scroll offset, focus, library template and tag-rule
            // expansion from the state; preview settings need only the document and actions.
            RightTopTab.DETAILS -> renderScrollableDetails(graphics, content, mouseX, mouseY, document, state.detailsFocus, state.detailsScroll, state.notificationDetails, state.actionTagRulesExpanded, actions)
            RightTopTab.PREVIEW_SETTINGS -> renderPreviewSettings(graphics, content, mouseX, mouseY, document, actions)
        }
    }

    /**
     * Wraps renderDetails so that taller content can scroll inside a fixed rect, then draws the
     * scrollbar over the unscrolled rect.
     */
    private fun renderScrollableDetails(
        guiGraphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        document: AnimationEditorDocument,
        detailsFocus: DetailsFocus,
        detailsScroll: Int,
        notificationDetails: AnimationEditorNotificationDetails?,
        actionTagRulesExpanded: Boolean,
        actions: AnimationEditorInspectorRenderActions
    ) {
        // A negative stored scroll is treated as 0, so content is never pushed below the top of
        // the rect.
        val scroll = detailsScroll.coerceAtLeast(0)
        // The shifted rect starts scroll pixels higher and is scroll pixels taller, so its bottom
        // stays put. For example, y=100, height=200 and scroll 30 give y=70, height=230, bottom
        // 300; the top 30 pixels of content fall above the scissor and are hidden.
        val shifted = rect.copy(y = rect.y - scroll, height = rect.height + scroll)
        // The clip is set before any buttons are drawn, so every button that renderDetails creates
        // sees the visible rect rather than the larger shifted one.
        host.setDynamicButtonClip(rect)
        guiGraphics.enableScissor(rect.x, rect.y, rect.right, rect.bottom)
        // The finally block disables the scissor and clears the clip even when a nested renderer
        // throws; otherwise the scissor stays active and the clip stays set for later drawing.
        try {
            renderDetails(guiGraphics, shifted, mouseX, mouseY, document, detailsFocus, notificationDetails, actionTagRulesExpanded, actions)
        } finally {
            guiGraphics.disableScissor()
            host.setDynamicButtonClip(null)
        }
        // Drawn after the scissor is removed and with the unshifted rect, so the bar stays fixed
        // at the panel's right edge while content moves.
        renderDetailsScrollbar(guiGraphics, rect, document, detailsFocus, notificationDetails, actionTagRulesExpanded, scroll)
    }

    /**
     * Picks one details view by priority. The notification library comes first, then asset focus
     * (only if an asset is selected), then a multi-selection, then a single node, and otherwise
     * the non-node views.
     */
    private fun renderDetails(
        guiGraphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        document: AnimationEditorDocument,
        detailsFocus: DetailsFocus,
        notificationDetails: AnimationEditorNotificationDetails?,
        actionTagRulesExpanded: Boolean,
        actions: AnimationEditorInspectorRenderActions
    ) {
        if (detailsFocus == DetailsFocus.NOTIFICATION_LIBRARY) {
            // With library focus but no template details, nothing is drawn at all and no other
            // view is tried.
            val template = notificationDetails ?: return
            // The template node does not come from the document selection, so its descriptor is
            // looked up in the notify catalog by its typed notify type instead of from
            // document.selectedTypedDescriptor().
            renderNodeDetails(guiGraphics, rect, mouseX, mouseY, document, template.node, actions, descriptorOverride = AnimationEditorNotifyCatalog.descriptor(template.node.typedNotifyType), libraryTemplate = true)
            return
        }
        // When the focus is ASSET but no asset is selected, the let block is skipped and
        // selection-based details are shown instead.
        if (detailsFocus == DetailsFocus.ASSET) {
            document.selectedAsset()?.let {
                renderAssetDetails(guiGraphics, rect, document, it)
                return
            }
        }
        val selectedNodes = document.selectedNodes()
        // Two or more selected nodes always win over the single-node view, even if selectedNode()
        // would return one of them.
        if (selectedNodes.size > 1) {
            renderMultiNodeDetails(guiGraphics, rect, document, selectedNodes)
            return
        }
        val node = document.selectedNode()
        // With no selected node, the action, notify name, track, bone, curve and asset views are
        // tried in that order.
        if (node == null) {
            renderNonNodeDetails(guiGraphics, rect, mouseX, mouseY, document, actionTagRulesExpanded, actions)
            return
        }
        renderNodeDetails(guiGraphics, rect, mouseX, mouseY, document, node, actions)
    }

    /**
     * Tries each non-node selection kind in a fixed order and draws the first that is present; the
     * order decides which one is shown when several are set at once.
     */
    private fun renderNonNodeDetails(
        guiGraphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        document: AnimationEditorDocument,
        actionTagRulesExpanded: Boolean,
        actions: AnimationEditorInspectorRenderActions
    ) {
        // An active action takes precedence over every other non-node selection, including a
        // selected bone or curve.
        if (document.activeActionId != null) {
            renderActionDetails(guiGraphics, rect, mouseX, mouseY, document, actionTagRulesExpanded, actions)
            return
        }
        document.selectedNotifyNameItem()?.let { item ->
            host.drawUiString(guiGraphics, if (item.nodeType == AnimationEditorNodeType.SYNC_MARKER) aeText("node_type.sync_marker") else aeText("inspector.skeleton_notify"), rect.x + 8, rect.y + 6, 0xFFD7D7D7.toInt(), false)
            // Only the name label is drawn here, 11 pixels above detailsNameY; the rows start 36
            // pixels below that y, leaving room under the label.
            val y = AnimationEditorInspectorLayout.detailsNameY(rect)
            drawFieldLabel(guiGraphics, aeText("field.name"), rect.x + 8, y - 11, rect.width - 16)
            var dy = y + 36
            // Rows are spaced 12 pixels apart, with 16 pixels before the trailing hint line.
            detailRow(guiGraphics, aeText("field.refs"), item.referenceCount.toString(), rect.x + 8, dy, rect.width - 16); dy += 12
            detailRow(guiGraphics, aeText("field.source"), item.source.label, rect.x + 8, dy, rect.width - 16); dy += 16
            host.drawUiString(guiGraphics, host.fitText(aeText("hint.notify_name_actions"), rect.width - 16), rect.x + 8, dy, 0xFFA8A8A8.toInt(), false)
            return
        }
        val trackIndex = document.selectedTrackIndex
        val trackName = document.selectedTrackName()
        if (trackIndex != null && trackName != null) {
            host.drawUiString(guiGraphics, aeText("inspector.notify_track"), rect.x + 8, rect.y + 6, 0xFFD7D7D7.toInt(), false)
            val y = AnimationEditorInspectorLayout.detailsNameY(rect)
            drawFieldLabel(guiGraphics, aeText("field.name"), rect.x + 8, y - 11, rect.width - 16)
            // Counts the nodes on the selected track by scanning the whole node list on every
            // frame.
            val count = document.nodes.count { it.trackIndex == trackIndex }
            var dy = y + 36
            detailRow(guiGraphics, aeText("field.index"), trackIndex.toString(), rect.x + 8, dy, rect.width - 16); dy += 12
            detailRow(guiGraphics, aeText("field.nodes"), count.toString(), rect.x + 8, dy, rect.width - 16); dy += 16
            // The delete hint appears only when the track is empty and at least one other track
            // exists. An empty track that is the only track (trackNames size 1) still shows the
            // must-be-empty hint.
            host.drawUiString(guiGraphics, host.fitText(if (count == 0 && document.trackNames.size > 1) aeText("hint.track_delete") else aeText("hint.track_must_empty"), rect.width - 16), rect.x + 8, dy, 0xFFA8A8A8.toInt(), false)
            return
        }
        val selectedBone = document.selectedBone
        if (selectedBone != null) {
            host.drawUiString(guiGraphics, aeText("inspector.bone"), rect.x + 8, rect.y + 6, 0xFFD7D7D7.toInt(), false)
            // Unlike the notify-name and track views, the bone view starts its rows at a fixed 24
            // pixels below the top and shows the name as a plain row rather than under a field
            // label.
            var y = rect.y + 24
            detailRow(guiGraphics, aeText("field.name"), selectedBone, rect.x + 8, y, rect.width - 16); y += 12
            // indexOf returns -1 for a bone that is not in document.bones; the coercion turns that
            // into 0, so a missing bone reads as index 0.
            detailRow(guiGraphics, aeText("field.index"), document.bones.indexOf(selectedBone).coerceAtLeast(0).toString(), rect.x + 8, y, rect.width - 16); y += 12
            // A bone counts as animated when the current animation's bones map has a key for its
            // name.
            detailRow(guiGraphics, aeText("field.anim"), if (document.currentAnimation.bones.containsKey(selectedBone)) aeText("inspector.bone.animated") else aeText("inspector.bone.not_animated"), rect.x + 8, y, rect.width - 16); y += 16
            host.drawUiString(guiGraphics, host.fitText(aeText("hint.skeleton_actions"), rect.width - 16), rect.x + 8, y, 0xFFA8A8A8.toInt(), false)
            return
        }
        document.selectedCurveItem()?.let { curve ->
            host.drawUiString(guiGraphics, aeText("inspector.animation_curve"), rect.x + 8, rect.y + 6, 0xFFD7D7D7.toInt(), false)
            var y = rect.y + 24
            detailRow(guiGraphics, aeText("field.name"), curve.name, rect.x + 8, y, rect.width - 16); y += 12
            detailRow(guiGraphics, aeText("field.keys"), curve.keyCount.toString(), rect.x + 8, y, rect.width - 16); y += 12
            // Shows the first to last key time, for example keys at 0.5 and 1.25 render as "0.5s -
            // 1.25s". Missing times fall back to 0, and a curve without keys shows the no-keys
            // text instead.
            detailRow(guiGraphics, aeText("field.range"), if (curve.hasKeys) "${formatFloat(curve.firstKeyTime ?: 0f)}s - ${formatFloat(curve.lastKeyTime ?: 0f)}s" else aeText("value.no_keys"), rect.x + 8, y, rect.width - 16); y += 16
            host.drawUiString(guiGraphics, host.fitText(aeText("hint.curve_actions"), rect.width - 16), rect.x + 8, y, 0xFFA8A8A8.toInt(), false)
            return
        }
        // This asset fallback is reached even when the focus is not ASSET, as long as nothing
        // earlier in the chain matched.
        document.selectedAsset()?.let {
            renderAssetDetails(guiGraphics, rect, document, it)
            return
        }
        // Empty state: a dim title at 10 pixels and a fitted hint at 28 pixels below the top.
        host.drawUiString(guiGraphics, aeText("inspector.no_selection"), rect.x + 8, rect.y + 10, 0xFF6F6F6F.toInt(), false)
        host.drawUiString(guiGraphics, host.fitText(aeText("inspector.no_selection.hint"), rect.width - 16), rect.x + 8, rect.y + 28, 0xFFA8A8A8.toInt(), false)
    }

    /**
     * Draws a single notify node, or a library template when libraryTemplate is true. It draws the
     * title, summary rows and field labels, and then either the typed-field controls or the
     * raw-payload label.
     */
    private fun renderNodeDetails(
        guiGraphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        document: AnimationEditorDocument,
        node: AnimationEditorNotifyNode,
        actions: AnimationEditorInspectorRenderActions,
        descriptorOverride: AnimationNotifyDescriptor? = null,
        libraryTemplate: Boolean = false
    ) {
        // An explicit descriptor, as passed for library templates, replaces the one resolved from
        // the document's selection.
        val activeDescriptor = descriptorOverride ?: document.selectedTypedDescriptor()
        // Templates are titled with the node's own name; document nodes use the descriptor's
        // display name or, without one, the node-type label.
        host.drawUiString(
            guiGraphics,
            host.fitText(
                if (libraryTemplate) aeText("inspector.notification_library_title", node.name)
                else aeText("inspector.node_title", nodeSummaryName(node, activeDescriptor)),
                rect.width - 16
            ),
            rect.x + 8,
            rect.y + 6,
            0xFFD7D7D7.toInt(),
            false
        )
        renderNodeSummaryRows(guiGraphics, rect, node, activeDescriptor, AnimationEditorInspectorLayout.nodeSummaryStartY(rect))
        val fields = inspectorNodeFields(rect, node, activeDescriptor, libraryTemplate)
        // The left/right foot choice row replaces the name label only for sync markers in the
        // document, never for library templates.
        val syncMarkerChoice = node.nodeType == AnimationEditorNodeType.SYNC_MARKER && !libraryTemplate
        drawFieldLabel(guiGraphics, aeText(if (syncMarkerChoice) "sync_marker.choice" else "field.name"), fields.name.x, fields.name.y - 11, fields.name.width)
        if (syncMarkerChoice) {
            // Three choices are offered; the custom choice is marked whenever the name matches
            // neither preset and passes null to setSyncMarkerName. The row's returned y is not
            // used because the layout positions are fixed.
            host.inlineActionRow(
                guiGraphics,
                fields.name.x,
                fields.name.y,
                fields.name.width,
                mouseX,
                mouseY,
                listOf(
                    choiceLabel("sync_marker.left_foot", node.name == "LeftFootDown") to { actions.setSyncMarkerName("LeftFootDown") },
                    choiceLabel("sync_marker.right_foot", node.name == "RightFootDown") to { actions.setSyncMarkerName("RightFootDown") },
                    choiceLabel("sync_marker.custom", node.name != "LeftFootDown" && node.name != "RightFootDown") to { actions.setSyncMarkerName(null) }
                )
            )
        }
        // Library templates have no start time or track, so those labels are skipped for them.
        if (!libraryTemplate) {
            drawFieldLabel(guiGraphics, aeText("field.start_seconds"), fields.startSeconds.x, fields.startSeconds.y - 11, fields.startSeconds.width)
            drawFieldLabel(guiGraphics, aeText("field.track"), fields.track.x, fields.track.y - 11, fields.track.width)
        }
        // Only notify states have a duration label.
        if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
            drawFieldLabel(guiGraphics, aeText("field.duration_seconds"), fields.durationSeconds.x, fields.durationSeconds.y - 11, fields.durationSeconds.width)
        }
        // Sync markers have no trigger weight or payload section.
        if (node.nodeType != AnimationEditorNodeType.SYNC_MARKER) {
            if (!libraryTemplate) drawFieldLabel(guiGraphics, aeText("field.trigger"), fields.triggerWeight.x, fields.triggerWeight.y - 11, fields.triggerWeight.width)
            // The raw payload label takes precedence over typed fields. Its text depends on
            // whether the node is a legacy script notify or a class payload.
            if (node.usesRawPayloadEditor) {
                drawFieldLabel(
                    guiGraphics,
                    if (node.isLegacyScriptNotify) aeText("field.raw_script") else aeText("field.class_payload"),
                    fields.payload.x,
                    fields.payload.y - 11,
                    fields.payload.width
                )
            } else if (activeDescriptor != null) {
                // Typed controls are drawn only when a descriptor was resolved; a typed node
                // without one shows no field controls.
                renderTypedNotifyFields(guiGraphics, rect, mouseX, mouseY, node, activeDescriptor, actions, libraryTemplate)
            }
        }
    }

    /**
     * Draws labels and toggle rows for a typed notify's schema fields, plus two sections for
     * particular nodes: the particle glow button and the custom-field add/remove rows.
     */
    private fun renderTypedNotifyFields(
        guiGraphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        node: AnimationEditorNotifyNode,
        descriptor: AnimationNotifyDescriptor,
        actions: AnimationEditorInspectorRenderActions,
        libraryTemplate: Boolean
    ) {
        // Each control brings a schema entry, its rect, a label y and a kind; the label is placed
        // from labelY rather than from rect.y minus a fixed offset.
        AnimationEditorTypedNotifyFieldLayout.controls(rect, node, descriptor, libraryTemplate).forEach { control ->
            drawFieldLabel(guiGraphics, AnimationEditorNotifyI18n.fieldLabel(descriptor, control.schema), control.rect.x, control.labelY, control.rect.width)
            if (control.kind == TypedNotifyFieldControlKind.VEC3) {
                // Each component gets its own axis label 11 pixels (9 + 2) above its rect.
                // componentRects must hold at most three entries, because the index picks from X,
                // Y and Z.
                control.componentRects.forEachIndexed { index, component ->
                    drawFieldLabel(guiGraphics, listOf("X", "Y", "Z")[index], component.x, component.y - 9 - 2, component.width)
                }
            }
            when (control.kind) {
                TypedNotifyFieldControlKind.BOOLEAN -> {
                    // Resolution order: stored Boolean, then the schema default if it is a
                    // Boolean, then false. A stored non-Boolean value such as a string is ignored.
                    val value = node.typedFields[control.schema.name] as? Boolean ?: control.schema.defaultValue as? Boolean ?: false
                    // Two buttons set the field to true or false; the one matching the current
                    // value is bracketed by previewOptionLabel.
                    host.inlineActionRow(
                        guiGraphics,
                        control.rect.x,
                        control.rect.y,
                        control.rect.width,
                        mouseX,
                        mouseY,
                        listOf(
                            previewOptionLabel(aeText("common.on"), value) to { actions.updateTypedField(control.schema.name, true) },
                            previewOptionLabel(aeText("common.off"), !value) to { actions.updateTypedField(control.schema.name, false) }
                        )
                    )
                }
                TypedNotifyFieldControlKind.ENUM -> {
                    // The stored value's string form wins, then the default's, then an empty
                    // string. Matching ignores case, so a stored "fast" highlights the option
                    // "FAST".
                    val value = node.typedFields[control.schema.name]?.toString() ?: control.schema.defaultValue?.toString().orEmpty()
                    host.inlineActionRow(
                        guiGraphics,
                        control.rect.x,
                        control.rect.y,
                        control.rect.width,
                        mouseX,
                        mouseY,
                        control.schema.options.map { option ->
                            previewOptionLabel(AnimationEditorNotifyI18n.enumOption(descriptor, control.schema, option), option.equals(value, ignoreCase = true)) to { actions.updateTypedField(control.schema.name, option) }
                        }
                    )
                }
                // These kinds get no toggle row here; only their labels are drawn above.
                TypedNotifyFieldControlKind.TEXT,
                TypedNotifyFieldControlKind.NUMBER,
                TypedNotifyFieldControlKind.VEC3 -> {
                }
            }
        }
        // Only non-template nodes whose typed notify type is exactly "dbe:particle_effect_window"
        // get this section. It sits 2 pixels below the typed content's bottom, and its texts are
        // literal strings rather than aeText keys.
        if (!libraryTemplate && node.typedNotifyType == "dbe:particle_effect_window") {
            val glowY = AnimationEditorTypedNotifyFieldLayout.contentBottom(rect, node, descriptor, false) + 2
            drawFieldLabel(guiGraphics, "发光设置", rect.x + 8, glowY, rect.width - 16)
            // The button row starts 12 pixels (9 + 3) below the section label; its width is kept
            // at least 1 for very narrow panels.
            host.inlineActionRow(
                guiGraphics,
                rect.x + 8,
                glowY + 9 + 3,
                (rect.width - 16).coerceAtLeast(1),
                mouseX,
                mouseY,
                listOf("编辑发光覆盖" to actions.openParticleGlowEditor)
            )
        }
        // The section header y and row rects come from AnimationEditorCustomPayloadLayout, so
        // positions here and in that layout must stay in step.
        if (!libraryTemplate && node.supportsAttackHitboxCustomFields) {
            drawFieldLabel(guiGraphics, aeText("field.custom_fields"), rect.x + 8, AnimationEditorCustomPayloadLayout.headerY(rect, node, descriptor), rect.width - 16)
            AnimationEditorCustomPayloadLayout.rows(rect, node, descriptor).forEach { row ->
                val fieldName = row.fieldName
                // Every row gets a "+" that passes its fieldName, which may be null; a "-" is
                // added only for rows that name a field, since removal needs a name.
                val rowActions = mutableListOf<Pair<String, () -> Unit>>("+" to { actions.addCustomField(fieldName) })
                if (fieldName != null) rowActions += "-" to { actions.removeCustomField(fieldName) }
                host.inlineActionRow(guiGraphics, row.actionsRect.x, row.actionsRect.y, row.actionsRect.width, mouseX, mouseY, rowActions)
            }
        }
    }

    /**
     * Draws the summary lines at 12-pixel steps from startY. The local row function shares y
     * through its closure and stops drawing once a row would pass the rect's bottom margin.
     */
    private fun renderNodeSummaryRows(
        guiGraphics: GuiGraphics,
        rect: Rect,
        node: AnimationEditorNotifyNode,
        descriptor: AnimationNotifyDescriptor?,
        startY: Int
    ) {
        var y = startY
        fun row(label: String, value: String) {
            // A row is skipped when y is more than 12 pixels above the bottom limit would allow;
            // for example, with bottom 200, a row at y 190 is dropped because 190 > 188.
            if (y > rect.bottom - 12) return
            detailRow(guiGraphics, label, value, rect.x + 8, y, rect.width - 16)
            y += 12
        }
        row(aeText("field.node_type"), nodeTypeSummary(node.nodeType))
        if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
            // Notify states show start, end and duration in one line; other node types show only
            // their start time.
            row(aeText("field.time_range"), aeText("summary.time_range", timeLabel(node.startTime), timeLabel(node.endTime), durationLabel(node.duration)))
        } else {
            row(aeText("field.time"), timeLabel(node.startTime))
        }
        // The notify-type row needs both a typed notify and a resolved descriptor.
        if (node.isTypedNotify && descriptor != null) {
            row(aeText("field.notify_type"), AnimationEditorNotifyI18n.descriptorName(descriptor))
        }
    }

    /**
     * Prefers the descriptor's display name and falls back to the node-type label.
     */
    private fun nodeSummaryName(node: AnimationEditorNotifyNode, descriptor: AnimationNotifyDescriptor?): String =
        descriptor?.let { AnimationEditorNotifyI18n.descriptorName(it) } ?: nodeTypeSummary(node.nodeType)

    /**
     * Maps each node type to its localized label; the when must cover every enum entry.
     */
    private fun nodeTypeSummary(type: AnimationEditorNodeType): String =
        when (type) {
            AnimationEditorNodeType.NOTIFY -> aeText("node_type.notify")
            AnimationEditorNodeType.NOTIFY_STATE -> aeText("node_type.notify_state")
            AnimationEditorNodeType.SYNC_MARKER -> aeText("node_type.sync_marker")
        }

    /**
     * Formats seconds through formatFloat and the localized template, so 1.5 is shown as "1.5"
     * inside that template.
     */
    private fun timeLabel(time: Float): String = aeText("summary.time_seconds", formatFloat(time))

    private fun durationLabel(duration: Float): String = aeText("summary.duration_seconds", formatFloat(duration))

    /**
     * Draws a scrollbar only when the details content is taller than the visible rect. The thumb
     * size reflects the visible fraction, and its position reflects the scroll fraction.
     */
    private fun renderDetailsScrollbar(
        guiGraphics: GuiGraphics,
        rect: Rect,
        document: AnimationEditorDocument,
        detailsFocus: DetailsFocus,
        notificationDetails: AnimationEditorNotificationDetails?,
        actionTagRulesExpanded: Boolean,
        detailsScroll: Int
    ) {
        val contentHeight = detailsContentHeight(rect, document, detailsFocus, notificationDetails, actionTagRulesExpanded)
        // Example: content 400 in a rect 200 high gives maxScroll 200; content of 150 gives 0.
        val maxScroll = (contentHeight - rect.height).coerceAtLeast(0)
        // When content fits, no bar is drawn; this also keeps maxScroll from being 0 in the
        // division below.
        if (maxScroll <= 0) return
        // The track is 6 pixels wide, inset 2 pixels from the right edge and 2 pixels from the top
        // and bottom.
        val trackLeft = rect.right - 6 - 2
        val trackTop = rect.y + 2
        val trackBottom = rect.bottom - 2
        guiGraphics.fill(trackLeft, trackTop, trackLeft + 6, trackBottom, 0xAA202124.toInt())
        val trackHeight = (trackBottom - trackTop).coerceAtLeast(1)
        // The thumb is proportional to visible/content height, kept between 18 pixels and the full
        // track. Example: track 196, rect 200, content 400 gives 98.
        val thumbHeight = (trackHeight * rect.height / contentHeight).coerceAtLeast(18).coerceAtMost(trackHeight)
        val thumbTravel = trackHeight - thumbHeight
        // The scroll is clamped to maxScroll before scaling, so the thumb never leaves the track.
        // Example: travel 98, scroll 100, maxScroll 200 gives offset 49.
        val thumbOffset = thumbTravel * detailsScroll.coerceIn(0, maxScroll) / maxScroll
        guiGraphics.fill(trackLeft + 1, trackTop + thumbOffset, trackLeft + 6 - 1, trackTop + thumbOffset + thumbHeight, 0xFFA8A8A8.toInt())
    }

    /**
     * Estimates the scrollable height of the details view. It returns rect.height, which means no
     * scrolling, for every case without a layout-computed height, including asset focus and
     * multi-selection.
     */
    private fun detailsContentHeight(
        rect: Rect,
        document: AnimationEditorDocument,
        detailsFocus: DetailsFocus,
        notificationDetails: AnimationEditorNotificationDetails?,
        actionTagRulesExpanded: Boolean
    ): Int {
        if (detailsFocus == DetailsFocus.NOTIFICATION_LIBRARY) {
            // A library focus without template details also yields rect.height.
            return notificationDetails?.node?.let {
                AnimationEditorInspectorLayout.nodeDetailsContentHeight(
                    rect,
                    it,
                    AnimationEditorNotifyCatalog.descriptor(it.typedNotifyType),
                    libraryTemplate = true
                )
            } ?: rect.height
        }
        // The action layout height is used only for SELECTION focus with an active action and no
        // selected nodes, and it grows with the segment count and tag-rule expansion.
        if (detailsFocus == DetailsFocus.SELECTION && document.activeActionId != null && document.selectedNodes().isEmpty()) {
            return AnimationEditorInspectorLayout.actionDetailsContentHeight(rect, document.actionSegments.size, actionTagRulesExpanded)
        }
        if (detailsFocus == DetailsFocus.ASSET) return rect.height
        if (document.selectedNodes().size == 1) {
            // If size is 1 but selectedNode() returns null, there is no scroll height.
            val node = document.selectedNode() ?: return rect.height
            return AnimationEditorInspectorLayout.nodeDetailsContentHeight(rect, node, document.selectedTypedDescriptor())
        }
        return rect.height
    }

    /**
     * Draws the active action: its name label, length, the segment list with speed buttons, then
     * the blend/root motion and tag-rule sections.
     */
    private fun renderActionDetails(
        guiGraphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        document: AnimationEditorDocument,
        actionTagRulesExpanded: Boolean,
        actions: AnimationEditorInspectorRenderActions
    ) {
        host.drawUiString(guiGraphics, aeText("inspector.action"), rect.x + 8, rect.y + 6, 0xFFD7D7D7.toInt(), false)
        var y = rect.y + 24
        // Only the name label is drawn, 3 pixels lower than the row baseline; the length row
        // follows 12 pixels below it.
        host.drawUiString(guiGraphics, aeText("field.name"), rect.x + 8, y + 3, 0xFFA8A8A8.toInt(), false)
        y += 12
        detailRow(guiGraphics, aeText("field.length"), "${formatFloat(document.timelineLength)}s", rect.x + 8, y, rect.width - 16)
        y += 18
        host.drawUiString(guiGraphics, aeText("action.segment_list"), rect.x + 8, y, 0xFFA8A8A8.toInt(), false)
        y += 12
        // Sorting by start time makes the displayed numbers follow timeline order, not the order
        // in which segments are stored.
        val segments = document.actionSegments.sortedBy { it.startTime }
        if (segments.isEmpty()) {
            host.drawUiString(guiGraphics, aeText("action.segment_empty"), rect.x + 8, y + 3, 0xFFA8A8A8.toInt(), false)
        } else {
            segments.forEachIndexed { index, segment ->
                val duration = document.actionSegmentDuration(segment)
                val selected = segment.id == document.selectedActionSegmentId
                // Example: a selected first segment named Swing, starting at 0.5 with duration
                // 0.75 and speed 1.0, gives a check-mark prefix and "1. Swing  0.5-1.25s  x1".
                val label = "${if (selected) "\u2713 " else ""}${index + 1}. ${document.actionSegmentDisplayName(segment)}  ${formatFloat(segment.startTime.toFloat())}-${formatFloat(segment.startTime.toFloat() + duration)}s  x${formatFloat(segment.speedMultiplier.toFloat())}"
                // Each row's returned y becomes the next row's y, so the segments stack without
                // fixed spacing.
                y = host.inlineActionRow(
                    guiGraphics,
                    rect.x + 8,
                    y,
                    rect.width - 16,
                    mouseX,
                    mouseY,
                    listOf(
                        host.fitText(label, rect.width - 86) to { actions.selectActionSegment(segment.id) },
                        "－" to { actions.nudgeActionSegmentSpeed(segment.id, -0.1) },
                        "＋" to { actions.nudgeActionSegmentSpeed(segment.id, 0.1) }
                    )
                )
            }
        }
        // These sections do not use the y reached by the segment loop; their positions come from
        // layout functions keyed on the segment count.
        renderActionRootMotionDetails(guiGraphics, rect, mouseX, mouseY, document, actions)
        renderActionTagRuleDetails(guiGraphics, rect, mouseX, mouseY, document, actionTagRulesExpanded, actions)
    }

    /**
     * Draws labels and toggle rows for the action's blend times and root-motion settings at
     * positions from actionRootMotionFields.
     */
    private fun renderActionRootMotionDetails(
        guiGraphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        document: AnimationEditorDocument,
        actions: AnimationEditorInspectorRenderActions
    ) {
        val config = document.actionRootMotion
        // The segment count is passed so that the layout can place this block below the
        // variable-length segment list.
        val layout = AnimationEditorInspectorLayout.actionRootMotionFields(rect, document.actionSegments.size)
        host.drawUiString(guiGraphics, aeText("action.blend"), rect.x + 8, layout.blendTitleY, 0xFFD7D7D7.toInt(), false)
        drawFieldLabel(guiGraphics, aeText("action.enter_time"), layout.enterTime.x, layout.enterTime.y - 11, layout.enterTime.width)
        drawFieldLabel(guiGraphics, aeText("action.exit_time"), layout.exitTime.x, layout.exitTime.y - 11, layout.exitTime.width)

        host.drawUiString(guiGraphics, aeText("action.root_motion"), rect.x + 8, layout.sectionTitleY, 0xFFD7D7D7.toInt(), false)
        host.inlineActionRow(
            guiGraphics,
            rect.x + 8,
            layout.enabledY,
            rect.width - 16,
            mouseX,
            mouseY,
            listOf(aeText("action.root_motion_enabled", onOff(config.enabled)) to {
                // Builds the new config from the value read at render time, flipping only enabled.
                actions.updateActionRootMotion(config.copy(enabled = !config.enabled))
            })
        )
        // Each axis button flips one flag of the mask read at render time and keeps the others,
        // through nested copies.
        val mask = config.axisMask
        host.inlineActionRow(
            guiGraphics,
            rect.x + 8,
            layout.axesY,
            rect.width - 16,
            mouseX,
            mouseY,
            listOf(
                "X ${onOff(mask.x)}" to { actions.updateActionRootMotion(config.copy(axisMask = mask.copy(x = !mask.x))) },
                "Y ${onOff(mask.y)}" to { actions.updateActionRootMotion(config.copy(axisMask = mask.copy(y = !mask.y))) },
                "Z ${onOff(mask.z)}" to { actions.updateActionRootMotion(config.copy(axisMask = mask.copy(z = !mask.z))) },
                "Yaw ${onOff(mask.yaw)}" to { actions.updateActionRootMotion(config.copy(axisMask = mask.copy(yaw = !mask.yaw))) }
            )
        )
        // Only labels are drawn for weight, yaw scale, retention and root bone, each 11 pixels
        // above the layout's field rect.
        drawFieldLabel(guiGraphics, aeText("action.root_motion_weight"), layout.weight.x, layout.weight.y - 11, layout.weight.width)
        drawFieldLabel(guiGraphics, aeText("action.root_yaw_scale"), layout.yawScale.x, layout.yawScale.y - 11, layout.yawScale.width)
        drawFieldLabel(guiGraphics, aeText("action.vanilla_movement_retention"), layout.vanillaRetention.x, layout.vanillaRetention.y - 11, layout.vanillaRetention.width)
        drawFieldLabel(guiGraphics, aeText("action.root_bone"), layout.rootBone.x, layout.rootBone.y - 11, layout.rootBone.width)
    }

    /**
     * Draws the expand/collapse toggle for action tag rules and, when expanded, the labels for the
     * tag fields, the interruptible toggle and the section-rule labels.
     */
    private fun renderActionTagRuleDetails(
        guiGraphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        document: AnimationEditorDocument,
        expanded: Boolean,
        actions: AnimationEditorInspectorRenderActions
    ) {
        val layout = AnimationEditorInspectorLayout.actionTagRuleFields(rect, document.actionSegments.size)
        // The toggle row is always shown and sends the inverse of the current expanded flag.
        host.inlineActionRow(
            guiGraphics,
            rect.x + 8,
            layout.toggleY,
            rect.width - 16,
            mouseX,
            mouseY,
            listOf(aeText(if (expanded) "action.tag_rules.collapse" else "action.tag_rules.expand") to { actions.setActionTagRulesExpanded(!expanded) })
        )
        // When collapsed, nothing below the toggle is drawn.
        if (!expanded) return
        drawFieldLabel(guiGraphics, aeText("action.tag.identity"), layout.identity.x, layout.identity.y - 11, layout.identity.width)
        drawFieldLabel(guiGraphics, aeText("action.tag.activation_all"), layout.activationAll.x, layout.activationAll.y - 11, layout.activationAll.width)
        drawFieldLabel(guiGraphics, aeText("action.tag.activation_any"), layout.activationAny.x, layout.activationAny.y - 11, layout.activationAny.width)
        drawFieldLabel(guiGraphics, aeText("action.tag.activation_none"), layout.activationNone.x, layout.activationNone.y - 11, layout.activationNone.width)
        drawFieldLabel(guiGraphics, aeText("action.tag.granted"), layout.granted.x, layout.granted.y - 11, layout.granted.width)
        drawFieldLabel(guiGraphics, aeText("action.tag.blocked"), layout.blocked.x, layout.blocked.y - 11, layout.blocked.width)
        drawFieldLabel(guiGraphics, aeText("action.tag.cancelled"), layout.cancelled.x, layout.cancelled.y - 11, layout.cancelled.width)
        drawFieldLabel(guiGraphics, aeText("action.tag.interrupters"), layout.interrupters.x, layout.interrupters.y - 11, layout.interrupters.width)
        // Shows yes or no from the execution rule's interruptible flag; clicking runs the prebuilt
        // toggle action.
        host.inlineActionRow(
            guiGraphics,
            rect.x + 8,
            layout.interruptibleY,
            rect.width - 16,
            mouseX,
            mouseY,
            listOf(aeText("action.tag.interruptible", aeText(if (document.actionTagRules.execution.interruptible) "value.yes" else "value.no")) to actions.toggleActionInterruptible)
        )
        host.drawUiString(guiGraphics, aeText("action.tag.section_rules"), rect.x + 8, layout.sectionTitleY, 0xFFD7D7D7.toInt(), false)
        drawFieldLabel(guiGraphics, aeText("action.tag.section_name"), layout.sectionName.x, layout.sectionName.y - 11, layout.sectionName.width)
        drawFieldLabel(guiGraphics, aeText("action.tag.section_all"), layout.sectionAll.x, layout.sectionAll.y - 11, layout.sectionAll.width)
        drawFieldLabel(guiGraphics, aeText("action.tag.section_any"), layout.sectionAny.x, layout.sectionAny.y - 11, layout.sectionAny.width)
        drawFieldLabel(guiGraphics, aeText("action.tag.section_none"), layout.sectionNone.x, layout.sectionNone.y - 11, layout.sectionNone.width)
    }

    /**
     * Draws a fixed block of seven summary rows 12 pixels apart and a hint 16 pixels below them,
     * all from one assetSummary call.
     */
    private fun renderAssetDetails(guiGraphics: GuiGraphics, rect: Rect, document: AnimationEditorDocument, asset: AnimationEditorAsset) {
        val summary = document.assetSummary(asset)
        host.drawUiString(guiGraphics, aeText("inspector.animation_asset"), rect.x + 8, rect.y + 6, 0xFFD7D7D7.toInt(), false)
        var y = rect.y + 24
        detailRow(guiGraphics, aeText("field.name"), asset.displayAnimationName(), rect.x + 8, y, rect.width - 16); y += 12
        detailRow(guiGraphics, aeText("field.model"), summary.modelIndex.toString(), rect.x + 8, y, rect.width - 16); y += 12
        // The length is combined with the loop value's enum name, which is not localized.
        detailRow(guiGraphics, aeText("field.length"), "${formatFloat(summary.length)}s / ${summary.loop.name}", rect.x + 8, y, rect.width - 16); y += 12
        detailRow(guiGraphics, aeText("field.rig"), aeText("summary.rig", summary.boneCount, summary.curveCount), rect.x + 8, y, rect.width - 16); y += 12
        detailRow(guiGraphics, aeText("field.events"), aeText("summary.events", summary.notifyCount, summary.notifyStateCount, summary.syncMarkerCount), rect.x + 8, y, rect.width - 16); y += 12
        detailRow(guiGraphics, aeText("field.tracks"), aeText("summary.tracks", summary.trackCount, summary.timelineKeyCount), rect.x + 8, y, rect.width - 16); y += 12
        detailRow(guiGraphics, aeText("field.scripts"), aeText("summary.scripts", summary.scriptKeyCount, summary.managedNotifyNameCount), rect.x + 8, y, rect.width - 16); y += 16
        host.drawUiString(guiGraphics, host.fitText(aeText("hint.asset_actions"), rect.width - 16), rect.x + 8, y, 0xFFA8A8A8.toInt(), false)
    }

    /**
     * Summarizes a multi-selection as label/value pairs. Each pair takes 32 pixels, with 36 before
     * the hint, and a field shows its shared value or a mixed marker.
     */
    private fun renderMultiNodeDetails(guiGraphics: GuiGraphics, rect: Rect, document: AnimationEditorDocument, nodes: List<AnimationEditorNotifyNode>) {
        host.drawUiString(guiGraphics, host.fitText(aeText("inspector.multi_nodes", nodes.size), rect.width - 16), rect.x + 8, rect.y + 10, 0xFFD7D7D7.toInt(), false)
        var y = rect.y + 34
        // commonLabel collapses equal values, so two NOTIFY nodes show that type label, while a
        // NOTIFY and a SYNC_MARKER show the mixed text.
        labelValue(guiGraphics, aeText("field.types"), nodes.map { it.nodeType.label }.commonLabel(), rect.x + 8, y, rect.width - 16); y += 32
        labelValue(guiGraphics, aeText("field.tracks"), nodes.map { it.trackIndex.toString() }.commonLabel(), rect.x + 8, y, rect.width - 16); y += 32
        // Shows the earliest and latest start times; minOf and maxOf need a non-empty list, which
        // holds since this view is reached only with more than one node.
        labelValue(guiGraphics, aeText("field.start_range"), "${formatFloat(nodes.minOf { it.startTime })}s - ${formatFloat(nodes.maxOf { it.startTime })}s", rect.x + 8, y, rect.width - 16); y += 32
        // Only notify states have durations; when none are selected, the instant text is shown
        // instead.
        labelValue(guiGraphics, aeText("field.duration"), nodes.filter { it.nodeType == AnimationEditorNodeType.NOTIFY_STATE }.map { formatFloat(it.duration) }.let { values -> if (values.isEmpty()) aeText("value.instant") else values.commonLabel() }, rect.x + 8, y, rect.width - 16); y += 32
        labelValue(guiGraphics, aeText("field.trigger_weight"), nodes.map { formatFloat(it.triggerWeight) }.commonLabel(), rect.x + 8, y, rect.width - 16); y += 36
        host.drawUiString(guiGraphics, host.fitText(aeText("hint.multi_node_actions"), rect.width - 16), rect.x + 8, y, 0xFFA8A8A8.toInt(), false)
    }

    /**
     * Draws preview controls in a vertical stack, each row starting at the y returned by the row
     * above, with the custom-speed label placed from the layout instead.
     */
    private fun renderPreviewSettings(guiGraphics: GuiGraphics, rect: Rect, mouseX: Int, mouseY: Int, document: AnimationEditorDocument, actions: AnimationEditorInspectorRenderActions) {
        host.drawUiString(guiGraphics, aeText("preview_settings.title"), rect.x + 8, rect.y + 10, 0xFFD7D7D7.toInt(), false)
        var y = rect.y + 30
        host.drawUiString(guiGraphics, aeText("preview_settings.view"), rect.x + 8, y, 0xFFA8A8A8.toInt(), false)
        y += 12
        // One button for each projection entry; the current projection is bracketed.
        y = host.inlineActionRow(
            guiGraphics,
            rect.x + 8,
            y,
            rect.width - 16,
            mouseX,
            mouseY,
            AnimationEditorPreviewProjection.entries.map { projection -> previewOptionLabel(shortProjectionLabel(projection), projection == document.previewProjection) to { actions.setPreviewProjection(projection) } }
        )
        // Section headers are drawn 4 pixels below y, and y then advances 16 pixels past the
        // header.
        host.drawUiString(guiGraphics, aeText("preview_settings.show"), rect.x + 8, y + 4, 0xFFA8A8A8.toInt(), false)
        y += 16
        // Only the MESH, FLOOR and NOTIFIES flags get buttons here, split into a row of two and a
        // row of one.
        listOf(
            listOf(AnimationEditorPreviewShowFlag.MESH, AnimationEditorPreviewShowFlag.FLOOR),
            listOf(AnimationEditorPreviewShowFlag.NOTIFIES)
        ).forEach { row ->
            y = host.inlineActionRow(
                guiGraphics,
                rect.x + 8,
                y,
                rect.width - 16,
                mouseX,
                mouseY,
                row.map { flag -> previewOptionLabel(shortShowFlagLabel(flag), document.isPreviewShowFlagEnabled(flag)) to { actions.togglePreviewShowFlag(flag) } }
            )
        }
        host.drawUiString(guiGraphics, aeText("preview_settings.scene"), rect.x + 8, y + 4, 0xFFA8A8A8.toInt(), false)
        y += 16
        // Moves the floor offset by 0.1 in either direction or resets it.
        y = host.inlineActionRow(
            guiGraphics,
            rect.x + 8,
            y,
            rect.width - 16,
            mouseX,
            mouseY,
            listOf(
                aeText("preview_settings.floor_down") to { actions.nudgePreviewFloorOffset(-0.1f) },
                aeText("preview_settings.floor_zero") to actions.resetPreviewFloorOffset,
                aeText("preview_settings.floor_up") to { actions.nudgePreviewFloorOffset(0.1f) }
            )
        )
        // The middle button shows the current camera speed and resets it when clicked; the last
        // button toggles the turntable.
        y = host.inlineActionRow(
            guiGraphics,
            rect.x + 8,
            y,
            rect.width - 16,
            mouseX,
            mouseY,
            listOf(
                aeText("preview_settings.cam_down") to { actions.nudgePreviewCameraSpeed(-0.1f) },
                "x${formatFloat(document.previewCameraSpeed)}" to actions.resetPreviewCameraSpeed,
                aeText("preview_settings.cam_up") to { actions.nudgePreviewCameraSpeed(0.1f) },
                aeText("viewport.menu.turn", onOff(document.previewTurnTable)) to actions.togglePreviewTurnTable
            )
        )
        // Unlike the other headers, this one is drawn at y itself rather than y+4.
        host.drawUiString(guiGraphics, aeText("preview_settings.playback_speed"), rect.x + 8, y, 0xFFA8A8A8.toInt(), false)
        y += 16
        // Eight presets are split into two rows of four. A preset counts as selected when it is
        // within 0.0001 of the current speed, and its label uses the Float's string form, such as
        // "x0.25" or "x1.0".
        listOf(0.1f, 0.25f, 0.5f, 0.75f, 1.0f, 2.0f, 5.0f, 10.0f).chunked(4).forEach { row ->
            y = host.inlineActionRow(
                guiGraphics,
                rect.x + 8,
                y,
                rect.width - 16,
                mouseX,
                mouseY,
                row.map { speed -> previewOptionLabel("x$speed", kotlin.math.abs(document.playbackSpeed - speed) < 0.0001f) to { actions.setPlaybackSpeed(speed) } }
            )
        }
        // Only the custom-speed label is drawn here; the field rect comes from the layout,
        // independent of the y reached above.
        val custom = AnimationEditorInspectorLayout.previewPlaybackCustomSpeedField(rect)
        host.drawUiString(guiGraphics, aeText("preview_settings.custom"), rect.x + 8, custom.y + 4, 0xFFA8A8A8.toInt(), false)
    }

    /**
     * Dark fill with a one-pixel lighter border.
     */
    private fun panel(guiGraphics: GuiGraphics, rect: Rect) {
        guiGraphics.fill(rect.x, rect.y, rect.right, rect.bottom, 0xFF252526.toInt())
        border(guiGraphics, rect, 0xFF3A3A3D.toInt())
    }

    /**
     * Four one-pixel fills along the inside edges of the rect.
     */
    private fun border(guiGraphics: GuiGraphics, rect: Rect, color: Int) {
        guiGraphics.fill(rect.x, rect.y, rect.right, rect.y + 1, color)
        guiGraphics.fill(rect.x, rect.bottom - 1, rect.right, rect.bottom, color)
        guiGraphics.fill(rect.x, rect.y, rect.x + 1, rect.bottom, color)
        guiGraphics.fill(rect.right - 1, rect.y, rect.right, rect.bottom, color)
    }

    /**
     * Width is kept at least 1 before fitting, so a zero or negative layout width does not reach
     * fitText.
     */
    private fun drawFieldLabel(guiGraphics: GuiGraphics, label: String, x: Int, y: Int, width: Int) {
        host.drawUiString(guiGraphics, host.fitText(label, width.coerceAtLeast(1)), x, y, 0xFFA8A8A8.toInt(), false)
    }

    /**
     * Puts the label on one line and the fitted value 12 pixels below, which is why callers
     * advance 32 pixels per pair.
     */
    private fun labelValue(guiGraphics: GuiGraphics, label: String, value: String, x: Int, y: Int, width: Int) {
        host.drawUiString(guiGraphics, label, x, y, 0xFFA8A8A8.toInt(), false)
        host.drawUiString(guiGraphics, host.fitText(value, width), x, y + 12, 0xFFD7D7D7.toInt(), false)
    }

    /**
     * The label width is 48 or half the row width, whichever is smaller, and at least 1. Example:
     * width 200 gives a 48-pixel label and the value at x+52 fitted to 148; width 60 gives 30,
     * with the value at x+34 fitted to 26.
     */
    private fun detailRow(guiGraphics: GuiGraphics, label: String, value: String, x: Int, y: Int, width: Int) {
        val labelWidth = 48.coerceAtMost((width / 2).coerceAtLeast(1))
        host.drawUiString(guiGraphics, host.fitText(label, labelWidth), x, y, 0xFFA8A8A8.toInt(), false)
        host.drawUiString(guiGraphics, host.fitText(value, width - labelWidth - 4), x + labelWidth + 4, y, 0xFFD7D7D7.toInt(), false)
    }

    private fun inspectorNodeFields(
        rect: Rect,
        node: AnimationEditorNotifyNode,
        descriptor: AnimationNotifyDescriptor? = null,
        libraryTemplate: Boolean = false
    ): InspectorNodeFieldLayout {
        // Delegates to the shared layout so that the labels here use the same field rects as the
        // layout code.
        return AnimationEditorInspectorLayout.nodeFields(rect, node, descriptor, libraryTemplate)
    }

    /**
     * Example: ["1","1"] gives "1", ["1","2"] gives the mixed text, and an empty list gives the
     * none text.
     */
    private fun List<String>.commonLabel(): String = distinct().let { values -> when (values.size) { 0 -> aeText("value.none"); 1 -> values.first(); else -> aeText("value.mixed") } }

    /**
     * Locale.ROOT keeps "." as the decimal mark, so the trims work in every locale. Examples: 1.5
     * gives "1.500", then "1.5"; 2 gives "2.000", then "2.", then "2"; 10 keeps its zero because
     * trimming stops at the dot. ifBlank covers an empty result.
     */
    private fun formatFloat(value: Float): String = String.format(Locale.ROOT, "%.3f", value).trimEnd('0').trimEnd('.').ifBlank { "0" }

    private fun onOff(value: Boolean): String = AnimationEditorI18n.onOff(value)

    /**
     * Marks the active option by wrapping it in square brackets.
     */
    private fun previewOptionLabel(label: String, active: Boolean): String = if (active) "[$label]" else label

    private fun shortCameraLabel(mode: AnimationEditorPreviewCameraMode): String =
        when (mode) {
            AnimationEditorPreviewCameraMode.FREE -> aeText("preview_camera.short.free")
            AnimationEditorPreviewCameraMode.ORBIT_BOUNDS -> aeText("preview_camera.short.orbit_bounds")
            AnimationEditorPreviewCameraMode.ORBIT_ROOT -> aeText("preview_camera.short.orbit_root")
            AnimationEditorPreviewCameraMode.ORBIT_BONE -> aeText("preview_camera.short.orbit_bone")
        }

    /**
     * Maps each projection to its short label; the when must cover every enum entry.
     */
    private fun shortProjectionLabel(projection: AnimationEditorPreviewProjection): String =
        when (projection) {
            AnimationEditorPreviewProjection.PERSPECTIVE -> aeText("preview_projection.short.perspective")
            AnimationEditorPreviewProjection.FRONT -> aeText("preview_projection.short.front")
            AnimationEditorPreviewProjection.BACK -> aeText("preview_projection.short.back")
            AnimationEditorPreviewProjection.LEFT -> aeText("preview_projection.short.left")
            AnimationEditorPreviewProjection.RIGHT -> aeText("preview_projection.short.right")
            AnimationEditorPreviewProjection.BOTTOM -> aeText("preview_projection.short.bottom")
            AnimationEditorPreviewProjection.TOP -> aeText("preview_projection.short.top")
        }

    /**
     * Maps each show flag to its short label, including flags that get no button in the preview
     * settings.
     */
    private fun shortShowFlagLabel(flag: AnimationEditorPreviewShowFlag): String =
        when (flag) {
            AnimationEditorPreviewShowFlag.MESH -> aeText("show_flag.short.mesh")
            AnimationEditorPreviewShowFlag.FLOOR -> aeText("show_flag.short.floor")
            AnimationEditorPreviewShowFlag.GRID -> aeText("show_flag.short.grid")
            AnimationEditorPreviewShowFlag.BONES -> aeText("show_flag.short.bones")
            AnimationEditorPreviewShowFlag.NOTIFIES -> aeText("show_flag.short.notifies")
            AnimationEditorPreviewShowFlag.ROOT_MOTION -> aeText("show_flag.short.root_motion")
            AnimationEditorPreviewShowFlag.CURVES -> aeText("show_flag.short.curves")
            AnimationEditorPreviewShowFlag.BOUNDS -> aeText("show_flag.short.bounds")
        }

    private fun shortCharacterLabel(mode: AnimationEditorPreviewCharacterMode): String =
        when (mode) {
            AnimationEditorPreviewCharacterMode.PREVIEW -> aeText("character.short.preview")
            AnimationEditorPreviewCharacterMode.SOURCE_RAW -> aeText("character.short.source_raw")
            AnimationEditorPreviewCharacterMode.NON_RETARGETED -> aeText("character.short.non_retargeted")
            AnimationEditorPreviewCharacterMode.ADDITIVE_BASE -> aeText("character.short.additive_base")
        }

    private fun shortLodLabel(mode: AnimationEditorPreviewLodMode): String =
        when (mode) {
            AnimationEditorPreviewLodMode.AUTO -> aeText("lod.short.auto")
            AnimationEditorPreviewLodMode.LOD0 -> "0"
            AnimationEditorPreviewLodMode.LOD1 -> "1"
            AnimationEditorPreviewLodMode.LOD2 -> "2"
            AnimationEditorPreviewLodMode.DEBUG -> aeText("lod.short.debug")
        }

    /**
     * Sync marker choices mark the selection with a trailing asterisk instead of the square
     * brackets used for preview options.
     */
    private fun choiceLabel(key: String, selected: Boolean): String = if (selected) "${aeText(key)} *" else aeText(key)
}
