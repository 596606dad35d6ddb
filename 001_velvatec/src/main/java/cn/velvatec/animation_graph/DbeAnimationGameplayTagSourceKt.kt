/*
 * Merges runtime tags with a weapon tag. Blank tags and any Weapon.Type tags are dropped, so the
 * weapon type comes only from weaponTag.
 */
package cn.velvatec.animation_graph

import cn.velvatec.animation_graph.data.GameplayTagsData

internal fun buildAnimationGameplayTags(
	runtimeTags: Collection<String>,
	weaponTag: String?,
): GameplayTagsData {
	val tags = mutableListOf<String>()
	tags.addAll(
		runtimeTags.filter {
			it.isNotBlank() && it != "Weapon.Type" && !it.startsWith("Weapon.Type.")
		},
	)
	if (!weaponTag.isNullOrBlank()) {
		tags.add(weaponTag)
	}
	// distinct keeps first occurrences in order, so [A, B, A] becomes [A, B].
	return GameplayTagsData(tags.distinct())
}
