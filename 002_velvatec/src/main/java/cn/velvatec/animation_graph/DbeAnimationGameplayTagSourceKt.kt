/*
 * Cleans runtime tag names by dropping blank ones and keeping the first of each duplicate, e.g.
 * ["a"," ","a"] becomes ["a"].
 */
@file:JvmName("DbeAnimationGameplayTagSourceKt")

package cn.velvatec.animation_graph

import cn.velvatec.animation_graph.data.GameplayTagsData

fun buildAnimationGameplayTags(
    runtimeTags: Collection<String>
): GameplayTagsData = GameplayTagsData(
    runtimeTags
        .filter { it.isNotBlank() }
        .distinct()
)
