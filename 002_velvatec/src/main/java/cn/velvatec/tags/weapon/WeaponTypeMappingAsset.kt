/*
 * Holds a weapon-type configuration: a schema version, a fallback weapon type, and entries that
 * tie each weapon type name to a gameplay tag and item IDs. Every constructor parameter has a
 * default, so a no-argument build gives the built-in ten-entry table at schema version 2.
 * withRequiredVanillaItems takes an asset, possibly loaded with fewer entries or items, and
 * returns a copy in which every default entry that lists items is present and holds those items.
 * The input asset is not modified.
 */
package cn.velvatec.tags.weapon

data class WeaponTypeMappingAsset(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val defaultWeaponType: String = UNARMED,
    val mappings: List<WeaponTypeMappingEntry> = defaultMappings(),
    val migratedToTags: Boolean = false
) {
    companion object {
        /**
         * Supported schema versions run from 1 through 2, and new assets are stamped with 2.
         */
        const val MIN_SUPPORTED_SCHEMA_VERSION = 1
        const val CURRENT_SCHEMA_VERSION = 2
        /**
         * The default weapon type also names the first default entry, so a default asset's
         * fallback type has a matching mapping.
         */
        const val UNARMED = "unarmed"

        fun defaults(): WeaponTypeMappingAsset {
            return WeaponTypeMappingAsset()
        }

        /**
         * Builds a fresh list on each call. Greatsword, spear and staff pass no items, so they
         * take whatever items default the entry type gives.
         */
        fun defaultMappings(): List<WeaponTypeMappingEntry> {
            return listOf(
                WeaponTypeMappingEntry(
                    weaponType = UNARMED,
                    gameplayTag = "Weapon.Type.Unarmed",
                    items = listOf("minecraft:air")
                ),
                WeaponTypeMappingEntry(
                    weaponType = "sword",
                    gameplayTag = "Weapon.Type.Sword",
                    items = listOf(
                        "minecraft:wooden_sword",
                        "minecraft:stone_sword",
                        "minecraft:iron_sword",
                        "minecraft:golden_sword",
                        "minecraft:diamond_sword",
                        "minecraft:netherite_sword"
                    )
                ),
                WeaponTypeMappingEntry(
                    weaponType = "greatsword",
                    gameplayTag = "Weapon.Type.Greatsword"
                ),
                WeaponTypeMappingEntry(
                    weaponType = "spear",
                    gameplayTag = "Weapon.Type.Spear"
                ),
                WeaponTypeMappingEntry(
                    weaponType = "axe",
                    gameplayTag = "Weapon.Type.Axe",
                    items = listOf(
                        "minecraft:wooden_axe",
                        "minecraft:stone_axe",
                        "minecraft:iron_axe",
                        "minecraft:golden_axe",
                        "minecraft:diamond_axe",
                        "minecraft:netherite_axe"
                    )
                ),
                WeaponTypeMappingEntry(
                    weaponType = "bow",
                    gameplayTag = "Weapon.Type.Bow",
                    items = listOf("minecraft:bow")
                ),
                WeaponTypeMappingEntry(
                    weaponType = "crossbow",
                    gameplayTag = "Weapon.Type.Crossbow",
                    items = listOf("minecraft:crossbow")
                ),
                WeaponTypeMappingEntry(
                    weaponType = "trident",
                    gameplayTag = "Weapon.Type.Trident",
                    items = listOf("minecraft:trident")
                ),
                WeaponTypeMappingEntry(
                    weaponType = "hammer",
                    gameplayTag = "Weapon.Type.Hammer",
                    items = listOf("minecraft:mace", "dbe_npc:iron_warhammer")
                ),
                WeaponTypeMappingEntry(
                    weaponType = "staff",
                    gameplayTag = "Weapon.Type.Staff"
                )
            )
        }

        // Adds the default items to each matching weapon type, appending missing types.
        fun withRequiredVanillaItems(asset: WeaponTypeMappingAsset): WeaponTypeMappingAsset {
            // Only defaults with items count, so greatsword, spear and staff are never appended.
            // The seven kept types are unique, so associateBy loses none.
            val requiredByType = defaultMappings()
                .filter { it.items.isNotEmpty() }
                .associateBy { it.weaponType }
            // Works on a copy so asset.mappings stays as loaded.
            val merged = asset.mappings.toMutableList()
            for ((weaponType, required) in requiredByType) {
                // Only the first entry with this type is merged, and later duplicates are left as
                // they are.
                val index = merged.indexOfFirst { it.weaponType == weaponType }
                if (index < 0) {
                    // A missing type is appended at the end with its default tag and items.
                    merged += required
                    continue
                }
                val current = merged[index]
                // The tag stays as configured. For example, ["minecraft:iron_sword","x"] plus the
                // six default swords gives iron_sword, x, then wooden, stone, golden, diamond and
                // netherite, because distinct keeps the first occurrence.
                merged[index] = current.copy(
                    items = (current.items + required.items).distinct()
                )
            }
            // schemaVersion, defaultWeaponType and migratedToTags carry over unchanged.
            return asset.copy(mappings = merged)
        }
    }
}
