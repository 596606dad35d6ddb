package cn.velvatec.animation_graph.execution

import cn.velvatec.gas.ability.AbilitySystemComponent

/** The gameplay tags and active abilities of the graph's entity, read once per frame. */
data class GasSnapshot(
    val allTagPaths: Set<String>,
    val activeAbilityIds: List<String>
) {
    /**
     * Rebuilt on each read.
     */
    val activeAbilityIdStrings: Set<String>
        get() = activeAbilityIds.toSet()

    val activeAbilityCount: Int
        get() = activeAbilityIds.size

    /** True for the tag itself or any tag below it ("a.b" matches "a.b" and "a.b.c"). */
    fun hasTag(tagPath: String): Boolean {
        val requested = tagPath.trim()
        if (requested.isEmpty()) return false
        // The dot in the prefix stops "a.b" from matching "a.bc".
        return allTagPaths.any { it == requested || it.startsWith("$requested.") }
    }

    /**
     * The query is trimmed; stored ids are compared as they are.
     */
    fun isAbilityActive(abilityId: String): Boolean = abilityId.trim() in activeAbilityIdStrings

    companion object {
        val EMPTY = GasSnapshot(emptySet(), emptyList())

        fun from(component: AbilitySystemComponent?): GasSnapshot {
            // A missing component reads as no tags and no abilities.
            component ?: return EMPTY
            // Prefers the ability type's registry key, and uses its own id if reading the key
            // throws.
            return GasSnapshot(
                allTagPaths = component.allGameplayTags().mapTo(LinkedHashSet()) { it.path },
                activeAbilityIds = component.getActiveAbilitySpecs().values.map { runCatching { it.abilityType.registryKey.toString() }.getOrElse { _ -> it.abilityType.id.toString() } }
            )
        }
    }
}
