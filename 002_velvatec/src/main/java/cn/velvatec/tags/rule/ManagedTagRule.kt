/*
 * Describes a rule tree where the node kind decides which of value, items, itemTags and children
 * are used. references collects TAG names across the tree. validate checks limits and shape
 * recursively and throws IllegalArgumentException on the first violation.
 */
package cn.velvatec.tags.rule

import cn.velvatec.tags.asset.GameplayTagNameRules

/** 封闭规则表达式树。 */
data class ManagedTagRule(
    val operation: ManagedTagOperation = ManagedTagOperation.ALL,
    val value: String = "",
    val items: List<String> = emptyList(),
    val itemTags: List<String> = emptyList(),
    val children: List<ManagedTagRule> = emptyList(),
) {
    /**
     * The result is a set, so a name repeated in several branches appears once.
     */
    fun references(): Set<String> = (if (operation == ManagedTagOperation.TAG) setOf(value) else emptySet()) +
        children.flatMap { it.references() }

    fun validate(depth: Int = 0) {
        // Limits apply to each node, not the whole tree: the root is depth 0, so a chain of 18
        // nested nodes fails.
        require(depth <= 16 && children.size <= 64 && items.size + itemTags.size <= 512) { "标签规则超出大小限制" }
        when (operation) {
            ManagedTagOperation.ALL, ManagedTagOperation.ANY ->
                require(children.isNotEmpty()) { "组合条件不能为空" }
            ManagedTagOperation.NOT -> require(children.size == 1) { "非条件需要一个子条件" }
            ManagedTagOperation.CONDITION -> {
                // This checks only the name: valueOf throws for an unknown constant, and its
                // result is discarded.
                EntityCondition.valueOf(value)
                require(children.isEmpty())
            }
            ManagedTagOperation.TAG -> {
                require(GameplayTagNameRules.isValid(value)); require(children.isEmpty())
            }
            ManagedTagOperation.SLOT -> {
                require(value in setOf("MAINHAND", "OFFHAND", "HEAD", "CHEST", "LEGS", "FEET", "BODY")) { "装备槽位不合法" }
                require(children.size == 1) { "槽位必须包含一个物品条件" }
            }
            ManagedTagOperation.ITEM -> {
                require(children.isEmpty())
                require((items + itemTags).all { it.matches(Regex("[a-z0-9_.-]+:[a-z0-9_./-]+")) }) { "物品 ID 不合法" }
            }
        }
        children.forEach { it.validate(depth + 1) }
    }
}
