/*
 * Holds one skill's configuration as an immutable data class whose constructor defaults make up a
 * new, blank skill. `validate` checks every field in a fixed order and throws
 * `IllegalArgumentException` at the first `require` that fails, so only one error message reaches
 * the caller. `validateInPack` runs `validate` first and then adds checks that depend on the pack
 * the skill is saved in. Grant conditions and the skill's own tag rules are checked by
 * `ActionTagRuleValidator`, always with a lambda that returns true.
 */
package cn.velvatec.gas.asset

import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.tag.ActionTagRuleAsset
import cn.velvatec.action.tag.ActionTagRuleValidator
import cn.velvatec.tags.asset.GameplayTagNameRules
import cn.velvatec.tags.rule.GameplayExecutionTagRules

data class SkillAsset(
    val schemaVersion: Int = 1,
    val id: String = "",
    val name: String = "新技能",
    val group: String = "默认",
    val model: ActionModelBinding = ActionModelBinding("dbe:default", "entity"),
    val inputTag: String = "",
    val enabled: Boolean = true,
    val grants: List<SkillGrantRule> = emptyList(),
    val priority: Int = 0,
    val tags: GameplayExecutionTagRules = GameplayExecutionTagRules(),
    val costs: List<SkillCost> = emptyList(),
    val effects: List<SkillEffect> = emptyList(),
    val end: SkillEnd = SkillEnd.EFFECTS,
    val endEffect: String = "",
    val timeoutSeconds: Double = 3.0,
    val repetitions: Int = 1,
    val costEachRound: Boolean = false,
    val cooldownSeconds: Double = 2.0,
    val cooldownStart: SkillCooldownStart = SkillCooldownStart.START,
    val endOnActionInterrupted: Boolean = true,
    val actionOwned: Boolean = false,
    val grantLayers: List<List<SkillGrantRule>> = emptyList(),
    /** When the skill was created (epoch millis); newer skills are tried first for one input tag. */
    val createdAt: Long = 0L,
) {
    /**
     * Everything before the last slash of `id`: "combat/fire/ball" gives "combat/fire", and an id
     * with no slash gives an empty string.
     */
    val directory: String
        get() = id.substringBeforeLast('/', "")

    /**
     * Needs at least one effect, at most one `ACTION` effect, and that effect must name this pack
     * and a non-blank `actionId`.
     */
    fun validateInPack(pack: String) {
        validate()
        require(effects.isNotEmpty()) { "请至少添加一个动作或效果后保存" }
        require(effects.count { it.kind == SkillEffectKind.ACTION } <= 1)
            { "一个技能只能选择一个 Action；旧配置已保留，请先整理" }
        effects.filter { it.kind == SkillEffectKind.ACTION }.forEach {
            require(it.actionPack == pack) { "Action 必须属于当前技能包" }
            require(it.actionId.isNotBlank()) { "请选择技能时间轴" }
        }
    }

    fun validate() {
        require(schemaVersion == 1) { "不支持的技能版本" }
        requireNotNull(end) { "结束方式无效" }
        requireNotNull(cooldownStart) { "冷却起算无效" }
        // Each slash-separated segment must be non-empty and not "." or "..", so "a//b", "/a" and
        // "a/../b" are all rejected; an empty id already fails the `+` in the regex.
        require(id.matches(Regex("[\\p{L}\\p{N}_./-]+")) && id.split('/').all { it.isNotEmpty() && it != "." && it != ".." })
            { "技能目录只能包含文字、数字、下划线、横线和斜杠" }
        require(name.isNotBlank() && group.isNotBlank()) { "技能名称和分组不能为空" }
        require(model.modelType.isNotBlank() && model.modelId.matches(Regex("[a-z0-9_.-]+:[a-z0-9_./-]+")))
            { "请选择绑定模型" }
        require(inputTag.isEmpty() || GameplayTagNameRules.isValid(inputTag)) { "输入标签无效" }
        // At most 32 grant rules, and no two may share an id.
        require(grants.size <= 32 && grants.map { it.id }.distinct().size == grants.size) { "授予规则重复或过多" }
        // A `CONDITION` rule must be the only rule with its source: two rules with source "x", one
        // of them `CONDITION`, fail here.
        grants.groupBy { it.source }.values.forEach { rules ->
            require(rules.size == 1 || rules.none { it.trigger == SkillGrantTrigger.CONDITION })
                { "条件保持规则必须使用独立的授予来源" }
        }
        grants.forEach { rule ->
            require(rule.id.matches(Regex("[a-z0-9_-]+")) && rule.source.matches(Regex("[a-z0-9_-]+")))
                { "授予规则标识和来源只能包含小写字母、数字、下划线与横线" }
            requireNotNull(rule.trigger)
            requireNotNull(rule.operation)
            // A `CONDITION` rule may only use `GRANT`; any other operation is rejected.
            require(rule.trigger != SkillGrantTrigger.CONDITION || rule.operation == SkillGrantOperation.GRANT)
                { "条件保持自动授予与移除，无需指定移除操作" }
            // Each grant's condition is wrapped as the activation rules of an empty execution set,
            // so that the shared tag validator can check it; its errors are joined with a
            // full-width semicolon.
            val exported = ActionTagRuleValidator.validate(
                ActionTagRuleAsset(execution = GameplayExecutionTagRules(activation = rule.condition)),
            ) { true }
            require(exported.valid) { exported.errors.joinToString("；") }
        }
        // `isFinite` rejects infinity and NaN; cooldown may be 0, but timeout must be above 0;
        // both are capped at 86400 seconds.
        require(cooldownSeconds.isFinite() && cooldownSeconds in 0.0..86_400.0)
            { "冷却时间必须为 0 至 86400 秒" }
        require(timeoutSeconds.isFinite() && timeoutSeconds > 0.0 && timeoutSeconds <= 86_400.0)
            { "回调超时必须大于 0 秒" }
        require(repetitions in 1..10_000) { "执行次数必须为 1 至 10000" }
        // Costs are unique by attribute, capped at 32, and each needs a namespaced attribute id
        // and a positive, finite amount.
        require(costs.size <= 32 && costs.map { it.attribute }.distinct().size == costs.size)
            { "资源重复或过多" }
        costs.forEach { require(it.attribute.matches(Regex("[a-z0-9_.-]+:[a-z0-9_./-]+")) && it.amount.isFinite() && it.amount > 0.0)
            { "资源消耗无效" } }
        // An action-owned skill must keep the default tag rules, and its `ACTION` effects may
        // carry no `onHit` entries.
        if (actionOwned) {
            require(tags == GameplayExecutionTagRules()) { "Action 技能的标签规则必须在 Action 中编辑" }
            require(effects.filter { it.kind == SkillEffectKind.ACTION }.all { it.onHit.isEmpty() })
                { "Action 命中效果必须在碰撞回调中编辑" }
        }
        require(effects.size <= 32 && effects.map { it.id }.distinct().size == effects.size)
            { "效果过多或标识重复" }
        effects.forEach { effect ->
            requireNotNull(effect.kind) { "效果类型无效" }
            require(effect.id.matches(Regex("[a-z0-9_-]+"))) { "效果标识无效" }
            // All four numbers must be positive and finite for every effect, whatever its kind.
            require(listOf(effect.amount, effect.range, effect.width, effect.durationSeconds)
                .all { it.isFinite() && it > 0.0 }) { "效果数值必须大于零且有限" }
            require(effect.range <= 64.0 && effect.width <= 32.0 && effect.durationSeconds <= 300.0)
                { "效果范围或持续时间过大" }
            require(effect.amount <= 1_000_000.0) { "效果数值过大" }
            require(effect.onHit.size <= 16) { "命中效果过多" }
            effect.onHit.forEach {
                requireNotNull(it.kind) { "命中效果类型无效" }
                require(it.amount.isFinite() && it.amount > 0.0 && it.amount <= 1_000_000.0) { "命中效果数值无效" }
            }
        }
        // Any end mode other than `EFFECTS` needs `endEffect` to match an effect id; `ACTION`
        // needs an `ACTION` effect, and every other mode needs a kind that is not `HEAL`.
        if (end != SkillEnd.EFFECTS) {
            val source = requireNotNull(effects.firstOrNull { it.id == endEffect }) { "请选择结束事件来源" }
            require(if (end == SkillEnd.ACTION) source.kind == SkillEffectKind.ACTION
                else source.kind != SkillEffectKind.HEAL) { "结束事件与效果类型不匹配" }
        }
        // The skill's own tag rules are checked last, so all field errors above are reported
        // before tag errors.
        val exported = ActionTagRuleValidator.validate(
            ActionTagRuleAsset(execution = tags),
        ) { true }
        require(exported.valid) { exported.errors.joinToString("；") }
    }
}
