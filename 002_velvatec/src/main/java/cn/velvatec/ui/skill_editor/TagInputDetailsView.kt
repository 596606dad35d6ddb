/*
 * Builds the input section of the tag editor page: key and mouse mappings, skill routes and
 * combination rules for the current tag, or event mappings instead of key mappings when the tag is
 * an event input tag. Every structural change goes through edit, which asks beforeChange for
 * permission, writes the new state through the session, reports changed and then rebuilds all
 * children from session state. Text fields do not write on each keystroke; each one registers a
 * commit closure in pending, which flush runs and which the next rebuild discards, so text typed
 * but not yet flushed is dropped by a rebuild. Fold state lives in collapsed and is keyed by
 * binding id, so it outlives rebuilds. repairOnly hides every add button and the whole skill-route
 * section.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.action.trigger.event.DamageAttackDirection
import cn.velvatec.input_mapping.asset.EventComparison
import cn.velvatec.input_mapping.asset.EventInputBinding
import cn.velvatec.input_mapping.asset.EventInputCondition
import cn.velvatec.input_mapping.asset.InputDeviceType
import cn.velvatec.input_mapping.asset.InputMappingBinding
import cn.velvatec.input_mapping.asset.InputModifiers
import cn.velvatec.input_mapping.asset.InputTagCombinationRule
import cn.velvatec.input_mapping.asset.InputTriggerType
import cn.velvatec.input_mapping.asset.isEventInputTag
import cn.velvatec.state_tree.event.StateTreeEventMemberCatalog
import cn.velvatec.tags.asset.TagEditorSession
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.elements.Toggle
import com.mojang.blaze3d.platform.InputConstants
import dev.vfyjxf.taffy.style.AlignItems
import dev.vfyjxf.taffy.style.FlexWrap
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/** 标签编辑页中的按键映射与技能路由详情。 */
class TagInputDetailsView(
    private val session: TagEditorSession,
    private val tag: () -> String,
    private val beforeChange: () -> Boolean,
    private val changed: () -> Unit,
    private val repairOnly: Boolean = false
) : UIElement() {
    /**
     * Ids of mapping bindings that are currently folded. Only the fold button changes it and
     * rebuild never clears it, so a binding keeps its fold state when its position in the list
     * shifts.
     */
    private val collapsed = linkedSetOf<String>()
    /**
     * Commit closures for the text fields of the current build, one per field created through
     * field; rebuild clears it because the fields these closures read are discarded with the old
     * children.
     */
    private val pending = mutableListOf<() -> Unit>()

    /**
     * The content is built at once, so the session and the tag provider must already be usable
     * when the view is constructed.
     */
    init {
        setId("tag-input-details")
        layout { it.widthPercent(100f).minWidth(0f).gapAll(6f).flexShrink(0f) }
        rebuild()
    }

    /** 将尚未提交的文本输入写入资产。 */
    fun flush() = pending.toList().forEach { it() }

    /**
     * Gate for every structural edit: if beforeChange returns false, action is skipped and nothing
     * is reported or rebuilt. If action throws, as the validation checks inside several actions
     * can, changed and rebuild are skipped and the exception reaches the caller. The rebuild
     * replaces all children and clears pending, so any field text not yet flushed is lost.
     */
    private fun edit(action: () -> Unit) {
        if (!beforeChange()) return
        action()
        changed()
        rebuild()
    }

    /**
     * The dialog is closed before the change is applied, so it is gone even when the beforeChange
     * check inside edit then refuses the change; on success the rebuild shows the new key on the
     * card.
     */
    private fun finishCapture(
        dialog: Dialog,
        accept: (InputDeviceType, Int, InputModifiers) -> Unit,
        device: InputDeviceType,
        key: Int,
        modifiers: InputModifiers
    ) {
        dialog.close()
        edit { accept(device, key, modifiers) }
    }

    /** 捕获键盘、鼠标按键或滚轮中的一次输入；Esc 仅取消捕获。 */
    private fun captureInput(accept: (InputDeviceType, Int, InputModifiers) -> Unit) {
        // Checked here as well as inside edit, so a refused change never opens the dialog; edit
        // checks again once an input arrives.
        if (!beforeChange()) return
        val dialog = Dialog().setTitle(skillText("text.capture", "输入按键").string)
        dialog.setId("tag-input-capture")
        dialog.overlay.layout { it.width(280f) }
        // This button has an empty click action; it is focused after the dialog is shown so key
        // events have a target inside the dialog.
        val target = skillButton("tag-input-capture-target", "请按键盘、鼠标或滚轮；Esc 取消") {}
        dialog.addContent(target)
        // stopPropagation keeps the captured key from reaching other handlers. Escape only closes;
        // any other key, a bare modifier key included, is accepted with modifiers decoded from the
        // event's bit mask, e.g. a mask of 3 gives Ctrl and Shift but not Alt.
        dialog.addEventListener("keyDown", { event ->
            event.stopPropagation()
            if (event.keyCode == InputConstants.KEY_ESCAPE) {
                dialog.close()
            } else {
                // GLFW 修饰键位：Ctrl=2，Shift=1，Alt=4
                finishCapture(
                    dialog,
                    accept,
                    InputDeviceType.KEYBOARD,
                    event.keyCode,
                    InputModifiers(
                        (event.modifiers and 2) != 0,
                        (event.modifiers and 1) != 0,
                        (event.modifiers and 4) != 0
                    )
                )
            }
        }, true)
        // The mouse event carries no modifier mask here, so modifiers are read from the screen's
        // current key state. The raw button number is stored; the card later displays it plus one,
        // so button 0 reads as mouse button 1.
        dialog.addEventListener("mouseDown", { event ->
            event.stopPropagation()
            finishCapture(
                dialog,
                accept,
                InputDeviceType.MOUSE_BUTTON,
                event.button,
                InputModifiers(Screen.hasControlDown(), Screen.hasShiftDown(), Screen.hasAltDown())
            )
        }, true)
        // A wheel event with zero vertical delta is ignored and leaves the dialog open. Otherwise
        // only the sign is kept, e.g. deltaY 2.5 stores key 1 and -0.5 stores -1, and wheel input
        // never carries modifiers.
        dialog.addEventListener("mouseWheel", { event ->
            event.stopPropagation()
            if (event.deltaY != 0f) {
                finishCapture(
                    dialog,
                    accept,
                    InputDeviceType.MOUSE_WHEEL,
                    if (event.deltaY > 0f) 1 else -1,
                    InputModifiers()
                )
            }
        }, true)
        // requireNotNull throws if this view is not yet attached to a modular UI.
        dialog.darkenBackground().show(requireNotNull(modularUI))
        target.focus()
    }

    /**
     * Builds a labelled toggle row; the change callback runs inside edit, so each flip is gated by
     * beforeChange and followed by a full rebuild.
     */
    private fun toggle(id: String, title: String, value: Boolean, change: (Boolean) -> Unit): UIElement {
        val label = skillLabel(id, title)
        val toggle = Toggle().noText()
        toggle.toggleButton.setId(id)
        toggle.setOn(value, false)
        toggle.layout { it.width(18f).height(18f).flexShrink(0f) }
        toggle.setOnToggleChanged { edit { change(it) } }
        return skillRow(label, toggle).layout { it.widthAuto().alignItems(AlignItems.CENTER) }
    }

    /**
     * Builds a text field whose text is applied only when flush runs its pending closure. The
     * closure compares against the last applied text, so a second flush without typing does
     * nothing. apply may throw to reject the text; then previous stays as it was, changed is not
     * called, and the exception leaves flush.
     */
    private fun field(
        id: String,
        title: String,
        value: String,
        inline: Boolean = false,
        apply: (String) -> Unit
    ): UIElement {
        val field = skillField(id, value)
        // Last text written to the asset, starting as the displayed value.
        var previous = value
        pending += {
            if (field.text != previous) {
                apply(field.text)
                previous = field.text
                changed()
            }
        }
        // Losing focus only calls beforeChange; the text itself is committed through pending, not
        // here.
        field.addEventListener("blur", { beforeChange() })
        // Inline fields are returned bare for placement inside a row; the others get a labelled
        // form wrapper.
        return if (inline) field else skillFormField(id, title, field)
    }

    /**
     * Discards and recreates every child from session state. Event input tags get the event
     * mapping section in place of key mappings and never show combinations; the skill-route
     * section follows for both kinds unless repairOnly is set.
     */
    private fun rebuild() {
        pending.clear()
        clearAllChildren()
        // Read once, so the branch here and the early return further down agree within one build.
        val eventInput = isEventInputTag(tag())
        if (eventInput) {
            eventMappings()
        } else {
            addChild(skillHeading("tags.input_mappings", "按键映射"))
            addChild(skillLabel("tags.input_mappings_help", "设置触发当前标签的按键；可添加多个按键。"))
            // Bindings are matched by resolved target, not by raw tag text, so a binding whose
            // output tag resolves to the same target as this tag is listed here too. Element ids
            // use the position in this filtered list and therefore shift when an earlier binding
            // is deleted.
            session.state.input.bindings
                .filter { session.resolveInputTarget(it.outputTag) == session.resolveInputTarget(tag()) }
                .forEachIndexed { index, binding ->
                    val prefix = "tag-mapping-$index"
                    val panel = skillColumn(prefix).apply { addClass("tag-input-card") }
                    // Summary text is built in the fixed order Ctrl, Shift, Alt, then the key,
                    // joined by '+'; e.g. a keyboard binding with Ctrl and Shift reads Ctrl+Shift
                    // followed by the key's display name. A wheel binding reads as scroll up for a
                    // positive keyCode and scroll down otherwise.
                    val modifiers = buildList {
                        if (binding.modifiers.control) add("Ctrl")
                        if (binding.modifiers.shift) add("Shift")
                        if (binding.modifiers.alt) add("Alt")
                        add(
                            when (binding.device) {
                                InputDeviceType.KEYBOARD ->
                                    InputConstants.Type.KEYSYM.getOrCreate(binding.keyCode).displayName.string
                                InputDeviceType.MOUSE_BUTTON ->
                                    skillText("text.mouse_button", "鼠标键 %s", binding.keyCode + 1).string
                                InputDeviceType.MOUSE_WHEEL ->
                                    if (binding.keyCode > 0) skillText("text.wheel_up", "向上滚动").string
                                    else skillText("text.wheel_down", "向下滚动").string
                            }
                        )
                    }.joinToString("+")
                    // The trigger selector below repeats this same label mapping.
                    val trigger = when (binding.trigger) {
                        InputTriggerType.PRESS -> skillText("text.press", "按下").string
                        InputTriggerType.RELEASE -> skillText("text.release", "松开").string
                        InputTriggerType.TAP -> skillText("text.tap", "短按").string
                        InputTriggerType.HOLD -> skillText("text.hold", "长按").string
                    }
                    // Key summary and trigger label separated by two spaces; shown in the folded
                    // header and on the capture button.
                    val summary = "$modifiers  $trigger"
                    // The arrow shows › while folded and ⌄ while open; the number is the position
                    // plus one.
                    val toggleButton = skillButton(
                        "$prefix-fold",
                        skillText(
                            "text.mapping_number",
                            "%s 映射 %s",
                            if (binding.id in collapsed) "›" else "⌄",
                            index + 1
                        ).string
                    ) {
                        // Folding is view state only: it is gated by beforeChange but calls
                        // rebuild directly without changed. add returns false when the id is
                        // already folded, in which case it is removed instead, so each click flips
                        // the state.
                        if (beforeChange()) {
                            if (!collapsed.add(binding.id)) collapsed.remove(binding.id)
                            rebuild()
                        }
                    }
                    // The summary is filled only while folded, because an open card shows the same
                    // text on its capture button.
                    val summaryLabel = skillLabel(
                        "$prefix-summary",
                        if (binding.id in collapsed) summary else ""
                    ).setId("$prefix-summary")
                        .layout { it.flex(1f).minWidth(0f) }
                    // Header row: fold button, summary taking the remaining width, and the delete
                    // button.
                    skillRow(
                        toggleButton,
                        summaryLabel,
                        skillButton("$prefix-delete", skillText("text.delete_mapping", "删除映射").string) {
                            // Deletes by id from the full bindings list, so only this binding
                            // goes, whatever the filter above showed.
                            edit {
                                session.input(
                                    session.state.input.copy(
                                        bindings = session.state.input.bindings.filterNot { it.id == binding.id }
                                    )
                                )
                            }
                        }
                    ).layout { it.alignItems(AlignItems.CENTER) }.also(panel::addChild)
                    // Open cards show all editors; folded cards keep only the header row.
                    if (binding.id !in collapsed) {
                        panel.addChild(
                            skillButton(
                                "$prefix-capture",
                                skillText("text.capture_summary", "输入按键：%s", summary).string
                            ) {
                                // This lambda runs inside edit through finishCapture. A wheel
                                // capture forces PRESS, matching the selector below, which offers
                                // only PRESS for wheel bindings; keyboard and mouse captures keep
                                // the current trigger.
                                captureInput { device, key, modifiers ->
                                    updateBinding(binding) {
                                        it.copy(
                                            device = device,
                                            keyCode = key,
                                            modifiers = modifiers,
                                            trigger = if (device == InputDeviceType.MOUSE_WHEEL) {
                                                InputTriggerType.PRESS
                                            } else {
                                                it.trigger
                                            }
                                        )
                                    }
                                }
                            }
                        )
                        // Each modifier toggle changes one flag through updateBinding; the toggle
                        // helper wraps the change in edit.
                        panel.addChild(
                            skillRow(
                                toggle(
                                    "$prefix-ctrl",
                                    "Ctrl",
                                    binding.modifiers.control
                                ) {
                                    updateBinding(binding) { item ->
                                        item.copy(modifiers = item.modifiers.copy(control = it))
                                    }
                                },
                                toggle(
                                    "$prefix-shift",
                                    "Shift",
                                    binding.modifiers.shift
                                ) {
                                    updateBinding(binding) { item ->
                                        item.copy(modifiers = item.modifiers.copy(shift = it))
                                    }
                                },
                                toggle(
                                    "$prefix-alt",
                                    "Alt",
                                    binding.modifiers.alt
                                ) {
                                    updateBinding(binding) { item ->
                                        item.copy(modifiers = item.modifiers.copy(alt = it))
                                    }
                                }
                            )
                        )
                        // Order independence is a per-binding flag edited the same way as the
                        // modifiers.
                        panel.addChild(
                            toggle(
                                "$prefix-order",
                                skillText("text.order_independent", "组合键不限制按下顺序").string,
                                binding.orderIndependent
                            ) {
                                updateBinding(binding) { item -> item.copy(orderIndependent = it) }
                            }
                        )
                        // The selector's change callback wraps its own edit, so picking a trigger
                        // is gated by beforeChange like the toggles.
                        panel.addChild(
                            skillFormField(
                                "$prefix-trigger",
                                skillText("text.trigger", "触发方式").string,
                                skillSelector(
                                    "$prefix-trigger-select",
                                    if (binding.device == InputDeviceType.MOUSE_WHEEL) {
                                        listOf(InputTriggerType.PRESS)
                                    } else {
                                        InputTriggerType.entries
                                    },
                                    binding.trigger,
                                    { trigger ->
                                        Component.literal(
                                            when (trigger) {
                                                InputTriggerType.PRESS -> skillText("text.press", "按下").string
                                                InputTriggerType.RELEASE -> skillText("text.release", "松开").string
                                                InputTriggerType.TAP -> skillText("text.tap", "短按").string
                                                InputTriggerType.HOLD -> skillText("text.hold", "长按").string
                                            }
                                        )
                                    },
                                    { trigger -> edit { updateBinding(binding) { it.copy(trigger = trigger) } } }
                                )
                            )
                        )
                        // The duration only applies to TAP and HOLD, so the field is absent for
                        // other triggers and any stored holdSeconds stays as it was.
                        if (
                            binding.trigger == InputTriggerType.TAP ||
                            binding.trigger == InputTriggerType.HOLD
                        ) {
                            // Accepts 0.05 to 10 seconds inclusive: "0.5" is stored as 0.5, while
                            // "0.01", "12" or "abc" throw with the localized message when flush
                            // runs.
                            panel.addChild(
                                field(
                                    "$prefix-seconds",
                                    skillText("text.hold_seconds", "判定时长（秒）").string,
                                    binding.holdSeconds.toString()
                                ) { value ->
                                    val seconds =
                                        value.toDoubleOrNull()
                                            ?.takeIf { it in 0.05..10.0 }
                                            ?: throw IllegalArgumentException(
                                                skillText(
                                                    "text.invalid_hold",
                                                    "按键判定时长不合法"
                                                ).string
                                            )
                                    updateBinding(binding) { it.copy(holdSeconds = seconds) }
                                }
                            )
                        }
                    }
                    addChild(panel)
                }
            // The new binding uses the raw tag rather than its resolved target and takes every
            // other value from the data class defaults.
            if (!repairOnly) {
                skillButton("tag-mapping-add", "添加映射") {
                    edit {
                        session.input(
                            session.state.input.copy(
                                bindings = session.state.input.bindings +
                                    InputMappingBinding(outputTag = tag())
                            )
                        )
                    }
                }.layout { it.width(100f).flexShrink(0f) }.also(::addChild)
            }
        }
        // Skill routes are kept per tag in session.state.skillInputs, apart from the input asset
        // edited above.
        if (!repairOnly) {
            addChild(skillHeading("tags.skill_routes", "技能路由"))
            addChild(
                skillLabel(
                    "tags.skill_routes_help",
                    "按优先级尝试已授予且满足启动条件的技能；消耗与冷却仍由技能配置决定。"
                )
            )
            addChild(
                skillLabel(
                    "tags.skill_routes_shared",
                    "选择已关联其他输入的技能，会替换它的原关联。"
                )
            )
            // Lists the saved skill ids of the session pack; skills maps each id to its display
            // name for the selectors.
            val storage = ActionAssetStorage(session.pack)
            val skills = storage.listOfficialIds().associateWith(storage::displayName)
            // Routes are matched by exact tag text here, unlike bindings, combinations and events,
            // which compare resolved targets.
            val local = session.state.skillInputs.filterValues { it.tag == tag() }
            // Order is priority from high to low, then id; e.g. routes a:5, b:10 and c:10 are
            // listed as b, c, a, and the index-based ids follow that order.
            local.entries.sortedWith(
                compareByDescending<Map.Entry<String, TagEditorSession.SkillInput>> { it.value.priority }
                    .thenBy { it.key }
            ).forEachIndexed { index, (id, route) ->
                val prefix = "tag-route-$index"
                val panel = skillRow().setId(prefix).layout { it.flexWrap(FlexWrap.NO_WRAP) }
                // Offers the current skill plus every skill not yet routed to this tag, so two
                // rows cannot be switched to the same skill. Switching keeps the route's priority,
                // read fresh from session state rather than from the route captured for this
                // build.
                panel.addChild(
                    skillSelector(
                        "$prefix-skill",
                        skills.keys.filter { it == id || it !in local }.sorted(),
                        id,
                        { rebuildLabel(skills, it) },
                        { target -> edit { session.skillRoute(tag(), id, target, session.state.skillInputs.getValue(id).priority) } }
                    ).layout { it.flex(1f).minWidth(40f) }
                )
                panel.addChild(skillLabel("text.priority", "优先级"))
                // Non-integer text such as "1.5" or an empty field throws the localized message
                // when flush runs.
                panel.addChild(
                    field(
                        "$prefix-priority",
                        "优先级",
                        route.priority.toString(),
                        inline = true
                    ) { value ->
                        val priority = value.toIntOrNull()
                            ?: throw IllegalArgumentException(
                                skillText("text.invalid_priority", "优先级必须为整数").string
                            )
                        // Passing id as both the old and the new skill changes only the priority.
                        session.skillRoute(tag(), id, id, priority)
                    }.layout { it.width(36f).minWidth(36f).flexGrow(0f) }
                )
                panel.addChild(
                    skillButton("$prefix-remove", "×") {
                        // A null target removes the route; the priority argument is left to its
                        // default.
                        edit { session.skillRoute(tag(), id, null) }
                    }.layout { it.width(20f).minWidth(20f) }
                )
                addChild(panel)
            }
            // Only skills with no route to this tag can be added.
            val available = skills.keys.filter { it !in local }.sorted()
            // The empty message tells a pack with no saved skills apart from one where every skill
            // is already routed to this tag.
            if (available.isEmpty()) {
                addChild(
                    skillLabel(
                        "tags.skill_routes_empty",
                        if (skills.isEmpty()) {
                            skillText("text.no_skills", "当前包没有已保存的技能，请先制作并保存技能。").string
                        } else {
                            skillText("text.all_routed", "当前包的技能均已关联此输入。").string
                        }
                    )
                )
            } else {
                // A null old id adds a new route; the priority is left to the default of
                // skillRoute.
                addChild(
                    skillFormField(
                        "tag-route-add",
                        "添加技能路由",
                        skillSelector(
                            "tag-route-add-skill",
                            available,
                            null,
                            { rebuildLabel(skills, it) },
                            { target -> edit { session.skillRoute(tag(), null, target) } }
                        )
                    )
                )
            }
        }
        // Event input tags stop here, so combination rules are never shown for them.
        if (eventInput) return
        addChild(skillHeading("tags.input_combinations", "组合输入"))
        // Unlike mappings, the add button sits above the existing combination cards.
        if (!repairOnly) {
            addChild(
                skillButton("tag-combination-add", "新增组合") {
                    edit {
                        session.input(
                            session.state.input.copy(
                                combinations = session.state.input.combinations +
                                    InputTagCombinationRule(outputTag = tag())
                            )
                        )
                    }
                }
            )
        }
        // Filtered by resolved target like the bindings; deletion goes by rule id against the full
        // list.
        session.state.input.combinations
            .filter { session.resolveInputTarget(it.outputTag) == session.resolveInputTarget(tag()) }
            .forEachIndexed { index, rule ->
                val prefix = "tag-combination-$index"
                val panel = skillColumn(prefix).apply { addClass("tag-input-card") }
                panel.addChild(
                    skillButton(
                        "$prefix-delete",
                        skillText("text.delete_combination", "删除组合 %s", index + 1).string
                    ) {
                        edit {
                            session.input(
                                session.state.input.copy(
                                    combinations = session.state.input.combinations.filterNot {
                                        it.id == rule.id
                                    }
                                )
                            )
                        }
                    }
                )
                // Input tags keep their typed order and are only trimmed, so "a, b,,c" stores a,
                // b, an empty entry and c.
                panel.addChild(
                    field(
                        "$prefix-inputs",
                        skillText("text.combination_inputs", "输入标签（按顺序以逗号分隔）").string,
                        rule.inputTags.joinToString(", ")
                    ) { updateCombination(rule) { item ->
                        item.copy(inputTags = it.split(',').map(String::trim))
                    } }
                )
                // Cancel tags are trimmed, empty entries dropped and duplicates merged, so " x,
                // ,y, x" stores the set x and y.
                panel.addChild(
                    field(
                        "$prefix-cancel",
                        skillText("text.combination_cancel", "取消标签（逗号分隔）").string,
                        rule.cancelTags.joinToString(", ")
                    ) { updateCombination(rule) { item ->
                        item.copy(cancelTags = it.split(',').map(String::trim).filter(String::isNotEmpty).toSet())
                    } }
                )
                panel.addChild(
                    toggle("$prefix-ordered", skillText("text.ordered", "按顺序触发").string, rule.ordered) {
                        updateCombination(rule) { item -> item.copy(ordered = it) }
                    }
                )
                panel.addChild(
                    toggle(
                        "$prefix-held",
                        skillText("text.previous_held", "前序输入保持按住").string,
                        rule.requirePreviousHeld
                    ) { updateCombination(rule) { item -> item.copy(requirePreviousHeld = it) } }
                )
                panel.addChild(
                    toggle(
                        "$prefix-consume",
                        skillText("text.consume_final", "消耗最后一次输入").string,
                        rule.consumeFinalInput
                    ) { updateCombination(rule) { item -> item.copy(consumeFinalInput = it) } }
                )
                // Accepts 0 to 10 seconds inclusive, so 0 is allowed here while the hold duration
                // of a mapping needs at least 0.05.
                panel.addChild(
                    field(
                        "$prefix-interval",
                        skillText("text.max_interval", "最大间隔（秒）").string,
                        rule.maxIntervalSeconds.toString()
                    ) { text ->
                        val seconds = text.toDoubleOrNull()
                            ?.takeIf { value -> value in 0.0..10.0 }
                            ?: throw IllegalArgumentException(
                                skillText("text.invalid_interval", "组合输入间隔不合法").string
                            )
                        updateCombination(rule) { item -> item.copy(maxIntervalSeconds = seconds) }
                    }
                )
                // Non-integer text throws the localized message when flush runs.
                panel.addChild(
                    field(
                        "$prefix-priority",
                        skillText("text.priority", "优先级").string,
                        rule.priority.toString()
                    ) { text ->
                        val priority = text.toIntOrNull()
                            ?: throw IllegalArgumentException(
                                skillText("text.invalid_priority", "优先级必须为整数").string
                            )
                        updateCombination(rule) { item -> item.copy(priority = priority) }
                    }
                )
                addChild(panel)
            }
    }

    /**
     * Builds one card per event binding whose output resolves to this tag's target: a source
     * selector, field conditions and an add-condition button. The choice of fields and their value
     * handling follow the state tree event member catalog for the binding's current event.
     */
    private fun eventMappings() {
        addChild(skillHeading("tags.event_mappings", "事件映射"))
        addChild(
            skillLabel(
                "tags.event_mappings_help",
                "复用状态树事件；条件全部匹配时触发一次，无需加载状态树。"
            )
        )
        // Sources are offered by name; a name with no catalog entry is still labelled with the raw
        // name.
        val catalog = EventInputBinding.sources()
        session.state.input.events
            .filter { session.resolveInputTarget(it.outputTag) == session.resolveInputTarget(tag()) }
            .forEachIndexed { index, binding ->
                val prefix = "tag-event-$index"
                // Event cards reuse the card class of the key mapping cards.
                val panel = skillColumn(prefix).apply { addClass("tag-input-card") }
                panel.addChild(
                    skillRow(
                        skillButton(
                            "$prefix-delete",
                            skillText("tags.delete_event_mapping", "删除事件映射").string
                        ) {
                            edit {
                                session.input(
                                    session.state.input.copy(
                                        events = session.state.input.events.filterNot { it.id == binding.id }
                                    )
                                )
                            }
                        }
                    )
                )
                panel.addChild(
                    skillFormField(
                        "$prefix-source",
                        skillText("tags.event_source", "事件来源").string,
                        skillSelector(
                            "$prefix-source-select",
                            catalog.map { it.name },
                            binding.event,
                            { name ->
                                catalog.firstOrNull { it.name == name }
                                    ?.displayLabel()
                                    ?.let(Component::literal)
                                    ?: Component.literal(name)
                            },
                            { event ->
                                edit {
                                    // Switching source clears every condition, since fields and
                                    // operators are looked up per event.
                                    updateEventBinding(binding) {
                                        it.copy(event = event, conditions = emptyList())
                                    }
                                }
                            }
                        )
                    )
                )
                // Only this exact event name adds the note about when damage triggers.
                if (binding.event == "entity.damaged") {
                    panel.addChild(
                        skillLabel(
                            "tags.event_damage_help",
                            "受伤技能在实际扣血后触发；免疫或取消的伤害不触发。"
                        )
                    )
                }
                // Each member contributes only its first payload key; a member keyed custom_fields
                // is offered as custom_fields.type.
                val members = StateTreeEventMemberCatalog.membersForEvent(binding.event)
                val memberFields = members.mapNotNull { member ->
                    member.payloadKeys.firstOrNull()?.let { key ->
                        if (key == "custom_fields") "custom_fields.type" else key
                    }
                }
                // Fields already used by conditions are appended and duplicates removed, so a
                // condition whose field is not in the catalog still has its current field
                // selectable.
                val fields = (memberFields + binding.conditions.map(EventInputCondition::field)).distinct()
                // Condition ids use the position within this binding, so removing one renumbers
                // those after it.
                binding.conditions.forEachIndexed { conditionIndex, condition ->
                    val conditionId = "$prefix-condition-$conditionIndex"
                    val conditionRow = skillRow().setId(conditionId)
                        .layout { it.flexWrap(FlexWrap.NO_WRAP) }
                    // Labels come from the member whose payload keys contain the field, or, for
                    // custom_fields.*, from the member holding custom_fields; any other key is
                    // shown raw.
                    conditionRow.addChild(
                        skillSelector(
                            "$conditionId-key",
                            fields,
                            condition.field,
                            { key ->
                                members.firstOrNull { member ->
                                    member.payloadKeys.contains(key) ||
                                        key.startsWith("custom_fields.") &&
                                        member.payloadKeys.contains("custom_fields")
                                }?.let { Component.translatable(it.translationKey) }
                                    ?: Component.literal(key)
                            },
                            { key ->
                                edit {
                                    // Changing the field fits the value to the new member:
                                    // attack_direction gets front; a NUMBER member keeps the old
                                    // value only if it parses as a decimal, else 0 ("3.5" kept,
                                    // "abc" becomes 0); a BOOLEAN member keeps it only if it is
                                    // true or false in any letter case, else false; other types
                                    // keep it unchanged.
                                    changeCondition(conditionIndex, binding) {
                                        var next = it.copy(field = key)
                                        val value = if (key == "attack_direction") {
                                            // 攻击方向默认正面
                                            "front"
                                        } else {
                                            when (
                                                next.member(binding.event)?.valueType
                                            ) {
                                                StateTreeEventMemberCatalog.ValueType.NUMBER ->
                                                    it.value.takeIf {
                                                        value -> value.toBigDecimalOrNull() != null
                                                    } ?: "0"
                                                StateTreeEventMemberCatalog.ValueType.BOOLEAN ->
                                                    it.value.takeIf {
                                                        value ->
                                                        value
                                                            .lowercase()
                                                            .toBooleanStrictOrNull() != null
                                                    } ?: "false"
                                                else -> it.value
                                            }
                                        }
                                        // The old operator survives only if the new field still
                                        // allows it, otherwise EQUAL; both lookups use next, which
                                        // already carries the new field.
                                        next = next.copy(
                                            operator = it.operator.takeIf { op ->
                                                op in next.operators(binding.event)
                                            } ?: EventComparison.EQUAL,
                                            value = value
                                        )
                                        next
                                    }
                                }
                            }
                        ).layout { it.flex(1f).minWidth(40f) }
                    )
                    // Custom fields get an extra name editor. It is added to the panel before the
                    // condition row is, so it appears above that row. Only the part after
                    // custom_fields. is edited, and the typed name is trimmed before the prefix is
                    // put back.
                    if (condition.field.startsWith("custom_fields.")) {
                        panel.addChild(
                            field(
                                "$conditionId-custom",
                                skillText("tags.custom_event_field", "自定义成员名").string,
                                condition.field.removePrefix("custom_fields.")
                            ) { key ->
                                changeCondition(conditionIndex, binding) {
                                    it.copy(field = "custom_fields.${key.trim()}")
                                }
                            }
                        )
                    }
                    // The operators offered depend on the condition's field for this event; labels
                    // use a translation key built from the lowercased enum name, with the
                    // operator's own label as fallback.
                    conditionRow.addChild(
                        skillSelector(
                            "$conditionId-operator",
                            condition.operators(binding.event),
                            condition.operator,
                            { operator ->
                                skillText(
                                    "tags.compare.${operator.name.lowercase()}",
                                    operator.label
                                )
                            },
                            { operator ->
                                edit { changeCondition(conditionIndex, binding) { it.copy(operator = operator) } }
                            }
                        ).layout { it.width(52f).minWidth(52f).flexGrow(0f) }
                    )
                    // Both attack direction field names get a fixed selector over
                    // DamageAttackDirection.values; every other field is free text.
                    val valueEditor = if (condition.field == "attack_direction" ||
                        condition.field == "event_attack_direction"
                    ) {
                        skillSelector(
                            "$conditionId-value",
                            DamageAttackDirection.values,
                            condition.value,
                            { value -> Component.translatable("node.npc.attack_direction.$value") },
                            { value -> edit { changeCondition(conditionIndex, binding) { it.copy(value = value) } } }
                        )
                    } else {
                        // Free text is trimmed and must pass the condition's own error check for
                        // this event, or require throws that message when flush runs and the
                        // condition is not stored.
                        field(
                            "$conditionId-value",
                            "值",
                            condition.value,
                            inline = true
                        ) { value ->
                            changeCondition(conditionIndex, binding) {
                                it.copy(value = value.trim()).also { next ->
                                    require(next.error(binding.event) == null) {
                                        next.error(binding.event) ?: ""
                                    }
                                }
                            }
                        }
                    }
                    conditionRow.addChild(
                        valueEditor.layout { it.flex(1f).minWidth(40f) }
                    )
                    // Removal goes by position in the conditions list.
                    conditionRow.addChild(
                        skillButton("$conditionId-remove", "×") {
                            edit {
                                updateEventBinding(binding) {
                                    it.copy(conditions = it.conditions.filterIndexed { i, _ -> i != conditionIndex })
                                }
                            }
                        }.layout { it.width(20f).minWidth(20f) }
                    )
                    panel.addChild(conditionRow)
                }
                panel.addChild(
                    skillButton(
                        "$prefix-add-condition",
                        skillText("tags.add_event_condition", "添加字段条件").string
                    ) {
                        // At most 16 conditions: adding a seventeenth throws inside edit before
                        // session.input is reached, so nothing changes.
                        edit {
                            updateEventBinding(binding) {
                                require(it.conditions.size < 16) {
                                    skillText(
                                        "tags.event_condition_limit",
                                        "事件条件不能超过 16 条"
                                    ).string
                                }
                                // Defaults to damage_type when the event offers it, else the first
                                // field; with no fields at all, error throws and nothing is added.
                                val field = "damage_type".takeIf { it in fields }
                                    ?: fields.firstOrNull()
                                    ?: error(
                                        skillText("tags.no_event_members", "当前事件没有可比较的成员").string
                                    )
                                val preview = EventInputCondition(field)
                                // The initial value matches the member type: 0 for NUMBER, false
                                // for BOOLEAN, empty otherwise.
                                val value = when (preview.member(binding.event)?.valueType) {
                                    StateTreeEventMemberCatalog.ValueType.NUMBER -> "0"
                                    StateTreeEventMemberCatalog.ValueType.BOOLEAN -> "false"
                                    else -> ""
                                }
                                // preview only serves the member lookup; the stored condition is
                                // the same condition with the default value filled in.
                                it.copy(conditions = it.conditions + preview.copy(value = value))
                            }
                        }
                    }
                )
                addChild(panel)
            }
        // New event bindings take EventInputBinding defaults with the raw tag as output.
        if (!repairOnly) {
            addChild(
                skillButton("tag-event-add", "添加事件映射") {
                    edit {
                        session.input(
                            session.state.input.copy(
                                events = session.state.input.events + EventInputBinding(outputTag = tag())
                            )
                        )
                    }
                }
            )
        }
    }

    /**
     * Replaces the binding with the same id in the full list and leaves the others in place; if
     * the id is gone the list comes back unchanged and is still passed to session.input. The
     * transform receives the currently stored item, not the binding captured when the card was
     * built.
     */
    private fun updateBinding(binding: InputMappingBinding, transform: (InputMappingBinding) -> InputMappingBinding) =
        session.input(session.state.input.copy(bindings = session.state.input.bindings.map {
            if (it.id == binding.id) transform(it) else it
        }))

    /**
     * Same id-based replacement, for combination rules.
     */
    private fun updateCombination(rule: InputTagCombinationRule, transform: (InputTagCombinationRule) -> InputTagCombinationRule) =
        session.input(session.state.input.copy(combinations = session.state.input.combinations.map {
            if (it.id == rule.id) transform(it) else it
        }))

    /**
     * Same id-based replacement, for event bindings.
     */
    private fun updateEventBinding(binding: EventInputBinding, transform: (EventInputBinding) -> EventInputBinding) =
        session.input(
            session.state.input.copy(
                events = session.state.input.events.map {
                    if (it.id == binding.id) transform(it) else it
                }
            )
        )

    /**
     * Replaces one condition by its position inside the binding found by id; an index past the end
     * changes nothing.
     */
    private fun changeCondition(
        conditionIndex: Int,
        binding: EventInputBinding,
        transform: (EventInputCondition) -> EventInputCondition
    ) = updateEventBinding(binding) { current ->
        current.copy(
            conditions = current.conditions.mapIndexed { index, condition ->
                if (index == conditionIndex) transform(condition) else condition
            }
        )
    }

    companion object {
        /**
         * Labels a skill id for the selectors: an id missing from skills shows the deleted text;
         * otherwise the part before the last '/' is shown as a group, e.g. "melee/slash" named
         * Slash reads melee / Slash, while "slash" reads just Slash.
         */
        internal fun rebuildLabel(skills: Map<String, String>, id: String): Component {
            val skill = skills[id]
                ?: return Component.literal(skillText("text.skill_deleted", "技能已删除").string)
            // The empty fallback gives no group when the id contains no '/'.
            val group = id.substringBeforeLast('/', "")
            return Component.literal(if (group.isBlank()) skill else "$group / $skill")
        }
    }
}
