/*
 * Computes the rectangles and y positions of the animation editor inspector's fields from the
 * panel's Rect, recomputing them on every call with no stored state. Action details stack
 * downward: segment rows, then blend and root-motion fields, then tag-rule fields whose positions
 * build on the root-motion result. The content height reads the bottom of the last field.
 * Notify-node details start below a summary block whose row count sets the name row, then place
 * time, duration, trigger and payload rows, skipping the slots a node lacks.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.animation.playback.notify.AnimationNotifyDescriptor

internal object AnimationEditorInspectorLayout {
    private const val NODE_SUMMARY_START_Y = 24
    private const val NODE_SUMMARY_BOTTOM_GAP = 12
    private const val ACTION_DETAILS_BASE_HEIGHT = 68
    private const val ACTION_SEGMENT_ROW_HEIGHT = 20

    /**
     * Fixed offsets used when no summary block sits above the name, and the time row is 36px
     * lower: rect.y 100 gives 146 and 182.
     */
    fun detailsNameY(rect: Rect): Int = rect.y + 46
    fun detailsTimeY(rect: Rect): Int = detailsNameY(rect) + 36

    /**
     * Content ends at the last section field when tag rules are expanded, otherwise just past the
     * collapsed toggle row. It adds 8px padding and never drops below rect.height, so short
     * content still fills the viewport.
     */
    fun actionDetailsContentHeight(rect: Rect, segmentCount: Int, tagRulesExpanded: Boolean = false): Int {
        return ((if (tagRulesExpanded) actionTagRuleFields(rect, segmentCount).sectionNone.bottom else actionTagRuleFields(rect, segmentCount).toggleY + 16) - rect.y + 8)
            .coerceAtLeast(rect.height)
    }

    fun actionRootMotionFields(rect: Rect, segmentCount: Int): ActionRootMotionFieldLayout {
        // Segments take 20px rows under a 68px header, with at least one row even for zero
        // segments. With rect.y 0, zero or one segment gives 88 and three give 128; the first case
        // puts the blend title at 92, enter at 112 and exit at 148.
        val startY = rect.y + ACTION_DETAILS_BASE_HEIGHT + segmentCount.coerceAtLeast(1) * ACTION_SEGMENT_ROW_HEIGHT
        val x = rect.x + 8
        val width = (rect.width - 16).coerceAtLeast(1)
        val blendTitleY = startY + 4
        val blendIn = Rect(x, blendTitleY + 20, width, 16)
        val blendOut = Rect(x, blendIn.y + 36, width, 16)
        val sectionTitleY = blendOut.bottom + 8
        val enabledY = sectionTitleY + 12
        val axesY = enabledY + 20
        // Weight, yaw scale, vanilla retention and root bone are rows 0 to 3, spaced 36px apart from this line.
        val firstFieldY = axesY + 34
        return ActionRootMotionFieldLayout(
            blendTitleY = blendTitleY,
            enterTime = blendIn,
            exitTime = blendOut,
            sectionTitleY = sectionTitleY,
            enabledY = enabledY,
            axesY = axesY,
            weight = rootMotionFieldRect(x, firstFieldY, width, 0),
            yawScale = rootMotionFieldRect(x, firstFieldY, width, 1),
            vanillaRetention = rootMotionFieldRect(x, firstFieldY, width, 2),
            rootBone = rootMotionFieldRect(x, firstFieldY, width, 3),
        )
    }

    fun actionTagRuleFields(rect: Rect, segmentCount: Int): ActionTagRuleFieldLayout {
        // Builds on the root-motion layout, so tag rules always sit below the root bone field and
        // shift whenever the segment count changes.
        val rootMotion = actionRootMotionFields(rect, segmentCount)
        val x = rect.x + 8
        val width = (rect.width - 16).coerceAtLeast(1)
        val toggleY = rootMotion.rootBone.bottom + 8
        val firstInterrupter = toggleY + 34
        // Eight rows at a 36px pitch: identity through cancelled are rows 0 to 6 and interrupters
        // is row 7, which anchors the interruptible line and the section block.
        val interrupters = tagRuleFieldRect(x, firstInterrupter, width, 7)
        val interruptibleY = interrupters.bottom + 8
        val sectionTitleY = interruptibleY + 26
        return ActionTagRuleFieldLayout(
            toggleY = toggleY,
            identity = tagRuleFieldRect(x, firstInterrupter, width, 0),
            activationAll = tagRuleFieldRect(x, firstInterrupter, width, 1),
            activationAny = tagRuleFieldRect(x, firstInterrupter, width, 2),
            activationNone = tagRuleFieldRect(x, firstInterrupter, width, 3),
            granted = tagRuleFieldRect(x, firstInterrupter, width, 4),
            blocked = tagRuleFieldRect(x, firstInterrupter, width, 5),
            cancelled = tagRuleFieldRect(x, firstInterrupter, width, 6),
            interrupters = interrupters,
            interruptibleY = interruptibleY,
            sectionTitleY = sectionTitleY,
            sectionName = tagRuleSectionFieldRect(x, sectionTitleY, width, 0),
            sectionAll = tagRuleSectionFieldRect(x, sectionTitleY, width, 1),
            sectionAny = tagRuleSectionFieldRect(x, sectionTitleY, width, 2),
            sectionNone = tagRuleSectionFieldRect(x, sectionTitleY, width, 3),
        )
    }

    /**
     * Only notify states get a duration row, and a payload row needs the raw payload editor on a
     * node that is not a sync marker.
     */
    fun nodeFields(rect: Rect, node: AnimationEditorNotifyNode, typedDescriptor: AnimationNotifyDescriptor?, libraryTemplate: Boolean = false): InspectorNodeFieldLayout =
        nodeFields(rect, node.nodeType == AnimationEditorNodeType.NOTIFY_STATE, node.nodeType != AnimationEditorNodeType.SYNC_MARKER && node.usesRawPayloadEditor, nodeSummaryRowCount(node, typedDescriptor), libraryTemplate)

    fun nodeFields(rect: Rect, hasDuration: Boolean, hasPayload: Boolean, summaryRows: Int = 0, libraryTemplate: Boolean = false): InspectorNodeFieldLayout {
        val gap = 6
        val leftX = rect.x + 8
        // The inner width is split around a 6px gap, with each column at least 48 wide: width 200
        // gives timeW 89 and trackX rect.x + 103.
        val timeW = ((rect.width - 16 - gap) / 2).coerceAtLeast(48)
        val trackX = leftX + timeW + gap
        val nameY = nodeDetailsNameY(rect, summaryRows)
        val timeY = nameY + 36
        var nodeFieldY = timeY
        // Nodes that are not library templates reserve one extra 36px row after time. An absent
        // row adds nothing, so the next row shares its y.
        if (!libraryTemplate) {
            nodeFieldY += 36
        }
        val durationY = nodeFieldY
        if (hasDuration) {
            nodeFieldY += 36
        }
        val triggerY = nodeFieldY
        if (hasPayload && !libraryTemplate) {
            nodeFieldY += 36
        }
        // Library templates put the payload on the trigger row. Otherwise it sits one row lower
        // only when a payload row was added.
        val payloadY = if (libraryTemplate) triggerY else nodeFieldY
        // Start and duration each show seconds on the left half of their row slot and frames on
        // the right half.
        val time = Rect(leftX, timeY, timeW, 16)
        val duration = Rect(leftX, durationY, (rect.width - 16).coerceAtLeast(1), 16)
        // Width 200 gives timeHalf 41, so startFrame begins 47px after leftX, while the full-width
        // duration row splits into halves of 89.
        val timeHalf = ((time.width - gap) / 2).coerceAtLeast(1)
        val durationHalf = ((duration.width - gap) / 2).coerceAtLeast(1)
        return InspectorNodeFieldLayout(
            name = Rect(leftX, nameY, (rect.width - 16).coerceAtLeast(1), 16),
            startSeconds = Rect(time.x, time.y, timeHalf, 16),
            startFrame = Rect(time.x + timeHalf + gap, time.y, timeHalf, 16),
            track = Rect(trackX, timeY, (rect.right - 8 - trackX).coerceAtLeast(38), 16),
            durationSeconds = Rect(duration.x, duration.y, durationHalf, 16),
            durationFrame = Rect(duration.x + durationHalf + gap, duration.y, durationHalf, 16),
            triggerWeight = Rect(leftX, triggerY, (rect.width - 16).coerceAtLeast(1), 16),
            payload = Rect(leftX, payloadY, (rect.width - 16).coerceAtLeast(1), 16),
        )
    }

    fun nodeSummaryStartY(rect: Rect): Int = rect.y + NODE_SUMMARY_START_Y

    fun nodeSummaryRowCount(node: AnimationEditorNotifyNode, typedDescriptor: AnimationNotifyDescriptor?): Int {
        // There are two base rows, plus one for a typed notify whose descriptor was resolved.
        var count = 2
        if (node.isTypedNotify && typedDescriptor != null) {
            count++
        }
        return count
    }

    /**
     * Zero rows falls back to rect.y + 46; otherwise it is 24, plus 12 per row, plus a 12px gap,
     * so two rows give rect.y + 60 and three give rect.y + 72.
     */
    private fun nodeDetailsNameY(rect: Rect, summaryRows: Int): Int =
        if (summaryRows <= 0) detailsNameY(rect) else nodeSummaryStartY(rect) + summaryRows * 12 + NODE_SUMMARY_BOTTOM_GAP

    fun nodeDetailsContentHeight(rect: Rect, node: AnimationEditorNotifyNode, typedDescriptor: AnimationNotifyDescriptor?, libraryTemplate: Boolean = false): Int {
        val fields = nodeFields(rect, node, typedDescriptor, libraryTemplate)
        // Order matters here. Sync markers end at the track row and raw-payload nodes at the
        // payload row before any typed layout is tried. Attack-hitbox fields take precedence over
        // generic typed fields outside library templates, and any other node ends at trigger
        // weight.
        val fieldBottom = when {
            node.nodeType == AnimationEditorNodeType.SYNC_MARKER -> fields.track.bottom
            node.usesRawPayloadEditor -> fields.payload.bottom
            node.supportsAttackHitboxCustomFields && typedDescriptor != null && !libraryTemplate -> AnimationEditorCustomPayloadLayout.contentBottom(rect, node, typedDescriptor)
            typedDescriptor != null && typedDescriptor.fields.isNotEmpty() ->
                AnimationEditorTypedNotifyFieldLayout.contentBottom(rect, node, typedDescriptor, libraryTemplate) +
                    if (!libraryTemplate && node.typedNotifyType == "dbe:particle_effect_window") 36 else 0
            else -> fields.triggerWeight.bottom
        }
        return (fieldBottom - rect.y + 8).coerceAtLeast(rect.height)
    }

    /**
     * Negative indices, and rows at or below the notifies list's clip bottom, get no edit field.
     */
    fun managedNotifyNameField(rect: Rect, visibleIndex: Int): Rect? {
        if (visibleIndex < 0) {
            return null
        }
        val list = AnimationEditorNavigatorLayout.list(rect, NavigatorTab.NOTIFIES)
        val y = list.rowY(visibleIndex)
        if (y >= list.clipBottom) {
            return null
        }
        return Rect(rect.x + 26, y - 1, (rect.width - 70).coerceAtLeast(32), 16)
    }

    fun previewPlaybackCustomSpeedField(rect: Rect): Rect {
        val row = 20
        // Walks down six stacked blocks of 20px rows: a 12px header with one row, then 16px
        // headers with 2, 3, 2, 2 and 2 rows, ending at rect.y + 362.
        var y = rect.y + 30
        y += 12 + row
        y += 16 + row * 2
        y += 16 + row * 3
        y += 16 + row * 2
        y += 16 + row * 2
        y += 16 + row * 2
        return Rect(rect.x + 54, y, (rect.width - 62).coerceAtLeast(40), 16)
    }

    /**
     * Root-motion and tag-rule rows share this 16px-tall, 36px-pitch pattern, while section rows
     * start 20px below their title.
     */
    private fun rootMotionFieldRect(x: Int, firstFieldY: Int, width: Int, row: Int): Rect {
        return Rect(x, firstFieldY + row * 36, width, 16)
    }

    private fun tagRuleFieldRect(x: Int, firstFieldY: Int, width: Int, row: Int): Rect {
        return Rect(x, firstFieldY + row * 36, width, 16)
    }

    private fun tagRuleSectionFieldRect(x: Int, sectionTitleY: Int, width: Int, row: Int): Rect {
        return Rect(x, sectionTitleY + 20 + row * 36, width, 16)
    }
}
