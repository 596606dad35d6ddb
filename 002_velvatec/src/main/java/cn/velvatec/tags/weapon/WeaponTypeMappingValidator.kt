/*
 * Collects every problem in a weapon mapping instead of stopping at the first; the result is valid
 * only when no message was added. One pass over the entries fills the set of trimmed weapon type
 * names, which the default type is then checked against.
 */
package cn.velvatec.tags.weapon

import cn.velvatec.tags.asset.GameplayTagNameRules

/**
 * Checks a weapon mapping: a known default type, unique non-blank weapon types with valid tags,
 * and item ids in "namespace:path" form.
 */
object WeaponTypeMappingValidator {
    /**
     * Lowercase only, with exactly one ':'; "minecraft:iron_sword" matches, "Minecraft:Sword" does
     * not.
     */
    private val RESOURCE_ID = Regex("[a-z0-9_.-]+:[a-z0-9_./-]+")

    data class Result(val errors: List<String>) {
        val valid: Boolean
            get() = errors.isEmpty()
    }

    fun validate(asset: WeaponTypeMappingAsset): Result {
        val errors = mutableListOf<String>()
        if (asset.schemaVersion !in WeaponTypeMappingAsset.MIN_SUPPORTED_SCHEMA_VERSION..WeaponTypeMappingAsset.CURRENT_SCHEMA_VERSION) {
            errors += "不支持的武器映射版本：${asset.schemaVersion}"
        }
        val types = mutableSetOf<String>()
        // Names are trimmed first, so "Sword" and " Sword" count as duplicates.
        asset.mappings.forEachIndexed { index, entry ->
            val type = entry.weaponType.trim()
            if (type.isEmpty()) {
                errors += "第 ${index + 1} 个武器类型缺少名称"
            } else if (!types.add(type)) {
                errors += "武器类型重复：$type"
            }
            if (!GameplayTagNameRules.isValid(GameplayTagNameRules.clean(entry.gameplayTag))) {
                errors += "武器类型 $type 的标签不合法：${entry.gameplayTag}"
            }
            (entry.items + entry.itemTags).map(String::trim).filterNot(RESOURCE_ID::matches).forEach {
                // Item tags are checked with the same id pattern as items, after trimming.
                errors += "武器类型 $type 的物品 ID 不合法：$it"
            }
        }
        // Blank types are never added to the set, so a blank default always fails here.
        if (asset.defaultWeaponType.trim() !in types) {
            errors += "默认武器类型不存在：${asset.defaultWeaponType}"
        }
        return Result(errors)
    }
}
