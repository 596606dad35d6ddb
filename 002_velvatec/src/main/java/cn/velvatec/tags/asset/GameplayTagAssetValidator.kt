/*
 * Checks a tag library asset and returns errors and warnings, each list with repeats removed. Tag
 * names are checked for validity, exact duplicates and clashes that differ only by case. Redirects
 * are checked for bad names, self-targets and repeated sources. The accepted redirects form a
 * graph that is then searched for cycles.
 */
package cn.velvatec.tags.asset

class GameplayTagAssetValidator {
    fun validate(asset: GameplayTagLibraryAsset): GameplayTagAssetValidation {
        val errors = mutableListOf<String>()
        val warnings = mutableListOf<String>()
        if (asset.id.isBlank()) errors += "标签文件 ID 不能为空。"
        if (asset.schemaVersion != 1) {
            errors += "不支持的标签文件版本：${asset.schemaVersion}。"
        }

        val exact = mutableSetOf<String>()
        val caseFolded = mutableMapOf<String, String>()
        asset.tags.forEach { definition ->
            runCatching { definition.rule?.validate() }
                .onFailure { errors += it.message.orEmpty() }
            val name = GameplayTagNameRules.clean(definition.name)
            if (!GameplayTagNameRules.isValid(name)) {
                errors += "标签名称不合法：$name"
                return@forEach
            }
            if (!exact.add(name)) errors += "标签重复：$name"
            val folded = name.lowercase()
            // putIfAbsent returns the first spelling stored for this lowercase key, so
            // Ability.Fire followed by ability.fire reports both names; an exact repeat matches
            // itself here and is reported only by the duplicate check.
            caseFolded.putIfAbsent(folded, name)?.also { first ->
                if (first != name) errors += "标签不能只靠大小写区分：$first / $name"
            }
        }

        val redirectSources = mutableSetOf<String>()
        val redirectEdges = linkedMapOf<String, String>()
        asset.redirects.forEach { redirect ->
            val from = GameplayTagNameRules.clean(redirect.from)
            val to = GameplayTagNameRules.clean(redirect.to)
            when {
                !GameplayTagNameRules.isValid(from) || !GameplayTagNameRules.isValid(to) ->
                    errors += "标签迁移名称不合法：$from -> $to"
                from == to -> errors += "标签不能迁移到自身：$from"
                !redirectSources.add(from) -> errors += "标签迁移来源重复：$from"
                else -> redirectEdges[from] = to
            }
            // This sits outside the when, so it runs for every redirect, including one rejected
            // above.
            if (from in exact) warnings += "迁移来源仍然是活动标签：$from"
        }
        // Follow each redirect chain; revisiting a tag means the chain loops.
        starts@ for (start in redirectEdges.keys) {
            val seen = linkedSetOf<String>()
            var current = start
            while (seen.add(current)) {
                // Reaching a tag with no outgoing redirect ends the chain cleanly. With A->B and
                // B->A, A is revisited and reported. A start that only leads into a loop is
                // reported too.
                current = redirectEdges[current] ?: continue@starts
            }
            errors += "标签迁移形成循环：$start"
        }
        return GameplayTagAssetValidation(errors.distinct(), warnings.distinct())
    }
}
