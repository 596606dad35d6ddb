/*
 * Builds and keeps current the inspector panel for the editor document's active action. It covers
 * that action's segments and their speeds, blend times, root-motion settings and optional gameplay
 * tag rules. sync() compares a projection key built from the structural state with the last one.
 * When the key differs, the panel is torn down and rebuilt; otherwise only the text of unfocused
 * fields is refreshed from the document. Text-field edits share one open undo transaction per
 * field until blur, focus-out, Enter or another edit closes it. Buttons and menu picks each wrap
 * their change in a single begin/end pair. Setting projectionKey to null is how callbacks ask the
 * next sync() to rebuild.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.tag.ActionTagRuleAsset
import cn.velvatec.action.tag.ActionTagRuleValidator
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tags.rule.GameplayExecutionTagRules
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import dev.vfyjxf.taffy.style.FlexDirection
import java.util.Locale
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW

internal class AnimationEditorTypedActionInspector(
    private val container: UIElement,
    private val document: AnimationEditorDocument,
    private val showStatus: (String) -> Unit,
    private val openTagSelection: (String, Set<String>, (Set<String>) -> Unit) -> Unit,
    private val openContextMenu: (ContextMenu) -> Unit = {},
    private val closeContextMenu: () -> Unit = {},
) {
    // Last structural key used to build the panel; null means nothing is built or a rebuild has
    // been requested.
    private var projectionKey: String? = null
    // Id of the text field that owns the open per-field undo transaction, so later keystrokes in
    // that field join it instead of starting a new one.
    private var activeUndoFieldId: String? = null
    private var undoTransactionOpen = false
    // Set while the code itself writes into a field, so the text responder does not treat that
    // write as a user edit and mutate the document.
    private var suppressResponder = false
    private var tagRulesExpanded = false
    // Action for which tagSectionName was last chosen; the name is reset only when the active
    // action changes.
    private var tagSectionActionId: String? = null
    // Section being edited in the section-rule fields; held only in the panel, never written to
    // the document by itself.
    private var tagSectionName: String = ""
    // One entry per live text field, used for focus checks and for refreshing canonical text;
    // cleared on every rebuild and detach.
    private val textBindings = mutableListOf<TextBinding>()

    // With no active action the panel is detached. Otherwise the key covers what changes the set
    // of widgets or their button labels and selected states: segment ids and speeds, selection,
    // root-motion flags, interruptible and whether tag rules are expanded. Values shown only in
    // text fields (blend times, weights, bone, tag lists) are left out. Those are refreshed
    // through syncCanonicalText without a rebuild, so typing in them never destroys the focused
    // field.
    fun sync() {
        val actionId = document.activeActionId ?: return detach()
        syncTagSection(actionId)
        val root = document.actionRootMotion
        val key = buildString {
            append(actionId)
            append('|')
            append(document.selectedActionSegmentId)
            append('|')
            document.actionSegments.forEach {
                append(it.id).append(':').append(it.speedMultiplier).append(';')
            }
            append('|')
            append(root.enabled)
            append('|')
            append(root.axisMask.x)
            append(root.axisMask.y)
            append(root.axisMask.z)
            append(root.axisMask.yaw)
            append('|')
            append(document.actionTagRules.execution.interruptible)
            append('|')
            append(tagRulesExpanded)
        }
        if (key != projectionKey) rebuild(actionId, key) else syncCanonicalText()
    }

    // Returns early when already empty, so repeated calls are cheap. An open field transaction is
    // closed before its fields are discarded.
    fun detach() {
        if (projectionKey == null && textBindings.isEmpty()) return
        endUndoTransaction()
        projectionKey = null
        textBindings.clear()
        container.clearAllChildren()
    }

    // Lets callers tell whether keyboard input currently belongs to one of these fields.
    fun hasFocusedTextField(): Boolean = textBindings.any { it.field.isFocused }

    fun hasPendingUndoTransaction(): Boolean = undoTransactionOpen

    fun blurFocusedTextFields() {
        textBindings.forEach { if (it.field.isFocused) it.field.blur() }
    }

    // Closes the document transaction only if this panel opened one; the field id is cleared
    // either way.
    fun endUndoTransaction() {
        if (undoTransactionOpen) document.endUndoTransaction()
        undoTransactionOpen = false
        activeUndoFieldId = null
    }

    // Closes any open field transaction first, because the fields that own it are about to be
    // removed. It then rebuilds every widget and finishes by copying canonical values into the new
    // fields.
    private fun rebuild(actionId: String, key: String) {
        endUndoTransaction()
        projectionKey = key
        textBindings.clear()
        container.clearAllChildren()

        container.addChild(sectionLabel("animation-editor-inspector-selected-action", actionId))
        container.addChild(
            readOnlyLine(
                "animation-editor-inspector-action-length",
                "${aeText("field.length")}: ${formatFloat(document.timelineLength)}s",
            ),
        )

        container.addChild(
            fieldLabel(
                "animation-editor-inspector-action-segments-label",
                aeText("action.segment_list"),
            ),
        )
        if (document.actionSegments.isEmpty()) {
            container.addChild(
                readOnlyLine("animation-editor-inspector-action-segments-empty", aeText("action.segment_empty")),
            )
        } else {
            // Rows are numbered by start time, not by list order. For example, segments starting
            // at 2.0 and 0.5 appear as "1." for the 0.5 one and "2." for the 2.0 one.
            document.actionSegments.sortedBy { it.startTime }.forEachIndexed { index, segment ->
                val row = UIElement().apply {
                    addClass("animation-editor-inspector-choice-row")
                    layout { it.widthPercent(100.0f).flexDirection(FlexDirection.ROW) }
                }
                val selected = segment.id == document.selectedActionSegmentId
                // The shown range is start to start plus the document's computed duration, for
                // example start 1.5 and duration 0.75 shows "1.5-2.25s".
                val duration = document.actionSegmentDuration(segment)
                val range = "${formatDouble(segment.startTime)}-${formatDouble(segment.startTime + duration)}s"
                row.addChild(
                    choiceButton(
                        id = "animation-editor-inspector-action-segment-${segment.id.toString().safeId()}",
                        text = "${index + 1}. ${document.actionSegmentDisplayName(segment)}  $range  x${formatDouble(segment.speedMultiplier)}",
                        selected = selected,
                        flex = 1.0f,
                    ) {
                        // Selecting changes the key anyway; clearing projectionKey also forces the
                        // rebuild if the same segment is clicked again.
                        document.selectActionSegment(segment.id)
                        projectionKey = null
                    },
                )
                // Each speed click is its own undo step, and any open field transaction is closed
                // first so the two are not merged.
                fun changeSpeed(change: () -> Unit) {
                    endUndoTransaction()
                    document.beginUndoTransaction()
                    try {
                        change()
                    } finally {
                        document.endUndoTransaction()
                    }
                    projectionKey = null
                }
                row.addChild(
                    choiceButton("animation-editor-inspector-action-segment-${segment.id.toString().safeId()}-slower", "−", false, width = 22.0f) {
                        // Steps by 0.1 from the speed captured when the row was built. This stays
                        // current because every change forces a rebuild with fresh values.
                        changeSpeed { document.setActionSegmentSpeed(segment.id, segment.speedMultiplier - 0.1) }
                    },
                )
                row.addChild(
                    choiceButton("animation-editor-inspector-action-segment-${segment.id.toString().safeId()}-faster", "+", false, width = 22.0f) {
                        changeSpeed { document.setActionSegmentSpeed(segment.id, segment.speedMultiplier + 0.1) }
                    },
                )
                container.addChild(row)
            }
        }

        container.addChild(sectionLabel("animation-editor-inspector-action-blend", aeText("action.blend")))
        addTextField(
            "animation-editor-inspector-action-enter-time",
            aeText("action.enter_time"),
            { formatDouble(document.actionBlend.enterTime) },
            32,
        ) {
            // Blank, non-numeric, infinite, NaN or negative input is ignored and the document is
            // left unchanged. The typed text stays in the field while it has focus and is replaced
            // by the canonical value on a later sync after focus leaves.
            val value = it.toDoubleOrNull()
            if (value == null || !value.isFinite() || value < 0.0) {
                false
            } else {
                document.setActionBlend(document.actionBlend.copy(enterTime = value))
            }
        }
        addTextField(
            "animation-editor-inspector-action-exit-time",
            aeText("action.exit_time"),
            { formatDouble(document.actionBlend.exitTime) },
            32,
        ) {
            val value = it.toDoubleOrNull()
            if (value == null || !value.isFinite() || value < 0.0) {
                false
            } else {
                document.setActionBlend(document.actionBlend.copy(exitTime = value))
            }
        }

        container.addChild(sectionLabel("animation-editor-inspector-action-root-motion", aeText("action.root_motion")))
        val root = document.actionRootMotion
        container.addChild(
            choiceButton(
                "animation-editor-inspector-action-root-enabled",
                aeText("action.root_motion_enabled", AnimationEditorI18n.onOff(root.enabled)),
                root.enabled,
            ) {
                // Inverts the enabled flag captured at build time. The forced rebuild after each
                // click keeps that captured value in step with the document.
                discreteUndo { document.setActionRootMotion(document.actionRootMotion.copy(enabled = !root.enabled)) }
                projectionKey = null
            },
        )
        val axisRow = UIElement().apply {
            addClass("animation-editor-inspector-choice-row")
            layout { it.widthPercent(100.0f).flexDirection(FlexDirection.ROW) }
        }
        // Each axis button carries its own label, current state and the mask with only that axis
        // flipped. For example, clicking Y on mask x=true,y=false stores x=true,y=true.
        listOf(
            Triple("x", root.axisMask.x, root.axisMask.copy(x = !root.axisMask.x)),
            Triple("y", root.axisMask.y, root.axisMask.copy(y = !root.axisMask.y)),
            Triple("z", root.axisMask.z, root.axisMask.copy(z = !root.axisMask.z)),
            Triple("yaw", root.axisMask.yaw, root.axisMask.copy(yaw = !root.axisMask.yaw)),
        ).forEach { (axis, selected, nextMask) ->
            axisRow.addChild(
                choiceButton("animation-editor-inspector-action-root-axis-$axis", axis.uppercase(), selected, 1.0f) {
                    discreteUndo { document.setActionRootMotion(document.actionRootMotion.copy(axisMask = nextMask)) }
                    projectionKey = null
                },
            )
        }
        container.addChild(axisRow)

        addTextField(
            "animation-editor-inspector-action-root-weight",
            aeText("action.root_motion_weight"),
            { formatDouble(document.actionRootMotion.rootMotionWeight) },
            32,
        ) {
            val value = it.toDoubleOrNull()
            // Weight must lie in the closed range 0..1, so 0 and 1 are accepted and 1.01 is
            // ignored.
            if (value == null || !value.isFinite() || value !in 0.0..1.0) {
                false
            } else {
                document.setActionRootMotion(document.actionRootMotion.copy(rootMotionWeight = value))
            }
        }
        addTextField(
            "animation-editor-inspector-action-root-yaw-scale",
            aeText("action.root_yaw_scale"),
            { formatDouble(document.actionRootMotion.rootYawScale) },
            32,
        ) {
            val value = it.toDoubleOrNull()
            // Yaw scale has no upper bound here, only finite and not negative.
            if (value == null || !value.isFinite() || value < 0.0) {
                false
            } else {
                document.setActionRootMotion(document.actionRootMotion.copy(rootYawScale = value))
            }
        }
        addTextField(
            "animation-editor-inspector-action-vanilla-retention",
            aeText("action.vanilla_movement_retention"),
            { formatDouble(document.actionRootMotion.vanillaMovementRetention) },
            32,
        ) {
            val value = it.toDoubleOrNull()
            // Retention uses the same closed 0..1 range as the root-motion weight.
            if (value == null || !value.isFinite() || value !in 0.0..1.0) {
                false
            } else {
                document.setActionRootMotion(document.actionRootMotion.copy(vanillaMovementRetention = value))
            }
        }
        addTextField(
            "animation-editor-inspector-action-root-bone",
            aeText("action.root_bone"),
            { document.actionRootMotion.rootBoneName },
            64,
        ) {
            // Surrounding whitespace is trimmed, and an all-blank name is rejected, so the bone
            // can be typed or picked from the list that opens on mouse down.
            val bone = it.trim()
            if (bone.isEmpty()) false else document.setActionRootMotion(
                document.actionRootMotion.copy(rootBoneName = bone),
            )
        }.also { field ->
            field.addClass("animation-editor-inspector-field-with-options")
            field.addEventListener("mouseDown") { openBoneOptions(field) }
        }
        container.addChild(
            choiceButton(
                "animation-editor-inspector-action-tag-rules-toggle",
                aeText(
                    if (tagRulesExpanded) "action.tag_rules.collapse" else "action.tag_rules.expand",
                ),
                tagRulesExpanded,
            ) {
                // Toggling the section only changes panel state, so it is not an undo step, but
                // any open field transaction is closed before the fields vanish.
                endUndoTransaction()
                tagRulesExpanded = !tagRulesExpanded
                projectionKey = null
            },
        )
        if (tagRulesExpanded) addTagRuleFields()

        syncCanonicalText()
    }

    // Each execution-rule field reads its text fresh from the document and writes through
    // applyTagRules, so invalid combinations are rejected before they reach the document.
    private fun addTagRuleFields() {
        val execution = document.actionTagRules.execution
        addTagField(
            "identity",
            aeText("action.tag.identity"),
            { document.actionTagRules.execution.identityTags.tagsText() },
        ) { rules, value ->
            rules.copy(identityTags = value)
        }
        addTagField(
            "activation-all",
            aeText("action.tag.activation_all"),
            { document.actionTagRules.execution.activation.all.tagsText() },
        ) { rules, value ->
            rules.copy(activation = rules.activation.copy(all = value))
        }
        addTagField(
            "activation-any",
            aeText("action.tag.activation_any"),
            { document.actionTagRules.execution.activation.any.tagsText() },
        ) { rules, value ->
            rules.copy(activation = rules.activation.copy(any = value))
        }
        addTagField(
            "activation-none",
            aeText("action.tag.activation_none"),
            { document.actionTagRules.execution.activation.none.tagsText() },
        ) { rules, value ->
            rules.copy(activation = rules.activation.copy(none = value))
        }
        addTagField(
            "granted",
            aeText("action.tag.granted"),
            { document.actionTagRules.execution.grantedWhileActive.tagsText() },
        ) { rules, value ->
            rules.copy(grantedWhileActive = value)
        }
        addTagField(
            "blocked",
            aeText("action.tag.blocked"),
            { document.actionTagRules.execution.blockedExecutionTags.tagsText() },
        ) { rules, value ->
            rules.copy(blockedExecutionTags = value)
        }
        addTagField(
            "cancelled",
            aeText("action.tag.cancelled"),
            { document.actionTagRules.execution.cancelledExecutionTags.tagsText() },
        ) { rules, value ->
            rules.copy(cancelledExecutionTags = value)
        }
        addTagField(
            "interrupters",
            aeText("action.tag.interrupters"),
            { document.actionTagRules.execution.interruptibleByTags.tagsText() },
        ) { rules, value ->
            rules.copy(interruptibleByTags = value)
        }
        // The label and flipped value use the execution rules read when this section was built;
        // interruptible is part of the key, so every click rebuilds with the new value.
        container.addChild(
            choiceButton(
                "animation-editor-inspector-action-interruptible",
                aeText(
                    "action.tag.interruptible",
                    aeText(if (execution.interruptible) "value.yes" else "value.no"),
                ),
                execution.interruptible,
            ) {
                discreteUndo {
                    applyTagRules(
                        document.actionTagRules.copy(
                            execution = document.actionTagRules.execution.copy(
                                interruptible = !execution.interruptible,
                            ),
                        ),
                    )
                }
                projectionKey = null
            },
        )

        container.addChild(
            sectionLabel("animation-editor-inspector-action-section-rules", aeText("action.tag.section_rules")),
        )
        // Not transactional: it only changes which section the three fields below read and write.
        // Their text catches up on the next sync once they lose focus.
        addLocalTextField(
            "animation-editor-inspector-action-section-name",
            aeText("action.tag.section_name"),
            { tagSectionName },
            128,
        ) { tagSectionName = it.trim() }
        addSectionTagField("all", aeText("action.tag.section_all"))
        addSectionTagField("any", aeText("action.tag.section_any"))
        addSectionTagField("none", aeText("action.tag.section_none"))
    }

    // nextExecution maps the current execution rules and the parsed tag set to the new rules,
    // leaving sections and other fields as they are.
    private fun addTagField(
        idSuffix: String,
        label: String,
        value: () -> String,
        nextExecution: (GameplayExecutionTagRules, Set<String>) -> GameplayExecutionTagRules,
    ) {
        addTagSelectorField(
            id = "animation-editor-inspector-action-tag-$idSuffix",
            label = label,
            value = value,
        ) { tags ->
            val current = document.actionTagRules
            applyTagRules(current.copy(execution = nextExecution(current.execution, tags)))
        }
    }

    // kind picks the all, any or none list of the named section, and anything other than all or
    // any reads the none list.
    private fun addSectionTagField(kind: String, label: String) {
        addTagSelectorField(
            id = "animation-editor-inspector-action-section-$kind",
            label = label,
            value = {
                document.actionTagRules.section(tagSectionName).let {
                    when (kind) {
                        "all" -> it.all
                        "any" -> it.any
                        else -> it.none
                    }.tagsText()
                }
            },
        ) { updateSectionTags(kind, it) }
    }

    // Builds a label plus a row with a text field and a picker button. Typing only drives
    // suggestions, and commits come from a suggestion or the selector; the field's transactional
    // mutation is replaced by the responder set below.
    private fun addTagSelectorField(
        id: String,
        label: String,
        value: () -> String,
        mutation: (Set<String>) -> Boolean,
    ) {
        container.addChild(fieldLabel("$id-label", label))
        val row = UIElement().apply {
            addClass("animation-editor-inspector-choice-row")
            layout { it.widthPercent(100.0f).flexDirection(FlexDirection.ROW) }
        }
        // 512 is the field's maximum text length enforced by its validator.
        val field = createTextField(id, value, 512, true) { mutation(it.tagNamesFromText()) }.apply {
            layout { it.flex(1.0f).minWidth(0.0f).height(18.0f) }
            // Typing only offers suggestions; tags are applied from a suggestion or the selector.
            setTextResponder { openTagSuggestions(this, mutation) }
        }
        row.addChild(field)
        row.addChild(
            choiceButton("$id-select", "…", false, width = 22.0f) {
                // The current text is parsed into the preselected set, and the selection result is
                // applied as one undo step and forces a rebuild.
                endUndoTransaction()
                openTagSelection(label, value().tagNamesFromText()) { selected ->
                    endUndoTransaction()
                    document.beginUndoTransaction()
                    try {
                        mutation(selected)
                    } finally {
                        document.endUndoTransaction()
                    }
                    projectionKey = null
                }
            },
        )
        container.addChild(row)
    }

    // The token being typed is the text from just after the last delimiter before the cursor up to
    // the cursor. For "walk, ru" with the cursor at the end, the query is "ru". Registry names
    // containing it in any case are offered, at most TAG_SUGGESTION_LIMIT of them. An empty query
    // or no match closes the menu.
    private fun openTagSuggestions(field: TextField, mutation: (Set<String>) -> Boolean) {
        // The cursor is clamped so substring never gets an index past the text.
        val cursor = field.cursorPos.coerceIn(0, field.text.length)
        val tokenStart = if (cursor == 0) 0 else field.text.lastIndexOfAny(TAG_DELIMITERS, cursor - 1) + 1
        val query = field.text.substring(tokenStart, cursor)
        if (query.isBlank()) return closeContextMenu()
        val suggestions = GameplayTagRegistry.all().asSequence()
            .map { it.definition.name }
            .filter { it.contains(query, ignoreCase = true) }
            .take(TAG_SUGGESTION_LIMIT)
            .toList()
        if (suggestions.isEmpty()) return closeContextMenu()
        openContextMenu(
            ContextMenu(
                field.contentX.toInt(),
                (field.contentY + field.contentHeight + 2.0f).toInt(),
                suggestions.map { tag ->
                    ContextAction(tag) {
                        // The cursor value is the one captured when the menu opened, not where it
                        // is at click time.
                        val next = replaceTagAtCursor(field.text, cursor, tag)
                        // The field is rewritten without triggering the responder, which would
                        // otherwise reopen suggestions for the new text.
                        suppressResponder = true
                        try {
                            field.setText(next, false)
                        } finally {
                            suppressResponder = false
                        }
                        endUndoTransaction()
                        document.beginUndoTransaction()
                        try {
                            // The whole rewritten text is parsed and applied as one undo step;
                            // duplicates collapse because the parsed set keeps only distinct
                            // names.
                            mutation(next.tagNamesFromText())
                        } finally {
                            document.endUndoTransaction()
                        }
                    }
                },
                selectedLabels = field.text.tagNamesFromText(),
            ),
        )
    }

    // Replaces the whole token around the cursor, both before and after it. For "walk, ru" with
    // cursor 8 and tag "run", start is 6 and no delimiter follows, so end is 8 and the result is
    // "walk, run".
    private fun replaceTagAtCursor(text: String, cursor: Int, tag: String): String {
        val safeCursor = cursor.coerceIn(0, text.length)
        val start = if (safeCursor == 0) 0 else text.lastIndexOfAny(TAG_DELIMITERS, safeCursor - 1) + 1
        val nextSeparator = text.indexOfAny(TAG_DELIMITERS, safeCursor)
        val end = if (nextSeparator < 0) text.length else nextSeparator
        return text.replaceRange(start, end, tag).toString()
    }

    // Needs a non-blank section name, and otherwise shows a status and returns false. Any existing
    // key matching the name in any case is removed. The new condition is stored under the typed
    // spelling only if it is non-empty, so clearing all three lists deletes the section.
    private fun updateSectionTags(kind: String, tags: Set<String>): Boolean {
        val sectionName = tagSectionName.trim()
        if (sectionName.isEmpty()) {
            showStatus(aeText("section.name_empty"))
            return false
        }
        val current = document.actionTagRules
        val condition = current.section(sectionName)
        val nextCondition = when (kind) {
            "all" -> condition.copy(all = tags)
            "any" -> condition.copy(any = tags)
            "none" -> condition.copy(none = tags)
            else -> return false
        }
        val sections = current.sections.toMutableMap()
        sections.keys.firstOrNull { it.equals(sectionName, ignoreCase = true) }?.let(sections::remove)
        if (!nextCondition.isEmpty()) sections[sectionName] = nextCondition
        return applyTagRules(current.copy(sections = sections))
    }

    // Validates against the names of action-section nodes. On failure only the first error is
    // shown and the document is not changed; otherwise the document's own result is returned.
    private fun applyTagRules(next: ActionTagRuleAsset): Boolean {
        val validation = ActionTagRuleValidator.validate(next, availableActionSections())
        if (!validation.valid) {
            showStatus(validation.errors.first())
            return false
        }
        return document.setActionTagRules(next)
    }

    private fun availableActionSections(): Set<String> {
        // The linked set keeps node order and drops duplicate names.
        return document.nodes.filter { it.isActionSection }.mapTo(linkedSetOf()) { it.name }
    }

    // Prefers the first section that already has rules, then the first action-section node, then
    // an empty name, which makes section edits report an error until a name is typed.
    private fun syncTagSection(actionId: String) {
        if (tagSectionActionId == actionId) return
        tagSectionActionId = actionId
        tagSectionName = document.actionTagRules.sections.keys.firstOrNull()
            ?: document.nodes.firstOrNull { it.isActionSection }?.name.orEmpty()
    }

    // Adds a transactional field under its label and returns it so callers can attach extra
    // classes or listeners.
    private fun addTextField(
        id: String,
        label: String,
        value: () -> String,
        maxLength: Int,
        mutation: (String) -> Boolean,
    ): TextField {
        container.addChild(fieldLabel("$id-label", label))
        return createTextField(id, value, maxLength, true, mutation).also(container::addChild)
    }

    // With no bones a status is shown instead of a menu; the current bone is marked as selected.
    private fun openBoneOptions(field: TextField) {
        if (document.bones.isEmpty()) {
            showStatus(aeText("field.no_options", aeText("action.root_bone")))
            return
        }
        val current = document.actionRootMotion.rootBoneName
        openContextMenu(
            ContextMenu(
                field.contentX.toInt(),
                (field.contentY + field.contentHeight + 2.0f).toInt(),
                document.bones.map { bone ->
                    ContextAction(bone) {
                        // The text is written with the responder suppressed, then the change is
                        // committed as one separate undo step.
                        suppressResponder = true
                        try {
                            field.setText(bone, false)
                        } finally {
                            suppressResponder = false
                        }
                        endUndoTransaction()
                        document.beginUndoTransaction()
                        try {
                            document.setActionRootMotion(document.actionRootMotion.copy(rootBoneName = bone))
                        } finally {
                            document.endUndoTransaction()
                        }
                    }
                },
                selectedLabels = setOf(current),
            ),
        )
    }

    // For panel-only values: edits call mutation directly, never open an undo transaction and
    // always report success.
    private fun addLocalTextField(
        id: String,
        label: String,
        value: () -> String,
        maxLength: Int,
        mutation: (String) -> Unit,
    ) {
        container.addChild(fieldLabel("$id-label", label))
        container.addChild(createTextField(id, value, maxLength, false) { text ->
            mutation(text)
            true
        })
    }

    // Builds a field that shows value() and registers it in textBindings for later refresh. With
    // transactional set, the first edit opens an undo transaction keyed by id and later edits join
    // it. It closes on focus-out, blur or Enter.
    private fun createTextField(
        id: String,
        value: () -> String,
        maxLength: Int,
        transactional: Boolean,
        mutation: (String) -> Boolean,
    ): TextField = TextField().apply {
        this.id = id
        addClass("animation-editor-inspector-field")
        // Longer input than maxLength is refused by the validator before the responder runs.
        setTextValidator { it.length <= maxLength }
        layout { it.widthPercent(100.0f).height(18.0f) }
        setText(value(), false)
        setTextResponder { text ->
            if (!suppressResponder) {
                if (transactional) beginUndoTransaction(id)
                mutation(text)
            }
        }
        if (transactional) {
            addEventListener("focusOut") { endUndoTransaction(id) }
            addEventListener("blur") { endUndoTransaction(id) }
            addEventListener("keyDown") { event ->
                if (event.keyCode == GLFW.GLFW_KEY_ENTER || event.keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                    endUndoTransaction(id)
                }
            }
        }
        textBindings += TextBinding(id, this, value)
    }

    // Focused fields are skipped so a sync never overwrites what the user is typing. Others are
    // rewritten only when their text differs, with the responder suppressed so no mutation or
    // transaction results.
    private fun syncCanonicalText() {
        suppressResponder = true
        try {
            textBindings.forEach { binding ->
                if (!binding.field.isFocused) {
                    val canonical = binding.canonicalValue()
                    if (binding.field.text != canonical) binding.field.setText(canonical, false)
                }
            }
        } finally {
            suppressResponder = false
        }
    }

    // A repeat call for the field that already holds the transaction is a no-op, which merges a
    // run of keystrokes into one undo step. A different field closes the old one first.
    private fun beginUndoTransaction(fieldId: String) {
        if (undoTransactionOpen && activeUndoFieldId == fieldId) return
        endUndoTransaction()
        document.beginUndoTransaction()
        undoTransactionOpen = true
        activeUndoFieldId = fieldId
    }

    // Ignores events from a field that does not own the open transaction, so blurring one field
    // cannot close another's.
    private fun endUndoTransaction(fieldId: String) {
        if (undoTransactionOpen && activeUndoFieldId == fieldId) endUndoTransaction()
    }

    // Closes any open field transaction, then runs block as one complete undo step; the end call
    // runs even if block throws.
    private inline fun discreteUndo(block: () -> Unit) {
        endUndoTransaction()
        document.beginUndoTransaction()
        try {
            block()
        } finally {
            document.endUndoTransaction()
        }
    }

    private fun sectionLabel(id: String, text: String): Label = Label().apply {
        this.id = id
        addClass("animation-editor-inspector-section")
        leftAlignEditorText(this)
        setText(Component.literal(text))
    }

    private fun fieldLabel(id: String, text: String): Label = Label().apply {
        this.id = id
        addClass("animation-editor-inspector-form-label")
        leftAlignEditorText(this)
        setText(Component.literal(text))
    }

    private fun readOnlyLine(id: String, text: String): Label = Label().apply {
        this.id = id
        addClass("animation-editor-inspector-muted")
        leftAlignEditorText(this)
        setText(Component.literal(text))
    }

    // Width rules: flex and width apply when given, and with neither the button spans the full
    // row. The "selected" class marks the current choice.
    private fun choiceButton(
        id: String,
        text: String,
        selected: Boolean,
        flex: Float? = null,
        width: Float? = null,
        click: () -> Unit,
    ): Button = Button().apply {
        this.id = id
        addClass("animation-editor-inspector-choice")
        if (selected) addClass("selected")
        leftAlignEditorText(this)
        setOverflowVisible(false)
        setText(Component.literal(text))
        layout {
            it.height(18.0f)
            if (flex != null) {
                it.flex(flex)
            }
            if (width != null) {
                it.width(width)
            }
            if (flex == null && width == null) {
                it.widthPercent(100.0f)
            }
        }
        setOnClick { click() }
    }

    // Splits on runs of commas, semicolons or whitespace, trims, drops empties and keeps
    // first-seen order without duplicates. For example, "a, b;c  a" gives a, b, c.
    private fun String.tagNamesFromText(): Set<String> {
        return split(TAG_SEPARATOR)
            .map(String::trim)
            .filter(String::isNotEmpty)
            .toCollection(linkedSetOf())
    }

    // Joined with ", ", which tagNamesFromText parses back into the same set.
    private fun Set<String>.tagsText(): String {
        return joinToString(", ")
    }

    // Rounds to three decimals with a locale-independent point, then strips trailing zeros and a
    // bare point. For example, 2.5 gives "2.5", 2.0 gives "2" and 0.12345 gives "0.123".
    private fun formatFloat(value: Float): String {
        return String.format(Locale.ROOT, "%.3f", value).trimEnd('0').trimEnd('.').ifBlank { "0" }
    }

    private fun formatDouble(value: Double): String {
        return String.format(Locale.ROOT, "%.3f", value).trimEnd('0').trimEnd('.').ifBlank { "0" }
    }

    // Lowercases and turns every non-letter, non-digit into '-', for example "Seg_1 A" becomes
    // "seg-1-a".
    private fun String.safeId(): String {
        return lowercase(Locale.ROOT).map { if (it.isLetterOrDigit()) it else '-' }.joinToString("")
    }

    // canonicalValue reads the document or panel state each time it is called, so a refresh always
    // shows current values.
    private data class TextBinding(
        val id: String,
        val field: TextField,
        val canonicalValue: () -> String,
    )

    private companion object {
        /**
         * Separator for parsing tag lists; TAG_DELIMITERS below is the character set used to find
         * token bounds around the cursor.
         */
        val TAG_SEPARATOR = Regex("[,;\\s]+")
        val TAG_DELIMITERS = charArrayOf(',', ';', ' ', '\t', '\n', '\r')
        const val TAG_SUGGESTION_LIMIT = 16
    }
}
