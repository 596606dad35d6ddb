package cn.velvatec.tags.rule

import cn.velvatec.tags.asset.GameplayTagNameRules

/**
 * Cleaned tag names, blanks dropped, in name order without repeats.
 */
internal fun Set<String>.normalizeTags(): Set<String> =
    asSequence()
        .map(GameplayTagNameRules::clean)
        .filter(String::isNotEmpty)
        .sorted()
        .toCollection(LinkedHashSet())

/**
 * True when any held tag is, or descends from, any of the wanted tags.
 */
fun tagsMatchAny(held: Collection<String>, wanted: Collection<String>): Boolean =
    held.any { tag -> wanted.any { GameplayTagNameRules.matches(tag, it, false) } }
