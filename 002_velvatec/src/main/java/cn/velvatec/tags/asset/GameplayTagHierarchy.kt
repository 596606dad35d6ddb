/*
 * Groups the given names and all their ancestors, deduplicated and sorted, by each one's parent.
 */
package cn.velvatec.tags.asset

object GameplayTagHierarchy {
    fun children(names: Collection<String>): Map<String, List<String>> =
        names.flatMap { GameplayTagNameRules.ancestorsOf(it) + it }
            .distinct()
            .sorted()
            .groupBy(GameplayTagNameRules::parentOf)
}
