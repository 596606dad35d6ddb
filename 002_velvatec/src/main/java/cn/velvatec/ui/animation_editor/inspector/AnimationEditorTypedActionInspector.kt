/*
 * Builds an editable inspector panel for the document's active action and keeps it in step with
 * the document. sync() turns the state that shapes the layout into a projection key. When the key
 * changes, rebuild() clears the container and recreates the widgets; otherwise only unfocused text
 * fields and the slot selector are refreshed from their canonical values. Text fields write to the
 * document on each edit, and all keystrokes in one field share a single undo transaction that
 * closes on blur, focus loss or Enter. Buttons and menu picks wrap each change in its own one-step
 * transaction, and many click handlers clear the projection key so the next sync() rebuilds the
 * panel.
 */
package cn.velvatec.ui.animation_editor.inspector

import cn.velvatec.action.integration.animation_graph.AnimationGraphActionSlotCatalog
import cn.velvatec.action.tag.ActionTagRuleAsset
import cn.velvatec.action.tag.ActionTagRuleValidator
import cn.velvatec.gas.asset.SkillCooldownStart
import cn.velvatec.gas.asset.SkillCost
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import cn.velvatec.tools.storage.skill.SkillAssetStorage
import cn.velvatec.ui.animation_editor.document.AnimationEditorDocument
import cn.velvatec.ui.animation_editor.shared.AnimationEditorI18n
import cn.velvatec.ui.animation_editor.shared.ContextAction
import cn.velvatec.ui.animation_editor.shared.ContextMenu
import cn.velvatec.ui.animation_editor.shared.aeText
import cn.velvatec.ui.animation_editor.shared.leftAlignEditorText
import cn.velvatec.ui.skill_editor.skillSelector
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import dev.vfyjxf.taffy.style.FlexDirection
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW
import java.util.Locale

/** Typed inspector for the active action: skill rules, segments, blend, root motion and tag rules. */
class AnimationEditorTypedActionInspector(
    private var container: UIElement,
    private val document: AnimationEditorDocument,
    private val showStatus: (String) -> Unit,
    private val openTagSelection: (String, Set<String>, (Set<String>) -> Unit) -> Unit,
    private val openContextMenu: (ContextMenu) -> Unit = {},
    private val closeContextMenu: () -> Unit = {},
    private val packId: () -> String = { "default" },
) {
    // Fingerprint of the last build. Null means the panel is detached, or that the next sync()
    // must rebuild.
    private var projectionKey: String? = null
    // Action whose tag section name is shown. When the active action differs, sync() resets
    // tagSectionName.
    private var tagSectionActionId: String? = null
    // Id of the field that owns the open typing transaction, so a blur from another field cannot
    // close it.
    private var activeUndoFieldId: String? = null
    private var undoTransactionOpen = false
    // Set while this code writes into a field itself, so the field's text responder ignores that
    // write.
    private var suppressResponder = false
    // Kept across rebuilds and across actions. It is part of the projection key, so toggling it
    // changes the layout.
    private var tagRulesExpanded = false
    // Section whose tag conditions are edited. It is not in the projection key, so the
    // section-name field forces a rebuild on blur instead.
    private var tagSectionName = ""
    // Each live text field paired with a reader of its canonical value. The list is cleared and
    // refilled on every rebuild.
    private val textBindings = mutableListOf<TextBinding>()
    // Held so syncCanonicalText can reset the slot selector. It stays null when no selector was
    // built, for example for native models.
    private var slotSelector: Selector<String>? = null

    fun sync() {
        val actionId = document.activeActionId
        if (actionId == null) {
            detach()
            return
        }

        // On a change of action, the section name becomes the first section that already has tag
        // rules. It falls back to the first action-section node's name, or to empty text if
        // neither exists.
        if (tagSectionActionId != actionId) {
            tagSectionActionId = actionId
            tagSectionName = document.actionTagRules.sections.keys.firstOrNull()
                ?: document.nodes.firstOrNull { it.isActionSection }?.name.orEmpty()
        }
        val root = document.actionRootMotion
        // The key joins the values that decide which widgets exist and how buttons are labelled or
        // selected. Values shown only in text fields (duration, blend times, weights, cost
        // amounts, cooldown seconds) are left out, so typing into those fields does not rebuild
        // the panel.
        val nextKey = buildString {
            append(document.actionTagRules).append('|')
            append(tagRulesExpanded).append('|')
            append(actionId).append('|')
            append(document.selectedActionSegmentId).append('|')
            append(document.skillRules.costs.map { it.attribute }).append('|')
            append(document.skillRules.cooldownStart).append('|')
                .append(document.skillRules.end).append('|')
            document.actionSegments.forEach { append(it.id).append(':').append(it.speedMultiplier).append(';') }
            append('|').append(root.enabled).append('|')
                .append(root.axisMask.x).append(root.axisMask.y).append(root.axisMask.z).append(root.axisMask.yaw)
        }
        // With the key unchanged, only the text of unfocused fields and the slot selector value
        // are refreshed.
        if (nextKey != projectionKey) {
            rebuild(actionId, nextKey)
        } else {
            syncCanonicalText()
        }
    }

    fun detach() {
        // Already detached with nothing to clear, so repeated calls leave the document's undo
        // state alone.
        if (projectionKey == null && textBindings.isEmpty()) return
        endUndoTransaction()
        projectionKey = null
        textBindings.clear()
        container.clearAllChildren()
        slotSelector = null
    }

    fun hasFocusedTextField(): Boolean = textBindings.any { it.field.isFocused }

    fun hasPendingUndoTransaction(): Boolean = undoTransactionOpen

    fun blurFocusedTextFields() {
        textBindings.forEach { binding ->
            if (binding.field.isFocused) binding.field.blur()
        }
    }

    // Ends the document transaction only if this inspector opened one, but resets both flags
    // either way.
    fun endUndoTransaction() {
        if (undoTransactionOpen) document.endUndoTransaction()
        undoTransactionOpen = false
        activeUndoFieldId = null
    }

    private fun rebuild(actionId: String, key: String) {
        // A pending typing transaction is closed first, because the field that owns it is about to
        // be removed.
        endUndoTransaction()
        projectionKey = key
        textBindings.clear()
        container.clearAllChildren()

        container.addChild(sectionLabel("animation-editor-inspector-selected-action", actionId))
        // Duration is applied only when the text parses as a double. Whatever setActionDuration
        // returns becomes the mutation's result.
        addTextField("animation-editor-inspector-action-length", aeText("field.duration_seconds"), {
            formatFloat(document.timelineLength)
        }, maxLength = 24) { raw ->
            raw.toDoubleOrNull()?.let(document::setActionDuration) ?: false
        }

        section("usage", aeText("skill.usage")) {
            addSkillRules()
        }
        section("costs", aeText("skill.costs_cooldown")) {
            addCostsAndCooldown()
        }

        section("segments", aeText("action.segment_list")) {
            if (document.actionSegments.isEmpty()) {
                container.addChild(readOnlyLine(
                    "animation-editor-inspector-action-segments-empty",
                    aeText("action.segment_empty"),
                ))
            } else {
                // Rows are listed by start time, and the shown number follows that order, not the
                // stored order. Each row has a select button and a slower and a faster button.
                document.actionSegments.sortedBy { it.startTime }.forEachIndexed { index, segment ->
                    val row = UIElement().apply {
                        addClass("animation-editor-inspector-choice-row")
                        layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
                    }
                    val selected = segment.id == document.selectedActionSegmentId
                    val duration = document.actionSegmentDuration(segment)
                    row.addChild(choiceButton(
                        "animation-editor-inspector-action-segment-${safeId(segment.id.toString())}",
                        "${index + 1}. ${document.actionSegmentDisplayName(segment)}",
                        selected,
                        flex = 1.0f,
                    ) { document.selectActionSegment(segment.id); projectionKey = null })
                    row.addChild(choiceButton(
                        "animation-editor-inspector-action-segment-${safeId(segment.id.toString())}-slower",
                        "−",
                        false,
                        width = 22.0f,
                    ) {
                        // Subtracts 0.1 from the speed captured at build time, as one undo step.
                        // Speeds are in the projection key, so the panel rebuilds and the next
                        // click starts from the new value.
                        discreteUndo { document.setActionSegmentSpeed(segment.id, segment.speedMultiplier - 0.1) }
                        projectionKey = null
                    })
                    row.addChild(choiceButton(
                        "animation-editor-inspector-action-segment-${safeId(segment.id.toString())}-faster",
                        "+",
                        false,
                        width = 22.0f,
                    ) {
                        // Same as the slower button, but adds 0.1.
                        discreteUndo { document.setActionSegmentSpeed(segment.id, segment.speedMultiplier + 0.1) }
                        projectionKey = null
                    })
                    container.addChild(row)
                    // Range text uses the start time and the displayed duration. For example,
                    // start 0.5 with duration 1.25 at speed 2 reads "0.5-1.75s  ·  x2".
                    container.addChild(readOnlyLine(
                        "animation-editor-inspector-action-segment-${safeId(segment.id.toString())}-range",
                        "${formatDouble(segment.startTime)}-${formatDouble(segment.startTime + duration)}s  ·  x${formatDouble(segment.speedMultiplier)}",
                    ))
                }
            }
        }
        section("blend", aeText("action.blend")) {
            // Blend times must be finite and not negative. Rejected text leaves the document
            // unchanged, and syncCanonicalText restores the stored value once the field is no
            // longer focused.
            addTextField("animation-editor-inspector-action-enter-time", aeText("action.enter_time"), {
                formatDouble(document.actionBlend.enterTime)
            }, maxLength = 32) { raw ->
                raw.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 }
                    ?.let { document.setActionBlend(document.actionBlend.copy(enterTime = it)) }
                    ?: false
            }
            addTextField("animation-editor-inspector-action-exit-time", aeText("action.exit_time"), {
                formatDouble(document.actionBlend.exitTime)
            }, maxLength = 32) { raw ->
                raw.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 }
                    ?.let { document.setActionBlend(document.actionBlend.copy(exitTime = it)) }
                    ?: false
            }
        }
        section("root-motion", aeText("action.root_motion")) {
            // Snapshot from build time. The enabled toggle writes !root.enabled, flipping the
            // state the panel was built from.
            val root = document.actionRootMotion
            container.addChild(choiceButton(
                "animation-editor-inspector-action-root-enabled",
                aeText("action.root_motion_enabled", AnimationEditorI18n.onOff(root.enabled)),
                root.enabled,
            ) {
                discreteUndo { document.setActionRootMotion(document.actionRootMotion.copy(enabled = !root.enabled)) }
                projectionKey = null
            })
            val axisRow = UIElement().apply {
                addClass("animation-editor-inspector-choice-row")
                layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
            }
            // Each entry holds an axis name, its current flag and the mask with only that axis
            // flipped. For example, with x off and the rest on, the X button yields a mask with
            // all four on.
            listOf(
                Triple("x", root.axisMask.x, root.axisMask.copy(x = !root.axisMask.x)),
                Triple("y", root.axisMask.y, root.axisMask.copy(y = !root.axisMask.y)),
                Triple("z", root.axisMask.z, root.axisMask.copy(z = !root.axisMask.z)),
                Triple("yaw", root.axisMask.yaw, root.axisMask.copy(yaw = !root.axisMask.yaw)),
            ).forEach { (axis, selected, nextMask) ->
                axisRow.addChild(choiceButton(
                    "animation-editor-inspector-action-root-axis-$axis",
                    axis.uppercase(),
                    selected,
                    flex = 1.0f,
                ) {
                    discreteUndo { document.setActionRootMotion(document.actionRootMotion.copy(axisMask = nextMask)) }
                    projectionKey = null
                })
            }
            container.addChild(axisRow)
            // Weight and vanilla retention must lie in 0..1 inclusive; yaw scale only needs to be
            // finite and not negative.
            addTextField("animation-editor-inspector-action-root-weight", aeText("action.root_motion_weight"), {
                formatDouble(document.actionRootMotion.rootMotionWeight)
            }, maxLength = 32) { raw ->
                raw.toDoubleOrNull()?.takeIf { it.isFinite() && it in 0.0..1.0 }
                    ?.let { document.setActionRootMotion(document.actionRootMotion.copy(rootMotionWeight = it)) }
                    ?: false
            }
            addTextField("animation-editor-inspector-action-root-yaw-scale", aeText("action.root_yaw_scale"), {
                formatDouble(document.actionRootMotion.rootYawScale)
            }, maxLength = 32) { raw ->
                raw.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 }
                    ?.let { document.setActionRootMotion(document.actionRootMotion.copy(rootYawScale = it)) }
                    ?: false
            }
            addTextField("animation-editor-inspector-action-vanilla-retention", aeText("action.vanilla_movement_retention"), {
                formatDouble(document.actionRootMotion.vanillaMovementRetention)
            }, maxLength = 32) { raw ->
                raw.toDoubleOrNull()?.takeIf { it.isFinite() && it in 0.0..1.0 }
                    ?.let {
                        document.setActionRootMotion(
                            document.actionRootMotion.copy(vanillaMovementRetention = it),
                        )
                    } ?: false
            }
            // The field is kept in a local so the mouseDown listener below can hand it to
            // openBoneOptions.
            lateinit var rootBoneField: TextField
            rootBoneField = addTextField("animation-editor-inspector-action-root-bone", aeText("action.root_bone"), {
                document.actionRootMotion.rootBoneName
            }, maxLength = 64) { raw ->
                raw.trim().takeIf { it.isNotEmpty() }
                    ?.let { document.setActionRootMotion(document.actionRootMotion.copy(rootBoneName = it)) }
                    ?: false
            }
            rootBoneField.addClass("animation-editor-inspector-field-with-options")
            // Pressing the mouse in the field also opens a menu of the document's bones, next to
            // typing a name.
            rootBoneField.addEventListener("mouseDown") { openBoneOptions(rootBoneField) }
        }
        // Tag rules are shown or hidden by rebuilding, not by hiding a body, so their widgets
        // exist only while expanded.
        container.addChild(choiceButton(
            "animation-editor-inspector-action-tag-rules-toggle",
            (if (tagRulesExpanded) "⌄ " else "› ") + aeText("action.tag_rules.title"),
            false,
        ) {
            // The typing transaction is closed before the rebuild throws the fields away.
            endUndoTransaction()
            tagRulesExpanded = !tagRulesExpanded
            projectionKey = null
        }.also { it.addClass("animation-editor-inspector-section-toggle") })
        if (tagRulesExpanded) addTagRuleFields()
        // Fresh fields receive their canonical text at once.
        syncCanonicalText()
    }

    // Adds a collapsible section: a heading button plus a body. It then runs build with container
    // pointed at the body, so the helper methods add their widgets inside it.
    private fun section(id: String, title: String, build: () -> Unit) {
        val parent = container
        val body = UIElement().apply {
            setId("skill-section-$id-content")
            addClass("animation-editor-inspector-section-body")
            layout {
                it.widthPercent(100f).minWidth(0f).flexShrink(0f)
                    .flexDirection(FlexDirection.COLUMN)
            }
            // Open state comes from expandedSections, which outlives rebuilds.
            setDisplay(id in expandedSections)
        }
        lateinit var button: Button
        button = choiceButton("skill-section-$id", sectionHeading(id, title), false) {
            blurFocusedTextFields()
            endUndoTransaction()
            // add returns false when the id is already present, so this line toggles membership.
            if (!expandedSections.add(id)) expandedSections.remove(id)
            // Toggling only shows or hides the body and relabels the heading. No rebuild happens,
            // so fields and bindings stay in place.
            body.setDisplay(id in expandedSections)
            button.setText(Component.literal(sectionHeading(id, title)))
        }.apply { addClass("animation-editor-inspector-section-toggle") }
        parent.addChild(button)
        parent.addChild(body)
        container = body
        // finally restores the outer container even if build throws, so later widgets are not
        // nested in this body.
        try {
            build()
        } finally {
            container = parent
        }
    }

    // Every tag edit derives a new asset from the rules and execution snapshots taken at build
    // time. After each edit, projectionKey is cleared so the next sync rebuilds from the stored
    // asset.
    private fun addTagRuleFields() {
        val rules = document.actionTagRules
        val execution = rules.execution
        addTagRuleField("tag-identity", "action.tag.identity", execution.identityTags) {
            rules.copy(execution = execution.copy(identityTags = it))
        }
        addTagRuleField("tag-activation-all", "action.tag.activation_all", execution.activation.all) {
            rules.copy(execution = execution.copy(activation = execution.activation.copy(all = it)))
        }
        addTagRuleField("tag-activation-any", "action.tag.activation_any", execution.activation.any) {
            rules.copy(execution = execution.copy(activation = execution.activation.copy(any = it)))
        }
        addTagRuleField("tag-activation-none", "action.tag.activation_none", execution.activation.none) {
            rules.copy(execution = execution.copy(activation = execution.activation.copy(none = it)))
        }
        addTagRuleField("tag-granted", "action.tag.granted", execution.grantedWhileActive) {
            rules.copy(execution = execution.copy(grantedWhileActive = it))
        }
        addTagRuleField("tag-blocked", "action.tag.blocked", execution.blockedExecutionTags) {
            rules.copy(execution = execution.copy(blockedExecutionTags = it))
        }
        addTagRuleField("tag-cancelled", "action.tag.cancelled", execution.cancelledExecutionTags) {
            rules.copy(execution = execution.copy(cancelledExecutionTags = it))
        }
        addTagRuleField("tag-interrupters", "action.tag.interrupters", execution.interruptibleByTags) {
            rules.copy(execution = execution.copy(interruptibleByTags = it))
        }
        container.addChild(choiceButton(
            "animation-editor-inspector-action-interruptible",
            aeText("action.tag.interruptible", aeText(if (execution.interruptible) "value.yes" else "value.no")),
            execution.interruptible,
        ) {
            // Flips the interruptible flag from the build-time snapshot, checked by applyTagRules,
            // as one undo step.
            discreteUndo { applyTagRules(rules.copy(execution = execution.copy(interruptible = !execution.interruptible))) }
            projectionKey = null
        })
        container.addChild(sectionLabel(
            "animation-editor-inspector-action-section-rules",
            aeText("action.tag.section_rules"),
        ))
        container.addChild(fieldLabel(
            "animation-editor-inspector-action-section-name-label",
            aeText("action.tag.section_name"),
        ))
        // Not transactional: it changes only the local tagSectionName (trimmed) and always reports
        // success, leaving the document untouched.
        container.addChild(createTextField("animation-editor-inspector-action-section-name", { tagSectionName }, 128, false) {
            tagSectionName = it.trim(); true
        }.apply { addEventListener("blur") { projectionKey = null } })
        // The name is captured at build time, so the mutations below target the section whose
        // conditions are shown.
        val sectionName = tagSectionName
        val condition = rules.section(sectionName)
        listOf("all" to condition.all, "any" to condition.any, "none" to condition.none).forEach { (kind, tags) ->
            addTagRuleField("section-$kind", "action.tag.section_$kind", tags) {
                val nextCondition = when (kind) {
                    "all" -> condition.copy(all = it)
                    "any" -> condition.copy(any = it)
                    else -> condition.copy(none = it)
                }
                // Every key equal to the name, ignoring case, is dropped before the new condition
                // is added, and an empty condition is not written back. For example, with
                // {"Attack": all=[a]} and name "attack", clearing that one tag removes "Attack"
                // and adds nothing.
                rules.copy(
                    sections = rules.sections.filterKeys { key -> !key.equals(sectionName, ignoreCase = true) } +
                        if (nextCondition.isEmpty) emptyMap() else mapOf(sectionName to nextCondition),
                )
            }
        }
    }

    // Valid section names are the names of action-section nodes, in node order. On a failed check
    // only the first error is shown, and the document is not changed.
    private fun applyTagRules(next: ActionTagRuleAsset): Boolean {
        val sections = document.nodes.filter { it.isActionSection }.mapTo(linkedSetOf()) { it.name }
        val validation = ActionTagRuleValidator.validate(next, sections)
        if (!validation.valid) {
            showStatus(validation.errors.first())
            return false
        }
        return document.setActionTagRules(next)
    }

    private fun addTextField(
        id: String,
        label: String,
        value: () -> String,
        maxLength: Int,
        mutation: (String) -> Boolean,
    ): TextField {
        // The label gets the field id plus "-label", and the field goes right under it.
        container.addChild(fieldLabel("$id-label", label))
        return createTextField(id, value, maxLength, transactional = true, mutation).also(container::addChild)
    }

    private fun openBoneOptions(field: TextField) {
        // With no bones to list, a status message is shown instead of an empty menu.
        if (document.bones.isEmpty()) {
            showStatus(aeText("field.no_options", aeText("action.root_bone")))
            return
        }
        val current = document.actionRootMotion.rootBoneName
        // The menu opens 2 pixels below the field's content box, with the current bone checked.
        openContextMenu(ContextMenu(
            x = field.contentX.toInt(),
            y = (field.contentY + field.contentHeight + 2f).toInt(),
            items = document.bones.map { name ->
                ContextAction(name, false, action = {
                    suppressResponder = true
                    try {
                        // Field text is set with the responder muted, so it neither writes nor
                        // opens a typing transaction. The document change is then made once, as
                        // its own undo step.
                        field.setText(name, false)
                    } finally {
                        suppressResponder = false
                    }
                    discreteUndo { document.setActionRootMotion(document.actionRootMotion.copy(rootBoneName = name)) }
                })
            },
            checkedValues = setOf(current),
        ))
    }

    private fun createTextField(
        id: String,
        value: () -> String,
        maxLength: Int,
        transactional: Boolean,
        mutation: (String) -> Boolean,
    ): TextField = TextField().apply {
        setId(id)
        addClass("animation-editor-inspector-field")
        // The validator rejects input longer than maxLength.
        setTextValidator { it.length <= maxLength }
        layout { it.widthPercent(100f).height(18f) }
        setText(value(), false)
        // Each accepted edit is written to the document at once. The Boolean from mutation is
        // ignored here, so rejected text stays in the field while the document keeps its old
        // value.
        setTextResponder { raw ->
            if (suppressResponder) return@setTextResponder
            // The first edit opens a transaction for this field, and later edits in the same field
            // join it, so one typed value is one undo step.
            if (transactional) beginUndoTransaction(id)
            mutation(raw)
        }
        // Focus loss, blur or Enter/keypad Enter closes the transaction. Later events find it
        // closed, or owned by another field, and do nothing.
        if (transactional) {
            addEventListener("focusOut") { endUndoTransaction(id) }
            addEventListener("blur") { endUndoTransaction(id) }
            addEventListener("keyDown") { event ->
                if (event.keyCode == GLFW.GLFW_KEY_ENTER || event.keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                    endUndoTransaction(id)
                }
            }
        }
        // Registered so syncCanonicalText and the focus helpers can reach this field.
        textBindings += TextBinding(id, this, value)
    }

    private fun addSkillRules() {
        // Native models get a fixed, inactive read-only line in place of the slot selector.
        if (ModelDefaultHumanoid.isNativeModel(document.modelIndex)) {
            container.addChild(fieldLabel("skill-slot-label", aeText("skill.slot")))
            container.addChild(readOnlyLine("skill-slot", aeText("skill.slot_native"))
                .apply {
                    layout { it.widthPercent(100f).minWidth(0f).height(20f).flexShrink(0f) }
                    setActive(false)
                })
            return
        }
        // Slot ids come from the current pack's graph sources whose parsed model index equals the
        // document's, deduplicated and sorted.
        val slots = AnimationGraphFileStore.withPack(packId()) {
            AnimationGraphFileStore.listSources(true)
                .filter { metadata -> ModelIndex.parse(metadata.modelIndex) == document.modelIndex }
                .flatMap { metadata -> AnimationGraphActionSlotCatalog.extractSlotIds(metadata.blueprint) }
                .distinct()
                .sorted()
        }
        // A null slot shows as the empty option, which is labelled as automatic.
        val currentSlot = document.actionSlotId.orEmpty()
        container.addChild(fieldLabel("skill-slot-label", aeText("skill.slot")))
        container.addChild(skillSelector(
            id = "skill-slot",
            options = listOf("") + slots,
            value = currentSlot,
            label = { slot ->
                Component.literal(
                    when {
                        slot.isEmpty() -> aeText("skill.slot_auto")
                        // A stored slot missing from the list is still shown, labelled as missing.
                        slot in slots -> slot
                        else -> aeText("skill.slot_missing", slot)
                    },
                )
            },
            onSelect = { slot -> discreteUndo { document.setActionSlot(slot) } },
        ).apply {
            layout { it.widthPercent(100f).minWidth(0f).flexGrow(0f) }
            selectorStyle { it.maxItemCount(8).scrollerViewHeight(128f).closeAfterSelect(true) }
            // Kept so syncCanonicalText can realign the selector after undo or other outside
            // changes.
            slotSelector = this
        })
        if (slots.isEmpty()) {
            container.addChild(readOnlyLine("skill-slot-empty", aeText("skill.slot_empty")))
        }
    }

    private fun addCostsAndCooldown() {
        // Resources are keyed by id, so each cost can show a resource name, falling back to the
        // raw attribute.
        val resources = SkillAssetStorage(packId()).resources().associateBy { it.id }
        // Cost fields and remove buttons are addressed by list index. Adding or removing a cost
        // changes the attribute list in the projection key, so the rows are rebuilt with new
        // indices.
        document.skillRules.costs.forEachIndexed { index, cost ->
            addTextField("skill-cost-$index-amount", aeText("skill.cost", resources[cost.attribute]?.name ?: cost.attribute), {
                // Reads by index at sync time, giving empty text if that cost no longer exists.
                document.skillRules.costs.getOrNull(index)?.amount?.toString().orEmpty()
            }, maxLength = 24) { raw ->
                raw.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 }
                    ?.let { amount ->
                        val rules = document.skillRules
                        // The amount must be finite and above zero. The rules are reread at edit
                        // time, and only the entry at this index is replaced.
                        document.setSkillRules(rules.copy(costs = rules.costs.mapIndexed { i, c ->
                            if (i == index) c.copy(amount = amount) else c
                        }))
                    } ?: false
            }
            container.addChild(choiceButton(
                "skill-cost-$index-remove",
                aeText("skill.cost_remove"),
                false,
            ) {
                discreteUndo {
                    val rules = document.skillRules
                    // Removes only the entry at this index, as one undo step.
                    document.setSkillRules(rules.copy(costs = rules.costs.filterIndexed { i, _ -> i != index }))
                }
            })
        }
        // Add buttons appear only for resources not yet used by any cost. Each adds a SkillCost
        // built from the resource id alone.
        resources.values.filter { resource -> document.skillRules.costs.none { it.attribute == resource.id } }
            .forEach { resource ->
                container.addChild(choiceButton(
                    id = "skill-cost-add-${resource.id.replace(':', '-')}",
                    text = aeText("skill.cost_add", resource.name),
                    selected = false,
                ) {
                    discreteUndo {
                        val rules = document.skillRules
                        document.setSkillRules(rules.copy(costs = rules.costs + SkillCost(resource.id)))
                    }
                })
            }
        // Cooldown accepts 0 to 86,400 seconds inclusive, and the text is read back with
        // Double.toString.
        addTextField("skill-cooldown", aeText("skill.cooldown"), {
            document.skillRules.cooldownSeconds.toString()
        }, maxLength = 24) { raw ->
            raw.toDoubleOrNull()?.takeIf { it.isFinite() && it in 0.0..86_400.0 }
                ?.let { document.setSkillRules(document.skillRules.copy(cooldownSeconds = it)) }
                ?: false
        }
        // Value captured at build time. Anything other than START is labelled as end, and a click
        // flips it to START.
        val start = document.skillRules.cooldownStart
        container.addChild(choiceButton(
            "skill-cooldown-start",
            aeText(if (start == SkillCooldownStart.START) "skill.cooldown_start" else "skill.cooldown_end"),
            false,
        ) {
            discreteUndo {
                document.setSkillRules(document.skillRules.copy(
                    cooldownStart = if (start == SkillCooldownStart.START) SkillCooldownStart.END else SkillCooldownStart.START,
                ))
            }
        })
    }

    private fun syncCanonicalText() {
        // The selector is set back only when its value differs, for example after an undo changed
        // the slot.
        slotSelector?.let { selector ->
            val canonical = document.actionSlotId.orEmpty()
            if (selector.value != canonical) selector.setValue(canonical, false)
        }
        // Responders are muted so that refreshing text does not write back to the document or open
        // a transaction.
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

    private fun beginUndoTransaction(fieldId: String) {
        // Repeat edits in the owning field do nothing here. Switching fields closes the previous
        // transaction first, so at most one typing transaction is open.
        if (undoTransactionOpen && activeUndoFieldId == fieldId) return
        endUndoTransaction()
        document.beginUndoTransaction()
        undoTransactionOpen = true
        activeUndoFieldId = fieldId
    }

    private fun endUndoTransaction(fieldId: String) {
        // Only the field that opened the transaction can close it through this overload.
        if (undoTransactionOpen && activeUndoFieldId == fieldId) endUndoTransaction()
    }

    // Closes any typing transaction, then wraps block in its own document transaction so one click
    // is one undo step. finally closes it even if block throws; the flags stay untouched because
    // the pair is balanced here.
    private inline fun discreteUndo(block: () -> Unit) {
        endUndoTransaction()
        document.beginUndoTransaction()
        try {
            block()
        } finally {
            document.endUndoTransaction()
        }
    }
    // Links a field to the reader of the value it should show when not being edited.
    private data class TextBinding(
        val id: String,
        val field: TextField,
        val canonicalValue: () -> String,
    )

    // Usage and segments start open. The set lives as long as this inspector, across rebuilds and
    // actions.
    private val expandedSections = mutableSetOf("usage", "segments")

    private fun sectionLabel(id: String, text: String): Label = Label().apply {
        setId(id)
        addClass("animation-editor-inspector-section")
        leftAlignEditorText(this)
        setText(Component.literal(text))
    }

    private fun fieldLabel(id: String, text: String): Label = Label().apply {
        setId(id)
        addClass("animation-editor-inspector-form-label")
        leftAlignEditorText(this)
        setText(Component.literal(text))
    }

    private fun readOnlyLine(id: String, text: String): Label = Label().apply {
        setId(id)
        addClass("animation-editor-inspector-muted")
        leftAlignEditorText(this)
        setText(Component.literal(text))
    }

    // Buttons are 18 high. They use flex or a fixed width when given, otherwise full width, and
    // the "selected" class marks the active choice.
    private fun choiceButton(
        id: String,
        text: String,
        selected: Boolean,
        flex: Float? = null,
        width: Float? = null,
        click: () -> Unit,
    ): Button = Button().apply {
        setId(id)
        addClass("animation-editor-inspector-choice")
        if (selected) addClass("selected")
        leftAlignEditorText(this)
        setOverflowVisible(false)
        setText(Component.literal(text))
        layout { layout ->
            layout.height(18f)
            flex?.let(layout::flex)
            width?.let(layout::width)
            if (flex == null && width == null) layout.widthPercent(100f)
        }
        setOnClick { click() }
    }

    // Shows the tags joined by commas, or a prompt when empty. A click opens the tag picker, and
    // mutate turns the picked set into a whole new asset.
    private fun addTagRuleField(
        suffix: String,
        key: String,
        tags: Set<String>,
        mutate: (Set<String>) -> ActionTagRuleAsset,
    ) {
        val id = "animation-editor-inspector-action-$suffix"
        val label = aeText(key)
        container.addChild(fieldLabel("$id-label", label))
        container.addChild(choiceButton(
            id,
            tags.joinToString(", ").ifEmpty { aeText("tag.select_title") },
            false,
        ) {
            // The typing transaction is closed before the picker opens.
            endUndoTransaction()
            // The action id is remembered, so a pick that completes after the active action
            // changed is dropped rather than applied to another action.
            val actionId = document.activeActionId
            openTagSelection(label, tags) { selected ->
                if (document.activeActionId == actionId) {
                    discreteUndo { applyTagRules(mutate(selected)) }
                    projectionKey = null
                }
            }
        }.apply { addClass("animation-editor-tag-reference") })
    }

    private fun formatFloat(value: Float): String =
        String.format(Locale.ROOT, "%.3f", value).trimEnd('0').trimEnd('.').ifBlank { "0" }

    // Same formatting as formatFloat, for doubles.
    private fun formatDouble(value: Double): String =
        String.format(Locale.ROOT, "%.3f", value).trimEnd('0').trimEnd('.').ifBlank { "0" }

    // Lowercases and replaces each character that is not a letter or digit with '-': "Seg_1"
    // becomes "seg-1".
    private fun safeId(value: String): String =
        value.lowercase().map { if (it.isLetterOrDigit()) it else '-' }.joinToString("")

    // The prefix shows the open or closed state from expandedSections.
    private fun sectionHeading(id: String, title: String): String =
        (if (id in expandedSections) "⌄ " else "› ") + title

}
