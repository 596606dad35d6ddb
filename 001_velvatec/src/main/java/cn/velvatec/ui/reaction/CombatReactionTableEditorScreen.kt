/*
 * Provides an editor screen for one combat reaction table in a pack. It loads the asset from
 * storage and keeps an ordered list of column field names beside the immutable asset. Every edit
 * replaces the asset with a modified copy. Each rule's conditions are matched to the columns by
 * field name through alignedConditions. Structural edits (columns, rows) rebuild the whole table,
 * while cell typing only updates the asset. Saving normalizes the asset, validates it, writes it,
 * and clears the unsaved state; closing with unsaved edits needs a second request.
 */
package cn.velvatec.ui.reaction

import cn.velvatec.animation_graph.variable.dictionary.AnimationClipDictionary
import cn.velvatec.npc.DbeNpc
import cn.velvatec.sheet.reaction.CombatReactionColumn
import cn.velvatec.sheet.reaction.CombatReactionCondition
import cn.velvatec.sheet.reaction.CombatReactionOperator
import cn.velvatec.sheet.reaction.CombatReactionOutput
import cn.velvatec.sheet.reaction.CombatReactionRule
import cn.velvatec.sheet.reaction.CombatReactionTableAsset
import cn.velvatec.sheet.reaction.CombatReactionTableValidator
import cn.velvatec.sheet.reaction.CombatReactionValueType
import cn.velvatec.sheet.reaction.client.combatUiText
import cn.velvatec.tools.storage.sheet.CombatReactionTableStorage
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import dev.vfyjxf.taffy.style.AlignItems
import dev.vfyjxf.taffy.style.FlexDirection
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * The private constructor takes the already built UI so that one instance serves both as the
 * superclass's ModularUI and as the source of the view cast below.
 */
class CombatReactionTableEditorScreen private constructor(
    private val parent: Screen,
    packId: String,
    private val tableId: String,
    private val ui: UI,
) : ModularUIScreen(ModularUI.of(ui), TITLE) {
    /**
     * The cast holds because the public constructor builds the UI from
     * CombatReactionTableEditorView().createUi().
     */
    private val view = ui.rootElement as CombatReactionTableEditorView
    private val storage = CombatReactionTableStorage(packId)
    /**
     * Replaced with a copy on every edit; until loadAsset runs it is an empty table with this id.
     */
    private var asset = CombatReactionTableAsset(id = tableId)
    /**
     * The editor's column order and the order every aligned condition list follows; asset.columns
     * is rebuilt from it on rename and save.
     */
    private var columns: MutableList<String> = mutableListOf()
    private var dirty = false
    /**
     * Set by the first close request while dirty, so that the next request leaves; markDirty and a
     * successful save clear it.
     */
    private var confirmClose = false
    /**
     * Kept alongside the view so that rebuildUi can restore the message after recreating the
     * table.
     */
    private var status: String = ""
    private var statusOk = true

    constructor(parent: Screen, packId: String, tableId: String) :
        this(parent, packId, tableId, CombatReactionTableEditorView().createUi())

    /**
     * Order matters: responders are bound first, the asset is loaded next, and only then is the
     * table built from the loaded rules and columns.
     */
    init {
        bindView()
        loadAsset()
        rebuildUi()
    }

    override fun isPauseScreen(): Boolean = true

    /**
     * The first close with unsaved edits only warns and arms confirmClose; a second close leaves.
     * Any edit in between re-arms the warning through markDirty.
     */
    override fun onClose() {
        if (dirty && !confirmClose) {
            confirmClose = true
            setStatus(combatUiText("editor.status.unsaved_close"), false)
        } else {
            minecraft?.setScreen(parent)
        }
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // The suggestion popup gets the key first, and the screen's own handling runs only if the
        // popup does not consume it.
        if (view.handleInputSuggestionKey(keyCode)) return true
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    private fun bindView() {
        view.brand.setText(Component.literal("SPARK"))
        view.title.setText(TITLE)
        view.context.setText(Component.literal(tableId))
        view.tableName.setTextValidator { it.length <= MAX_TEXT_LENGTH }
        view.tableName.textFieldStyle { it.placeholder(Component.translatable("screen.dbe_npc.combat_reaction.editor.field.table_name")) }
        // Each keystroke stores the display name in a new asset copy and marks the table unsaved.
        view.tableName.setTextResponder { displayName ->
            asset = asset.copy(displayName = displayName)
            markDirty()
        }
        view.back.setText(Component.translatable("screen.dbe_npc.common.back"))
        view.back.setOnClick { onClose() }
        view.save.setText(Component.translatable("screen.dbe_npc.common.save"))
        view.save.setOnClick { save() }
    }

    private fun loadAsset() {
        // On a failed read the error is logged and kept as a red status, and the editor falls back
        // to an empty table with this id instead of aborting.
        asset = storage.readCurrent(tableId)
            .onFailure { error ->
                DbeNpc.LOGGER.error("Combat reaction table loading failed: {}", tableId, error)
                status = combatUiText("editor.status.load_failed", error.message ?: combatUiText("value.unknown_error"))
                statusOk = false
            }
            .getOrNull() ?: CombatReactionTableAsset(id = tableId)
        // Blank field names are dropped and duplicates collapsed, keeping first occurrence; for
        // example ["damage", "", "damage", "Type"] yields ["damage", "Type"]. An empty result gets
        // the default field so the table always has at least one column.
        columns = asset.columns.map { it.field }.filter { it.isNotBlank() }.distinct().toMutableList()
        if (columns.isEmpty()) columns.add(DEFAULT_FIELD)
    }

    /**
     * Discards and recreates every table element from asset and columns, then reapplies the stored
     * status and its error class.
     */
    private fun rebuildUi() {
        view.tableName.setText(asset.displayName, false)
        view.tableMount.clearAllChildren()
        view.tableMount.addChild(buildTable())
        view.status.setText(status, false)
        view.status.removeClass("error")
        if (!statusOk) view.status.addClass("error")
        view.status.setDisplay(status.isNotBlank())
    }

    private fun buildTable(): UIElement {
        val table = UIElement().layout { layout ->
            layout.width(tableWidth())
            // Rows are the header, one per rule and the actions row (rules + 2), with a gap
            // between each pair (rules + 1); three rules give 24 * 5 + 4 * 4 = 136.
            layout.height(ROW_HEIGHT * (asset.rules.size + 2) + GAP * (asset.rules.size + 1).coerceAtLeast(0))
            layout.flexDirection(FlexDirection.COLUMN)
            layout.gapAll(GAP)
        }
        table.addChild(buildHeader())
        asset.rules.forEachIndexed { index, rule ->
            table.addChild(buildRuleRow(index, rule))
        }
        val actions = uiRow(ROW_HEIGHT)
        actions.addChild(
            button(Component.literal("＋ ${combatUiText("editor.header.row")}"), 194f) {
                addRow()
            }.also { it.setId("combat-editor-add-row") },
        )
        table.addChild(actions)
        return table
    }

    private fun buildHeader(): UIElement {
        val row = uiRow(ROW_HEIGHT, "combat-table-header")
        row.addChild(label(Component.translatable("screen.dbe_npc.combat_reaction.editor.header.row"), INDEX_WIDTH, "combat-table-text"))
        columns.forEachIndexed { index, field ->
            row.addChild(buildColumnHeader(index, field))
        }
        row.addChild(label(Component.translatable("screen.dbe_npc.combat_reaction.editor.header.result"), RESULT_WIDTH, "combat-table-text"))
        // The trailing header button appends a column, sitting above the rows' delete buttons.
        row.addChild(button(Component.literal("＋"), DELETE_WIDTH) { addColumn() })
        return row
    }

    private fun buildColumnHeader(index: Int, field: String): UIElement {
        val group = uiRow(ROW_HEIGHT).layout { it.width(FIELD_WIDTH).height(ROW_HEIGHT).gapAll(2f) }
        group.addChild(textField(fieldLabel(field), combatUiText("editor.field.fill_name"), 128f, ::fieldSuggestions) { updateColumnField(index, it) })
        // Disabled when only one column is left, matching the guard in deleteColumn.
        group.addChild(button(Component.literal("×"), HEADER_DELETE_WIDTH) { deleteColumn(index) }.also { it.setActive(columns.size > 1) })
        return group
    }

    private fun buildRuleRow(index: Int, rule: CombatReactionRule): UIElement {
        // Even indexes get the alternate style, so the first rule row is the striped one.
        val row = uiRow(ROW_HEIGHT, if (index % 2 == 0) "combat-table-row-alt" else "combat-table-row")
        row.addChild(label(Component.literal((index + 1).toString()), INDEX_WIDTH, "combat-table-muted"))
        // Aligning first makes cell positions follow the editor's column order no matter how the
        // rule stores its conditions.
        val conditionsByField = alignedConditions(rule)
        columns.indices.forEach { column ->
            row.addChild(textField(conditionsByField[column].value, combatUiText("editor.field.fill_value"), FIELD_WIDTH, { query -> valueSuggestions(column, query) }) { updateCell(index, column, it) })
        }
        // The result cell edits the rule's output animation id, with suggestions from the clip
        // dictionary and ids already in use.
        row.addChild(textField(rule.output.animationId, combatUiText("editor.field.fill_animation"), RESULT_WIDTH, ::resultSuggestions) { updateResult(index, it) })
        row.addChild(button(Component.translatable("screen.dbe_npc.common.delete"), DELETE_WIDTH) { deleteRow(index) })
        return row
    }

    private fun uiRow(height: Float, styleClass: String? = null): UIElement = UIElement().also { row ->
        row.layout { layout ->
            layout.widthPercent(100f)
            layout.height(height)
            layout.flexDirection(FlexDirection.ROW)
            layout.alignItems(AlignItems.CENTER)
            layout.gapAll(GAP)
        }
        // A null style class leaves the row unstyled; rule rows and the header pass one for
        // striping and header look.
        if (styleClass != null) row.addClass(styleClass)
    }

    private fun label(text: Component, width: Float, styleClass: String): Label =
        Label().also { label ->
            label.addClass(styleClass)
            label.setText(text)
            label.layout { layout ->
                if (width > 0f) layout.width(width)
                layout.heightPercent(100f)
            }
            label.textStyle { style ->
                style.textAlignHorizontal(Horizontal.CENTER)
                style.textAlignVertical(Vertical.CENTER)
            }
        }

    /**
     * Every button is 22 high; only the width varies per use.
     */
    private fun button(text: Component, width: Float, click: () -> Unit): Button =
        Button().also { button ->
            button.setText(text)
            button.setOnClick { click() }
            button.layout { it.width(width).height(22f) }
        }

    /**
     * A typed change goes to the responder first, then marks the table dirty, then refreshes the
     * suggestion popup for the new text. A picked suggestion sets the text with false and calls
     * the responder and markDirty itself.
     */
    private fun textField(value: String, hint: String, width: Float, suggestions: ((String) -> List<Pair<String, String>>)?, responder: (String) -> Unit): TextField =
        TextField().also { field ->
            field.setText(value, false)
            field.setTextValidator { text -> text.length <= MAX_TEXT_LENGTH }
            field.textFieldStyle { style -> style.placeholder(Component.literal(hint)) }
            field.setTextResponder { next ->
                responder(next)
                markDirty()
                val values = suggestions?.invoke(next) ?: emptyList()
                if (values.isEmpty()) view.hideInputSuggestions()
                else view.showInputSuggestions(field, values) { selected ->
                    field.setText(selected, false)
                    responder(selected)
                    markDirty()
                }
            }
            // Fields with a provider also show suggestions on mouse down, for the current text,
            // before anything is typed.
            suggestions?.let { provider ->
                field.addEventListener("mouseDown") {
                    val values = provider(field.text)
                    if (values.isEmpty()) view.hideInputSuggestions()
                    else view.showInputSuggestions(field, values) { selected ->
                        field.setText(selected, false)
                        responder(selected)
                        markDirty()
                    }
                }
            }
            field.layout { layout ->
                if (width > 0f) layout.width(width)
                layout.height(22f)
            }
        }

    /**
     * Yields pairs of localized label and "label · key", matching the query against either part
     * case-insensitively; a blank query lists all options, capped at twelve. A picked label maps
     * back to its key through normalizeFieldName.
     */
    private fun fieldSuggestions(query: String): List<Pair<String, String>> {
        val needle = query.trim()
        return FIELD_OPTIONS.asSequence()
            .map { combatUiText(it.labelKey).let { label -> label to "$label · ${it.key}" } }
            .filter { (label, display) -> needle.isBlank() || label.contains(needle, true) || display.contains(needle, true) }
            .take(MAX_SUGGESTIONS)
            .toList()
    }

    /**
     * Suggestions are true/false for boolean columns, left/right for AttackHand, and then every
     * non-blank value already used in that column. The linked set drops repeats while keeping that
     * order, and the filtered list is capped at twelve.
     */
    private fun valueSuggestions(column: Int, query: String): List<Pair<String, String>> {
        val field = columns.getOrElse(column) { "" }
        val values = linkedSetOf<String>()
        if (fieldValueType(field) == CombatReactionValueType.BOOLEAN) {
            values.add("false")
            values.add("true")
        }
        if (field == "AttackHand") {
            values.add("left")
            values.add("right")
        }
        asset.rules.forEach { rule ->
            alignedConditions(rule).getOrNull(column)?.value?.trim()?.takeIf { it.isNotBlank() }?.let(values::add)
        }
        val needle = query.trim()
        return values.asSequence()
            .filter { needle.isBlank() || it.contains(needle, true) }
            .take(MAX_SUGGESTIONS)
            .map { it to it }
            .toList()
    }

    /**
     * Dictionary clip ids come first, then ids already used by rules that are not in it; the same
     * case-insensitive filter and cap apply.
     */
    private fun resultSuggestions(query: String): List<Pair<String, String>> {
        val needle = query.trim()
        val values = linkedSetOf<String>()
        AnimationClipDictionary.entries.forEach(values::add)
        asset.rules.asSequence()
            .map { it.output.animationId.trim() }
            .filter { it.isNotBlank() }
            .forEach(values::add)
        return values.asSequence()
            .filter { needle.isBlank() || it.contains(needle, true) }
            .take(MAX_SUGGESTIONS)
            .map { it to it }
            .toList()
    }

    /**
     * Refuses while any column is blank, because alignment by name would give two blank columns
     * the same conditions.
     */
    private fun addColumn() {
        if (columns.any { it.isBlank() }) {
            setStatus(combatUiText("editor.error.blank_field"), false)
            return
        }
        // Rules are aligned against the old columns and then get one blank condition appended, so
        // each condition list ends up one longer, matching the new column count.
        val previousColumns = columns.toList()
        columns.add("")
        asset = asset.copy(
            columns = asset.columns + CombatReactionColumn(field = "", valueType = CombatReactionValueType.TEXT),
            rules = asset.rules.map { rule -> rule.copy(conditions = alignedConditions(rule, previousColumns) + blankCondition("")) },
        )
        markDirty()
        rebuildUi()
    }

    /**
     * Renames a column from header text. It neither rebuilds nor marks dirty itself; the text
     * field's responder does the marking.
     */
    private fun updateColumnField(index: Int, raw: String) {
        if (index !in columns.indices) return
        val next = normalizeFieldName(raw)
        // A name already held by another column is not applied, since alignment by name cannot
        // tell two equal columns apart; the column keeps its previous name.
        if (columns.withIndex().any { (current, field) -> current != index && field == next }) return
        // The old column list is needed to find each rule's condition under its previous name, so
        // the cell value survives the rename.
        val previousColumns = columns.toList()
        columns[index] = next
        // fieldValueType here still reads the pre-copy asset.columns, so a stored type is looked
        // up by the name as it was kept there.
        asset = asset.copy(
            columns = columns.map { CombatReactionColumn(it, fieldValueType(it)) },
            rules = asset.rules.map { rule ->
                val aligned = alignedConditions(rule, previousColumns).toMutableList()
                aligned[index] = aligned[index].copy(next, fieldValueType(next), CombatReactionOperator.EQUALS, aligned[index].value, "")
                rule.copy(conditions = aligned)
            },
        )
    }

    /**
     * At least one column always remains; out-of-range indexes are ignored.
     */
    private fun deleteColumn(index: Int) {
        if (columns.size <= 1 || index !in columns.indices) return
        val previousColumns = columns.toList()
        columns.removeAt(index)
        asset = asset.copy(
            columns = asset.columns.filterIndexed { current, _ -> current != index },
            rules = asset.rules.map { rule ->
                rule.copy(conditions = alignedConditions(rule, previousColumns).filterIndexed { current, _ -> current != index })
            },
        )
        markDirty()
        rebuildUi()
    }

    private fun addRow() {
        // Picks the lowest unused "row_N"; with rules row_1 and row_3 the new id is row_2.
        val id = generateSequence(1) { it + 1 }.map { "row_$it" }.first { value -> asset.rules.none { it.id == value } }
        val rule = CombatReactionRule(
            id = id,
            name = combatUiText("editor.row.name", asset.rules.size + 1),
            conditions = columns.map { blankCondition(it) },
            output = CombatReactionOutput(),
        )
        asset = asset.copy(rules = asset.rules + rule)
        markDirty()
        rebuildUi()
    }

    private fun deleteRow(index: Int) {
        if (index !in asset.rules.indices) return
        asset = asset.copy(rules = asset.rules.filterIndexed { current, _ -> current != index })
        markDirty()
        rebuildUi()
    }

    /**
     * The rule's conditions become the aligned list, so conditions for fields outside the current
     * columns are dropped. The edited cell keeps its field, takes the column's value type, and
     * uses EQUALS.
     */
    private fun updateCell(row: Int, column: Int, value: String) {
        updateRow(row) { rule ->
            val conditions = alignedConditions(rule).toMutableList()
            conditions[column] = conditions[column].copy(
                conditions[column].field,
                fieldValueType(columns[column]),
                CombatReactionOperator.EQUALS,
                value,
                "",
            )
            rule.copy(conditions = conditions)
        }
    }

    private fun updateResult(row: Int, animationId: String) {
        updateRow(row) { it.copy(output = CombatReactionOutput(animationId = animationId)) }
    }

    /**
     * Out-of-range rows are ignored, and there is no rebuild, because the field already shows the
     * typed text.
     */
    private fun updateRow(index: Int, change: (CombatReactionRule) -> CombatReactionRule) {
        if (index !in asset.rules.indices) return
        asset = asset.copy(rules = asset.rules.mapIndexed { current, rule -> if (current == index) change(rule) else rule })
    }

    // One condition per requested column, in column order; missing fields get a blank condition.
    private fun alignedConditions(rule: CombatReactionRule, requestedColumns: List<String> = columns): List<CombatReactionCondition> {
        // If a rule holds several conditions for one field, the first one wins for every matching
        // column.
        return requestedColumns.map { field -> rule.conditions.firstOrNull { it.field == field } ?: blankCondition(field) }
    }

    /**
     * A blank condition uses EQUALS with an empty value and takes its type from the field.
     */
    private fun blankCondition(field: String): CombatReactionCondition =
        CombatReactionCondition(field = field, valueType = fieldValueType(field), operator = CombatReactionOperator.EQUALS, value = "")

    private fun save() {
        // Saving renames rules by position, forces them enabled, trims conditions to the current
        // columns and rebuilds column types.
        val normalized = asset.copy(
            columns = columns.map { CombatReactionColumn(it, fieldValueType(it)) },
            rules = asset.rules.mapIndexed { index, rule ->
                rule.copy(
                    name = combatUiText("editor.row.name", index + 1),
                    enabled = true,
                    conditions = alignedConditions(rule),
                )
            },
        )
        val validation = CombatReactionTableValidator.validate(normalized)
        if (!validation.valid) {
            // Only the first validation error is shown, and nothing is written while the table is
            // invalid.
            setStatus(validation.errors.first(), false)
            return
        }
        storage.writeAndCommit(tableId, normalized)
            .onSuccess {
                // The normalized copy becomes the working asset only after a successful write;
                // after a failure the unsaved state and edits stay.
                asset = normalized
                dirty = false
                confirmClose = false
                setStatus(combatUiText("editor.status.saved"), true)
            }
            .onFailure { error ->
                DbeNpc.LOGGER.error("Combat reaction table save failed: {}", tableId, error)
                setStatus(combatUiText("editor.status.save_failed", error.message ?: combatUiText("value.unknown_error")), false)
            }
    }

    /**
     * Every edit clears confirmClose, so a close warning given earlier must be repeated.
     */
    private fun markDirty() {
        dirty = true
        confirmClose = false
        setStatus(combatUiText("editor.status.dirty"), true)
    }

    /**
     * Updates the status label in place without rebuilding; the stored copy lets a later rebuildUi
     * show the same message.
     */
    private fun setStatus(text: String, ok: Boolean) {
        status = text
        statusOk = ok
        view.status.setText(text, false)
        view.status.removeClass("error")
        if (!ok) view.status.addClass("error")
        view.status.setDisplay(text.isNotBlank())
    }

    /**
     * Known keys show their localized label; any other field shows its raw name.
     */
    private fun fieldLabel(field: String): String =
        FIELD_OPTIONS.firstOrNull { it.key == field }?.let { combatUiText(it.labelKey) } ?: field

    // Maps a typed localized label back to its field key; anything else is kept as typed.
    private fun normalizeFieldName(raw: String): String {
        val text = raw.trim()
        return FIELD_OPTIONS.firstOrNull { combatUiText(it.labelKey) == text }?.key ?: text
    }

    /**
     * Listed boolean and number fields have fixed types; any other field keeps the type stored for
     * it in the asset's columns, or TEXT if absent.
     */
    private fun fieldValueType(field: String): CombatReactionValueType {
        return when (field) {
            "IsDead", "auto_damage", "ignore_hurt_invulnerability", "hit_once" -> CombatReactionValueType.BOOLEAN
            "max_targets", "damage" -> CombatReactionValueType.NUMBER
            else -> asset.columns.firstOrNull { it.field == field }?.valueType ?: CombatReactionValueType.TEXT
        }
    }

    /**
     * With two columns: 44 + 190 + 60 + 2 * 150 + 4 * 4 = 610.
     */
    private fun tableWidth(): Float =
        INDEX_WIDTH + RESULT_WIDTH + DELETE_WIDTH + columns.size * FIELD_WIDTH + GAP * (columns.size + 2)

    /**
     * Pairs a stored field key with the text key of its localized label.
     */
    private data class FieldOption(val key: String, val labelKey: String)

    companion object {
        private val TITLE = Component.translatable("screen.dbe_npc.combat_reaction.editor.title")
        private const val DEFAULT_FIELD = "damage_type"
        private const val MAX_TEXT_LENGTH = 160
        private const val ROW_HEIGHT = 24f
        private const val INDEX_WIDTH = 44f
        private const val FIELD_WIDTH = 150f
        private const val RESULT_WIDTH = 190f
        private const val DELETE_WIDTH = 60f
        private const val HEADER_DELETE_WIDTH = 22f
        private const val GAP = 4f
        private const val MAX_SUGGESTIONS = 12
        // This order is the order of field suggestions and the lookup table for labels and keys.
        private val FIELD_OPTIONS = listOf(
            FieldOption("Type", "editor.field.hit_type"),
            FieldOption("Strength", "editor.field.hit_strength"),
            FieldOption("AttackHand", "editor.field.attack_hand"),
            FieldOption("IsDead", "editor.field.is_dead"),
            FieldOption("damage_type", "editor.field.damage_type"),
            FieldOption("damage", "editor.field.damage"),
            FieldOption("window_id", "editor.field.window_id"),
            FieldOption("attack_type", "editor.field.attack_type"),
            FieldOption("auto_damage", "editor.field.auto_damage"),
            FieldOption("ignore_hurt_invulnerability", "editor.field.ignore_hurt_invulnerability"),
            FieldOption("max_targets", "editor.field.max_targets"),
            FieldOption("hit_once", "editor.field.hit_once"),
        )
    }
}
