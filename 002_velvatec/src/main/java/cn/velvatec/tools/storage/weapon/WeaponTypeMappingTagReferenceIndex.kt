/*
 * Reports which weapon types use any of the given gameplay tags by reading the stored mapping.
 * Both the inputs and each entry's tag go through GameplayTagRegistry.resolve before they are
 * compared.
 */
package cn.velvatec.tools.storage.weapon

import cn.velvatec.tags.registry.GameplayTagRegistry

/** Finds the weapon types whose tag is one of the given gameplay tags. */
object WeaponTypeMappingTagReferenceIndex {
    fun find(tagNames: Set<String>): WeaponTypeMappingTagReferenceScan {
        val targets = tagNames.mapTo(linkedSetOf(), GameplayTagRegistry::resolve)
        // An empty input returns an empty scan without reading the file.
        if (targets.isEmpty()) return WeaponTypeMappingTagReferenceScan()
        // A read failure becomes one error message; a missing file gives no usages.
        return WeaponTypeMappingStorage.read().fold(
            onSuccess = { asset ->
                val usages = asset?.mappings.orEmpty()
                    .filter { GameplayTagRegistry.resolve(it.gameplayTag) in targets }
                    .mapTo(linkedSetOf()) { "weapon_type/${it.weaponType}" }
                WeaponTypeMappingTagReferenceScan(usages)
            },
            onFailure = { error -> WeaponTypeMappingTagReferenceScan(errors = listOf("weapon_type_mapping：${error.message.orEmpty()}")) },
        )
    }
}
