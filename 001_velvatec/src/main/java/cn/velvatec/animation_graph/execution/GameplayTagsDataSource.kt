package cn.velvatec.animation_graph.execution

import cn.velvatec.animation_graph.data.GameplayTagsData
import net.minecraft.world.entity.LivingEntity

/** Reads the gameplay tags some system keeps for an entity. */
fun interface GameplayTagsDataSource {
    /**
     * entity may be null. A throw is caught by the registry and counts as empty data.
     */
    fun read(entity: LivingEntity?): GameplayTagsData
}
