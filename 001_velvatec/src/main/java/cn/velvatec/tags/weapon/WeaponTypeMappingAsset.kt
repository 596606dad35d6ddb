/*
 * Describes the weapon-type mapping config: a schema version, a fallback weapon type of unarmed,
 * and entries pairing a weapon type with a tag name and item ids, defaulting to the built-in list.
 * withRequiredVanillaItems overlays the built-in entries that name items onto a loaded asset, so
 * those item ids stay mapped whatever the config omits.
 */
package cn.velvatec.tags.weapon

/**
 * 武器类型映射配置静态资产。
 *
 * 这是配置映射表而非可参与状态流转的实体。
 */
data class WeaponTypeMappingAsset(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val defaultWeaponType: String = UNARMED,
    val mappings: List<WeaponTypeMappingEntry> = defaultMappings(),
) {
    companion object {
        const val CURRENT_SCHEMA_VERSION: Int = 2
        const val MIN_SUPPORTED_SCHEMA_VERSION: Int = 1
        const val UNARMED = "unarmed"

        fun defaults(): WeaponTypeMappingAsset = WeaponTypeMappingAsset()

        /**
         * 把默认映射中带物品的条目合并进给定配置：
         * 缺失的武器类型整条补上，已有的武器类型合并物品列表并去重。
         */
        fun withRequiredVanillaItems(asset: WeaponTypeMappingAsset): WeaponTypeMappingAsset {
            // Item-less defaults such as greatsword, spear and staff are dropped here, so a config
            // that omits them is left without them.
            val requiredByType = defaultMappings()
                .filter { entry -> entry.items.isNotEmpty() }
                .associateBy { entry -> entry.weaponType }
            val merged = asset.mappings.toMutableList()
            for ((weaponType, required) in requiredByType) {
                // Only the first configured entry of a weapon type is merged; any later duplicate
                // is left untouched.
                val index = merged.indexOfFirst { entry -> entry.weaponType == weaponType }
                if (index < 0) {
                    // A config without bow, for example, gets the whole default bow entry
                    // appended, tag name included.
                    merged += required
                } else {
                    val current = merged[index]
                    // Configured items keep their order ahead of the required ones and repeats are
                    // dropped, so [minecraft:bow, mod:x] plus [minecraft:bow] gives
                    // [minecraft:bow, mod:x]; the configured tag name is kept.
                    val items = (current.items + required.items).distinct()
                    merged[index] = current.copy(items = items)
                }
            }
            // Schema version and default weapon type pass through from the given asset unchanged.
            return asset.copy(mappings = merged)
        }

        fun defaultMappings(): List<WeaponTypeMappingEntry> {
            return listOf(
                WeaponTypeMappingEntry(UNARMED, "Weapon.Type.Unarmed", listOf("minecraft:air")),
                WeaponTypeMappingEntry(
                    "sword",
                    "Weapon.Type.Sword",
                    listOf(
                        "minecraft:wooden_sword",
                        "minecraft:stone_sword",
                        "minecraft:iron_sword",
                        "minecraft:golden_sword",
                        "minecraft:diamond_sword",
                        "minecraft:netherite_sword",
                    ),
                ),
                WeaponTypeMappingEntry("greatsword", "Weapon.Type.Greatsword"),
                WeaponTypeMappingEntry("spear", "Weapon.Type.Spear"),
                WeaponTypeMappingEntry(
                    "axe",
                    "Weapon.Type.Axe",
                    listOf(
                        "minecraft:wooden_axe",
                        "minecraft:stone_axe",
                        "minecraft:iron_axe",
                        "minecraft:golden_axe",
                        "minecraft:diamond_axe",
                        "minecraft:netherite_axe",
                    ),
                ),
                WeaponTypeMappingEntry("bow", "Weapon.Type.Bow", listOf("minecraft:bow")),
                WeaponTypeMappingEntry("crossbow", "Weapon.Type.Crossbow", listOf("minecraft:crossbow")),
                WeaponTypeMappingEntry("trident", "Weapon.Type.Trident", listOf("minecraft:trident")),
                WeaponTypeMappingEntry(
                    "hammer",
                    "Weapon.Type.Hammer",
                    listOf("minecraft:mace", "dbe_npc:iron_warhammer"),
                ),
                WeaponTypeMappingEntry("staff", "Weapon.Type.Staff"),
            )
        }
    }
}
