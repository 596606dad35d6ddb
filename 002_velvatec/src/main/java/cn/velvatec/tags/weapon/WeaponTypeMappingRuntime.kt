package cn.velvatec.tags.weapon

import cn.velvatec.tools.storage.weapon.WeaponTypeMappingStorage
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceLocation
import net.minecraft.tags.TagKey
import net.minecraft.world.item.ItemStack

/**
 * The weapon type mapping in use: loaded from local storage (the defaults when none is stored) and
 * asked which gameplay tag an item counts as.
 */
object WeaponTypeMappingRuntime {
    /**
     * reload swaps the whole mapping, and lookups read it through this one field.
     */
    @Volatile
    private var asset: WeaponTypeMappingAsset = WeaponTypeMappingAsset.defaults()

    fun current(): WeaponTypeMappingAsset = asset

    /** Reads the stored mapping; a failure keeps the mapping already in use. */
    fun reload(): Result<WeaponTypeMappingAsset> =
        WeaponTypeMappingStorage.read().map { stored ->
            (stored ?: WeaponTypeMappingAsset.defaults()).also { asset = it }
        }

    /**
     * The gameplay tag of the first mapping, by descending priority, that lists the item by id or by
     * item tag; otherwise the default weapon type's tag.
     */
    fun resolveTag(stack: ItemStack): String {
        // Read once, so a reload during a lookup cannot mix two mappings.
        val current = asset
        val id = BuiltInRegistries.ITEM.getKey(stack.item).toString()
        // sortedByDescending is stable, so entries with equal priority keep their listed order.
        val ordered = current.mappings.sortedByDescending { it.priority }
        // An id match beats every item-tag match, whatever the priorities.
        val match = ordered.firstOrNull { id in it.items }
            ?: ordered.firstOrNull { entry ->
                entry.itemTags.any { tag ->
                    runCatching { stack.`is`(TagKey.create(Registries.ITEM, ResourceLocation.parse(tag))) }
                        .getOrDefault(false)
                }
            }
            ?: current.mappings.firstOrNull { it.weaponType == current.defaultWeaponType }
        // Used when no mapping carries the default weapon type.
        return match?.gameplayTag ?: "Weapon.Type.Unarmed"
    }
}
