/*
 * Shows the skills of one pack as a toolbar, a sorted list and a form, and stages every committed
 * edit as a draft in SkillAssetStorage until Save writes the drafts. Form text reaches the skill
 * map only through applyFields, which buildDetails installs and rebuild clears. For that reason
 * each public entry point first calls flushDraft and stops when a field fails to parse or
 * validate. Every edit goes through change, which stages the old and new maps and pushes the old
 * one on the undo stack. restore moves those snapshots between undo and redo and stages them the
 * same way.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.gas.asset.SkillAsset
import cn.velvatec.model.ModelIndex
import cn.velvatec.tools.storage.skill.SkillAssetStorage
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import net.minecraft.network.chat.Component

/**
 * Skill management page of the skill editor: picks the pack and model, lists the pack's skills,
 * edits the selected one as a draft (staged on every committed change) and saves all drafts as
 * official. Undo and redo step through the committed skill sets of the pack.
 */
class SkillAssetView(
    private val modelOptions: () -> Collection<ModelIndex>,
    private val currentModel: () -> ModelIndex,
) : UIElement() {
    /**
     * Read once here; later changes to SkillEditorSelection.pack reach this view only through
     * syncSelection, openAsset or the pack selector, each of which goes through switchPack.
     */
    private var pack = SkillEditorSelection.pack
    private var storage = SkillAssetStorage(pack)
    private var skills: Map<String, SkillAsset> = emptyMap()
    private var selectedId: String? = null
    private var confirmDelete = false
    private var flushing = false
    /**
     * Commits the open form into skills. It is null when no form is shown, so flushDraft then
     * succeeds with nothing to do.
     */
    private var applyFields: (() -> Unit)? = null
    /**
     * Snapshots of whole skill maps, newest last. change caps undo at 100 and clears redo, and
     * restore only moves entries across, so both stacks together never hold more than 100.
     */
    private val undo = ArrayDeque<Map<String, SkillAsset>>()
    private val redo = ArrayDeque<Map<String, SkillAsset>>()

    private val toolbar = skillRow()
    private val list = skillColumn("skill-list")
    private val details = skillColumn("skill-detail-content")
    private val message = skillLabel("skills.status_help", "").apply {
        id = "skill-draft-status"
        addClass("skill-status")
        setDisplay(false)
    }

    init {
        id = "skill-assets"
        addClass("skill-data-page")
        layout { it.flex(1f).widthPercent(100f).minHeight(0f) }
        addChild(toolbar)
        addChild(message)
        addChild(skillWorkbench(list, details))
        reload()
        rebuild()
    }

    private fun status(text: String) {
        message.text = Component.literal(text)
        // A blank text hides the label, so status("") clears an earlier error.
        message.setDisplay(text.isNotBlank())
    }

    /** Any exception becomes a status message; the result tells whether the action completed. */
    private fun attempt(action: () -> Unit) = runCatching(action).onFailure { status(it.message.orEmpty()) }.isSuccess

    private fun reload() {
        skills = if (pack.isBlank()) emptyMap() else storage.all()
        // Keeps the selection while its id still exists; otherwise it takes the lowest id in sort
        // order, or null for an empty pack.
        if (selectedId !in skills) selectedId = skills.keys.sorted().firstOrNull()
    }

    /** Stages the next skill set as drafts and records the set before it for undo. */
    private fun change(next: Map<String, SkillAsset>) {
        // An unchanged map adds no undo entry, so committing a form whose text was not edited
        // leaves the history alone.
        if (next == skills) return
        // Staged before any state changes: if staging throws, skills and both stacks stay as they
        // were and attempt shows the message.
        storage.stage(skills, next)
        undo.addLast(skills)
        if (undo.size > 100) undo.removeFirst()
        redo.clear()
        skills = next
    }

    /**
     * Any difference between storage.all() and storage.all(false) counts as unsaved work; a blank
     * pack never has any.
     */
    private fun hasDraft() = pack.isNotBlank() && storage.all() != storage.all(false)

    fun flushDraft(): Boolean {
        // Re-entrant calls from blur handlers that run while the fields are applied pass through.
        if (flushing) return true
        flushing = true
        // Returns false only when applyFields throws, such as a bad number or a failed validate,
        // and the message is then shown.
        return try { attempt { applyFields?.invoke() } } finally { flushing = false }
    }

    fun flushBeforeLeave(): Boolean = flushDraft()

    fun resolveExit(ui: ModularUI, proceed: () -> Unit) {
        if (flushDraft() && !hasDraft()) { proceed(); return }
        // A second exit attempt while the dialog is open does nothing, so dialogs never stack.
        if (ui.select("#skill-unsaved-dialog").findFirst().isPresent) return
        // lateinit lets the button handlers inside the builder refer to the dialog they close.
        lateinit var dialog: Dialog
        dialog = Dialog().setTitle(skillText("text.unsaved_skills", "技能有未保存的修改").string).setAutoClose(true).apply {
            id = "skill-unsaved-dialog"
            overlay.layout { it.width(320f) }
            addButton(skillButton("skill-unsaved-save", "保存并离开") {
                // On any failure the dialog stays open and shows the message; the view is only
                // left after a successful save.
                if (attempt { applyFields?.invoke(); save() }) { dialog.close(); proceed() }
            })
            addButton(skillButton("skill-unsaved-exit", "放弃修改并离开") {
                // Clearing applyFields first means no later flush can stage the abandoned form
                // text again. The history is cleared because it refers to the discarded drafts.
                if (attempt { applyFields = null; storage.discard(); reload(); undo.clear(); redo.clear() }) {
                    dialog.close()
                    rebuild()
                    proceed()
                }
            })
            addButton(skillButton("skill-exit-stay", "继续编辑") { dialog.close() })
        }
        dialog.darkenBackground().show(ui)
    }

    /**
     * An id that is not in the pack keeps the current selection, but delete is still disarmed and
     * the view rebuilt.
     */
    fun selectSkill(id: String) {
        if (!flushDraft()) return
        reload()
        if (id in skills) selectedId = id
        confirmDelete = false
        rebuild()
    }

    fun syncSelection() {
        // The pack only switches when the current fields commit; otherwise the old pack stays.
        if (pack != SkillEditorSelection.pack && flushDraft()) {
            switchPack(SkillEditorSelection.pack)
        }
    }

    fun refreshActions() {
        if (!flushDraft()) return
        reload()
        rebuild()
    }

    fun openAsset(pack: String, asset: String) {
        if (pack != this.pack && flushDraft()) {
            SkillEditorSelection.selectPack(pack)
            // Reads the pack back after selecting, so the view follows whatever pack
            // SkillEditorSelection settled on.
            switchPack(SkillEditorSelection.pack)
        }
        selectSkill(asset)
    }

    private fun switchPack(next: String) {
        pack = next
        storage = SkillAssetStorage(pack)
        selectedId = null
        // The snapshots belong to the previous pack's storage, so they cannot be restored into the
        // new one.
        undo.clear()
        redo.clear()
        reload()
        status("")
        rebuild()
    }

    fun restore(forward: Boolean) {
        // A form that cannot be committed is thrown away and rebuilt from skills instead of
        // stepping. The status text replaces the error that flushDraft showed.
        if (!flushDraft()) {
            applyFields = null
            rebuild()
            status(skillText("text.fields_discarded", "已放弃当前无效字段").string)
            return
        }
        // When the flush commits pending edits, it has just pushed them on undo and cleared redo,
        // so the next undo reverts those edits first.
        val source = if (forward) redo else undo
        val target = if (forward) undo else redo
        val next = source.lastOrNull() ?: return
        if (attempt { storage.stage(skills, next) }) {
            // The stacks move only after staging succeeds, so a failed stage leaves the history
            // intact.
            source.removeLast()
            target.addLast(skills)
            skills = next
            if (selectedId !in skills) selectedId = skills.keys.sorted().firstOrNull()
            rebuild()
        }
    }

    private fun save() {
        // Each skill must pass validateInPack before storage.save runs, so one failing skill stops
        // the whole save.
        skills.values.forEach { it.validateInPack(pack) }
        storage.save()
        reload()
        status(skillText("text.saved", "已保存").string)
    }

    /** Runs an action after the pending fields commit; a failing field stops it. */
    private fun act(action: () -> Unit) {
        if (!flushDraft()) return
        // The rebuild runs even when the action fails, so the UI always shows the current skills.
        if (attempt(action)) status("")
        rebuild()
    }

    private fun rebuild() {
        // The old closure refers to fields that are about to be removed. Uncommitted text is lost
        // here, which is why callers flush first.
        applyFields = null
        buildToolbar()
        buildList()
        buildDetails()
    }

    private fun buildToolbar() {
        toolbar.clearAllChildren()
        toolbar.addChild(skillSelector("skill-pack", SkillEditorSelection.loadedPacks(), pack.takeIf { it.isNotBlank() }, { Component.literal(it) }) { id ->
            if (id != pack && flushDraft()) {
                SkillEditorSelection.selectPack(id)
                switchPack(SkillEditorSelection.pack)
            }
        })
        // Model options are listed in their string order.
        val models = modelOptions().sortedBy { it.toString() }
        // A remembered model wins over the current one; the selector shows no choice when that
        // model is not among the options.
        val model = SkillEditorSelection.rememberedModel() ?: currentModel()
        toolbar.addChild(skillSelector("skill-model", models, model.takeIf { it in models }, { Component.literal(it.toString()) }) { index ->
            if (flushDraft()) {
                SkillEditorSelection.select(pack, index)
                rebuild()
            }
        })
        if (pack.isBlank()) return
        toolbar.addChild(skillButton("skill-new", "新建技能") {
            act {
                // New skills get the first free "skill_N" id.
                val id = generateSequence(1) { it + 1 }.map { "skill_$it" }.first { it !in skills }
                // Example: with skill_1 and skill_3 present, the new id is skill_2.
                change(skills + (id to SkillAsset(id = id)))
                // Set after change, so a failed stage leaves the selection as it was.
                selectedId = id
            }
        })
        if (selectedId != null) {
            toolbar.addChild(skillButton("skill-delete", if (confirmDelete) "确认删除" else "删除技能") {
                // The first click arms the delete; the second stages the removal.
                if (!confirmDelete) {
                    confirmDelete = true
                    rebuild()
                } else act {
                    confirmDelete = false
                    // The button exists only while a skill is selected; after the removal the
                    // lowest remaining id is selected.
                    change(skills - checkNotNull(selectedId))
                    selectedId = skills.keys.sorted().firstOrNull()
                }
            })
        }
        toolbar.addChild(skillButton("skill-save", "保存") { act { save() } })
    }

    private fun buildList() {
        list.clearAllChildren()
        if (skills.isEmpty()) {
            list.addChild(skillLabel("skills.empty_help", "当前资产包没有技能。"))
            return
        }
        skills.keys.sorted().forEach { id ->
            val skill = skills.getValue(id)
            // Shows the name, or the id when the name is blank; clicking the already selected
            // skill does nothing.
            list.addChild(skillButton("skill-item-$id", skill.name.ifBlank { id }) {
                if (id != selectedId && flushDraft()) {
                    selectedId = id
                    confirmDelete = false
                    rebuild()
                }
            }.apply { if (id == selectedId) addClass("selected") })
        }
    }

    private fun buildDetails() {
        details.clearAllChildren()
        val skill = selectedId?.let(skills::get)
        if (skill == null) {
            details.addChild(skillLabel("skills.select_help", "选择或新建一个技能。"))
            return
        }
        val nameField = skillField("skill-name", skill.name)
        val groupField = skillField("skill-group", skill.group)
        val cooldownField = skillField("skill-cooldown", skill.cooldownSeconds.toString())
        val priorityField = skillField("skill-priority", skill.priority.toString())
        details.addChild(skillFormField("skills.id", "技能 ID", skillLabel("skills.id_value", "%s", skill.id)))
        details.addChild(skillFormField("skills.name", "名称", nameField))
        details.addChild(skillFormField("skills.group", "分组", groupField))
        details.addChild(skillFieldPair(
            skillFormField("skills.cooldown", "冷却 (秒)", cooldownField),
            skillFormField("skills.priority", "优先级", priorityField),
        ))
        details.addChild(skillButton("skill-enabled", if (skill.enabled) "启用：开" else "启用：关") {
            act {
                // Reads the skill from skills, not the captured one, because the flush in act may
                // just have committed form edits that a copy of the old value would undo.
                val current = skills.getValue(skill.id)
                change(skills + (skill.id to current.copy(enabled = !current.enabled)))
            }
        })
        // Cooldown must parse as a finite number: "1.5" passes, while "abc", "NaN" and "Infinity"
        // fail with the cooldown message, which attempt shows. Priority must be an integer.
        applyFields = {
            val next = skill.copy(
                name = nameField.text.trim(),
                group = groupField.text.trim(),
                cooldownSeconds = requireNotNull(cooldownField.text.trim().toDoubleOrNull()?.takeIf(Double::isFinite)) { "冷却必须是数字" },
                priority = requireNotNull(priorityField.text.trim().toIntOrNull()) { "优先级必须是整数" },
            )
            next.validate()
            change(skills + (skill.id to next))
        }
        // Clicking any field of the form commits the others first, so the draft follows the form.
        listOf(nameField, groupField, cooldownField, priorityField).forEach { field ->
            field.addEventListener("mouseDown") { if (!flushing) flushDraft() }
        }
    }
}
