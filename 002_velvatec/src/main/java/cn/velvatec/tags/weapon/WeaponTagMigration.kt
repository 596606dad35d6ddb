/*
 * Turns a weapon type mapping asset into one managed tag rule per gameplay tag, each wrapped in a
 * MAINHAND slot rule. Mappings are handled from highest priority down. knownItems and knownTags
 * gather what earlier mappings claimed, so that later mappings leave those out.
 */
package cn.velvatec.tags.weapon

import cn.velvatec.tags.rule.ManagedTagOperation
import cn.velvatec.tags.rule.ManagedTagRule

fun WeaponTypeMappingAsset.tagRules(): Map<String, ManagedTagRule> {
    val ordered = mappings.sortedByDescending { it.priority }
    // Lists every item named directly by any mapping, so a match by item tag never applies to an
    // item that some mapping names explicitly.
    val allItems = ordered.flatMap { it.items }.filterNot { it == "minecraft:air" }.distinct()
    val knownItems = LinkedHashSet<String>()
    val knownTags = LinkedHashSet<String>()
    val converted = ordered.map { mapping ->
        val specific = mutableListOf<ManagedTagRule>()
        // Items already claimed by a higher-priority mapping are skipped, and if none remain, no
        // item rule is added.
        mapping.items.filterNot { it == "minecraft:air" || it in knownItems }
            .takeIf { it.isNotEmpty() }
            ?.let { specific += itemRule(items = it) }
        if (mapping.itemTags.isNotEmpty()) {
            val children = buildList {
                add(itemRule(tags = mapping.itemTags))
                if (allItems.isNotEmpty()) add(notRule(itemRule(items = allItems)))
                if (knownTags.isNotEmpty()) add(notRule(itemRule(tags = knownTags.toList())))
            }
            // When only the tag check is present, it is used on its own rather than wrapped in an
            // ALL with one child.
            specific += if (children.size == 1) children.single() else
                ManagedTagRule(ManagedTagOperation.ALL, children = children)
        }
        // The default weapon type also matches whenever none of the other gameplay tags is present
        if (mapping.weaponType == defaultWeaponType) {
            // Builds TAG rules for every gameplay tag in the asset except this mapping's own.
            val others = ordered.map { it.gameplayTag }.distinct()
                .filterNot { it == mapping.gameplayTag }
                .map { ManagedTagRule(ManagedTagOperation.TAG, it) }
            specific += notRule(anyRule(others))
        }
        knownItems += mapping.items
        knownTags += mapping.itemTags
        mapping.gameplayTag to anyRule(specific)
    }
    // Mappings that share a gameplay tag are merged, so two mappings to one tag become ANY of both
    // rules, and the slot rule is validated when it is built.
    return converted.groupBy({ it.first }, { it.second }).mapValues { (_, rules) ->
        ManagedTagRule(
            ManagedTagOperation.SLOT,
            "MAINHAND",
            children = listOf(anyRule(rules))
        ).apply { validate() }
    }
}

private fun itemRule(items: List<String> = emptyList(), tags: List<String> = emptyList()) =
    ManagedTagRule(
        operation = ManagedTagOperation.ITEM,
        items = items.distinct(),
        itemTags = tags.distinct()
    )

private fun notRule(rule: ManagedTagRule) =
    ManagedTagRule(ManagedTagOperation.NOT, children = listOf(rule))

private fun anyRule(rules: List<ManagedTagRule>): ManagedTagRule = when (rules.size) {
    // With no rules, the result is an ITEM rule that has neither items nor tags.
    0 -> itemRule()
    1 -> rules.single()
    else -> ManagedTagRule(ManagedTagOperation.ANY, children = rules)
}
