/*
 * Each user action first calls flushDraft, which runs applyFields to parse and commit the typed
 * fields of the open form, and only then goes on, so a field that fails stops the action and shows
 * the error as the status line. Committed states go through change, which writes a storage draft
 * and pushes the previous state onto the undo stack; restore moves states between the undo and
 * redo stacks and writes each one it lands on. After any action, rebuild recreates the toolbar,
 * list, tools and details from the shared state (profile, selectedIndex, form, confirm flags). The
 * details form that gets built then sets applyFields again. A pack switch replaces storage and
 * reloads from the first profile id.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.attributes.AttributeDefinition
import cn.velvatec.attributes.AttributeKind
import cn.velvatec.attributes.AttributeProfile
import cn.velvatec.tools.storage.attribute.AttributeProfileStorage
import cn.velvatec.ui.hud.AttributeHudPosition
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import net.minecraft.network.chat.Component

/**
 * Attribute profile page of the skill editor: picks a profile of the selected pack, edits its
 * attributes as a draft (written on every committed change) and saves the draft as official.
 * Field edits commit when another control is used; undo and redo step through the committed
 * states of the open profile.
 */
class AttributeProfileView : UIElement() {
    /**
     * Selects what the details column shows; ATTRIBUTE is the default, and every other form falls
     * back to it.
     */
    private enum class Form { ATTRIBUTE, NEW_PROFILE, RENAME_PROFILE }

    /**
     * Compared against SkillEditorSelection.pack by syncSelection to detect a pack switch.
     */
    private var pack = SkillEditorSelection.pack
    private var storage = AttributeProfileStorage(pack)
    /**
     * Null when the pack has no profiles; profile is then null too, and most buttons are left out.
     */
    private var profileId: String? = null
    private var profile: AttributeProfile? = null
    /**
     * Index into profile.attributes; it can be out of range, so readers use getOrNull.
     */
    private var selectedIndex = 0
    private var form = Form.ATTRIBUTE
    /**
     * Two-click confirmation flags: the first click sets one, the second performs the delete or
     * remove.
     */
    private var confirmDelete = false
    private var confirmRemove = false
    /**
     * Set only while flushDraft runs applyFields.
     */
    private var flushing = false
    /**
     * Parses and commits the open form's fields; null means nothing is pending, so a flush
     * succeeds. Every rebuild clears it, and then the new form may set it again.
     */
    private var applyFields: (() -> Unit)? = null
    /**
     * Earlier states of the open profile, newest last; change keeps at most 100.
     */
    private val undo = ArrayDeque<AttributeProfile>()
    private val redo = ArrayDeque<AttributeProfile>()

    private val toolbar = skillRow()
    private val list = skillColumn("attribute-list")
    private val details = skillColumn("attribute-detail-content")
    private val tools = skillColumn("attribute-tools")
    /**
     * Hidden until status is given non-blank text.
     */
    private val message = skillLabel("attributes.status_help", "").apply {
        id = "attribute-status"
        addClass("skill-status")
        setDisplay(false)
    }

    init {
        id = "skill-attributes"
        addClass("skill-data-page")
        layout { it.flex(1f).widthPercent(100f).minHeight(0f) }
        addChild(toolbar)
        addChild(message)
        addChild(skillWorkbench(list, details, tools))
        // With no profiles, this leaves profileId and profile null.
        loadProfile(storage.ids().firstOrNull())
        rebuild()
    }

    /**
     * A blank text hides the label; act passes "" to clear an old error after a success.
     */
    private fun status(text: String) {
        message.text = Component.literal(text)
        message.setDisplay(text.isNotBlank())
    }

    /**
     * Any exception becomes a status message instead of escaping the UI callback; the result tells
     * whether the action completed.
     */
    private fun attempt(action: () -> Unit) = runCatching(action).onFailure { status(it.message.orEmpty()) }.isSuccess

    /**
     * Both history stacks are cleared, so undo never steps into another profile. The form is left
     * unchanged, so callers set it themselves.
     */
    private fun loadProfile(id: String?) {
        profileId = id
        profile = id?.let { storage.read(it, true) }
        selectedIndex = 0
        undo.clear()
        redo.clear()
    }

    /**
     * Replaces the open profile with the next state, writes it as a draft and records the state
     * before it for undo. A change that alters nothing is ignored.
     */
    private fun change(next: AttributeProfile) {
        // Without an open profile, the change is dropped silently.
        val current = profile ?: return
        if (next == current) return
        // Duplicate attribute ids throw here. The exception reaches the caller's attempt, so it
        // becomes the status line.
        require(next.attributes.map { it.id }.distinct().size == next.attributes.size) { "属性重复" }
        // The write happens before the history and profile are touched, so a failed write leaves
        // both as they were.
        val result = storage.writeDraft(next)
        require(result.ok) { result.toString() }
        undo.addLast(current)
        // Pushing the 101st state drops the oldest one.
        if (undo.size > 100) undo.removeFirst()
        // A new change starts a new branch, so the states that could be redone are thrown away.
        redo.clear()
        profile = next
    }

    /**
     * If selectedIndex points past the list, nothing happens; otherwise only that element is
     * replaced.
     */
    private fun updateSelected(transform: (AttributeDefinition) -> AttributeDefinition) {
        val current = profile ?: return
        val attribute = current.attributes.getOrNull(selectedIndex) ?: return
        change(current.copy(attributes = current.attributes.toMutableList().also { it[selectedIndex] = transform(attribute) }))
    }

    /**
     * Returns false when applyFields throws; its message is then shown as the status.
     */
    fun flushDraft(): Boolean {
        // Re-entrant calls from blur handlers that run while the fields are applied pass through.
        if (flushing) return true
        flushing = true
        // The finally block resets the guard even when applying fails.
        return try { attempt { applyFields?.invoke() } } finally { flushing = false }
    }

    /**
     * proceed runs at once if the fields commit; otherwise the user chooses between staying and
     * discarding.
     */
    fun resolveExit(ui: ModularUI, proceed: () -> Unit) {
        if (flushDraft()) { proceed(); return }
        // A second exit attempt while the dialog is open does nothing, so dialogs never stack.
        if (ui.select("#attribute-invalid-exit").findFirst().isPresent) return
        // lateinit lets the button lambdas close the dialog that the same expression builds.
        lateinit var dialog: Dialog
        dialog = Dialog().setTitle(skillText("text.invalid_attribute", "当前属性有无效字段").string).setAutoClose(true).apply {
            id = "attribute-invalid-exit"
            overlay.layout { it.width(320f) }
            addContent(skillLabel("attributes.invalid_exit_help", "可以继续修改，或放弃当前无效字段后返回；已记录的草稿会保留。"))
            addButton(skillButton("attribute-exit-keep", "继续修改") { dialog.close() })
            // Dropping applyFields makes the next flush succeed, so the invalid field values are
            // discarded while the recorded draft stays.
            addButton(skillButton("attribute-exit-discard", "放弃当前字段并返回") { applyFields = null; dialog.close(); proceed() })
        }
        dialog.darkenBackground().show(ui)
    }

    /**
     * Reloads after the stored profiles may have changed. If the open id still exists, it is
     * re-read and the history is kept. Otherwise the first id is loaded with fresh history; for
     * example, open "a" with ids ["b"] loads "b".
     */
    fun refresh() {
        if (!flushDraft()) return
        val keep = profileId?.takeIf { it in storage.ids() } ?: storage.ids().firstOrNull()
        if (keep != profileId) loadProfile(keep) else profile = keep?.let { storage.read(it, true) }
        rebuild()
    }

    /**
     * Called to follow the pack selection elsewhere in the editor; the form is reset and the
     * status cleared only when the switch happens.
     */
    fun syncSelection() {
        // The pack only switches when the current fields commit; otherwise the old pack stays.
        if (pack != SkillEditorSelection.pack && flushDraft()) {
            pack = SkillEditorSelection.pack
            storage = AttributeProfileStorage(pack)
            loadProfile(storage.ids().firstOrNull())
            form = Form.ATTRIBUTE
            status("")
            rebuild()
        }
    }

    fun undo() = restore(false)

    fun redo() = restore(true)

    /**
     * If the fields fail to commit, the invalid values are dropped by clearing applyFields and
     * rebuilding from the profile, and no step is taken.
     */
    private fun restore(forward: Boolean) {
        if (!flushDraft()) {
            applyFields = null
            rebuild()
            status(skillText("text.fields_discarded", "已放弃当前无效字段").string)
            return
        }
        val source = if (forward) redo else undo
        val target = if (forward) undo else redo
        // An empty stack returns without rebuilding.
        val next = source.lastOrNull() ?: return
        val current = profile ?: return
        // The stacks and profile move only after the draft write succeeds.
        if (attempt {
                val result = storage.writeDraft(next)
                require(result.ok) { result.toString() }
            }) {
            source.removeLast()
            target.addLast(current)
            profile = next
            // Keeps the selection in range: with 2 attributes and selectedIndex 4 it becomes 1;
            // with none it becomes 0.
            selectedIndex = selectedIndex.coerceIn(0, (next.attributes.size - 1).coerceAtLeast(0))
            rebuild()
        }
    }

    /** Runs an action after the pending fields commit; a failing field stops it. */
    private fun act(action: () -> Unit) {
        // A failed flush stops the action and skips the rebuild, so the typed values stay on
        // screen.
        if (!flushDraft()) return
        if (attempt(action)) status("")
        rebuild()
    }

    /**
     * applyFields is cleared first and the details are built last, so only the form now shown can
     * set it.
     */
    private fun rebuild() {
        applyFields = null
        buildToolbar()
        buildList()
        buildTools()
        buildDetails()
    }

    private fun buildToolbar() {
        toolbar.clearAllChildren()
        val ids = storage.ids()
        // Picking another profile commits the fields first; a failing field keeps the old profile
        // selected.
        toolbar.addChild(skillSelector("attribute-profile", ids, profileId, { Component.literal(it) }) { id ->
            if (id != profileId && flushDraft()) {
                loadProfile(id)
                form = Form.ATTRIBUTE
                confirmDelete = false
                rebuild()
            }
        })
        toolbar.addChild(skillButton("attribute-profile-new", "新建属性表") {
            if (flushDraft()) { form = Form.NEW_PROFILE; rebuild() }
        })
        // Rename, delete and save appear only while a profile is open.
        if (profile != null) {
            toolbar.addChild(skillButton("attribute-profile-rename", "重命名") {
                if (flushDraft()) { form = Form.RENAME_PROFILE; rebuild() }
            })
            toolbar.addChild(skillButton("attribute-profile-delete", if (confirmDelete) "确认删除" else "删除属性表") {
                // The first click arms the delete; the second removes the profile for good.
                if (!confirmDelete) {
                    confirmDelete = true
                    rebuild()
                } else act {
                    confirmDelete = false
                    val id = checkNotNull(profileId)
                    // A failed delete throws before the reload, so the profile stays open.
                    val result = storage.deleteAndCommit(id)
                    require(result.ok) { result.toString() }
                    // The first remaining profile is opened, or none if the pack is now empty.
                    loadProfile(storage.ids().firstOrNull())
                }
            })
            toolbar.addChild(skillButton("attribute-save", "保存") {
                act {
                    val current = checkNotNull(profile)
                    // validate runs before save, so a failing check stops the save and shows its
                    // message.
                    current.validate()
                    storage.save(current)
                    status(skillText("text.saved", "已保存").string)
                }
            })
        }
    }

    private fun buildList() {
        list.clearAllChildren()
        val current = profile
        if (current == null) {
            list.addChild(skillLabel("attributes.empty_help", "当前资产包没有属性表。"))
            return
        }
        current.attributes.forEachIndexed { index, attribute ->
            list.addChild(skillButton("attribute-item-$index", attribute.name.ifBlank { attribute.id }) {
                // Clicking the selected item does nothing; any other click commits the fields
                // first.
                if (index != selectedIndex && flushDraft()) {
                    selectedIndex = index
                    confirmRemove = false
                    form = Form.ATTRIBUTE
                    rebuild()
                }
            }.apply { if (index == selectedIndex) addClass("selected") })
        }
    }

    private fun buildTools() {
        tools.clearAllChildren()
        if (profile == null) return
        tools.addChild(skillButton("attribute-add", "添加") {
            act {
                val current = checkNotNull(profile)
                // New attributes get the first free "dbe_npc:attribute_N" id.
                val used = current.attributes.map { it.id }.toSet()
                // Takes the lowest number not in use: with attribute_1 and attribute_3 present,
                // the new id is attribute_2.
                val id = generateSequence(1) { it + 1 }.map { "dbe_npc:attribute_$it" }.first { it !in used }
                change(current.copy(attributes = current.attributes + AttributeDefinition(id)))
                // This is the old size, which is the index of the appended attribute. It is set
                // only if change did not throw.
                selectedIndex = current.attributes.size
                form = Form.ATTRIBUTE
            }
        })
        if (profile?.attributes?.isNotEmpty() == true) {
            tools.addChild(skillButton("attribute-copy", "复制") {
                act {
                    val current = checkNotNull(profile)
                    val source = current.attributes[selectedIndex]
                    val used = current.attributes.map { it.id }.toSet()
                    // Appends "_copy" until the id is free: if "hp_copy" exists, copying "hp"
                    // gives "hp_copy_copy".
                    val id = generateSequence("${source.id}_copy") { "${it}_copy" }.first { it !in used }
                    // The copy is inserted right after its source and then selected.
                    change(current.copy(attributes = current.attributes.toMutableList().also { it.add(selectedIndex + 1, source.copy(id = id)) }))
                    selectedIndex += 1
                }
            })
            tools.addChild(skillButton("attribute-remove", if (confirmRemove) "确认移除" else "移除") {
                // Like the profile delete, the first click only arms the removal.
                if (!confirmRemove) {
                    confirmRemove = true
                    rebuild()
                } else act {
                    confirmRemove = false
                    val current = checkNotNull(profile)
                    change(current.copy(attributes = current.attributes.filterIndexed { index, _ -> index != selectedIndex }))
                    // Clamps the selection to the new last index, which is the old size minus 2.
                    // For example, with 3 attributes, removing index 2 selects 1, and removing the
                    // only attribute leaves 0.
                    selectedIndex = selectedIndex.coerceAtMost((current.attributes.size - 2).coerceAtLeast(0))
                }
            })
        }
    }

    private fun buildDetails() {
        details.clearAllChildren()
        when (form) {
            Form.NEW_PROFILE -> buildNewProfileForm()
            Form.RENAME_PROFILE -> buildRenameForm()
            Form.ATTRIBUTE -> buildAttributeForm()
        }
    }

    /**
     * This form sets no applyFields, so the typed id is not committed by other actions and is lost
     * on rebuild.
     */
    private fun buildNewProfileForm() {
        val idField = skillField("attribute-new-id")
        details.addChild(skillHeading("attributes.new_title", "新建属性表"))
        details.addChild(skillFormField("attributes.new_id", "属性表 ID", idField))
        details.addChild(skillRow(
            skillButton("attribute-create", "创建") {
                act {
                    val id = idField.text.trim()
                    // The id is trimmed, and an id that already exists is rejected.
                    require(id !in storage.ids()) { "属性表已存在" }
                    val created = AttributeProfile(id)
                    created.validate()
                    // The new profile exists only as a draft until it is saved; loadProfile then
                    // reads it back from storage.
                    val result = storage.writeDraft(created)
                    require(result.ok) { result.toString() }
                    loadProfile(id)
                    form = Form.ATTRIBUTE
                }
            },
            skillButton("attribute-new-cancel", "取消") { form = Form.ATTRIBUTE; rebuild() },
        ))
    }

    private fun buildRenameForm() {
        // With no profile open, this falls back to the attribute form.
        val current = profile ?: run { form = Form.ATTRIBUTE; buildAttributeForm(); return }
        // Taken each time this form is built, so every rebuild while the form stays open takes it
        // again.
        val before = current
        val nameField = skillField("attribute-profile-name", current.name)
        details.addChild(skillHeading("attributes.rename_title", "重命名属性表"))
        details.addChild(skillFormField("attributes.profile_name", "名称", nameField))
        // The typed name is committed with the other fields, so another action keeps it.
        applyFields = {
            val name = nameField.text.trim()
            require(name.isNotBlank()) { "方案名称不能为空" }
            profile?.let { change(it.copy(name = name)) }
        }
        // Confirm goes through act, whose flush commits the typed name before the form closes.
        details.addChild(skillRow(
            skillButton("attribute-profile-confirm", "确定") { act { form = Form.ATTRIBUTE } },
            skillButton("attribute-profile-cancel", "取消") {
                // Cancel drops the typed name and puts back the name from before the form opened.
                applyFields = null
                // Putting the name back is recorded as a new undo step; a failed write only shows
                // a status.
                attempt { profile?.let { if (it.name != before.name) change(it.copy(name = before.name)) } }
                form = Form.ATTRIBUTE
                rebuild()
            },
        ))
    }

    private fun buildAttributeForm() {
        val attribute = profile?.attributes?.getOrNull(selectedIndex)
        if (attribute == null) {
            details.addChild(skillLabel("attributes.select_help", "选择或添加一个属性。"))
            return
        }
        val idField = skillField("attribute-id", attribute.id)
        val nameField = skillField("attribute-name", attribute.name)
        // Each field starts with the current value as text.
        val defaultField = skillField("attribute-default", attribute.defaultValue.toString())
        val minimumField = skillField("attribute-minimum", attribute.minimum.toString())
        val maximumField = skillField("attribute-maximum", attribute.maximum.toString())
        val recoveryField = skillField("attribute-recovery", attribute.recovery.toString())
        val recoveryTicksField = skillField("attribute-recovery-ticks", attribute.recoveryTicks.toString())
        details.addChild(skillFormField("attributes.id", "属性 ID", idField))
        details.addChild(skillFormField("attributes.name", "名称", nameField))
        details.addChild(skillFieldPair(
            skillFormField("attributes.default", "默认值", defaultField),
            skillFormField("attributes.minimum", "最小值", minimumField),
        ))
        details.addChild(skillFieldPair(
            skillFormField("attributes.maximum", "最大值", maximumField),
            skillFormField("attributes.recovery", "恢复量", recoveryField),
        ))
        details.addChild(skillFormField("attributes.recovery_ticks", "恢复间隔 (tick)", recoveryTicksField))
        // A kind change commits at once through act, which flushes the typed fields first.
        details.addChild(skillFormField("attributes.kind", "类型", skillSelector(
            "attribute-kind", AttributeKind.entries, attribute.kind, { Component.literal(it.name.lowercase()) },
        ) { kind -> act { updateSelected { it.copy(kind = kind) } } }))
        buildDisplayControls(attribute)
        // Rejects text that does not parse and also NaN and infinities; for example, "abc" gives
        // "默认值 必须是数字".
        fun number(field: TextField, label: String): Double =
            requireNotNull(field.text.trim().toDoubleOrNull()?.takeIf(Double::isFinite)) { "$label 必须是数字" }
        // Builds the whole attribute from all fields together, so one bad field rejects every
        // value. Properties without a field come from the attribute captured when the form was
        // built.
        applyFields = {
            val next = attribute.copy(
                id = idField.text.trim(),
                name = nameField.text.trim(),
                defaultValue = number(defaultField, "默认值"),
                minimum = number(minimumField, "最小值"),
                maximum = number(maximumField, "最大值"),
                recovery = number(recoveryField, "恢复量"),
                recoveryTicks = requireNotNull(recoveryTicksField.text.trim().toIntOrNull()) { "恢复间隔必须是整数" },
            )
            next.validate()
            updateSelected { next }
        }
        // Clicking any field of the form commits the others first, so the draft follows the form.
        listOf(idField, nameField, defaultField, minimumField, maximumField, recoveryField, recoveryTicksField).forEach { field ->
            field.addEventListener("mouseDown") { if (!flushing) flushDraft() }
        }
    }

    /**
     * The screen shown is the first stored name that matches a HUD position, passed through
     * normalized(), or HIDDEN if none matches.
     */
    private fun buildDisplayControls(attribute: AttributeDefinition) {
        val locations = attribute.displayLocations.orEmpty()
        // STATUS is left out of the choices, although a stored STATUS entry is still matched
        // above.
        val screens = AttributeHudPosition.entries.filter { it != AttributeHudPosition.STATUS }
        val screen = locations.firstNotNullOfOrNull { name ->
            AttributeHudPosition.entries.firstOrNull { it.name == name }?.normalized()
        } ?: AttributeHudPosition.HIDDEN
        // The screen position, the overhead row and the inventory page are stored together in
        // displayLocations; at most one screen position is kept.
        fun store(nextScreen: AttributeHudPosition, head: Boolean, page: Boolean) = act {
            // Entries are stored as screen, HEAD, PAGE, and HIDDEN adds no screen entry. For
            // example, a screen position with head on and page off gives [its name, "HEAD"].
            val next = buildList {
                if (nextScreen != AttributeHudPosition.HIDDEN) add(nextScreen.name)
                if (head) add("HEAD")
                if (page) add("PAGE")
            }
            updateSelected { it.copy(displayLocations = next) }
        }
        // These flags are read when the controls are built, and each store rebuilds the page, so
        // they stay current.
        val head = "HEAD" in locations
        val page = "PAGE" in locations
        details.addChild(skillFormField("attributes.display_screen", "屏幕位置", skillSelector(
            "attribute-display-screen", screens, screen, { Component.literal(it.label) },
        ) { store(it, head, page) }))
        // Each toggle flips one flag and passes the other two unchanged.
        details.addChild(skillRow(
            skillButton("attribute-display-head", if (head) "头顶显示：开" else "头顶显示：关") { store(screen, !head, page) },
            skillButton("attribute-display-page", if (page) "属性页显示：开" else "属性页显示：关") { store(screen, head, !page) },
        ))
    }
}
