/*
 * Provides a gameplay-tags data source that combines an entity's runtime tag names with a tag
 * resolved from its main-hand item. register puts read into the registry under SOURCE_ID. read
 * returns empty data for a null entity and passes both inputs to buildAnimationGameplayTags.
 */
package cn.velvatec.animation_graph

import cn.velvatec.animation_graph.data.GameplayTagsData
import cn.velvatec.animation_graph.execution.GameplayTagsDataSource
import cn.velvatec.animation_graph.execution.GameplayTagsDataSourceRegistry
import cn.velvatec.tags.runtime.GameplayTagRuntimeRegistry
import cn.velvatec.tags.weapon.WeaponTypeMappingRuntime
import net.minecraft.world.entity.LivingEntity

object DbeAnimationGameplayTagSource {
	private const val SOURCE_ID = "dbe_npc:character_tags"

	fun register() {
		GameplayTagsDataSourceRegistry.register(
			SOURCE_ID,
			GameplayTagsDataSource(::read),
		)
	}

	internal fun read(entity: LivingEntity?): GameplayTagsData {
		if (entity == null) return GameplayTagsData()
		val tags = GameplayTagRuntimeRegistry.find(entity)?.allNames().orEmpty()
		val weaponTag =
			try {
				WeaponTypeMappingRuntime.resolveTag(entity.mainHandItem)
			} catch (_: Throwable) {
				null
			}
		return buildAnimationGameplayTags(tags, weaponTag)
	}
}
