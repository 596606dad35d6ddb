/*
 * Builds ordered grant layers for a skill: matching group prefixes from shortest to longest, then
 * the skill's own grants.
 */
@file:JvmName("SkillGroupAssetKt")

package cn.velvatec.gas.asset

fun skillGrantLayers(asset: SkillAsset, groups: Map<String, SkillGroupAsset>): List<List<SkillGrantRule>> {
    // A key matches only as a whole path segment, e.g. id "a/b/c" matches "a" and "a/b" but not
    // "a/bc" or "a/b/c".
    return groups.keys
        .filter { asset.id.startsWith("$it/") }
        .sortedBy { it.length }
        .map { groups.getValue(it).grants } + listOf(asset.grants)
}
