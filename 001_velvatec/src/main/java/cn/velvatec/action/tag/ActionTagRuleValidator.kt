package cn.velvatec.action.tag

import cn.velvatec.action.asset.ActionValidationResult
import cn.velvatec.tags.asset.GameplayTagNameRules
import cn.velvatec.tags.registry.GameplayTagRegistry
import java.util.Locale

/**
 * Checks an action's tag rules: every tag they name must be a valid, known tag, section rules need
 * a name, and, when the action's sections are given, each must name one of them.
 */
object ActionTagRuleValidator {
    fun validate(
        rules: ActionTagRuleAsset,
        sections: Collection<String>? = null,
        isKnownTag: (String) -> Boolean = GameplayTagRegistry::contains,
    ): ActionValidationResult {
        val errors = mutableListOf<String>()
        // An invalid name is reported with its raw text and not checked for registration. A valid
        // one is checked by its cleaned form.
        rules.referencedTags().forEach { raw ->
            val tag = GameplayTagNameRules.clean(raw)
            when {
                !GameplayTagNameRules.isValid(tag) -> errors += "标签名称不合法：$raw"
                !isKnownTag(tag) -> errors += "标签未注册：$tag"
            }
        }
        // Section names match trimmed and case-insensitively, with Locale.ROOT. A null list skips
        // the existence check.
        val knownSections = sections?.mapTo(hashSetOf()) { it.trim().lowercase(Locale.ROOT) }
        rules.sections.keys.forEach { name ->
            val trimmed = name.trim()
            if (trimmed.isEmpty()) {
                errors += "段落标签规则缺少段落名称。"
            } else if (knownSections != null && trimmed.lowercase(Locale.ROOT) !in knownSections) {
                errors += "段落不存在：$trimmed"
            }
        }
        // The same fault found twice, such as one bad tag named by several rules, is reported
        // once.
        return ActionValidationResult(errors.distinct())
    }
}
