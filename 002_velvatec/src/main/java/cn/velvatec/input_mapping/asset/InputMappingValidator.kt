/*
 * Checks an input-mapping asset and gathers readable error messages, plus the key bindings that
 * clash with each other, into an InputMappingValidation. validate runs in several passes: event
 * mappings, then each key binding alone, then enabled bindings grouped by physical input, then
 * combination rules checked against the enabled key bindings' output tags. Messages come from
 * Component.translatableWithFallback and are turned into plain strings straight away. Tag
 * existence goes through the injected tagExists predicate, but tag resolution and name matching
 * always call GameplayTagRegistry and GameplayTagNameRules directly.
 */
package cn.velvatec.input_mapping.asset

import cn.velvatec.tags.asset.GameplayTagNameRules
import cn.velvatec.tags.registry.GameplayTagRegistry
import net.minecraft.network.chat.Component
import kotlin.math.abs

/**
 * tagExists decides whether a tag has been created; by default it resolves the name through
 * GameplayTagRegistry and checks that the registry contains it, and a caller can pass another
 * predicate.
 */
class InputMappingValidator(
    private val tagExists: (String) -> Boolean = { tag -> GameplayTagRegistry.contains(GameplayTagRegistry.resolve(tag)) },
) {
    // Never stops at the first problem. Every check adds to errors, and the list is de-duplicated
    // at the end. conflicts is a linked set, so a binding caught in several clashes is listed
    // once, in the order it was first seen.
    fun validate(asset: InputMappingAsset): InputMappingValidation {
        val errors = mutableListOf<String>()
        // IDs are stored lowercased, so "Jump" and "jump" count as duplicates; event and
        // combination IDs below are compared case-sensitively.
        val ids = linkedSetOf<String>()
        // Keeps the first enabled binding for each signature; later bindings with the same
        // signature are reported against that one.
        val signatures = linkedMapOf<String, InputMappingBinding>()
        val conflicts = linkedSetOf<InputMappingBinding>()
        // mappingLabel numbers bindings by their place in this normalized list.
        val bindings = asset.bindings.map(InputMappingBinding::normalized)
        val eventIds = linkedSetOf<String>()
        // Event mappings are checked only with tagExists, not with GameplayTagNameRules.isValid.
        asset.events.map(EventInputBinding::normalized).forEach { binding ->
            if (binding.id.isBlank() || !eventIds.add(binding.id)) errors += "事件映射标识为空或重复"
            errors += binding.errors()
            if (!tagExists(binding.outputTag)) errors += "事件映射使用了尚未创建的标签：${binding.outputTag}"
        }
        asset.bindings.map(InputMappingBinding::normalized).forEach { binding ->
            val label = mappingLabel(bindings, binding)
            // A tag that isEventInputTag accepts may only be fired by an event mapping, so it is
            // rejected as a key binding's output.
            if (isEventInputTag(binding.outputTag)) errors += "event.xxx 标签只能由事件映射触发，不能绑定按键"
            if (binding.id.isBlank() || !ids.add(binding.id.lowercase())) {
                errors += Component.translatableWithFallback("message.dbe_npc.editor.invalid_id", "%s 的标识为空或重复。", label).string
            }
            when (binding.device) {
                // Keyboard keys and mouse buttons need a keyCode of 0 or more. The wheel uses
                // keyCode as its direction, so only -1 or 1 passes, and 0 fails.
                InputDeviceType.KEYBOARD, InputDeviceType.MOUSE_BUTTON -> if (binding.keyCode < 0) {
                    errors += Component.translatableWithFallback("message.dbe_npc.editor.invalid_key", "%s 的按键无效。", label).string
                }
                InputDeviceType.MOUSE_WHEEL -> if (binding.keyCode !in setOf(-1, 1)) {
                    errors += Component.translatableWithFallback("message.dbe_npc.editor.invalid_wheel", "%s 的滚轮方向无效。", label).string
                }
            }
            if (binding.device == InputDeviceType.MOUSE_WHEEL && binding.trigger != InputTriggerType.PRESS) {
                errors += Component.translatableWithFallback("message.dbe_npc.editor.wheel_press_only", "%s 的滚轮只能使用按下触发。", label).string
            }
            // Disabled bindings never take part in clashes. With three enabled bindings A, B and C
            // sharing a signature, A stays stored, B and C are each reported against A, and all
            // three go into conflicts.
            if (binding.enabled) {
                val previous = signatures.putIfAbsent(binding.signature(), binding)
                if (previous != null) {
                    val previousLabel = mappingLabel(bindings, previous)
                    errors += Component.translatableWithFallback(
                        "message.dbe_npc.editor.key_conflict",
                        "按键冲突：%s与%s 都启用了「%s」。请修改按键，或停用其中一条映射。",
                        previousLabel, label, binding.inputDescription(),
                    ).string
                    conflicts += previous
                    conflicts += binding
                }
            }
            if (!GameplayTagNameRules.isValid(binding.outputTag) || !tagExists(binding.outputTag)) {
                errors += Component.translatableWithFallback("message.dbe_npc.editor.missing_tag", "%s 使用了尚未创建的标签。", label).string
            }
            // Only TAP and HOLD use holdSeconds. The range is inclusive: 0.05 passes and 0.04
            // fails. PRESS bindings skip this check.
            if (binding.trigger in setOf(InputTriggerType.TAP, InputTriggerType.HOLD)) {
                val duration = binding.holdSeconds
                if (duration !in 0.05..10.0) {
                    errors += Component.translatableWithFallback("message.dbe_npc.editor.invalid_duration", "%s 的按键时长判定值无效。", label).string
                }
            }
        }
        // Groups enabled bindings by device, key and modifiers, leaving out the trigger. Only the
        // first TAP and the first HOLD in each group are compared; for example, tap 0.3 and hold
        // 0.5 on the same key differ by more than 1e-6 and are reported.
        bindings.filter(InputMappingBinding::enabled).groupBy { binding ->
            listOf(binding.device.name, binding.keyCode.toString(), binding.modifiers.control.toString(), binding.modifiers.shift.toString(), binding.modifiers.alt.toString()).joinToString("|")
        }.values.forEach { sameInput ->
            val tap = sameInput.firstOrNull { it.trigger == InputTriggerType.TAP }
            val hold = sameInput.firstOrNull { it.trigger == InputTriggerType.HOLD }
            if (tap != null && hold != null && abs(tap.holdSeconds - hold.holdSeconds) > 1.0E-6) {
                errors += Component.translatableWithFallback(
                    "message.dbe_npc.editor.duration_mismatch",
                    "%s（%s）与%s（%s）必须使用相同判定值。",
                    mappingLabel(bindings, tap), tap.inputDescription(),
                    mappingLabel(bindings, hold), hold.inputDescription(),
                ).string
                conflicts += tap
                conflicts += hold
            }
        }

        // mappedOutputTags holds every enabled binding's resolved output. activeOutputTags keeps
        // only outputs that can stay held: HOLD, or PRESS on something other than the wheel, so
        // TAP and wheel presses are left out.
        val enabledBindings = asset.bindings.map(InputMappingBinding::normalized).filter(InputMappingBinding::enabled)
        val mappedOutputTags = enabledBindings.map { GameplayTagRegistry.resolve(it.outputTag) }.toSet()
        val activeOutputTags = enabledBindings.filter { binding ->
            binding.trigger == InputTriggerType.HOLD ||
                (binding.trigger == InputTriggerType.PRESS && binding.device != InputDeviceType.MOUSE_WHEEL)
        }.map { GameplayTagRegistry.resolve(it.outputTag) }.toSet()
        val combinationIds = linkedSetOf<String>()
        val combinationSignatures = linkedSetOf<String>()
        asset.combinations.map(InputTagCombinationRule::normalized).forEachIndexed { index, rule ->
            val eventTagInCombination = (rule.inputTags + rule.cancelTags + rule.outputTag).any { isEventInputTag(it) }
            if (eventTagInCombination) errors += "事件是一次性触发，不能用于按键组合"
            // Rules are numbered from 1 in the order they appear.
            val label = Component.translatableWithFallback(
                "message.dbe_npc.editor.combination_label",
                "组合规则 %s",
                index + 1,
            ).string
            if (rule.id.isBlank() || !combinationIds.add(rule.id)) {
                errors += Component.translatableWithFallback("message.dbe_npc.editor.invalid_id", "%s 的标识为空或重复。", label).string
            }
            if (rule.inputTags.size < 2) errors += Component.translatableWithFallback("message.dbe_npc.editor.need_two_inputs", "%s 至少需要两个输入标签。", label).string
            val interval = rule.maxIntervalSeconds
            // The bounds are inclusive, so an interval of 0 seconds is accepted.
            if (interval !in 0.0..10.0) errors += Component.translatableWithFallback("message.dbe_npc.editor.invalid_interval", "%s 的输入间隔无效。", label).string
            if (!combinationSignatures.add(rule.signature())) errors += Component.translatableWithFallback("message.dbe_npc.editor.duplicate_rule", "%s 与其他组合规则重复。", label).string
            if (!rule.ordered && rule.inputTags.size != rule.inputTags.distinct().size) {
                errors += Component.translatableWithFallback("message.dbe_npc.editor.unordered_duplicate", "%s 在不限制顺序时不能重复使用同一标签。", label).string
            }
            val resolvedInputs = rule.inputTags.map(GameplayTagRegistry::resolve)
            if (!rule.ordered) {
                // Checks every unordered pair of inputs in both directions (n inputs give n(n-1)/2
                // pairs) and flags the rule if either tag matches the other.
                val overlap = resolvedInputs.indices.any { left ->
                    ((left + 1) until resolvedInputs.size).any { right ->
                        GameplayTagNameRules.matches(resolvedInputs[left], resolvedInputs[right], false) ||
                            GameplayTagNameRules.matches(resolvedInputs[right], resolvedInputs[left], false)
                    }
                }
                if (overlap) errors += Component.translatableWithFallback("message.dbe_npc.editor.unordered_overlap", "%s 在不限制顺序时不能使用互相包含的标签。", label).string
            }
            val resolvedCancels = rule.cancelTags.map(GameplayTagRegistry::resolve)
            // Every input is compared with every cancel tag, in both directions.
            if (resolvedInputs.any { input -> resolvedCancels.any { cancel -> GameplayTagNameRules.matches(input, cancel, false) || GameplayTagNameRules.matches(cancel, input, false) } }) {
                errors += Component.translatableWithFallback("message.dbe_npc.editor.cancel_overlap", "%s 的取消标签不能与输入标签互相包含。", label).string
            }
            // Disabled rules skip the mapping checks below but still get every other check.
            if (rule.enabled) {
                (rule.inputTags + rule.cancelTags).forEach { tag ->
                    val resolved = GameplayTagRegistry.resolve(tag)
                    // Each input and cancel tag must be matched by the output of at least one
                    // enabled key binding.
                    if (mappedOutputTags.none { candidate -> GameplayTagNameRules.matches(candidate, resolved, false) }) {
                        errors += Component.translatableWithFallback("message.dbe_npc.editor.input_not_mapped", "%s 使用了没有启用按键映射的输入标签：%s", label, tag).string
                    }
                }
                if (rule.requirePreviousHeld) {
                    val heldSteps = rule.inputTags.map { tag ->
                        val resolved = GameplayTagRegistry.resolve(tag)
                        activeOutputTags.any { candidate -> GameplayTagNameRules.matches(candidate, resolved, false) }
                    }
                    // In an ordered rule with inputs [a, b, c], c may come from a TAP mapping, but
                    // a or b coming from one is an error.
                    if (rule.ordered && heldSteps.dropLast(1).any { held -> !held }) {
                        errors += Component.translatableWithFallback("message.dbe_npc.editor.held_mapping", "%s 的前序按住标签必须来自按下或“按键时长大于”映射。", label).string
                    }
                    // In any order, at most one input may lack a holdable mapping.
                    if (!rule.ordered && heldSteps.count { held -> !held } > 1) {
                        errors += Component.translatableWithFallback("message.dbe_npc.editor.unordered_unheld", "%s 在任意顺序下最多只能有一个无法保持的输入标签。", label).string
                    }
                }
            }
            (rule.inputTags + rule.cancelTags + rule.outputTag).forEach { tag ->
                if (!GameplayTagNameRules.isValid(tag) || !tagExists(tag)) {
                    // Checks the inputs, cancels and output together; the message names the raw
                    // tag as written.
                    errors += Component.translatableWithFallback("message.dbe_npc.editor.missing_combination_tag", "%s 使用了尚未创建的标签：%s", label, tag).string
                }
            }
        }
        // errors.distinct() drops repeated messages, such as the same missing-tag line produced by
        // two passes.
        return InputMappingValidation(errors.distinct(), conflicts.toList())
    }

    private fun mappingLabel(bindings: List<InputMappingBinding>, binding: InputMappingBinding): String {
        val outputTag = binding.outputTag
        // Gives the binding's 1-based position among bindings with the same output tag; for
        // example, the second binding for "move" is labelled 2. indexOf uses equality, so equal
        // bindings share the first one's number, and a binding not in the list gets 0.
        val index = bindings.filter { it.outputTag == outputTag }.indexOf(binding) + 1
        return Component.translatableWithFallback(
            "message.dbe_npc.editor.mapping_label",
            "输入标签「%s」的映射 %s",
            outputTag,
            index,
        ).string
    }
}
