/*
 * Builds a tag-management page and runs it against a per-pack TagEditorSession that holds a draft
 * until save. The page has a pack picker, search, category and input-kind tabs, a tool rail, a tag
 * tree and a details editor. rebuild lays out the whole page and then calls refreshList and
 * showDetails, which are also called on their own for lighter redraws. showDetails installs
 * applyFields, which commits the detail fields; canLeave runs it, and most actions call canLeave
 * first so invalid field text blocks navigation with an error. Edits end in changed, while save
 * writes the session and reloads input mappings.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.input_mapping.asset.InputMappingValidator
import cn.velvatec.input_mapping.asset.isEventInputTag
import cn.velvatec.input_mapping.runtime.InputMappingRuntime
import cn.velvatec.tags.asset.GameplayTagDefinition
import cn.velvatec.tags.asset.TagEditorSession
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tags.rule.GameplayTagCategory
import cn.velvatec.tags.rule.ManagedTagOperation
import cn.velvatec.tags.rule.ManagedTagRule
import cn.velvatec.ui.tags.GameplayTagTreeView

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector
import com.lowdragmc.lowdraglib2.gui.ui.elements.Toggle
import com.mojang.blaze3d.platform.InputConstants

import dev.vfyjxf.taffy.style.AlignItems
import dev.vfyjxf.taffy.style.FlexWrap

import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

class GameplayTagManagerView : UIElement() {
    /**
     * Pack whose session the page shows; it is only replaced in syncSelection, after the pending
     * fields commit.
     */
    private var pack = SkillEditorSelection.pack
    private var category = GameplayTagCategory.STATE
    /**
     * Either "input" or "event"; within the INPUT category it picks which tags show, by whether a
     * tag's first segment is "event" (case-insensitive).
     */
    private var inputKind = "input"
    /**
     * Search text; most navigation clears it so a newly selected tag is not hidden by an old
     * filter.
     */
    private var query = ""
    /**
     * Filled during rebuild so refreshList can rewrite each category button's label with its tag
     * count.
     */
    private val categoryButtons = linkedMapOf<GameplayTagCategory, Button>()
    /**
     * One session per pack name, created on first use and kept, so a pack's draft survives
     * switching to another pack and back.
     */
    private val sessions = linkedMapOf<String, TagEditorSession>()
    private val tree = GameplayTagTreeView()
    private val content = skillColumn("tag-manager-content")
    private val details = skillColumn("tag-editor-content")
    private val listHeader = skillHeading("tags.list", "状态").apply {
        id = "tag-list-heading"
        addClass("tag-list-heading")
    }
    /**
     * Commits the detail fields into the session; set by showDetails and cleared whenever those
     * fields are dropped or redrawn. It throws on invalid input, which canLeave turns into a
     * status message.
     */
    private var applyFields: (() -> Unit)? = null
    /**
     * Reentrancy guard: a commit calls changed and refreshList, and their own canLeave calls must
     * not run applyFields again.
     */
    private var flushing = false
    /**
     * Tag armed for deletion by a first click on the delete button.
     */
    private var confirmDelete: String? = null
    private val draftStatus = skillLabel("tags.draft_help", "").apply { id = "tag-draft-status" }
    private val conflictActions = skillRow()
    private val message = skillLabel("tags.status_help", "").apply { id = "tag-status"; addClass("skill-status"); setDisplay(false) }

    init {
        // Takes the remaining height; minHeight 0 lets the inner scroll panes shrink instead of
        // overflowing.
        id = "skill-tags"; addClass("skill-data-page"); layout { it.flex(1f).widthPercent(100f).minHeight(0f) }
        rebuild()
    }

    /**
     * Lazily creates the session for the current pack.
     */
    private fun session() = sessions.getOrPut(pack) { TagEditorSession(pack) }

    private fun refreshDraftStatus() {
        draftStatus.setText(Component.literal(if (session().hasDraft) skillText("text.unsaved", "有未保存修改，尚未生效。请点击“保存”。").string else skillText("text.no_draft", "当前资产包无未保存修改。").string))
    }

    /**
     * Blank text hides the message row.
     */
    private fun status(text: String) { message.text = Component.literal(text); message.setDisplay(text.isNotBlank()) }

    /**
     * Runs the action, shows any exception's message in the status row and returns false, so
     * callers treat invalid input as a refusal rather than a crash.
     */
    private fun attempt(action: () -> Unit) = runCatching(action).onFailure { status(it.message.orEmpty()) }.isSuccess

    /**
     * Returns true when there are no pending fields or they commit without error. While a commit
     * is running it returns true at once, so nested calls from the commit's own redraws succeed.
     */
    fun canLeave(): Boolean {
        if (flushing) return true
        flushing = true
        return try { attempt { applyFields?.invoke() } } finally { flushing = false }
    }

    /**
     * Runs proceed at once if the fields commit; otherwise it shows a dialog to keep editing or to
     * drop the invalid fields and proceed. The id lookup stops a second dialog from opening while
     * one is shown.
     */
    fun resolveExit(ui: ModularUI, proceed: () -> Unit) {
        if (canLeave()) { proceed(); return }
        if (ui.select("#tag-invalid-exit").findFirst().isPresent) return
        lateinit var dialog: Dialog
        dialog = Dialog().setTitle(skillText("text.invalid_tag", "当前标签有无效字段").string).setAutoClose(true).apply {
            id = "tag-invalid-exit"
            overlay.layout { it.width(320f) }
            addContent(skillLabel("tags.invalid_exit_help", "可以继续修改，或放弃当前无效字段后返回；已记录的草稿会保留。"))
            addButton(skillButton("tag-exit-keep", "继续修改") { dialog.close() })
            // Clearing applyFields first means proceed no longer meets the failing commit.
            addButton(skillButton("tag-exit-discard", "放弃当前字段并返回") { applyFields = null; dialog.close(); proceed() })
        }
        dialog.darkenBackground().show(ui)
    }

    /**
     * Re-reads skills into the session and redraws the details, only after pending fields commit.
     */
    fun refreshSkills() { if (canLeave()) attempt { session().refreshSkills(); showDetails(); refreshDraftStatus() } }

    /**
     * Does nothing unless the shared selection names another pack and the current fields commit;
     * then it resets the page filters and redraws from the new pack's session.
     */
    fun syncSelection() {
        if (pack != SkillEditorSelection.pack && canLeave()) {
            pack = SkillEditorSelection.pack
            query = ""
            confirmDelete = null
            conflictActions.clearAllChildren()
            status("")
            rebuild()
        }
    }

    fun undo() = restore(false)

    fun redo() = restore(true)

    /**
     * When fields cannot commit, this call only drops them and redraws the details; the undo or
     * redo itself waits for the next call.
     */
    private fun restore(forward: Boolean) {
        if (!canLeave()) {
            applyFields = null
            showDetails()
            status(skillText("text.fields_discarded", "已放弃当前无效字段").string)
            return
        }
        attempt {
            session().restore(forward)
            val selected = session().state.selected
            // For example, a selection "Event.Jump" gives "event" and "Jump.Start" gives "input".
            val selectedInputKind = if (selected?.substringBefore('.')?.equals("event", true) == true) "event" else "input"
            // A full rebuild is needed when the restored selection is in another category, when a
            // search could hide it, or when it is on the other input-kind tab. Otherwise a list
            // and details redraw is enough. Example: category INPUT, inputKind "input" and
            // selection "event.Dash" rebuild.
            val rebuildNeeded = selectedCategory() != category ||
                query.isNotBlank() || category == GameplayTagCategory.INPUT && selectedInputKind != inputKind
            query = ""
            if (rebuildNeeded) {
                rebuild()
            } else {
                refreshList()
                showDetails()
            }
            conflictActions.clearAllChildren()
            refreshDraftStatus()
            status(if (forward) skillText("text.redone", "已重做，保存后生效").string else skillText("text.undone", "已撤回，保存后生效").string)
        }
    }

    /**
     * Replaces the action buttons with one per missing input target; each jumps to the INPUT
     * category with that tag selected. A blank tag gets the empty-tag label.
     */
    private fun refreshProblemActions() {
        conflictActions.clearAllChildren()
        session().missingInputTargets.forEachIndexed { index, tag ->
            conflictActions.addChild(skillButton("tag-missing-$index", skillText("text.repair_mapping", "修复失效映射：%s", tag.ifBlank { skillText("text.empty_tag", "空标签").string }).string) {
                if (canLeave()) { session().select(tag); category = GameplayTagCategory.INPUT; query = ""; rebuild() }
            })
        }
    }

    /**
     * Common follow-up after any draft edit.
     */
    private fun changed() { refreshList(); refreshProblemActions(); refreshDraftStatus(); status(skillText("text.draft_recorded", "更改已记入草稿，点击“保存”后生效。").string) }

    /**
     * Commits fields, then saves the session. On success the input runtime is reloaded, and a
     * reload failure overwrites the success message. On failure the draft stays, and one button
     * per distinct conflicting output tag is added after the missing-target buttons.
     */
    internal fun save() {
        if (!canLeave()) return
        // Clears earlier conflict buttons so only this save's results remain.
        refreshProblemActions()
        val saved = runCatching { session().save() }.onFailure { status(skillText("text.save_failed", "保存失败，草稿已保留，修改尚未生效。%s", it.message.orEmpty()).string) }.isSuccess
        if (saved) {
            status(skillText("text.tags_saved", "已保存当前资产包的标签、输入映射与技能路由").string)
            InputMappingRuntime.reload().onFailure {
                status(skillText("text.reload_failed", "标签、输入映射与技能路由已保存，但按键映射加载失败：%s", it.message.orEmpty()).string)
            }
        }
        refreshDraftStatus()
        if (!saved) {
            InputMappingValidator().validate(session().state.input).conflictingBindings.map { it.outputTag }.distinct().forEachIndexed { index, tag ->
                conflictActions.addChild(skillButton("tag-conflict-$index", skillText("text.view_conflict", "查看冲突：%s", tag).string) {
                    if (canLeave()) { session().select(tag); category = GameplayTagCategory.INPUT; query = ""; rebuild() }
                })
            }
        }
    }

    private fun title(category: GameplayTagCategory) = when (category) {
        GameplayTagCategory.STATE -> skillText("text.state", "状态").string
        GameplayTagCategory.ACTION -> skillText("text.action", "动作").string
        GameplayTagCategory.INPUT -> skillText("text.input", "输入").string
        GameplayTagCategory.CONDITION -> skillText("text.condition", "条件").string
        GameplayTagCategory.EQUIPMENT -> skillText("text.equipment", "装备 / 持有").string
        GameplayTagCategory.CUSTOM -> skillText("text.custom", "自定义").string
    }

    /**
     * Session definitions come first, then registry tags with no sources. distinctBy keeps the
     * first of each name, so a session definition shadows a registry entry with the same name. The
     * result is sorted by name.
     */
    private fun entries() = (session().definitions + GameplayTagRegistry.all().filter { it.sources.isEmpty() }.map { it.definition })
        .distinctBy { it.name }.sortedBy { it.name }

    /**
     * Category for the current selection: an exact name match, else the first tag under it (for
     * "State", a definition named "State.Stunned"), else the current category unchanged.
     */
    private fun selectedCategory(): GameplayTagCategory {
        val selected = session().state.selected ?: return category
        entries().let { definitions ->
            return definitions.firstOrNull { it.name == selected }?.category
                ?: definitions.firstOrNull { it.name.startsWith("$selected.") }?.category
                ?: category
        }
    }

    /**
     * Rebuilds the whole page from the session. The category comes from the selection, so a tag
     * selected elsewhere opens on its own tab. applyFields is cleared because the old detail
     * fields are removed.
     */
    private fun rebuild() {
        session().refreshSkills()
        category = selectedCategory()
        if (category == GameplayTagCategory.INPUT) session().state.selected?.let { inputKind = if (it.substringBefore('.').equals("event", true)) "event" else "input" }
        applyFields = null; clearAllChildren(); categoryButtons.clear()
        // Declared before assignment so the change callback can reset the picker it belongs to.
        lateinit var picker: Selector<String>
        picker = skillSelector("tag-pack", SkillEditorSelection.loadedPacks(), pack, { Component.literal(it) }) {
            // Revert the picker when the current fields cannot be committed.
            if (canLeave()) { SkillEditorSelection.selectPack(it); syncSelection() } else picker.setValue(pack, false)
        }
        val packRow = skillRow(skillLabel("pack", "资产包").apply { layout { it.width(46f).minWidth(46f) }}, picker).apply { layout { it.widthPercent(36f).flexShrink(0f).flexWrap(FlexWrap.NO_WRAP).alignItems(AlignItems.CENTER) }}
        // Typing only filters the list; it does not rebuild the page.
        val searchField = skillField("tag-search", query).also { it.setTextResponder { text -> query = text; refreshList() } }
        val searchRow = skillRow(
            skillLabel("tags.search_short", "搜索"), searchField,
            skillButton("tag-save", "保存") { save() }
        ).apply { layout { it.flex(1f).widthAuto().flexWrap(FlexWrap.NO_WRAP).alignItems(AlignItems.CENTER) }}
        addChild(skillRow(packRow, searchRow).apply { layout { it.flexWrap(FlexWrap.NO_WRAP) }})
        // Switching category commits fields first, then clears the search and selection so the new
        // tab opens with nothing selected.
        addChild(skillRow(*GameplayTagCategory.entries.map { candidate ->
            skillButton("tag-category-${candidate.name.lowercase()}", title(candidate)) { if (canLeave()) { category = candidate; query = ""; session().select(null); rebuild() } }
                .also { categoryButtons[candidate] = it; if (candidate == category) it.addClass("selected") }
        }.toTypedArray()).apply { layout { it.paddingLeft(50f) }})
        // The input-kind tabs appear only in the INPUT category.
        if (category == GameplayTagCategory.INPUT) addChild(skillRow(*listOf("input", "event").map { kind ->
            skillButton("tag-input-kind-$kind", if (kind == "input") "input · 按键输入" else "event · 事件输入") { if (canLeave()) { inputKind = kind; session().select(null); query = ""; rebuild() } }
                .also { if (inputKind == kind) it.addClass("selected") }
        }.toTypedArray()).apply { layout { it.paddingLeft(50f) }})
        val tools = skillColumn("tag-tools").apply { addClass("skill-tool-rail"); layout { it.width(64f).minWidth(64f).heightPercent(100f) } }
        tools.addChild(skillButton("tag-create", "新增") { create(false) })
        tools.addChild(skillButton("tag-create-child", "子标签") { create(true) })
        // Copies the selected definition under a free name built from "<name>_Copy" and passes the
        // source name to add with it.
        tools.addChild(skillButton("tag-copy", "复制") {
            if (canLeave()) attempt {
                val old = entries().firstOrNull { it.name == session().state.selected } ?: throw IllegalArgumentException(skillText("text.select_tag_first", "请先选择标签").string)
                session().add(old.copy(name = session().nextName(old.name + "_Copy")), old.name)
                query = ""
                refreshList()
                showDetails()
                changed()
            }
        })
        // Unlike the other tools, delete does not call canLeave; the second click drops pending
        // fields instead, since the tag they belong to is removed.
        tools.addChild(skillButton("tag-delete", "删除") {
            attempt {
                val current = session().state.selected ?: throw IllegalArgumentException(skillText("text.select_tag_first", "请先选择标签").string)
                // The first click only arms the deletion; a second click on the same tag removes it.
                if (confirmDelete != current) { confirmDelete = current; status(skillText("text.delete_tag_confirm", "再次点击删除当前标签及其输入映射；子标签保留，其他引用在保存时检查。").string); return@attempt }
                applyFields = null; session().remove(current); confirmDelete = null; refreshList(); showDetails(); changed()
            }
        })
        tools.children.forEach { it.layout { layout -> layout.widthPercent(100f).minWidth(0f) } }
        val list = skillColumn("tag-list-pane").apply { addClass("skill-pane"); layout { it.flex(1f).widthAuto().minHeight(0f).heightPercent(100f) } }
        list.addChild(listHeader); list.addChild(skillScroll(content))
        val row = skillRow(tools, list).apply { layout { it.widthPercent(36f).heightPercent(100f).minHeight(0f).flexWrap(FlexWrap.NO_WRAP) }}
        val detailsPane = skillColumn("tag-details-pane").apply { addClass("skill-pane"); layout { it.flex(1f).widthAuto().minHeight(0f).heightPercent(100f) } }
        detailsPane.addChild(skillScroll(details))
        addChild(skillRow(row, detailsPane).apply { layout { it.flex(1f).minHeight(0f).flexWrap(FlexWrap.NO_WRAP) } })
        addChild(draftStatus); addChild(message); addChild(conflictActions); refreshList(); showDetails()
        refreshDraftStatus(); refreshProblemActions()
    }

    /**
     * Adds a draft tag under the selected tag when child is true, otherwise under a root picked by
     * category. For ACTION the root is "Action", so the name comes from nextName("Action.NewTag").
     * INPUT uses the current input kind, giving "input.NewTag" or "event.NewTag".
     */
    private fun create(child: Boolean) {
        if (canLeave()) attempt {
            val parent = if (child) session().state.selected ?: throw IllegalArgumentException(skillText("text.select_parent_first", "请先选择父标签").string) else when (category) {
                GameplayTagCategory.INPUT -> inputKind
                GameplayTagCategory.EQUIPMENT -> "Equipment"
                else -> category.name.lowercase().replaceFirstChar { it.uppercase() }
            }
            session().add(GameplayTagDefinition(session().nextName("$parent.NewTag"), category = category))
            query = ""
            refreshList()
            showDetails()
            changed()
        }
    }

    /**
     * Redraws the tree and refreshes counts. Category button counts cover all entries, while the
     * heading count covers only the current tab after the search.
     */
    private fun refreshList() {
        content.clearAllChildren()
        val rows = entries()
        val selected = session().state.selected
        // Expands the tree to the selected tag before it is shown.
        selected?.let(tree::reveal)
        categoryButtons.forEach { (candidate, button) ->
            val label = title(candidate)
            val count = rows.count { it.category == candidate }
            val text = Component.literal("$label ($count)")
            button.setText(text)
            // Widens the button to its label width plus 26, since the count changes the label's
            // length.
            button.layout { it.minWidth((Minecraft.getInstance().font.width(text) + 26).toFloat()) }
        }
        // Within INPUT, a tag is kept when "its first segment is event" matches the event tab; for
        // example, "Event.Dash" shows only under event.
        val scoped = rows.filter { it.category == category && (category != GameplayTagCategory.INPUT || it.name.substringBefore('.').equals("event", true) == (inputKind == "event")) }
        // Case-insensitive match against the name, display name and description joined together.
        val visible = scoped.count { query.isBlank() || "${it.name} ${it.displayName} ${it.description}".contains(query, true) }
        listHeader.setText(Component.literal("${if (category == GameplayTagCategory.INPUT) inputKind else title(category)} · $visible"))
        // Selecting in the tree commits fields, disarms any pending delete and redraws.
        tree.show(
            scoped,
            selected?.let(::setOf) ?: emptySet(),
            query,
            true,
            ::mappingRows,
        ) { tag ->
            if (canLeave()) { session().select(tag); confirmDelete = null; refreshList(); showDetails() }
        }
        content.addChild(tree)
    }

    /**
     * Builds one toggle row per input binding, combination and event whose output resolves to the
     * same target as tag, in that order. Outside INPUT it returns nothing. Each toggle writes an
     * updated copy of the input state back to the session.
     */
    internal fun mappingRows(tag: String): List<UIElement> {
        if (category != GameplayTagCategory.INPUT) return emptyList()
        val definition = entries().firstOrNull { it.name == tag }
        val title = tag.substringAfterLast('.') + definition?.displayName?.takeIf(String::isNotBlank)?.let { " · $it" }.orEmpty()
        val input = session().state.input

        // Compares resolved targets rather than raw output strings.
        fun matches(output: String) = session().resolveInputTarget(output) == session().resolveInputTarget(tag)

        fun row(kind: String, id: String, label: String, enabled: Boolean, change: (Boolean) -> Unit): UIElement = skillRow(
            Toggle().noText().apply {
                setId("tag-$kind-toggle-$id")
                toggleButton.setId("tag-$kind-enabled-$id")
                // For the selected tag, the toggle is numbered by its position among the matching entries.
                if (session().state.selected == tag) {
                    val ids = when (kind) {
                        "binding" -> session().state.input.bindings.filter { matches(it.outputTag) }.map { it.id }
                        "combination" -> session().state.input.combinations.filter { matches(it.outputTag) }.map { it.id }
                        else -> session().state.input.events.filter { matches(it.outputTag) }.map { it.id }
                    }
                    // Example: the second matching binding gets "tag-mapping-1-enabled".
                    toggleButton.setId("tag-${if (kind == "binding") "mapping" else kind}-${ids.indexOf(id)}-enabled")
                }
                layout { it.width(18f).height(18f).flexShrink(0f) }
                // Sets the state without firing the change callback.
                setOn(enabled, false)
                // When pending fields do not commit, the toggle goes back to its previous state
                // without firing the callback.
                setOnToggleChanged { value ->
                    if (canLeave()) attempt { change(value); changed(); showDetails() } else setOn(enabled, false)
                }
            },
            skillButton(
                if (session().state.input.bindings.firstOrNull { it.outputTag == tag }?.id == id ||
                    session().state.input.events.firstOrNull { it.outputTag == tag }?.id == id) "tag-edit-$tag" else "tag-$kind-select-$id",
                "$title（$label）",
            ) {
                if (canLeave()) { session().select(tag); refreshList(); showDetails() }
            }.apply { layout { it.flex(1f).minWidth(0f).height(20f) } },
        ).apply { layout { it.widthAuto().minWidth(0f).gapAll(0f).flexWrap(FlexWrap.NO_WRAP) } }

        // Binding labels use the key's display name from the keyboard input type.
        return input.bindings.filter { matches(it.outputTag) }.map { binding ->
            row("binding", binding.id, binding.inputDescription { InputConstants.Type.KEYSYM.getOrCreate(it).displayName.string }, binding.enabled) { value ->
                val current = session().state.input
                session().input(current.copy(bindings = current.bindings.map { if (it.id == binding.id) it.copy(enabled = value) else it }))
            }
        } + input.combinations.filter { matches(it.outputTag) }.map { rule ->
            row("combination", rule.id, rule.inputTags.joinToString(" → "), rule.enabled) { value ->
                val current = session().state.input
                session().input(current.copy(combinations = current.combinations.map { if (it.id == rule.id) it.copy(enabled = value) else it }))
            }
        } + input.events.filter { matches(it.outputTag) }.map { binding ->
            row("event", binding.id, binding.event, binding.enabled) { value ->
                val current = session().state.input
                session().input(current.copy(events = current.events.map { if (it.id == binding.id) it.copy(enabled = value) else it }))
            }
        }
    }

    /**
     * Redraws the details pane in one of three forms: a hint when nothing is selected, a repair
     * form for a missing input target, or the field editor. Each form installs its own
     * applyFields, which starts out null.
     */
    private fun showDetails() {
        applyFields = null
        details.clearAllChildren()
        val selected = session().state.selected
        details.addChild(skillHeading("tags.details", "标签详情").apply { addClass("tag-detail-heading") })
        if (selected == null) {
            details.addChild(skillLabel("tags.select_help", "从左侧选择标签查看详情，或使用新增、子标签创建草稿。"))
            return
        } else if (selected in session().missingInputTargets) {
            details.addChild(skillLabel("tags.missing_input_help", skillText("text.missing_tag_help", "标签「%s」不存在。请将其映射转给现有输入标签，或删除下面的失效映射。", selected.ifBlank { skillText("text.empty_tag", "空标签").string }).string))
            // Offers only replacements of the same kind: event tags for an event target, other
            // input tags otherwise.
            val replacements = entries().filter { it.category == GameplayTagCategory.INPUT && isEventInputTag(it.name) == isEventInputTag(selected) }
            details.addChild(skillFormField("tag-repair", "转给输入标签", skillSelector("tag-repair-target", replacements.map { it.name }, null, { tag -> replacements.first { it.name == tag }.let { definition -> Component.literal(definition.displayName.ifBlank { tag }) } }) { target ->
                if (canLeave()) attempt { session().reassignInputTarget(selected, target); session().select(target); refreshList(); showDetails(); changed() }
            }))
            // After a change, the selection is cleared if it is no longer a missing target, since
            // it has been repaired or removed.
            val missing = TagInputDetailsView(session(), { selected }, ::canLeave, {
                if (selected !in session().missingInputTargets) { session().select(null); refreshList(); showDetails() }; changed()
            }, true)
            applyFields = { missing.flush() }
            details.addChild(missing)
            return
        }
        // A selection with no definition is edited as a new one in the current category.
        var editable = entries().firstOrNull { it.name == selected } ?: GameplayTagDefinition(selected, category = category)
        val builtIn = selected in GameplayTagRegistry.codeDeclaredNames()
        val name = skillField("tag-name", editable.name)
        val displayName = skillField("tag-display-name", editable.displayName)
        val description = skillField("tag-description", editable.description)
        // Code-declared tags show their name read-only.
        if (builtIn) {
            details.addChild(skillFormField("tag_name_short", "标签标识", skillLabel("tag-builtin-name", selected)))
            details.addChild(skillLabel("tags.builtin_help", "代码内置标识只读；显示名称和说明可保存在当前资产包。"))
        } else {
            details.addChild(skillFormField("tag_name_short", "标签标识", name))
        }
        details.addChild(skillFormField("display_name", "显示名称", displayName))
        details.addChild(skillFormField("description", "用途说明", description))
        var rule = editable.rule
        // Builds the edited definition; built-in tags keep their name and others use the trimmed
        // field text. Only a real change is sent to edit under the old name, and editable is
        // updated so a repeated commit does nothing.
        applyFields = {
            val next = editable.copy(name = if (builtIn) editable.name else name.text.trim(), displayName = displayName.text, description = description.text, rule = rule)
            if (next != editable) { session().edit(editable.name, next); editable = next; refreshList(); changed() }
        }
        // Leaving a field commits it, so errors show as soon as focus moves.
        listOf(name, displayName, description).forEach { it.addEventListener("blur") { canLeave() } }
        if (category == GameplayTagCategory.EQUIPMENT) {
            details.addChild(skillHeading("tags.equipment_items", "匹配物品"))
            val targets = entries().map { it.name }
            // Default shown for a tag without a rule: a main-hand slot rule with an item child. It
            // becomes the tag's rule only once the view reports a change.
            val editableRule = rule ?: ManagedTagRule(ManagedTagOperation.SLOT, "MAINHAND", children = listOf(ManagedTagRule(ManagedTagOperation.ITEM)))
            details.addChild(ManagedTagRuleView(editableRule, targets, { rule = it; canLeave() }, equipment = true))
        } else if (category == GameplayTagCategory.CONDITION) {
            details.addChild(skillHeading("tags.auto_rule", "自动赋予条件"))
            if (rule == null) details.addChild(skillButton("tag-add-rule", "添加自动触发规则") {
                // The new rule is committed through canLeave before the redraw, because
                // showDetails starts again from the stored rule and would drop it.
                if (canLeave()) attempt { rule = ManagedTagRule(ManagedTagOperation.CONDITION, "ON_GROUND"); if (canLeave()) showDetails() }
            })
            else ManagedTagRuleView(rule!!, entries().map { it.name }, { rule = it; canLeave() }).let(details::addChild)
        }
        if (category == GameplayTagCategory.INPUT) {
            // Apply the tag fields before flushing the input details.
            val inputDetails = TagInputDetailsView(session(), { editable.name }, ::canLeave, { changed() })
            // Chains to the tag-field commit so a rename lands first; the input view reads
            // editable.name, which by then holds the new name.
            val previous = applyFields
            applyFields = {
                previous?.invoke()
                inputDetails.flush()
            }
            details.addChild(inputDetails)
        }
    }
}
