package cn.velvatec.tags.weapon

/**
 * One weapon type: the gameplay tag it grants and the items, or item tags, that count as it. A
 * higher priority claims an item before lower ones.
 */
data class WeaponTypeMappingEntry(
    val weaponType: String,
    val gameplayTag: String,
    val items: List<String> = emptyList(),
    val itemTags: List<String> = emptyList(),
    val priority: Int = 0,
)
