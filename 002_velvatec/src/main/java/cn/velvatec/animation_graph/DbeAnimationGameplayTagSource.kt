/*
 * Supplies the animation graph with an entity's runtime gameplay tag names under a fixed source
 * id. register() must run before the data source registry can resolve that id.
 */
package cn.velvatec.animation_graph

import cn.velvatec.animation_graph.data.GameplayTagsData
import cn.velvatec.animation_graph.execution.GameplayTagsDataSource
import cn.velvatec.animation_graph.execution.GameplayTagsDataSourceRegistry
import cn.velvatec.tags.runtime.GameplayTagRuntimeRegistry
import net.minecraft.world.entity.LivingEntity

object DbeAnimationGameplayTagSource {
    private const val SOURCE_ID = "dbe_npc:character_tags"

    fun register() {
        GameplayTagsDataSourceRegistry.register(SOURCE_ID, GameplayTagsDataSource(::read))
    }

    internal fun read(entity: LivingEntity?): GameplayTagsData {
        if (entity == null) return GameplayTagsData()
        // A null entity yields a default GameplayTagsData; an entity with no runtime tag entry
        // yields data built from an empty list.
        val runtimeTags = GameplayTagRuntimeRegistry.find(entity)?.allNames().orEmpty()
        return buildAnimationGameplayTags(runtimeTags)
    }
}
