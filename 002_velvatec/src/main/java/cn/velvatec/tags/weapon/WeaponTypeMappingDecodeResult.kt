package cn.velvatec.tags.weapon

/**
 * A decoded weapon mapping, and whether it came from a schema version 1 file that was upgraded
 * while decoding.
 */
internal data class WeaponTypeMappingDecodeResult(
    val asset: WeaponTypeMappingAsset,
    val migratedLegacySnapshot: Boolean,
)
